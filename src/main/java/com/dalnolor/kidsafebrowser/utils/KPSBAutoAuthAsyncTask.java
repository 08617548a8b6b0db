/*
 * Fetches a new server token off the main thread and, when that succeeds, loads the stored URL
 * into the WebView. doInBackground turns any exception into false, so onPostExecute only navigates
 * after a token request that returned true.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class KPSBAutoAuthAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "KPSBAutoAuthAsyncTask";
    private WebView webView;
    private String url;


    public KPSBAutoAuthAsyncTask(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean value = false;
        try {
            value = KPSBServerUtils.getNewToken(webView.getContext());
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }
        return value;

    }


    protected void onProgressUpdate(Integer... value) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Runs on the main thread, where the WebView is driven; a false result leaves the
            // current page as it is.
            if (result) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }


    }

    @Override
    protected void onCancelled() {

    }
}
