/*
 * Acknowledgement callback that takes no action on the result other than logging it at debug
 * level, together with the purchase, response code and debug message.
 */
package com.dalnolor.library.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

class EmptyAcknowledgeListener implements AcknowledgePurchaseResponseListener {

    private static final String TAG = "AcknowledgeListener";
    /**
     * Kept only so the log line can name the purchase that was acknowledged.
     */
    private final Purchase purchase;

    EmptyAcknowledgeListener(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(TAG, "billing result for " + purchase + " " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() );
    }
}
