/*
 * Fills in the forgot-password form, taps send, and reads the AlertDialog it opens once
 * WebServiceRule's server has answered. A registered email gets a confirmation that names the
 * address and has an empty title. An unknown email gets the server's error text under the title
 * "Error".
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * The rule gives each test a server whose accounts are added with register.
     */
    @Rule
    public WebServiceRule web = new WebServiceRule();

    /**
     * The send button uses the id R.id.login. WebServiceRule.idle() lets the request and its reply
     * finish before the latest dialog is read.
     */
    private AlertDialog ask(String email) {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.login).performClick();
        WebServiceRule.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void knownEmailGetsAReminder() {
        // The account is registered with the MD5 hash of the password from WebHelper.MD5.
        web.server().register("parent@example.com", WebHelper.MD5("secret1"));

        AlertDialog dialog = ask("parent@example.com");

        assertEquals("A password reminder has been sent to parent@example.com", shadowOf(dialog).getMessage().toString());
        assertEquals("", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void unknownEmailShowsTheServersError() {
        AlertDialog dialog = ask("nobody@example.com");

        assertEquals("No account uses this email address", shadowOf(dialog).getMessage().toString());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
    }
}
