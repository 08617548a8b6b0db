/*
 * Receives OneSignal notifications, flattens their additional data into a string map and hands it,
 * with the notification body as title, to the shared KPNotificationManager, which the service
 * initializes on creation.
 */
package com.dalnolor.kidsafebrowser.firebase;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KPOneSignalService extends NotificationExtenderService {

    private KPNotificationManager notificationManager;

    @Override
    public void onCreate () {
        super.onCreate();
        notificationManager = KPNotificationManager.getInstance();
        notificationManager.init( getApplication()) ;
    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        // A missing additionalData yields an empty iterator, so the manager still gets called with
        // an empty map.
        Iterator<String> iterator = receivedResult.payload.additionalData != null ? receivedResult.payload.additionalData.keys() : new JSONObject().keys();
        HashMap<String, String> map = new HashMap<String, String>();
        // A JSONException stops copying and keeps the keys read so far; the manager is still
        // called afterwards.
        try {

            while( iterator.hasNext()){
                String key = iterator.next();
                map.put(key, receivedResult.payload.additionalData.getString( key ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notificationManager.handleRemoteNotificationData( map, receivedResult.payload.body);
        // Returning true tells OneSignal not to show its own notification, leaving display to the
        // manager.
        return true;
    }
}
