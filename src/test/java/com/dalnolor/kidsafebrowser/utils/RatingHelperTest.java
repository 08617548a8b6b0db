/*
 * Tests RatingHelper against the keys it keeps in the default SharedPreferences: first launch
 * time, launch count, minimum days, remind-later, don't-show-again and clicked-rated. Helpers
 * place the first launch a set number of whole days in the past. Other helpers show the rating
 * bottom sheet in a live AppCompatActivity and click its rows, so that the preferences written,
 * the store intent started and whether the activity finishes can all be asserted. Each test begins
 * with empty preferences.
 */
package com.dalnolor.kidsafebrowser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * RatingHelper's bookkeeping in the default preferences and its bottom sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingHelperTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Subtracts one second more than the whole days, so the elapsed time is just past the day
     * boundary. For example, days = 30 gives 30 days and 1 s.
     */
    private void firstLaunchDaysAgo(long days) {
        prefs.edit().putLong("app_first_launch", System.currentTimeMillis() - days * DAY - 1000).commit();
    }

    @Test
    public void shouldRateV2AfterTheMinimumDaysUnlessRatedWithPlayOrThumbsDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // On empty preferences the first call stores the first launch time and returns false.
        assertFalse(RatingHelper.shouldRateV2(activity));
        assertTrue(prefs.getLong("app_first_launch", 0) > 0);

        // Every start stores the remote minimum (0 while remote config gives none): here 30.
        prefs.edit().putLong("kpsb_min_rate_days", 30).commit();
        // With a minimum of 30, a launch 30 days and 1 s ago still gives false while 31 days gives
        // true, so the whole days elapsed must be more than the minimum.
        firstLaunchDaysAgo(30);
        assertFalse(RatingHelper.shouldRateV2(activity));
        firstLaunchDaysAgo(31);
        assertTrue(RatingHelper.shouldRateV2(activity));

        // The same 31 days fails against a minimum of 40 and passes against 3, so the stored
        // minimum is what sets the limit.
        prefs.edit().putLong("kpsb_min_rate_days", 40).commit();
        assertFalse(RatingHelper.shouldRateV2(activity));
        prefs.edit().putLong("kpsb_min_rate_days", 3).commit();
        assertTrue(RatingHelper.shouldRateV2(activity));

        // A saved rate event of 2 turns the prompt off even though the days are met.
        Utility.saveRateEventValue(activity, 2);
        assertFalse(RatingHelper.shouldRateV2(activity));
        // Clearing the preferences removes the rate event, so the next check shows that rating
        // with Google Play turns the prompt off on its own.
        prefs.edit().clear().commit();
        firstLaunchDaysAgo(31);
        Utility.setHasRatedWithGooglePlay(activity, true);
        assertFalse(RatingHelper.shouldRateV2(activity));
    }

    @Test
    public void showRatingOptionCountsLaunchesAndNeedsFifteenLaunchesAndThreeDaysOrRemindLater() {
        // Each call adds one to app_launch_count, so the first call leaves it at 1 and returns
        // false.
        assertFalse(RatingHelper.showRatingOption(app));
        assertEquals(1, prefs.getLong("app_launch_count", 0));

        // Counting the calls: 15 becomes 16 with a first launch two days ago, which gives false,
        // then 17 with three days ago, which gives true. So at least three days are needed once
        // the count is high enough.
        prefs.edit().putLong("app_launch_count", 15).commit();
        firstLaunchDaysAgo(2);
        assertFalse(RatingHelper.showRatingOption(app));
        firstLaunchDaysAgo(3);
        assertTrue(RatingHelper.showRatingOption(app));
        assertEquals(17, prefs.getLong("app_launch_count", 0));

        // The remind-later flag alone gives true, even with the launch count reset to 0.
        prefs.edit().putLong("app_launch_count", 0).putBoolean("rate_remindlater", true).commit();
        assertTrue(RatingHelper.showRatingOption(app));

        // markUserRated removes the remind-later flag and sets rate_dontshowagain, which stops the
        // option from then on.
        RatingHelper.markUserRated(app);
        assertFalse(prefs.contains("rate_remindlater"));
        assertTrue(prefs.getBoolean("rate_dontshowagain", false));
        assertFalse(RatingHelper.showRatingOption(app));
    }

    @Test
    public void ratingClickedMarksRatedAndOpensTheStoreWhileAnotherPackageOnlyOpensItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // For another package only its store page opens, and nothing is marked as rated.
        RatingHelper.ratingClicked(activity, "com.dalnolor.kidsplace");
        assertEquals(STORE + "com.dalnolor.kidsplace", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(prefs.getBoolean("rate_clickedrated", false));

        // With no package given the app's own store page opens, and both rate_clickedrated and
        // rate_dontshowagain are set.
        RatingHelper.ratingClicked(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + app.getPackageName(), store.getDataString());
        assertTrue(prefs.getBoolean("rate_clickedrated", false));
        assertTrue(prefs.getBoolean("rate_dontshowagain", false));
    }

    /**
     * getInstance gives the bottom sheet, and idling lets its dialog show so that
     * ShadowDialog.getLatestDialog can find it.
     */
    private AppCompatActivity showSheet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RatingHelper.getInstance(activity).show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks the row in the sheet shown most recently, then idles so that the dismiss and any
     * activity start take effect.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sheetRateOpensTheStoreAndRemindLaterStartsARemindPeriod() {
        AppCompatActivity activity = showSheet();
        // Rate opens the store and closes the sheet, and the activity that hosts it stays open.
        click(R.id.linearRating);
        assertEquals(STORE + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rate_clickedrated", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Seeding a launch count shows that Remind Later deletes it, so launches are counted again
        // from zero.
        prefs.edit().putLong("app_launch_count", 7).commit();
        activity = showSheet();
        // Remind Later sets the flag and a start date, and finishes the activity.
        click(R.id.linearRemind);
        assertTrue(prefs.getBoolean("rate_remindlater", false));
        assertTrue(prefs.getLong("remind_start_date", 0) > 0);
        assertFalse(prefs.contains("app_launch_count"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sheetNoThanksStopsThePromptForGood() {
        AppCompatActivity activity = showSheet();
        // No Thanks sets rate_dontshowagain only: nothing is marked rated, no store page opens,
        // and the activity finishes.
        click(R.id.linearNoThanks);
        assertTrue(prefs.getBoolean("rate_dontshowagain", false));
        assertFalse(prefs.getBoolean("rate_clickedrated", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSheetRecreatedByTheSystemStillClosesItsScreen() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        RatingHelper.getInstance(controller.get()).show(controller.get().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the latest dialog is the restored sheet, and its Remind Later still
        // finishes the new activity from the controller.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.linearRemind);
        assertTrue(prefs.getBoolean("rate_remindlater", false));
        assertTrue(controller.get().isFinishing());
    }
}
