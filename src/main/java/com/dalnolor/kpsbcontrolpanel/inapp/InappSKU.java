/*
 * Lists product IDs for in-app billing. The first four are Google Play's reserved static test IDs,
 * and the last is the one-year license that PurchaseLicenseActivity buys by default.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

public class InappSKU {
	public static final String TEST_PURCHASE_SKU = "android.test.purchased";
	public static final String TEST_CANCEL_SKU = "android.test.canceled";
	public static final String TEST_REFUND_SKU = "android.test.refunded";
	public static final String TEST_UNAVAILABLE_SKU = "android.test.item_unavailable";
	public static final String KPSB_1_YR_LICENSE_SKU = "com.dalnolor.kpsb.android.1yearlicense";
}
