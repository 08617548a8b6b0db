/*
 * Stand-in for OneSignal's notification extender (com.onesignal 3.x, a push service, not served
 * here): OneSignal starts it with a received push as the intent's extras, "body" (the text) and
 * "additionalData" (a JSON object as text), and hands it to onNotificationProcessing, whose true
 * answer means the app shows the push itself. Only the members the app calls.
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload.body = intent.getStringExtra("body");
        String additionalData = intent.getStringExtra("additionalData");
        try {
            result.payload.additionalData = additionalData == null ? null : new JSONObject(additionalData);
        } catch (JSONException e) {
            result.payload.additionalData = null;
        }
        onNotificationProcessing(result);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
