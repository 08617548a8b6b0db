/*
 * Tests the extended-trial prompt dialog shown over an open browser. Built with the extra true
 * argument, it shows the logged-in message, and continue closes it and asks the server to activate
 * the trial. The server refuses, which is reported as a failure toast. Built with only the
 * activity, it shows the without-login message. Its continue starts single sign-on and marks that
 * sign-in as being for the free trial. Once the sign-on result returns, the account is stored, the
 * mark is cleared and the activation is attempted.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.dalnolor.library.singlesignon.SingleSignOnActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrialExtendedPromptDialogTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    /**
     * Returns the same dialog so construction and showing fit in one expression.
     */
    private static TrialExtendedPromptDialog show(TrialExtendedPromptDialog dialog) {
        dialog.show();
        WebServiceRule.idle();
        return dialog;
    }

    /** The server's answer to the trial comes back on the main thread. */
    private static void awaitToast(String text) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep and an idle, about 5 seconds, stopping early
        // once the newest toast matches; the assert after the loop fails if it never did.
        for (int i = 0; i < 250 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            WebServiceRule.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueActivatesTheTrialWhichTheServerRefuses() throws InterruptedException {
        BrowserActivity browser = BrowserActivityTest.open(null);
        TrialExtendedPromptDialog dialog = show(new TrialExtendedPromptDialog(browser, true));
        assertEquals(browser.getString(R.string.extended_trial_message),
                ((TextView) dialog.findViewById(R.id.tvLicenceMsg)).getText().toString());

        dialog.findViewById(R.id.trialExtendDialogContine).performClick();
        // The dialog closes on the click itself, before the server's answer arrives.
        assertFalse(dialog.isShowing());
        awaitToast(browser.getString(R.string.trial_activation_failed));
    }

    @Test
    public void withoutAnAccountContinueSignsInFirstThenActivatesTheTrial() throws InterruptedException {
        BrowserActivity browser = BrowserActivityTest.open(null);
        TrialExtendedPromptDialog dialog = show(new TrialExtendedPromptDialog(browser));
        assertEquals(browser.getString(R.string.extended_trial_message_without_login),
                ((TextView) dialog.findViewById(R.id.tvLicenceMsg)).getText().toString());

        dialog.findViewById(R.id.trialExtendDialogContine).performClick();
        Intent signOn = shadowOf(browser).getNextStartedActivity();
        assertEquals(SingleSignOnActivity.class.getName(), signOn.getComponent().getClassName());
        // The flag records that this sign-in was started for the trial.
        assertTrue(Utility.getIsLoginForFreeTrial(browser));

        // Creates the user first, so getCurrentUser() is not null when it is passed as the
        // result's "user" extra.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("parent@example.com", "secret1");
        shadowOf(browser).receiveResult(signOn, Activity.RESULT_OK,
                new Intent().putExtra("user", FirebaseAuth.getInstance().getCurrentUser()));
        // The OK result stores the signed-in email as the account and clears the trial-login flag.
        assertTrue(Utility.useKPSBCustomAccount(browser));
        assertEquals("parent@example.com", Utility.getKPSBEmail(browser));
        assertFalse(Utility.getIsLoginForFreeTrial(browser));
        awaitToast(browser.getString(R.string.trial_activation_failed));
    }
}
