package com.android.billingclient.api;

import org.json.JSONException;

/** Test code only: the store account of the Play Billing stand-in, which owns nothing unless a test gives it a purchase. */
public class PlayStoreAccount {

    public static void own(String purchaseJson) throws JSONException {
        BillingClient.owned.add(new Purchase(purchaseJson, ""));
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
