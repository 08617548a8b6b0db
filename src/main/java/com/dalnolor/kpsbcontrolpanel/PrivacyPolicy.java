package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows the privacy policy page in a browser.
 */
public class PrivacyPolicy {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy/")));
    }

    /** Another page of the vendor's, in a browser chosen under the given title. */
    public static void show(Activity activity, String url, int titleRes) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), activity.getString(titleRes)));
    }
}
