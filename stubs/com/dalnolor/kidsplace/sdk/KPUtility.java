package com.dalnolor.kidsplace.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Kids Place SDK (the maker's child-lock app): it finds Kids Place through the
 * package manager and the running processes, and reads the PIN, its hint and the allowed apps
 * from the Kids Place settings ("kidsplace" shared preferences: "pin", "pin_hint", "allowed_apps").
 */
public class KPUtility {

    public static final String KIDS_PLACE_PACKAGE = "com.dalnolor.kidsplace";

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("kidsplace", Context.MODE_PRIVATE);
    }

    /** The installed Kids Place version code, -1 when it is not installed. */
    public static int isKidsPlaceInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(KIDS_PLACE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isKidsPlaceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (isKidsPlaceInstalled(context) == -1 || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.processName.startsWith(KIDS_PLACE_PACKAGE)) {
                return true;
            }
        }
        return false;
    }

    public static CharSequence getPinHint(Context context) {
        return settings(context).getString("pin_hint", "");
    }

    public static boolean validatePin(Context context, String pin) {
        return pin != null && pin.equals(settings(context).getString("pin", null));
    }

    /** Lets the app through the child lock. */
    public static void addAppToWhiteList(Context context, String packageName) {
        Set<String> apps = new HashSet<>(settings(context).getStringSet("allowed_apps", new HashSet<String>()));
        apps.add(packageName);
        settings(context).edit().putStringSet("allowed_apps", apps).apply();
    }

    /** Starts the Kids Place service (its child lock) again after the app stopped it. */
    public static void resumeKPService(Context context) {
        if (isKidsPlaceInstalled(context) != -1) {
            context.startService(new Intent().setComponent(
                    new ComponentName(KIDS_PLACE_PACKAGE, KIDS_PLACE_PACKAGE + ".KidsPlaceService")));
        }
    }
}
