/*
 * Checks the older purchase path. InAppStartUpActivity forwards to LicenseStatusActivity, whose
 * purchase button starts PurchaseLicenseActivity for a result. Each step is built by hand from the
 * intent the previous step started, and Store.await polls until the asynchronous billing step
 * finishes. With no payment made, the step returns RESULT_CANCELED, the status screen reports the
 * failure and licence days stay at -1. Without billing installed, the purchase step closes at once
 * with a toast.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalnolor.kpsbcontrolpanel.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseStatusActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void olderEntryOpensTheStatusWhereBuyingEndsUnpaid() throws Exception {
        // The email shown on the status screen comes from these stored auth details; empty hash
        // and key values are enough for display.
        Utility.setKPSBAuthDetails(context, "parent@example.com", "", "");
        Store.installPlayStore();
        InAppStartUpActivity entry = Robolectric.buildActivity(InAppStartUpActivity.class).setup().get();
        Intent status = shadowOf(entry).getNextStartedActivity();
        assertTrue(entry.isFinishing());
        // Draining the looper shows the entry starts nothing more after forwarding to the status
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(entry).getNextStartedActivity());

        LicenseStatusActivity screen = Robolectric.buildActivity(LicenseStatusActivity.class, status).setup().get();
        assertEquals("parent@example.com", text(screen, R.id.txtView_acctEmail));
        assertEquals(screen.getString(R.string.license_expired), text(screen, R.id.txtView_licenseStatus));

        screen.findViewById(R.id.purchase_button).performClick();
        ShadowActivity.IntentForResult step = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LicenseStatusActivity.REQUEST_PASSPORT_PURCHASE, step.requestCode);
        PurchaseLicenseActivity purchase = Robolectric.buildActivity(PurchaseLicenseActivity.class, step.intent).setup().get();
        Store.await(purchase::isFinishing);
        // Hands the purchase step's result code to the status screen as the framework would, which
        // drives the failure toast and status text.
        shadowOf(screen).receiveResult(step.intent, shadowOf(purchase).getResultCode(), null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals(screen.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.purchase_failed), text(screen, R.id.txtView_purchaseStatus));
        assertEquals(-1, Utility.getLicenseDays(context));
    }

    @Test
    public void withoutBillingThePurchaseStepSaysSoAndCloses() throws Exception {
        // Store.installPlayStore is not called here, so the purchase step finds billing
        // unavailable.
        PurchaseLicenseActivity purchase = Robolectric.buildActivity(PurchaseLicenseActivity.class).setup().get();
        Store.await(purchase::isFinishing);

        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals("Sorry buying a license is not available at this current time", ShadowToast.getTextOfLatestToast());
    }
}
