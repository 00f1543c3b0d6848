#!/bin/bash
# bash run.sh test: builds the app and runs its tests; bash run.sh start: launches the app.
# Either way the backend replacement (stubs/server) runs beside it on 127.0.0.1:443 and is
# stopped at the end. BACKEND_START_BALANCE sets a new wallet's starting coins (100 for the tests).
set -e
cd "$(dirname "$0")"
case "$1" in
  test) export BACKEND_START_BALANCE=${BACKEND_START_BALANCE:-100}; goal=test ;;
  start) goal="-q test-compile exec:exec@start" ;;
  *) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
backend=target/backend
bash stubs/server/backend.sh start "$backend"
trap 'bash stubs/server/backend.sh stop "$backend"' EXIT
mvn -B $goal
