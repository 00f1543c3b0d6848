// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), written for this
// app: a message that carries only its data payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
