package com.dalnolor.kpsbcontrolpanel.inapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the Play Store on the device, its purchase screen, and waiting for work off the main thread. */
class Store {

    static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    /** The store's purchase screen, which answers a purchase (only tests pay). */
    static void addPurchaseScreen() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "PurchaseScreen";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(IabHelper.ACTION_PURCHASE).setPackage("com.android.vending"), info);
    }

    /** The purchase screen's answer: paid for the SKU. */
    static Intent paid(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"autoRenewing\":true}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    /** Runs the main looper until the activity has started another one. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        fail("nothing started");
        return null;
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
