/*
 * Each test opens the rating activity afresh, drives its dialog through clicks or key events, and
 * runs the main looper after each step so that posted UI work finishes. It then checks which
 * activity was started, the preference flags, the rate events Utility recorded, and whether the
 * dialog and activity closed. One test takes the thumbs-down path to the contact screen. Another
 * takes the thumbs-up path to the store page. The third sets the Play-review preference before
 * opening, and so reaches the star-rating path.
 */
package com.dalnolor.kidsafebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnolor.kpsbcontrolpanel.ContactActivity;
import com.dalnolor.kpsbcontrolpanel.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rating screen as the rate notification's receiver opens it: RateKPSBActivity shows
 * RateKPDialogFragment with a RateKPView, whose events reach the fragment and the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RateKPSBActivityTest {

    /**
     * Robolectric gives each test a fresh application, so a flag written here does not carry into
     * the next test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private RateKPSBActivity open() {
        // setup drives the activity through create, start and resume. Idling the main looper then
        // lets the dialog fragment's pending transaction show the dialog before any test reads it.
        RateKPSBActivity activity = Robolectric.buildActivity(RateKPSBActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog dialog() {
        // After open this is the rate dialog, since no other dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(int id) {
        // Idling after the click runs work the click handlers posted, so the assertions see the
        // resulting state.
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePromptAndThumbsDownOffersEmail() {
        RateKPSBActivity activity = open();
        assertTrue(dialog().isShowing());
        assertEquals("Do you like Kid Safe Browser?",
                ((TextView) dialog().findViewById(R.id.rate_kp_txt_description)).getText().toString());

        click(R.id.rate_kp_thumbs_down);

        // Thumbs down swaps the thumbs row for the email row in the same dialog, hiding the row as
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, dialog().findViewById(R.id.rate_kp_thumbs_view).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.rate_kp_email_view).getVisibility());
        assertEquals(activity.getString(R.string.rate_kp_negative_heading),
                ((TextView) dialog().findViewById(R.id.rate_kp_txt_description)).getText().toString());
        assertTrue(Utility.hasRateEventOccured(activity, 2));
        // The dialog and activity stay open after thumbs down; only the email button closes them.
        assertTrue(dialog().isShowing());
        assertFalse(activity.isFinishing());

        click(R.id.rate_kp_btn_email);

        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        assertTrue(Utility.hasRateEventOccured(activity, 4));
        assertFalse(dialog().isShowing());
        assertTrue(activity.isFinishing());
        // The started intent is fed to a real ContactActivity to check that it shows the contact
        // message.
        ContactActivity contactScreen = Robolectric.buildActivity(ContactActivity.class, contact).setup().get();
        assertEquals(contactScreen.getString(R.string.contact_us_msg),
                ((TextView) ((ViewGroup) contactScreen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void thumbsUpOpensTheStorePageWhenPlayReviewIsOff() {
        RateKPSBActivity activity = open();

        click(R.id.rate_kp_thumbs_up);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The fallback store page is the web URL carrying the app's package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.dalnolor.kidsafebrowser", store.getDataString());
        assertTrue(prefs.getBoolean("rate_clickedrated", false));
        assertTrue(Utility.hasRateEventOccured(activity, 3));
        assertFalse(dialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userStarRatingWithPlayReviewOnRequestsTheReviewAndCloses() {
        // Written before open so the screen sees the flag when it is built.
        prefs.edit().putBoolean("kpsb_rate_with_google_play", true).apply();
        RateKPSBActivity activity = open();

        RatingBar bar = dialog().findViewById(R.id.rating_bar);
        // setRating is a programmatic change, which reports fromUser as false, so the dialog must
        // stay open.
        bar.setRating(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());

        // A DPAD_RIGHT key press changes the rating as the user would, so the change reports
        // fromUser as true and should take the Play-review path.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();

        // The review path starts no activity and sets neither the clicked-rated flag nor the
        // rated-with-Google-Play flag.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("rate_clickedrated", false));
        assertFalse(Utility.getHasRatedWithGooglePlay(activity));
        assertFalse(dialog().isShowing());
        assertTrue(activity.isFinishing());
    }
}
