/*
 * Tests SingleSignOnActivity under Robolectric, starting it with Params in the "extra_params"
 * extra. It first shows a GoogleSignInFragment list of sign-in choices; row 0 opens the
 * ManualSignInFragment email and password form. Success ends the activity with RESULT_OK and the
 * FirebaseUser in the "user" extra. Failures keep it open with a snackbar or toast. FirebaseAuth
 * state is shared between the activity and the test, which lets tests create, sign out and check
 * the current user.
 */
package com.dalnolor.library.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnolor.kidsafebrowser.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnActivityTest {

    /**
     * setup() runs the activity to resumed. The idle afterwards runs posted main-thread work, such
     * as fragment commits, before views are looked up.
     */
    private static SingleSignOnActivity start(Params params) {
        Intent intent = new Intent().putExtra("extra_params", params);
        SingleSignOnActivity activity = Robolectric.buildActivity(SingleSignOnActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails here unless the choice fragment is in the container, so every caller first proves the
     * activity opened on the choices.
     */
    private static ListView choices(SingleSignOnActivity activity) {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GoogleSignInFragment);
        return activity.findViewById(R.id.list);
    }

    /** Opens the email form from the first sign-in choice and fills it. */
    private static SingleSignOnActivity emailForm(String email, String password) {
        SingleSignOnActivity activity = start(new Params());
        ListView list = choices(activity);
        // getView builds row 0 and clicks it. Row 0 must open the email form, as the next
        // assertion checks.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManualSignInFragment);
        ((EditText) activity.findViewById(R.id.sso_email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.sso_password)).setText(password);
        return activity;
    }

    /**
     * Fails unless the activity is finishing with RESULT_OK. Then it returns the Parcelable "user"
     * extra.
     */
    private static FirebaseUser returnedUser(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("user");
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsIt() {
        SingleSignOnActivity activity = emailForm("parent@example.com", "secret1");
        // With no existing email in Params, the second form button reads sign_up. The prefill test
        // expects sign_in on the same button.
        assertEquals(activity.getString(R.string.sign_up),
                ((TextView) activity.findViewById(R.id.sso_manual_sign_in_button_2)).getText().toString());
        activity.findViewById(R.id.sso_manual_sign_in_button_2).performClick();
        idle();

        FirebaseUser user = returnedUser(activity);
        assertEquals("parent@example.com", user.getEmail());
        assertEquals("password", user.getProviderData().get(0).getProviderId());
        // A successful sign-up leaves the new account as FirebaseAuth's current user.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** An account made earlier and signed out; returns its uid. */
    public static String existingAccount() {
        // Creating and then signing out leaves a known account with password "secret1" but no
        // current user, so sign-in tests start signed out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("parent@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * For failed attempts: after the click and idle, the activity must stay open and the Material
     * snackbar's text view must show the given message.
     */
    private static void clickAndAssertStaysWith(SingleSignOnActivity activity, int button, int message) {
        activity.findViewById(button).performClick();
        idle();
        assertFalse(activity.isFinishing());
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(message), snackbarText.getText().toString());
    }

    @Test
    public void signInToAnExistingAccountReturnsItAndAWrongPasswordStays() {
        String uid = existingAccount();
        // Button 1 signs in. The wrong password "secret2" must show auth_failed and leave no one
        // signed in.
        clickAndAssertStaysWith(emailForm("parent@example.com", "secret2"), R.id.sso_manual_sign_in_button_1, R.string.auth_failed);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        SingleSignOnActivity right = emailForm("parent@example.com", "secret1");
        right.findViewById(R.id.sso_manual_sign_in_button_1).performClick();
        idle();
        assertEquals(uid, returnedUser(right).getUid());
    }

    @Test
    public void signUpOfAKnownEmailShowsThatTheAccountExists() {
        existingAccount();
        // Signing up an email that already has an account must keep the form open with
        // account_exists.
        clickAndAssertStaysWith(emailForm("parent@example.com", "other12"), R.id.sso_manual_sign_in_button_2, R.string.account_exists);
    }

    @Test
    public void invalidFieldsShowTheirErrorAndSendNothing() {
        // An empty email gives required and "12345" gives invalid. The swapped case below gives
        // invalid for "not-an-email" and required for the empty password.
        SingleSignOnActivity activity = emailForm("", "12345");
        activity.findViewById(R.id.sso_manual_sign_in_button_2).performClick();
        idle();
        EditText email = activity.findViewById(R.id.sso_email_address);
        EditText password = activity.findViewById(R.id.sso_password);
        assertEquals(activity.getString(R.string.required), email.getError().toString());
        assertEquals(activity.getString(R.string.invalid), password.getError().toString());

        email.setText("not-an-email");
        password.setText("");
        activity.findViewById(R.id.sso_manual_sign_in_button_2).performClick();
        idle();
        assertEquals(activity.getString(R.string.invalid), email.getError().toString());
        assertEquals(activity.getString(R.string.required), password.getError().toString());
        assertFalse(activity.isFinishing());
        // No account was created or signed in by either rejected attempt.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void existingEmailPrefillsTheFormAndOffersSignInSecond() {
        Params params = new Params();
        params.existingEmailAddress = "parent@example.com";
        SingleSignOnActivity activity = start(params);
        ListView list = choices(activity);
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals("parent@example.com", ((EditText) activity.findViewById(R.id.sso_email_address)).getText().toString());
        assertEquals(activity.getString(R.string.sign_in),
                ((TextView) activity.findViewById(R.id.sso_manual_sign_in_button_2)).getText().toString());
    }

    @Test
    public void withoutParamsTheChoicesShowAndBackStaysOnThem() {
        // An intent without "extra_params" must still open on the choice list.
        SingleSignOnActivity activity = Robolectric.buildActivity(SingleSignOnActivity.class, new Intent()).setup().get();
        idle();
        ListView list = choices(activity);
        // Back on the choice screen must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        // Without Params the email field starts empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.sso_email_address)).getText().toString());
    }

    @Test
    public void forgotPasswordReturnsResultCodeTwo() {
        SingleSignOnActivity activity = emailForm("", "");
        // No idle is needed: forgot password finishes at once with result code 2.
        activity.findViewById(R.id.sso_forgot_password_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void googleRowSignsInWithTheChosenGoogleAccountOrShowsItsFailure() {
        Params params = new Params();
        params.showGoogle = true;
        SingleSignOnActivity activity = start(params);
        ListView list = choices(activity);
        // showGoogle adds a second row, and row 1 is the Google choice.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        idle();

        // The Google row starts an account chooser. An OK result with no account name must keep
        // the activity open and show a toast starting with sso_google_failed.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.sso_google_failed)));

        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "parent@gmail.com"));
        idle();

        FirebaseUser user = returnedUser(activity);
        assertEquals("parent@gmail.com", user.getEmail());
        assertEquals("google.com", user.getProviderData().get(0).getProviderId());
    }
}
