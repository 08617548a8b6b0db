/*
 * Sends two OneSignal tags on a background thread: PaidUser reflects the recurring-subscription
 * and licence checks, and KPInstalled follows Utility.isKidsPlaceInstalled. The result and the
 * remaining callbacks are empty.
 */
package com.dalnolor.kpsbcontrolpanel.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dalnolor.kpsbcontrolpanel.Utility;

public class OneSignalUpdateTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "SendPinActivityTask";
    private Context context;

    public OneSignalUpdateTask(Context context) {
        this.context = context;
    }

    // The flag is ignored
    public OneSignalUpdateTask(Context context, boolean flag) {
        this.context = context;
    }

    // Do the long-running work in here
    protected Void doInBackground(Void... params) {
        try {

            // Yes if either check passes, No only when both fail.
            if (Utility.isValidRecurringSubscription(context) || Utility.isLicencedVersion(context)) {
                Utility.sendOneSignalTag("PaidUser", "Yes");
            } else {
                Utility.sendOneSignalTag("PaidUser", "No");

            }

            if (Utility.isKidsPlaceInstalled(context)) {
                Utility.sendOneSignalTag("KPInstalled", "Yes");
            } else {
                Utility.sendOneSignalTag("KPInstalled", "No");
            }

        } catch (Exception e) {
            // An exception in any check or send skips the remaining tags; it is only logged, and
            // the task still returns null.
            Utility.logErrorMsg("SendPinActivity:doInBackground", TAG, e);
        }
        return null;
    }

    protected void onProgressUpdate(Integer... progress) {

    }

    // This is called when doInBackground() is finished
    protected void onPostExecute(Void result) {

    }

    protected void onCancelled() {
    }
}
