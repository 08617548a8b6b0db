/*
 * Tests SecurityInformationActivity, which lists other installed browsers and leads back into
 * onboarding. start registers one fake browser that answers a web VIEW intent, so the list has
 * exactly one row, then builds the activity. Whether com.dalnolor.kidsplace is installed decides
 * what the next button does: without it, a second page of the view flipper comes first and the
 * step is saved; with it, onboarding continues at once. Skip also turns off the account-setup
 * flag.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dalnolor.kidsafebrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityInformationActivityTest {

    private static SecurityInformationActivity start() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.other.browser";
        browser.activityInfo.name = "org.other.browser.Main";
        // Registering this resolve info against a VIEW intent for a web URL is what puts the fake
        // browser in the list counted below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);
        SecurityInformationActivity activity = Robolectric.buildActivity(SecurityInformationActivity.class).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.security_info_browser_listview)).getAdapter().getCount());
        return activity;
    }

    private static void assertContinuesOnboarding(SecurityInformationActivity activity) {
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipContinuesOnboardingWithoutAccountSetup() {
        SecurityInformationActivity activity = start();
        activity.findViewById(R.id.skipButton).performClick();
        assertContinuesOnboarding(activity);
        // The default of true makes a missing key fail, so skip must write false explicitly.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("display.kpsb.account.setup", true));
    }

    @Test
    public void nextWithoutKidsPlaceShowsItsPageThenRecordsTheStep() {
        SecurityInformationActivity activity = start();
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        activity.findViewById(R.id.nextButton).performClick();
        // The first press flips to child 1; the second saves last.onboarding.step as 1.
        assertEquals(1, flipper.getDisplayedChild());

        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last.onboarding.step", -1));
    }

    @Test
    public void nextWithKidsPlaceContinuesOnboarding() {
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        // Installing this package switches the next button to continuing onboarding directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kidsPlace);
        SecurityInformationActivity activity = start();
        activity.findViewById(R.id.nextButton).performClick();
        assertContinuesOnboarding(activity);
    }
}
