/*
 * Asks the server whether a URL is allowed off the main thread, then acts on the answer on the
 * main thread. With checkUrlOverride false the task loads the page itself: the block page on deny,
 * otherwise the URL through the CustomWebView. With it true, only a denial acts, stepping back in
 * history, marking the parent fragment and showing the block page. The static isLicenseChecked
 * flag is shared by every instance and is set only for a personal account, so non-personal
 * accounts have their account type tracked on each request. The webView must be a CustomWebView
 * for the casts.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.dalnolor.kidsafebrowser.controllers.Controller;
import com.dalnolor.kidsafebrowser.ui.components.CustomWebView;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.validator.types.License;
import com.dalnolor.kpsbcontrolpanel.validator.types.ValidationResult;

/**
 * This class will check wether the URL is allwowed, with KPSB account
 *
 * @see AsyncTask
 */

public class KPSBCheckUrlAsyncTask extends AsyncTask<Void, Integer, ValidationResult> {

    /**
     * TAG
     */
    private static final String TAG = "KPSBAutoAuthAsyncTask";
    /**
     * WebView reference
     */
    private WebView webView;
    /**
     * URL
     */
    private String url;
    /**
     * Flag to make sure we check for the Account status only once
     */
    private static boolean isLicenseChecked = false;
    /**
     * Flag to override CheckUrl
     */
    private boolean checkUrlOverride = false;

    /**
     * Constructor
     *
     * @param webView            webView
     * @param url                url
     * @param checkUrlOverride , should Url be loaded
     */
    public KPSBCheckUrlAsyncTask(WebView webView, String url, boolean checkUrlOverride) {
        this.webView = webView;
        this.url = url;
        this.checkUrlOverride = checkUrlOverride;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // JavaScript is switched off for local URLs and on for all others before the check starts,
        // and the setting stays on the WebView after the task ends.
        webView.getSettings().setJavaScriptEnabled(!UrlUtils.isLocal(url));
    }

    @Override
    protected ValidationResult doInBackground(Void... arg0) {
        Utility.logMsg("KPSBCheckUrlAsyncTask::doInBackground", TAG);
        // Defaults to deny, so a server call that throws blocks the URL instead of allowing it.
        ValidationResult value = ValidationResult.deny;
        try {

            value = KPSBServerUtils.checkUrlAllwoed(url, webView.getContext());
            Utility.trackThings("New URL Request", webView.getContext());
            // Until a personal account's license has been registered in onPostExecute, each
            // request also records which kind of account is in use.
            if (!isLicenseChecked) {
                if (Utility.useKPSBCustomAccount(webView.getContext())) {
                    Utility.trackThings("Personal Account", webView.getContext());
                } else {
                    Utility.trackThings("Non Personal Account", webView.getContext());
                }
            }
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }
        return value;

    }


    protected void onProgressUpdate(Integer... value) {

    }

    @Override
    protected void onPostExecute(ValidationResult result) {
        try {
            // Normal path: the task decides the load itself, either the block page or, for any
            // result other than deny, the URL passed to loadUrlWithoutCheck.
            if (!checkUrlOverride) {
                if (result.equals(ValidationResult.deny)) {
                    webView.loadDataWithBaseURL("file:///android_asset/blocked/",
                            ApplicationUtils.getBlockPage(webView.getContext(), url),
                            "text/html", "UTF-8", null);
                    Utility.trackThings("URL Blocked", webView.getContext());
                    // Returning here skips the license registration and the block-flag reset below
                    // for URLs denied on this path.
                    return;
                } else {
                    ((CustomWebView) webView).loadUrlWithoutCheck(url);
                }
            } else {
                if (result.equals(ValidationResult.deny)) {
                    // Goes back one entry when there is one, and clears history in both cases,
                    // before the block page is loaded.
                    if (webView.canGoBack()) {
                        webView.goBackOrForward(-1);
                        webView.clearHistory();
                    } else {
                        webView.clearHistory();
                    }
                    ((CustomWebView) webView).getParentFragment().setBlockPageShown(true);
                    webView.loadDataWithBaseURL("file:///android_asset/blocked/",
                            ApplicationUtils.getBlockPage(webView.getContext(), url),
                            "text/html", "UTF-8", null);
                    Utility.trackThings("URL Blocked", webView.getContext());
                }
            }
            // Happens once for all instances, for a personal account: the first result's license
            // goes to the validation manager, and setting the flag also ends the account tracking
            // in doInBackground.
            if (!isLicenseChecked && Utility.useKPSBCustomAccount(webView.getContext())) {
                isLicenseChecked = true;
                License actualLicense = result.getLicense();
                Controller.getInstance().getValidationManager().registerActualLicense(actualLicense);
            }

            // Clears the block-page flag when an allowed URL other than about:blank arrives;
            // loading about:blank keeps the flag set.
            if (result.equals(ValidationResult.allow) && ((CustomWebView) webView)
                    .getParentFragment().isBlockPageShown()
                    && !url.equalsIgnoreCase("about:blank")) {
                ((CustomWebView) webView).getParentFragment().setBlockPageShown(false);
            }
        } catch (Exception e) {
            Utility.logErrorMsg("StratKidsHomeTask:doInBackground:", TAG, e);
        }


    }

    @Override
    protected void onCancelled() {

    }
}
