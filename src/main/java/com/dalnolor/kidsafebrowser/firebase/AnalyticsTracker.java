package com.dalnolor.kidsafebrowser.firebase;

import android.app.Application;

import com.dalnolor.kidsafebrowser.MyApplication;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Records analytics events; without an analytics backend they are logged. Push messages and the
 * actions of their buttons pass through here.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void logEvent(HashMap<String, String> data) {
        Utility.logMsg("event " + data, TAG);
    }

    /** Hands a push message to the notification manager, set up first so that it can show it. */
    public void handleMessage(RemoteMessage remoteMessage) {
        KPNotificationManager.getInstance().init((Application) MyApplication.getAppContext());
        KPNotificationManager.getInstance().handleNotification(remoteMessage);
    }

    /** Logs the action of a message's button and carries it out. */
    public void logNotificationAction(String scheme, String data) {
        Utility.logMsg("notification action " + scheme + "://" + data, TAG);
        KPNotificationManager.getInstance().handleClickFor(scheme, data);
    }
}
