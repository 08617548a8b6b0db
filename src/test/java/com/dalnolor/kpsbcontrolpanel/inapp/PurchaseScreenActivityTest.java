/*
 * Checks PurchaseScreenActivity, the plan screen reached from onboarding or from the upgrade
 * entry. The open helper sets the three static prices and builds the screen with the onboarding
 * flag and an optional subscription JSON. The buy helper presses a buy button, runs the
 * PurchaseLicenseActivity it starts until that finishes, and hands its result code back. The rule
 * gives each test a web service and AsyncTasks that run on the calling thread, and Store.await
 * polls for asynchronous outcomes such as a finished activity, a set flag or a re-enabled button.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.vending.billing.util.IabStoreAccount;
import com.google.android.material.tabs.TabLayout;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenActivityTest {

    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The prices are static fields on the activity, so they are reset on every open; each screen
     * then starts from the same values whatever an earlier test left, including the null set
     * below.
     */
    private static PurchaseScreenActivity open(boolean onboarding, String subscriptionJson) {
        PurchaseScreenActivity.OneYrSubPrice = "$19.99";
        PurchaseScreenActivity.OneMoSubPrice = "$2.99";
        PurchaseScreenActivity.LifetimeSubPrice = "$39.99";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseScreenActivity.class)
                .putExtra("IS_ONBOARDING_FLOW", onboarding).putExtra("BUNDLE_SUB_JSON", subscriptionJson);
        return Robolectric.buildActivity(PurchaseScreenActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the purchase step the screen started and hands its result back. */
    private static void buy(PurchaseScreenActivity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult step = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PurchaseScreenActivity.REQUEST_PASSPORT_PURCHASE, step.requestCode);
        PurchaseLicenseActivity purchase = Robolectric.buildActivity(PurchaseLicenseActivity.class, step.intent).setup().get();
        Store.await(purchase::isFinishing);
        assertTrue(purchase.isFinishing());
        shadowOf(screen).receiveResult(step.intent, shadowOf(purchase).getResultCode(), null);
    }

    @Test
    public void onboardingOffersFreeThenContinuesTheOnboarding() throws Exception {
        PurchaseScreenActivity screen = open(true, null);

        TabLayout tabs = screen.findViewById(R.id.tabLayout_purchase);
        // Onboarding adds a Free tab in front, making three tabs, and the second tab starts
        // selected.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Free", tabs.getTabAt(0).getText());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(screen.getString(R.string.purchaseLicense), text(screen, R.id.license_screen_title));
        // Just opening the screen records that the purchase information was seen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREFERENCE_PURCHASE_INFO_SEEN", false));
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearFree).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearSubscription).getVisibility());

        screen.findViewById(R.id.btn_continue).performClick();
        // Continue finishes the screen asynchronously with RESULT_OK, so the test waits before
        // checking.
        Store.await(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(-1, Utility.getLicenseDays(context));
    }

    @Test
    public void planSwitchShowsMonthlyOrYearlyPrices() {
        Utility.setKPSBAuthDetails(context, "parent@example.com", "", "");
        PurchaseScreenActivity screen = open(false, null);
        TabLayout tabs = screen.findViewById(R.id.tabLayout_purchase);
        // Outside onboarding there are two tabs, and the title shows the stored account email
        // instead of the purchase title.
        assertEquals(2, tabs.getTabCount());
        assertEquals("parent@example.com", text(screen, R.id.license_screen_title));
        assertEquals(screen.getString(R.string.subscription) + screen.getString(R.string.free_version),
                text(screen, R.id.license_screen_subtitle));
        assertEquals("$19.99", text(screen, R.id.tv_price_subscription));
        // With the prices set in open, 19.99 against twelve months at 2.99 (35.88) is about 56% of
        // the monthly total, matching the 44% discount shown.
        assertEquals(screen.getString(R.string.oneYrSubDisc, "44%"), text(screen, R.id.tv_1yr_sub_disc));

        SwitchCompat plan = screen.findViewById(R.id.plan_switch);
        // Unchecking the switch selects monthly pricing, which appears both as the price line and
        // as the charge line.
        plan.setChecked(false);
        assertEquals(screen.getString(R.string.disc_per_month, "$2.99"), text(screen, R.id.tv_price_subscription));
        assertEquals(screen.getString(R.string.charge_per_month, "$2.99"), text(screen, R.id.tvConversionSub));

        // A missing yearly price must not appear as the text null when the switch goes back to
        // yearly.
        PurchaseScreenActivity.OneYrSubPrice = null;
        plan.setChecked(true);
        assertEquals(screen.getString(R.string.yearly), text(screen, R.id.tvDescSub));
        assertFalse(text(screen, R.id.tvConversionSub).contains("null"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        Store.installPlayStore();
        PurchaseScreenActivity screen = open(false, null);
        ((SwitchCompat) screen.findViewById(R.id.plan_switch)).setChecked(false);

        // The switch is on monthly and no payment was recorded with IabStoreAccount, so the
        // purchase step ends unpaid.
        buy(screen, R.id.btn_buy_sub);

        assertEquals(screen.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Utility.getLicenseDays(context));
    }

    @Test
    public void paidSubscriptionIsRegisteredAndTheServerRefusalOffersTheRetry() throws Exception {
        webService.signIn("parent@example.com", "secret1");
        Store.installPlayStore();
        // The recorded payment lets the yearly purchase succeed; registering it with the web
        // service then fails, which sets the notification-failed flag and leaves licence days at
        // -1.
        IabStoreAccount.pay("com.dalnolor.kpsb.android.1yearsubscription");
        PurchaseScreenActivity screen = open(false, null);

        buy(screen, R.id.btn_buy_sub);
        // Registration runs in the background, so the test waits for the failure flag.
        Store.await(() -> Utility.isInAppSubscriptionNotificationFailed(context));

        assertTrue(Utility.getInAppOrderJson(context).contains("com.dalnolor.kpsb.android.1yearsubscription"));
        assertTrue(Utility.isInAppSubscriptionNotificationFailed(context));
        assertEquals(-1, Utility.getLicenseDays(context));
        PurchaseScreenActivity again = open(false, null);
        // While that flag is set, a new screen shows the apply-license section for another
        // attempt.
        assertEquals(View.VISIBLE, again.findViewById(R.id.applyLicense).getVisibility());
        // Clearing the flag first means a set flag afterwards can only come from the retry.
        Utility.setInAppSubscriptionNotificationFailed(context, false);
        again.findViewById(R.id.btn_applyLicenseToServer).performClick();
        Store.await(() -> Utility.isInAppSubscriptionNotificationFailed(context));
        assertTrue(Utility.isInAppSubscriptionNotificationFailed(context));
        assertEquals(-1, Utility.getLicenseDays(context));
    }

    @Test
    public void applyingWithoutAStoredOrderShowsTheLicenceError() {
        // With licence days at 0 and an order JSON in the intent, the subtitle reads active, the
        // buy layout is hidden and apply-license stays visible.
        Utility.setLicenseDays(context, 0);
        PurchaseScreenActivity screen = open(false, "{\"productId\":\"com.dalnolor.kpsb.android.1yearsubscription\",\"autoRenewing\":true}");
        assertEquals(screen.getString(R.string.subscription) + screen.getString(R.string.active), text(screen, R.id.license_screen_subtitle));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_buy_sub).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.applyLicense).getVisibility());

        // No order was stored through Utility; the JSON came only in the intent, and the apply
        // button answers with the licence error toast.
        screen.findViewById(R.id.btn_applyLicenseToServer).performClick();

        assertEquals(screen.getString(R.string.license_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialIsAskedForAndTheRefusalGrantsNothing() throws Exception {
        Utility.setShowTrial(context, true);
        PurchaseScreenActivity screen = open(false, null);
        View trial = screen.findViewById(R.id.trialButtton);
        assertEquals(View.VISIBLE, trial.getVisibility());

        trial.performClick();
        // The button stays disabled while the trial request runs and is enabled again when the
        // answer arrives, which is what the wait polls for.
        assertFalse(trial.isEnabled());
        Store.await(trial::isEnabled);

        assertTrue(trial.isEnabled());
        assertEquals(View.VISIBLE, trial.getVisibility());
        // The refused trial grants no licence days and leaves the button visible for another try.
        assertEquals(-1, Utility.getLicenseDays(context));
    }

    @Test
    public void cancellationPolicyAndContinueToTheBrowser() {
        // With the security information marked as seen, the skip button opens BrowserActivity
        // directly.
        Utility.setIsSecurityInfoSeen(context, true);
        PurchaseScreenActivity screen = open(false, null);

        screen.findViewById(R.id.cancellation_policy).performClick();
        // The policy page is opened through a chooser, so the page intent is the chooser's
        // EXTRA_INTENT and the chooser title is the policy string.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://vendor.example/subscription-cancellation-policy/", page.getDataString());
        assertEquals(screen.getString(R.string.cancellation_policy), chooser.getStringExtra(Intent.EXTRA_TITLE));

        screen.findViewById(R.id.skipButton).performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
