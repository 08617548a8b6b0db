/*
 * Checks InAppStartUpActivityNew, the entry that loads store prices and owned subscriptions and
 * then forwards to PurchaseScreenActivity, or to the licence app's store page when billing is
 * unavailable. Tests start it either through Utility.upgrade, taking the intent that call starts,
 * or with an onboarding intent. Store.awaitStarted then waits for the asynchronous billing work to
 * start the next screen. Prices end up in PurchaseScreenActivity's static fields, so the tests
 * assert those fields directly. PlayStoreAccount holds its owned orders in static state, so it is
 * emptied after every test.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.billingclient.api.PlayStoreAccount;
import com.dalnolor.kpsbcontrolpanel.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InAppStartUpActivityNewTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Without this, an order owned in one test would still be owned in the next.
     */
    @After
    public void emptyStoreAccount() {
        PlayStoreAccount.clear();
    }

    /** Starts the purchase entry as the app's upgrade does. */
    private InAppStartUpActivityNew upgrade() {
        // upgrade only starts an intent from the application context; building the activity from
        // that intent keeps the extras exactly as the app sends them.
        Utility.upgrade(context);
        Intent entry = shadowOf(context).getNextStartedActivity();
        return Robolectric.buildActivity(InAppStartUpActivityNew.class, entry).setup().get();
    }

    @Test
    public void pricesAndOwnedSubscriptionGoToThePurchaseScreen() throws Exception {
        Store.installPlayStore();
        // This same JSON must come back unchanged, both as the purchase screen's extra and as the
        // order Utility stores.
        String order = "{\"productId\":\"com.dalnolor.kpsb.android.1yearsubscription\",\"autoRenewing\":true}";
        PlayStoreAccount.own(order);

        InAppStartUpActivityNew entry = upgrade();
        Intent screen = Store.awaitStarted(entry);

        assertEquals(PurchaseScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(order, screen.getStringExtra(PurchaseScreenActivity.SUBSCRIPTION_JSON_KEY));
        assertFalse(screen.getBooleanExtra("IS_ONBOARDING_FLOW", true));
        // FLAG_ACTIVITY_FORWARD_RESULT passes the purchase screen's result to whoever started the
        // entry, which lets the entry finish straight away.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(order, Utility.getInAppOrderJson(context));
        assertEquals("$19.99", PurchaseScreenActivity.OneYrSubPrice);
        assertEquals("$2.99", PurchaseScreenActivity.OneMoSubPrice);
        assertEquals("$39.99", PurchaseScreenActivity.LifetimeSubPrice);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void discountedSkusWithoutDetailsFallBackToTheFixedDiscounts() throws Exception {
        Store.installPlayStore();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("kpsb_show_discount_sub", true).commit();
        // The store has no details for this SKU, so the entry replaces it with the fixed discount
        // SKU and the fixed discount prices checked below.
        Utility.setDiscountedMonthlySubSKU(context, "com.dalnolor.kpsb.android.unknown.month");

        Intent onboarding = new Intent(context, InAppStartUpActivityNew.class).putExtra("IS_ONBOARDING_FLOW", true);
        Intent screen = Store.awaitStarted(Robolectric.buildActivity(InAppStartUpActivityNew.class, onboarding).setup().get());

        assertTrue(screen.getBooleanExtra("IS_ONBOARDING_FLOW", false));
        assertNull(screen.getStringExtra(PurchaseScreenActivity.SUBSCRIPTION_JSON_KEY));
        assertEquals("com.dalnolor.kpsb.android.1monthsubscription.discount", Utility.getDiscountedMonthlySubSKU(context));
        assertEquals("$1.99", PurchaseScreenActivity.OneMoSubPrice);
        assertEquals("$9.99", PurchaseScreenActivity.OneYrSubPrice);
        // The lifetime price shown is the one of the licence the lifetime button buys.
        assertEquals("$39.99", PurchaseScreenActivity.LifetimeSubPrice);
    }

    @Test
    public void withoutBillingTheLicenceAppStorePageOpens() throws Exception {
        // Billing is unavailable because Store.installPlayStore is not called; the child-lock
        // preference is set so that the entry also updates the kidsplace allowed apps.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREFERENCE_ENABLE_CHILD_LOCK", true).commit();

        InAppStartUpActivityNew entry = upgrade();
        Intent store = Store.awaitStarted(entry);

        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Utility.getMarketURL(false, "com.dalnolor.kidsafebrowser.license"), store.getDataString());
        Set<String> allowed = context.getSharedPreferences("kidsplace", Context.MODE_PRIVATE).getStringSet("allowed_apps", null);
        assertTrue(allowed.contains(Utility.getMarketAppPackageName()));
        assertTrue(entry.isFinishing());
        // The store page is the only activity started; nothing goes on to the purchase screen.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
