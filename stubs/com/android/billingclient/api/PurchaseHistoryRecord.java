/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x), the client of the Play
 * Store's billing service, which cannot be had here. See BillingClient.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;

    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }
}
