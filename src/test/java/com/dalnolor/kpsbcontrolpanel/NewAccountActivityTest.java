/*
 * Robolectric tests fill in NewAccountActivity's sign-up form against the fake web service. create
 * types email, password and confirmation, presses the login button and idles so any registration
 * request completes. A successful sign-up starts MainActivity and stores the account flag, email
 * and auth key. A server refusal is shown as an alert dialog, while field checks made on the
 * device only show a toast.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewAccountActivityTest {

    @Rule
    public WebServiceRule web = new WebServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built in a field initializer, so each test gets a newly set-up activity.
     */
    private final NewAccountActivity activity = Robolectric.buildActivity(NewAccountActivity.class).setup().get();

    private void create(String email, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirmpassword)).setText(confirm);
        activity.findViewById(R.id.login).performClick();
        WebServiceRule.idle();
    }

    @Test
    public void newAccountIsRegisteredAndLoggedIn() {
        // Spaces and "&" in the password check that it reaches the server intact; the authenticate
        // call below proves it.
        create("new@example.com", "my pass&word", "my pass&word");

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Utility.useKPSBCustomAccount(context));
        assertEquals("new@example.com", Utility.getKPSBEmail(context));
        // The key held in the static MainActivity.ak is the one saved in preferences.
        assertEquals(MainActivity.ak, Utility.getKPSBAuthKey(context));
        // The password reached the server as typed: it logs in.
        assertTrue(KPSBServerUtils.authenticate("my pass&word", context));
    }

    @Test
    public void knownEmailShowsTheServersError() {
        // Registers the email on the fake server with an MD5 hash, so the sign-up collides with an
        // existing account.
        web.server().register("new@example.com", WebHelper.MD5("secret1"));

        create("new@example.com", "secret2", "secret2");

        assertEquals("An account with this email address already exists",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // After the server error, the form stays open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badFieldsAreRefusedLocally() {
        // Each call has exactly one bad field, so each toast belongs to one check: mismatch, then
        // length for a padded three-letter password, then a malformed email.
        create("new@example.com", "secret1", "secret2");
        assertEquals(activity.getString(R.string.dialogpassword), ShadowToast.getTextOfLatestToast());
        create("new@example.com", "  abc  ", "  abc  ");
        assertEquals(activity.getString(R.string.password_length), ShadowToast.getTextOfLatestToast());
        create("new@", "secret1", "secret1");
        assertEquals(activity.getString(R.string.dialogemail), ShadowToast.getTextOfLatestToast());
        // No dialog of any kind appeared, so none of the three bad forms produced a server reply
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
