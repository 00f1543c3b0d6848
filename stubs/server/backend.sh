#!/bin/bash
# Starts and stops the local stand-in backend (Backend.java next to this script).
#
#   backend.sh start DIR [PORT]   PORT defaults to 443
#   backend.sh stop DIR
#
# start makes DIR and in it: server.p12 (key store, reused if present; self-signed certificate for
# every api.*.example host, localhost and 127.0.0.1), backend.pem (that certificate),
# truststore.p12 (password changeit), hosts (for -Djdk.net.hosts.file), backend.log, backend.pid.
# BACKEND_START_BALANCE in the environment sets the balance of new wallets (default 0).
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
PASS=changeit
HOSTS="api.app.example api.service.example api.walletapp.example api.chatwallet.example api.chatapp.example
api.chatservice.example api.chatbox.example api.messenger.example api.sns-wallet.example"

usage() {
    echo "usage: $0 start DIR [PORT] | stop DIR" >&2
    exit 2
}

running() {
    [ -f "$1/backend.pid" ] && kill -0 "$(cat "$1/backend.pid")" 2>/dev/null
}

start() {
    local dir="$1" port="${2:-443}"
    mkdir -p "$dir"
    dir="$(cd "$dir" && pwd)"
    if running "$dir"; then
        echo "backend already running (pid $(cat "$dir/backend.pid"))" >&2
        exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "port $port is already in use" >&2
        exit 1
    fi

    if [ ! -f "$dir/server.p12" ]; then
        local san="dns:localhost,ip:127.0.0.1" h
        for h in $HOSTS; do san="$san,dns:$h"; done
        keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=api.app.example" -ext "SAN=$san" \
            -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null
        rm -f "$dir/backend.pem" "$dir/truststore.p12"
    fi
    if [ ! -f "$dir/truststore.p12" ]; then
        keytool -exportcert -rfc -alias backend -keystore "$dir/server.p12" -storetype PKCS12 \
            -storepass "$PASS" -file "$dir/backend.pem" >/dev/null
        keytool -importcert -noprompt -alias backend -file "$dir/backend.pem" \
            -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null
    fi

    {
        echo "127.0.0.1 localhost"
        for h in $HOSTS; do echo "127.0.0.1 $h"; done
    } > "$dir/hosts"

    nohup java "$HERE/Backend.java" --port "$port" --keystore "$dir/server.p12" --storepass "$PASS" \
        > "$dir/backend.log" 2>&1 < /dev/null &
    echo $! > "$dir/backend.pid"

    local i
    for i in $(seq 1 60); do
        if ! running "$dir"; then
            break
        fi
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            echo "backend started on port $port (pid $(cat "$dir/backend.pid")), files in $dir"
            return 0
        fi
        sleep 0.5
    done
    echo "backend did not come up on port $port; log tail:" >&2
    tail -n 30 "$dir/backend.log" >&2
    stop "$dir"
    exit 1
}

stop() {
    local dir="$1" pid i
    [ -f "$dir/backend.pid" ] || return 0
    pid="$(cat "$dir/backend.pid")"
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for i in $(seq 1 20); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.25
        done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$dir/backend.pid"
}

case "${1:-}" in
    start) [ $# -ge 2 ] || usage; start "$2" "${3:-}" ;;
    stop) [ $# -eq 2 ] || usage; stop "$2" ;;
    *) usage ;;
esac
