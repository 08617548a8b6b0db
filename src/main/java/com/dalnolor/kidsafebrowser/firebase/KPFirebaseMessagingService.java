/*
 * Receives Firebase Cloud Messaging messages and hands each one to the AnalyticsTracker singleton
 * fetched in onCreate, logging and swallowing any exception so it does not escape the callback.
 */
package com.dalnolor.kidsafebrowser.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class KPFirebaseMessagingService extends FirebaseMessagingService {

    private AnalyticsTracker messageHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onMessageReceived, so the handler is set before any message
        // arrives.
        messageHandler = AnalyticsTracker.getInstance();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            messageHandler.handleMessage(remoteMessage);
        } catch (Exception exp) {
            Utility.logErrorMsg("onMessageRecieved", "MyFirebaseMsgService", exp);
        }
    }

}
