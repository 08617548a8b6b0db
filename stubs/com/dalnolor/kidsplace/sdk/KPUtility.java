/*
 * Replacement for the Kids Place SDK (com.dalnolor.kidsplace.sdk; Kids Place is the maker's
 * parental control app, its SDK is not served). It answers through the package manager. Only the
 * members the app calls.
 */
package com.dalnolor.kidsplace.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class KPUtility {
    public static final String KIDS_PLACE_PACKAGE = "com.dalnolor.kidsplace";

    /** The installed Kids Place's version code, or -1 when it is not installed. */
    public static int isKidsPlaceInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(KIDS_PLACE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
