/*
 * Stand-in for the in-app billing helper of the Play Billing samples (com.android.vending.billing.util,
 * In-app Billing v3 through the Play Store), which cannot be had here. See IabHelper.
 */
package com.android.vending.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
