/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid, a push service, not served here):
 * the device's token is the one the Firebase Messaging stand-in keeps. Only the members the app
 * calls.
 */
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }
}
