package com.android.vending.billing.util;

/** Test code only: the store account of the in-app billing helper stand-in, which pays for nothing unless a test makes a purchase paid. */
public class IabStoreAccount {

    /** The next purchase of the SKU is paid, an auto-renewing order of it. */
    public static void pay(String sku) {
        IabHelper.paid.put(sku, "{\"productId\":\"" + sku + "\",\"autoRenewing\":true}");
    }
}
