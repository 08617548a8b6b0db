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
}
