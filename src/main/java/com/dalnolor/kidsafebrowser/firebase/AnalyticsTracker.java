package com.dalnolor.kidsafebrowser.firebase;

import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.HashMap;

/**
 * Records analytics events; without an analytics backend they are logged.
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
}
