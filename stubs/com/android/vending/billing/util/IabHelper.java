/*
 * Stand-in for the in-app billing helper of the Play Billing samples (com.android.vending.billing.util,
 * In-app Billing v3 through the Play Store), which cannot be had here. Setup succeeds when the Play
 * Store app is installed. A purchase opens the store's purchase screen for a result; with no such
 * screen on the device the purchase ends unpaid at once, and only the screen's answer (RESPONSE_CODE
 * 0 with INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE) makes a purchase. Answers come on the main
 * thread, after the call, as the helper's do.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    static final String PLAY_STORE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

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
        Intent buy = new Intent(ACTION_PURCHASE).setPackage(PLAY_STORE).putExtra("ITEM_ID", sku)
                .putExtra("ITEM_TYPE", ITEM_TYPE_INAPP).putExtra("DEVELOPER_PAYLOAD", extraData);
        if (act.getPackageManager().resolveActivity(buy, 0) == null) {
            main.post(() -> listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No purchase screen: " + sku), null));
            return;
        }
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        act.startActivityForResult(buy, requestCode);
    }

    /** Takes the purchase screen's answer; false for a result that is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made"), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }
}
