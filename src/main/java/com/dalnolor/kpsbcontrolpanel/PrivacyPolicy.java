package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the privacy policy, or another page of the vendor's, in a browser.
 */
public class PrivacyPolicy {
    public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/";

    public static void show(Activity activity) {
        show(activity, PRIVACY_POLICY_URL);
    }

    public static void show(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Another page of the vendor's, in a browser chosen under the given title. */
    public static void show(Activity activity, String url, int titleRes) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), activity.getString(titleRes)));
    }
}
