/*
 * Stand-in for Firebase Instance ID's token service (com.google.firebase.iid, a push service, not
 * served here): the push service starts it when the device's token is refreshed, and it calls
 * onTokenRefresh. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
