/*
 * Responds to a Firebase instance-ID token refresh by initializing the notification manager with
 * the application, then reading the current token and logging only whether one exists; any
 * exception is logged, not rethrown.
 */
package com.dalnolor.kidsafebrowser.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class KPFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        try {
            // Runs before the token is read, so the manager is already initialized even if
            // getToken throws.
            KPNotificationManager.getInstance().init(getApplication());
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // Only record whether a token exists; the token itself is not written to the log
            Utility.logMsg("Refreshed token: " + (refreshedToken != null ? "received" : "null"), TAG);
        } catch (Exception e) {
            // Catching here keeps a failure from escaping the refresh callback.
            Utility.logErrorMsg("init", TAG, e);
        }
    }
}
