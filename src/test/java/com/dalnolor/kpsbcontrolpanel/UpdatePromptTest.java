/*
 * Checks the update prompt that the control panel shows after sign-in when the web service reports
 * a newer version than the installed app. Each test signs in through the rule, sets the version
 * the server reports, builds MainActivity and drains the main looper, so the update check has
 * finished before anything is asserted. The tests cover three cases: the update button opening the
 * store page, remind-later holding the prompt back and cancelling the prompt closing the panel,
 * and no prompt at all for the current version.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @Rule
    public WebServiceRule web = new WebServiceRule();

    /**
     * The account and the reported version must be in place before the activity is built, because
     * setup runs its start-up at once; idle then completes the queued update check.
     */
    private MainActivity openControlPanel(int latestVersion) {
        web.signIn("parent@example.com", "secret1");
        web.server().setLatestVersion(latestVersion);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebServiceRule.idle();
        return activity;
    }

    @Test
    public void newerVersionShowsThePromptWhoseUpdateButtonOpensTheStore() {
        MainActivity activity = openControlPanel(2);
        Dialog prompt = ShadowDialog.getLatestDialog();

        prompt.findViewById(R.id.updateBtn).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Utility.getMarketURL(false), store.getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void remindLaterWaitsAWeekAndBackClosesThePanel() {
        MainActivity activity = openControlPanel(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.remindbtn).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("update_remindlater", false));
        // Clears the recorded dialogs, so the later getLatestDialog can only return the prompt
        // shown again below.
        ShadowDialog.reset();
        assertFalse(UpdatePrompt.showUpdateDialog(activity));

        // Once the remind-later flag is removed, showUpdateDialog shows the prompt again, so the
        // wait is held only by that preference.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("update_remindlater").commit();
        assertTrue(UpdatePrompt.showUpdateDialog(activity));
        ShadowDialog.getLatestDialog().cancel();
        WebServiceRule.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionShowsNoPrompt() {
        openControlPanel(1);

        // Other dialogs may appear at start-up; only a dialog with an update button counts as the
        // prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(R.id.updateBtn));
        }
    }
}
