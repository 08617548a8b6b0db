package com.dalnolor.kidsafebrowser;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application Robolectric starts for every test (its "Test" + application class convention):
 * the app's own start, then a wait until the remote settings that the start fetches in the
 * background have landed, so that the settings a test writes come after them.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            for (int i = 0; i < 500 && !prefs.contains("kpsb_rate_with_google_play_campaign"); i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
