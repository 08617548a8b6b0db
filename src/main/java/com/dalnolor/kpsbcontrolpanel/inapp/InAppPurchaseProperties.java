/*
 * Holds the public-key strings as static constants for the in-app purchase code.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

public class InAppPurchaseProperties {

	public static final String piece1 = "YOUR_PUBLIC_KEY_PART_1";
	public static final String piece2 = "YOUR_PUBLIC_KEY_PART_2";
	public static final String piece3 = "YOUR_PUBLIC_KEY_PART_3";
	public static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";

}
