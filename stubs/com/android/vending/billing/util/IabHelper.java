/*
 * Stand-in for the in-app billing helper of the Play Billing samples (com.android.vending.billing.util,
 * In-app Billing v3 through the Play Store), which cannot be had here. Setup succeeds when the Play
 * Store app is installed. Every purchase ends unpaid; only test code (of this package) may make a
 * purchase paid. Answers come on the main thread, after the call, as the helper's do.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final String PLAY_STORE = "com.android.vending";
    /** Purchase data by SKU of the purchases that test code made paid. */
    static final Map<String, String> paid = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        IabResult result;
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (PackageManager.NameNotFoundException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        IabResult answer = result;
        main.post(() -> {
            if (!disposed) {
                listener.onIabSetupFinished(answer);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        String json = paid.remove(sku);
        main.post(() -> {
            if (json == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made: " + sku), null);
                return;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, json, ""));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            }
        });
    }

    /** The stand-in opens no purchase screen, so no result is its purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
