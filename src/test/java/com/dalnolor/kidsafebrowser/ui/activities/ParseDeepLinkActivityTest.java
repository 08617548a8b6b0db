/*
 * Checks ParseDeepLinkActivity as the manifest's handler for browsable VIEW links. open resolves
 * the link through the package manager, builds the activity and expects it to finish at once, and
 * next asserts which activity it started. A purchase link stores discounted product ids through
 * Utility and opens the in-app upgrade screen. The free invite link goes through onboarding until
 * EULA_KEY is set, and any other link opens BrowserActivity with the link as its data.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnolor.kpsbcontrolpanel.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseDeepLinkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The discounted offer of a purchase link lasts for the process, which the next tests share. */
    @After
    public void endTheSession() {
        Utility.setDisplayDiscountedSubForAppSession(false);
    }

    /** Opens the link as the system does: through the activity that the manifest registers for it. */
    private ParseDeepLinkActivity open(String link) {
        // The BROWSABLE category matters, because resolution only matches filters that declare
        // every category the intent carries.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        // Fails if any other activity wins resolution, which would mean the manifest filter no
        // longer covers the link.
        assertEquals(ParseDeepLinkActivity.class.getName(), handler.activityInfo.name);
        ParseDeepLinkActivity activity = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static Intent next(ParseDeepLinkActivity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aPurchaseLinkOpensTheDiscountedUpgradeWithItsProducts() {
        // The query carries the yearly and lifetime product ids; the extra utm_source parameter is
        // not checked by any assertion.
        ParseDeepLinkActivity activity = open("https://browser.vendor.example/home/subscription/purchase"
                + "?kpsb_inapp_yr_sub_sku_discounted=yearly.offer&kpsb_inapp_lifetime_sku=lifetime.offer&utm_source=mail");

        assertTrue(Utility.isDisplayDiscountedSub(app));
        assertEquals("yearly.offer", Utility.getDiscountedYearlySubSKU(app));
        assertEquals("lifetime.offer", Utility.getDiscountedLifetimeSKU(app));
        // The upgrade screen is matched by its fully qualified class name string.
        assertEquals("com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFreeInviteGoesThroughOnboardingUntilTheEulaIsAccepted() {
        String invite = "https://browser.vendor.example/free90dayinvite";
        // Before acceptance the invite starts OnboardingActivity; once EULA_KEY is true, the same
        // link goes to BrowserActivity, which keeps the link as its data.
        next(open(invite), OnboardingActivity.class);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(OnboardingActivity.EULA_KEY, true).commit();
        assertEquals(invite, next(open(invite), BrowserActivity.class).getDataString());
    }

    @Test
    public void anyOtherLinkOpensTheBrowserOnIt() {
        String link = "https://browser.vendor.example/kids/games";
        assertEquals(link, next(open(link), BrowserActivity.class).getDataString());
    }

    @Test
    public void aLinkWithoutDataCloses() {
        // An ACTION_VIEW intent with no data still finishes the activity.
        assertTrue(Robolectric.buildActivity(ParseDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get()
                .isFinishing());
    }
}
