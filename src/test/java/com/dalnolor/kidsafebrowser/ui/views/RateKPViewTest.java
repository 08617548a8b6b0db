/*
 * Posts the rate notification through RateKPView.showRateNotification and follows both of its
 * paths under Robolectric's shadows. The flag true posts notification 9999 at once; the test then
 * fires its content and delete PendingIntents and checks the activity started and the preference
 * written. The flag false posts nothing at first; the test moves the main looper clock forward so
 * the alarm posts reminder 994, and then checks the intent stored in the reminder.
 */
package com.dalnolor.kidsafebrowser.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.RateKPSBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The rate notification: posted at once (tap opens the rating screen, dismissing marks the user
 * as rated) or five minutes later through NotificationPublisher (tap opens the store page).
 */
@RunWith(RobolectricTestRunner.class)
public class RateKPViewTest {

    /**
     * Both fields come from the one Robolectric application, so the notifications they post and
     * read share its NotificationManager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void notificationTapOpensTheRatingScreenAndDismissingMarksRated() throws Exception {
        // The flag true asks for the notification now, not the later reminder.
        RateKPView.showRateNotification(app, true);

        Notification notification = shadowOf(notifications).getNotification(9999);
        // The channel must exist on the manager as well as be named on the notification; checking
        // only getChannelId would pass even if the channel had never been created.
        assertEquals("DEFAULT", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("DEFAULT"));
        assertEquals(app.getString(R.string.rate_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));

        // send() only queues the intent, and idling the main looper lets the activity start happen
        // so that getNextStartedActivity can see it.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RateKPSBActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from the application context rather than an Activity, and
        // Android needs FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Dismissing stores rate_clickedrated as true and opens no screen, as the null from
        // getNextStartedActivity shows.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rate_clickedrated", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reminderIsPostedFiveMinutesLaterAndOpensTheStorePage() throws Exception {
        // With auto-schedule on, the shadow AlarmManager fires an alarm once the looper clock
        // passes its trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        RateKPView.showRateNotification(app, false);
        // Four minutes in, the alarm has not fired yet, so no reminder 994 exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(shadowOf(notifications).getNotification(994));

        // One more minute brings the total to five, which reaches the trigger time and posts the
        // reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        Notification reminder = shadowOf(notifications).getNotification(994);
        assertEquals("DEFAULT", reminder.getChannelId());
        // getSavedIntent reads the Intent inside the PendingIntent without sending it, so no
        // activity has to be resolved.
        Intent store = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalnolor.kidsafebrowser", store.getDataString());
    }
}
