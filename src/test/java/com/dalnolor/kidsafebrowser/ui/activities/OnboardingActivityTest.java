/*
 * Exercises OnboardingActivity as the launcher entry point. launch resolves the package's launch
 * intent, builds the activity and idles, and destination reads the current destination from the
 * nav host fragment. Saved preferences decide where launch lands: the feature overview at step 0,
 * or straight into BrowserActivity. getStartedAndSignOn plays out the get-started button, the
 * SingleSignOnActivity it starts and the result sent back. LoginFragmentTest reuses launch, idle
 * and destination, and WebServiceRule wraps each test.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.dalnolor.library.singlesignon.Params;
import com.dalnolor.library.singlesignon.SingleSignOnActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    /** Launches the manifest's launcher activity, as the program starts. */
    public static OnboardingActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest names another launcher activity, so tests always enter by the same
        // route the system uses.
        assertEquals(OnboardingActivity.class.getName(), launch.getComponent().getClassName());
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
        // Idles so that navigation, and any redirect to the browser made during startup, has
        // happened before the caller inspects the activity.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int destination(Activity activity) {
        // Returns the graph id of the current destination, such as R.id.featureOverviewFragment,
        // for comparing against the expected screen.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Get started, then the single sign-on screen answers with the given result. */
    public static void getStartedAndSignOn(OnboardingActivity activity, int resultCode, Intent data) {
        activity.findViewById(R.id.btnGetStarted).performClick();
        Intent signOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleSignOnActivity.class.getName(), signOn.getComponent().getClassName());
        // The sign-on screen must be started as cancelable, read from the Params parcelable under
        // extra_params.
        assertTrue(signOn.<Params>getParcelableExtra("extra_params").cancelable);
        // Delivers the result as if the sign-on screen had finished, then idles so the activity's
        // result handling runs.
        shadowOf(activity).receiveResult(signOn, resultCode, data);
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void freshInstallShowsTheFeatureOverviewWithItsProgress() {
        OnboardingActivity activity = launch();
        assertFalse(activity.isFinishing());
        assertEquals(R.id.featureOverviewFragment, destination(activity));
        ProgressBar progress = activity.findViewById(R.id.progress);
        // A fresh install starts at 0 on a bar whose maximum is 4, and step 0 is saved at once.
        assertEquals(0, progress.getProgress());
        assertEquals(4, progress.getMax());
        assertEquals(0, prefs().getInt("last.onboarding.step", -1));
    }

    @Test
    public void finishedOnboardingGoesStraightToTheBrowser() {
        // Either flag alone skips onboarding: security info already seen, or the saved step at 4,
        // the bar's maximum.
        prefs().edit().putBoolean("security.info.seen", true).commit();
        assertOpensTheBrowser(launch());

        prefs().edit().putBoolean("security.info.seen", false).putInt("last.onboarding.step", 4).commit();
        assertOpensTheBrowser(launch());
    }

    private static void assertOpensTheBrowser(OnboardingActivity activity) {
        assertTrue(activity.isFinishing());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, browser.getAction());
    }

    @Test
    public void getStartedAcceptsTheEulaAndSignsOnThenShowsSecurityInformation() {
        OnboardingActivity activity = launch();
        // Creates a signed-in user so the sign-on result can carry a real current user under the
        // user extra.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("parent@example.com", "secret1");
        getStartedAndSignOn(activity, Activity.RESULT_OK,
                new Intent().putExtra("user", FirebaseAuth.getInstance().getCurrentUser()));

        assertTrue(prefs().getBoolean(OnboardingActivity.EULA_KEY, false));
        assertTrue(prefs().getBoolean("kpsb.account", false));
        assertEquals("parent@example.com", prefs().getString("kpsb.email", ""));
        assertFalse(Utility.getKPSBAuthKey(activity).isEmpty());
        assertEquals(R.id.securityInformationFragment, destination(activity));
        // After sign-on the bar shows 3 of 4, the security information step.
        assertEquals(3, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void eulaLinkShowsTheEulaWhoseAcceptanceProceeds() {
        OnboardingActivity activity = launch();
        activity.findViewById(R.id.eula).performClick();
        // The EULA link opens an AndroidX AlertDialog whose message is the eula_text string; the
        // EULA is not accepted at this point.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.eula_text),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().getBoolean(OnboardingActivity.EULA_KEY, false));

        // Accepting the dialog both records EULA_KEY and starts the single sign-on screen, the
        // same path that get started takes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean(OnboardingActivity.EULA_KEY, false));
        assertEquals(SingleSignOnActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
