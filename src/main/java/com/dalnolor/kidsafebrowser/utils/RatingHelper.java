/*
 * Decides when to ask the user to rate the app and records the answer, using counters, dates and
 * flags in the default SharedPreferences. getInstance must run before showRatingDialog, the
 * instance checks and rateWithGooglePlay, since it fills the static prefs and editor they read and
 * stores the first-launch date. Launch counters advance only when showRatingDialog or
 * showRatingOption is called, and a prompt resets the counters it used. As a bottom sheet, three
 * rows let the user rate through a store link, defer with a remind-later cycle, or opt out;
 * rateWithGooglePlay uses Play's in-app review flow instead.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class RatingHelper extends BottomSheetDialogFragment implements View.OnClickListener {

    //region static fields
    public static final int LAUNCHES_FIRSTPROMPT = 20;
    /**
     * With LAUNCHES_FIRSTPROMPT, this is the first-prompt gate of showRatingDialog: at least 20
     * counted launches and at least 15 days since the stored first launch.
     */
    public static final int DAYS_FIRSTPROMPT = 15;
    public static final String COUNT_APPLAUNCH = "app_launch_count";
    private static final String DATE_FIRSTLAUNCH = "app_first_launch";
    private static final String RATE_CLICKEDRATE = "rate_clickedrated";
    private static final String RATE_REMIND = "rate_remindlater";
    private static final String DATE_RATEDSTART = "rated_start_date";
    private static final String RATE_DONTSHOW = "rate_dontshowagain";
    private static final String COUNT_RATEDLAUNCH = "rated_launch_count";
    private static final String COUNT_REMINDLAUNCH = "remind_launch_count";
    private static final String DATE_REMINDSTART = "remind_start_date";
    private static final int MINIMUM_DAYS = 30;
    /**
     * Shared by every instance and replaced by each getInstance call; null until getInstance first
     * runs, which is why onClick checks editor and why showRatingDialog returns false through its
     * catch when called first.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * Gate of showRatingOption: 15 counted launches and 3 days since the first launch.
     */
    private static final int LAUNCHES_FIRSTDISPLAY = 15;
    private static final int DAYS_FIRSTDISPLAY = 3;
    /**
     * Remind-later gate of showRatingDialog: 10 remind launches and 10 days from the remind start
     * date.
     */
    private static final int LAUNCHES_REMIND = 10;
    private static final int DAYS_REMINDPROMPT = 10;
    private static String appURI;
    private static final int DAYS_FIRST_FEEDBACK = 3;
    private static final int LAUNCHES_FIRST_FEEDBACK = 10;
    //endregion

    //region private non-static fields
    private Activity appCompatActivity;
    private LinearLayout linearRating, linearRemind, linearNoThanks;
    //endregion

    //region public methods
    public static boolean shouldRateV2(Activity activity) {
        // Called for its side effects as well: it loads the static prefs and stores a first-launch
        // date if none is saved yet.
        RatingHelper ratingHelper = RatingHelper.getInstance(activity);
        if (!ratingHelper.areMinimumDaysElapsed()) {
            return false;
        }
        // Eligible only when no Play review is recorded and rate event 2 has not occurred, both
        // read from Utility.
        if((Utility.getHasRatedWithGooglePlay(activity)==false) && (!(Utility.hasRateEventOccured(activity,2))))
            return true;
        return  false;
    }

    public static RatingHelper getInstance(Activity activity) {
        // A fresh helper each time; only the activity field belongs to the instance, while prefs
        // and editor are static and replaced here.
        RatingHelper helper = new RatingHelper();
        helper.appCompatActivity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();
        // 0 is the getLong default for a missing key, so the first call stores the current time
        // and later calls leave the date alone.
        if (prefs.getLong(DATE_FIRSTLAUNCH, 0) == 0) {
            editor.putLong(DATE_FIRSTLAUNCH, System.currentTimeMillis()).apply();
        }
        return helper;
    }

    public boolean areMinimumDaysElapsed() {
        long firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);

        if (firstLaunch == 0) {
            return true;
        }

        long elapsedTime = System.currentTimeMillis() - firstLaunch;
        // 86,400,000 ms per day with truncating division: a first launch 10.9 days ago gives 10,
        // which passes only if the Utility minimum is below 10, since the test is strictly
        // greater.
        long elapsedDays = elapsedTime / (1000 * 60 * 60 * 24);
        return elapsedDays > Utility.getMinimumRateDays(appCompatActivity);
    }

    public static void ratingClicked(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // appURI must be set before rateWithIntent, which builds its view intent from this
            // static field.
            appURI = Utility.getMarketURL(false);
            // Marks the user as rated and clears remind-later state before opening the store, so
            // showRatingDialog, showRatingOption and showThumbsUpThumbsDownPrompt return false
            // from then on.
            clearRemindPrefs(editor);
            addRatedPrefs(editor);
            rateWithIntent(context);
            Utility.trackThings("/RatingKPSBRatedFromDashboard", context);
        } catch (Exception ex) {
        }
    }

    public static void ratingClicked(Context context, String sourceCampaign) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            appURI = Utility.getMarketURL(false, sourceCampaign);
            // Unlike the one-argument overload, this opens the campaign link without writing any
            // rated or remind keys.
            Intent rateNow = new Intent(Intent.ACTION_VIEW, Uri.parse(appURI));
            context.startActivity(rateNow);
            Utility.trackThings("/RatingKPSBRatedFromDashboard", context);
        } catch (Exception ex) {
        }
    }

    public static void markUserRated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Same preference updates as ratingClicked but with no store intent; afterwards
        // RATE_CLICKEDRATE and RATE_DONTSHOW are both true.
        clearRemindPrefs(editor);
        addRatedPrefs(editor);
    }

    public static boolean showThumbsUpThumbsDownPrompt(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean hasDontShow = prefs.getBoolean(RATE_DONTSHOW, false);
            boolean hasClickedRating = prefs.getBoolean(RATE_CLICKEDRATE, false);
            // Both flags set means the user already rated, so there is no prompt.
            if (hasDontShow && hasClickedRating) {
                return false;
            }

            long launchCount = prefs.getLong(COUNT_APPLAUNCH, 0);
            long firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
            // The increment and the default first-launch time stay local; nothing is written, so
            // calling this does not advance any counter.
            launchCount++;
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
            }

            if (launchCount >= LAUNCHES_FIRST_FEEDBACK && hasDontShow == false) {
                // 3 × 86,400,000 = 259,200,000 ms. Example: a stored count of 9 gives a local
                // count of 10, and with a first launch 4 days old the result is true.
                if (System.currentTimeMillis() >= firstLaunch + (DAYS_FIRST_FEEDBACK * 86400000)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean hasRatingClicked(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(RATE_CLICKEDRATE, false);
        } catch (Exception ignored) {
        }
        return false;
    }

    // Relies on the preferences set up by getInstance.
    public static boolean showRatingDialog(AppCompatActivity appCompatActivity) {
        try {
            long minLaunchesForPrompt = LAUNCHES_FIRSTPROMPT, minDaysForPrompt = DAYS_FIRSTPROMPT;
            boolean shouldPrompt = false;
            // prefs is the static field from getInstance; if it is still null the
            // NullPointerException lands in the catch and the result is false.
            boolean hasDontShow = prefs.getBoolean(RATE_DONTSHOW, false);
            boolean hasClickedRating = prefs.getBoolean(RATE_CLICKEDRATE, false);
            if (hasDontShow && hasClickedRating) {
                return false;
            }
            long launchCount = prefs.getLong(COUNT_APPLAUNCH, 0);
            long firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
            long remindLaunchCount = prefs.getLong(COUNT_REMINDLAUNCH, 0);
            long remindDate = prefs.getLong(DATE_REMINDSTART, 0);
            SharedPreferences.Editor editor = prefs.edit();
            boolean remindLater = prefs.getBoolean(RATE_REMIND, false);
            // While remind-later is set only the remind counter moves; the normal launch count is
            // untouched and the method returns inside this branch.
            if (remindLater) {
                remindLaunchCount++;
                editor.putLong(COUNT_REMINDLAUNCH, remindLaunchCount);
                if (remindDate == 0) {
                    remindDate = System.currentTimeMillis();
                    editor.putLong(DATE_REMINDSTART, remindDate);
                }

                // At least 10 remind launches and 10 days from the remind start.
                if (remindLaunchCount >= LAUNCHES_REMIND && hasDontShow == false) {
                    if (System.currentTimeMillis() >= remindDate + (DAYS_REMINDPROMPT * 86400000)) {
                        shouldPrompt = true;
                        // clearRemindPrefs commits this same editor; its removals override the
                        // count and date just put, so the next remind cycle starts from zero.
                        clearRemindPrefs(editor);
                    } else {
                        // Not yet due: persist the incremented remind count, and the remind start
                        // date if it was set just now.
                        editor.commit();
                    }
                } else {
                    editor.commit();
                }
                return shouldPrompt;
            }


            //Not remind later case
            launchCount++;
            editor.putLong(COUNT_APPLAUNCH, launchCount);
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
                editor.putLong(DATE_FIRSTLAUNCH, firstLaunch);
            }

            // With hasDontShow true this test fails and the count keeps growing without a prompt.
            // Example: the 20th counted launch 16 days after the first launch returns true.
            if (launchCount >= minLaunchesForPrompt && hasDontShow == false) {
                if (System.currentTimeMillis() >= firstLaunch + (minDaysForPrompt * 86400000)) {
                    shouldPrompt = true;
                    // Removing the count and first-launch date restarts the first-prompt cycle;
                    // the removals also override the puts above in the same commit.
                    clearFirstLaunchPrefs(editor);

                } else {
                    editor.commit();
                }
            } else {
                editor.commit();
            }
            return shouldPrompt;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean showRatingOption(Context context) {
        // Declared outside the try so a failure after the decision still reports it.
        boolean shouldDisplay = false;
        try {
            long minLaunchesForDisplay = LAUNCHES_FIRSTDISPLAY, minDaysForDisplay = DAYS_FIRSTDISPLAY;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Once rating was clicked the option is hidden and, by returning early, the launch
            // count is not advanced.
            if (prefs.getBoolean(RATE_CLICKEDRATE, false)) {
                return false;
            }
            long launchCount = prefs.getLong(COUNT_APPLAUNCH, 0);
            long firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
            boolean remindLater = prefs.getBoolean(RATE_REMIND, false);
            // If the launch threshold is met but fewer than 3 days have passed, the remind flag is
            // not consulted. A missing first-launch date reads as 0, so the launch count alone
            // then decides.
            if (launchCount >= minLaunchesForDisplay) {
                if (System.currentTimeMillis() >= firstLaunch + (minDaysForDisplay * 86400000)) {
                    shouldDisplay = true;
                    Utility.trackThings("/RatingKPSBDisplayedOnDashboard", context);
                }
            } else if (remindLater) {
                shouldDisplay = true;
                Utility.trackThings("/RatingKPSBDisplayedOnDashboard", context);
            }

            // The count advances on every call past the clicked-rate check, whether or not the
            // option was shown.
            launchCount++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(COUNT_APPLAUNCH, launchCount);
            editor.commit();
        } catch (Exception ignored) {
        }
        return shouldDisplay;
    }
    //endregion

    //region private static methods
    private static void clearFirstLaunchPrefs(SharedPreferences.Editor editor) {
        // Each clear or add helper commits the editor it is given, which also writes any changes
        // already queued on it.
        editor.remove(COUNT_APPLAUNCH);
        editor.remove(DATE_FIRSTLAUNCH);
        editor.commit();
    }

    private static void clearRemindPrefs(SharedPreferences.Editor editor) {
        editor.remove(RATE_REMIND);
        editor.remove(COUNT_REMINDLAUNCH);
        editor.remove(DATE_REMINDSTART);
        editor.commit();
    }

    private static void addRemindPrefs(SharedPreferences.Editor editor) {
        editor.putBoolean(RATE_REMIND, true);
        editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
        editor.commit();
    }

    private static void addRatedPrefs(SharedPreferences.Editor editor) {
        editor.putBoolean(RATE_CLICKEDRATE, true);
        editor.putLong(DATE_RATEDSTART, System.currentTimeMillis());
        editor.putBoolean(RATE_DONTSHOW, true);
        editor.commit();
    }

    private static void clearRatedPrefs(SharedPreferences.Editor editor) {
        editor.remove(COUNT_RATEDLAUNCH);
        editor.remove(DATE_RATEDSTART);
        editor.commit();
    }

    private static void addDontShowPref(SharedPreferences.Editor editor) {
        // Opt-out: drops remind and rated-date keys and sets RATE_DONTSHOW, so the hasDontShow
        // checks in showRatingDialog and showThumbsUpThumbsDownPrompt stop any prompt.
        clearRemindPrefs(editor);
        clearRatedPrefs(editor);
        editor.putBoolean(RATE_DONTSHOW, true);
        editor.commit();
    }

    private static void rateWithIntent(Context context) {
        try {
            // appURI is static and holds the link stored by the most recent ratingClicked call; a
            // failure to start the activity is swallowed.
            Intent rateNow = new Intent(Intent.ACTION_VIEW, Uri.parse(appURI));
            context.startActivity(rateNow);
            Utility.trackThings("/RatingKPSBRatedFromDashboardIntent", context);
        } catch (Exception ex) {
        }
    }

    //endregion

    //region instance methods
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set here too, for a sheet that the system recreated without getInstance.
        appCompatActivity = getActivity();
        View view = inflater.inflate(R.layout.apprate_dialog, container, false);
        linearRating = view.findViewById(R.id.linearRating);
        linearRemind = view.findViewById(R.id.linearRemind);
        linearNoThanks = view.findViewById(R.id.linearNoThanks);
        linearRating.setOnClickListener(this);
        linearRemind.setOnClickListener(this);
        linearNoThanks.setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.linearRating) {
            try {
                // ratingClicked writes the rated flags and opens the store while catching its own
                // exceptions, so this catch sees failures of the tracking call.
                ratingClicked(appCompatActivity);
                Utility.trackThings("/RatingKPSBRated", appCompatActivity);
            } catch (Exception ex) {
                // After a failure the user is opted out rather than asked again; skipped when
                // getInstance never set editor.
                if (editor != null)
                    addDontShowPref(editor);
            } finally {
                dismiss();
            }
        } else if (v.getId() == R.id.linearRemind) {
            try {
                if (editor != null) {
                    // Order matters: first-launch counters and old remind keys are removed and
                    // committed before addRemindPrefs sets the flag and start date, so the new
                    // remind cycle is not wiped.
                    clearFirstLaunchPrefs(editor);
                    clearRemindPrefs(editor);
                    addRemindPrefs(editor);
                }
                Utility.trackThings("/RatingKPSBRemindMeLater", appCompatActivity);
            } catch (Exception ex) {
                if (editor != null)
                    addDontShowPref(editor);
            } finally {
                dismiss();
                // Unlike the rate row, remind and no-thanks also close the host activity, even
                // after an exception.
                appCompatActivity.finish();
            }
        } else if (v.getId() == R.id.linearNoThanks) {
            try {
                if (editor != null) {
                    addDontShowPref(editor);
                }
                Utility.trackThings("/RatingKPSBNoThanks", appCompatActivity);
            } catch (Exception ex) {
                if (editor != null)
                    addDontShowPref(editor);
            } finally {
                dismiss();
                appCompatActivity.finish();
            }
        }
    }

    public boolean rateWithGooglePlay() {
        // Four gates, each returning false: the Play review switch from Utility, a recorded Play
        // review, the opt-out flag in the static prefs, and rate event 2.
        if (!Utility.getRateWithGooglePlay(appCompatActivity)) {
            return false;
        }

        if (Utility.getHasRatedWithGooglePlay(appCompatActivity)) {
            Utility.trackThings("RateKPSBWithGooglePlaySkippedRated" + Utility.getGoogleRateCampaign(appCompatActivity), appCompatActivity);
            return false;
        }

        if (prefs.getBoolean(RATE_DONTSHOW, false)) {
            Utility.trackThings("RateKPSBWithGooglePlaySkippedDontShow", appCompatActivity);
            return false;
        }

        if (Utility.hasRateEventOccured(appCompatActivity,2)) {
            Utility.trackThings("RateKPSBWithGooglePlaySkippedThumbsDown", appCompatActivity);
            return false;
        }

        ReviewManager manager = ReviewManagerFactory.create(appCompatActivity);
        // requestReviewFlow is asynchronous; the method returns true once the request is issued,
        // before its outcome is known.
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(appCompatActivity, reviewInfo);
                // Recorded when the review flow is launched, whether or not the user submits a
                // review; afterwards shouldRateV2 and this method return false.
                Utility.setHasRatedWithGooglePlay(appCompatActivity, true);
                Utility.trackThings("/RateKPSBWithGooglePlayRequestLaunched", appCompatActivity);
            } else {
                Utility.trackThings("/RateKPSBWithGooglePlayRequestFailed", appCompatActivity);
            }
        });
        Utility.trackThings("RateKPSBWithGooglePlayRequest", appCompatActivity);
        return true;
    }
    //endregion
}
