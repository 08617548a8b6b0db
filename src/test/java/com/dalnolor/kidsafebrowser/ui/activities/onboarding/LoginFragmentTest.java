/*
 * Tests the login step inside OnboardingActivity. login saves step 2 so launch resumes on the
 * login fragment, fill types email and password into its input layouts, and
 * assertSignedInAsTheAccount checks the preferences and keys a successful sign-in leaves.
 * existingAccount, from the single sign-on tests, provides the account, and WebServiceRule wraps
 * each test. Sign-in completes only after idling, so tests click, check the busy state, then idle
 * before reading the result. Covers password and Google sign-in, failures, field validation,
 * skipping and the help links.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding;

import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.destination;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.idle;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.launch;
import static com.dalnolor.library.singlesignon.SingleSignOnActivityTest.existingAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule
    public final WebServiceRule webService = new WebServiceRule();
    /**
     * Default preferences of the test application; both the tests and the activity read and write
     * them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Onboarding saved at the login step resumes there. */
    private OnboardingActivity login(String email, String password) {
        // Step 2 is the login destination; launch reads it back and navigates there instead of to
        // the feature overview.
        prefs.edit().putInt("last.onboarding.step", 2).commit();
        return fill(launch(), email, password);
    }

    /** Types into the login form that is on screen. */
    private OnboardingActivity fill(OnboardingActivity activity, String email, String password) {
        // Fails unless the login form is the current destination, so a caller never types into a
        // screen that is no longer shown.
        assertEquals(R.id.loginFragment, destination(activity));
        ((TextInputLayout) activity.findViewById(R.id.emailInputLayout)).getEditText().setText(email);
        ((TextInputLayout) activity.findViewById(R.id.passwordInputLayout)).getEditText().setText(password);
        return activity;
    }

    private void assertSignedInAsTheAccount(OnboardingActivity activity, String email) {
        assertEquals(R.id.securityInformationFragment, destination(activity));
        assertTrue(prefs.getBoolean("kpsb.account", false));
        assertEquals(email, prefs.getString("kpsb.email", ""));
        // The stored user id must equal the signed-in Firebase user's uid, and the stored
        // firebase.token must begin with that id.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), prefs.getString("key.user.id", null));
        assertTrue(prefs.getString("firebase.token", "").startsWith(prefs.getString("key.user.id", null)));
        assertFalse(Utility.getKPSBAuthKey(activity).isEmpty());
        // A freshly signed-in account reports -1 license days.
        assertEquals(-1, Utility.getLicenseDays(activity));
    }

    @Test
    public void signInStoresTheAccountAndShowsSecurityInformation() {
        existingAccount();
        OnboardingActivity activity = login("parent@example.com", "secret1");
        activity.findViewById(R.id.launch).performClick();

        // Right after the click, before idling, the progress shows and the launch button stays
        // disabled while the request is pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertFalse(activity.findViewById(R.id.launch).isEnabled());
        idle();
        assertSignedInAsTheAccount(activity, "parent@example.com");
        // A password sign-in records that password authentication is available; the Google path
        // below leaves it false.
        assertTrue(prefs.getBoolean("password.authentication.available", false));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() {
        existingAccount();
        OnboardingActivity activity = login("parent@example.com", "secret2");
        activity.findViewById(R.id.launch).performClick();
        idle();
        // A rejected password keeps the login destination, shows auth_failed in a snackbar,
        // re-enables the button and stores no account.
        assertEquals(R.id.loginFragment, destination(activity));
        assertEquals(activity.getString(R.string.auth_failed),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.launch).isEnabled());
        assertFalse(prefs.getBoolean("kpsb.account", false));
    }

    @Test
    public void afterAVisitToNewAccountTheShownFormSignsIn() {
        existingAccount();
        OnboardingActivity activity = login("parent@example.com", "secret2");
        activity.findViewById(R.id.launch).performClick();
        idle();
        // Going to the new-account screen and back must leave a working login form; fill asserts
        // it is the current destination again before retyping.
        activity.findViewById(R.id.create_new_account).performClick();
        idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        fill(activity, "parent@example.com", "secret1").findViewById(R.id.launch).performClick();

        assertFalse(activity.findViewById(R.id.launch).isEnabled());
        idle();
        assertSignedInAsTheAccount(activity, "parent@example.com");
    }

    @Test
    public void invalidFieldsShowErrorsThatClearOnceValid() {
        // Neither "parent@" nor the five-character password passes validation, so both fields show
        // the invalid error and no user is signed in.
        OnboardingActivity activity = login("parent@", "12345");
        activity.findViewById(R.id.launch).performClick();
        idle();
        TextInputLayout email = activity.findViewById(R.id.emailInputLayout);
        TextInputLayout password = activity.findViewById(R.id.passwordInputLayout);
        assertEquals(activity.getString(R.string.invalid), email.getError().toString());
        assertEquals(activity.getString(R.string.invalid), password.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Errors update as the text changes, with no further click: an empty password shows
        // required, and a valid email clears its error.
        password.getEditText().setText("");
        assertEquals(activity.getString(R.string.required), password.getError().toString());
        email.getEditText().setText("parent@example.com");
        assertNull(email.getError());
    }

    @Test
    public void googleSignInSignsInTheChosenAccount() {
        OnboardingActivity activity = login("", "");
        activity.findViewById(R.id.sign_in_with_google).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Answers the account chooser with the chosen name under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "parent@gmail.com"));
        idle();
        assertSignedInAsTheAccount(activity, "parent@gmail.com");
        assertFalse(prefs.getBoolean("password.authentication.available", false));
    }

    @Test
    public void skipAsksThenShowsSecurityInformation() {
        OnboardingActivity activity = login("", "");
        // Skip asks for confirmation in an AndroidX AlertDialog, and accepting it moves on to
        // security information.
        activity.findViewById(R.id.skip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.securityInformationFragment, destination(activity));
    }

    @Test
    public void forgotAndPrivacyLinksOpenTheirPages() {
        OnboardingActivity activity = login("", "");
        activity.findViewById(R.id.privacy_policy).performClick();
        assertEquals("https://www.vendor.example/privacy-policy/", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.forgot).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://accounts.example/forgot_password", forgot.getDataString());
        // Without the package com.dalnolor.kidsplace, the forgot-password intent names no package,
        // so any handler may take it.
        assertNull(forgot.getPackage());

        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        // Once that package is installed, the forgot link is addressed to it instead.
        shadowOf(activity.getPackageManager()).installPackage(kidsPlace);
        activity.findViewById(R.id.forgot).performClick();
        assertEquals("com.dalnolor.kidsplace", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
