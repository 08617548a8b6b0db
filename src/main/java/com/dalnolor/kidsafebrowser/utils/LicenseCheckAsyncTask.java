/*
 * Fetches the account license off the main thread and, back on the main thread, shows a long toast
 * and records a tracking event when a personal account's license has zero or fewer days left. Any
 * exception while fetching leaves the result null, which skips the prompt.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.validator.types.License;

/**
 * Async Task to check License
 *
 * @see AsyncTask
 */
public class LicenseCheckAsyncTask extends AsyncTask<Void, Integer, License> {
    private static final String TAG = "LicenseCheckAsyncTask";
    private Context context;

    public LicenseCheckAsyncTask(Context ctxt) {
        this.context = ctxt;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected License doInBackground(Void... arg0) {
        Utility.logMsg("KPSBCheckUrlAsyncTask::doInBackground", TAG);
        License value = null;
        try {

            value = KPSBServerUtils.Licensing.getLicense(context);
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }
        return value;

    }


    protected void onProgressUpdate(Integer... value) {

    }

    @Override
    protected void onPostExecute(License result) {
        try {
            // The null test comes first, so a failed fetch never reaches getDays; for example, 0
            // or -3 days show the prompt and 1 does not, and non-personal accounts never see it.
            if (result != null && result.getDays() <= 0 && Utility.useKPSBCustomAccount(context)) {
                Toast.makeText(context, R.string.license_expired_prompt_msg, Toast.LENGTH_LONG).show();
                Utility.trackThings("Personal Expired Account Message Shown", context);
            }
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }

    }

    @Override
    protected void onCancelled() {

    }
}
