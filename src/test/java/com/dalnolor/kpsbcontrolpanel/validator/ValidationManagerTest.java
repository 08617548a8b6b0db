/*
 * Checks the reminder a parent gets before a licence runs out, using the browser activity and the
 * controller's validation manager. The test registers licences of 8, 3, 2 and -1 days in turn and
 * reads back the alert dialog and notification id 0 after each one. Only the 3-day licence must
 * raise both. Its dialog's positive button must open the in-app upgrade activity.
 */
package com.dalnolor.kpsbcontrolpanel.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalnolor.kidsafebrowser.controllers.Controller;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kpsbcontrolpanel.R;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.dalnolor.kpsbcontrolpanel.validator.types.License;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ValidationManagerTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    @Test
    public void aLicenceEndingWithinAWeekIsRemindedOnceADayAndNoLicenceClearsTheReminder() {
        BrowserActivity browser = BrowserActivityTest.open(null);
        ValidationManager manager = Controller.getInstance().getValidationManager();
        NotificationManager notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);

        // Eight days is outside the reminder window, so neither a dialog nor a notification with
        // id 0 may appear.
        manager.registerActualLicense(new License(8));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(notifications).getNotification(0));

        manager.registerActualLicense(new License(3));
        // The expected text is built the same way the app must build it, with "3 days" filled into
        // the format string. Both dialog and notification are compared against it.
        String message = browser.getString(R.string.msg_expire_notification, "3 days");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.header_expire), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals(message, shadowOf(reminder).getContentText().toString());
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));

        // The positive button must lead to the in-app upgrade screen, read as the next activity
        // the browser started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
        Intent upgrade = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew", upgrade.getComponent().getClassName());

        // Clearing the recorded dialogs first means a null after the 2-day licence proves no
        // second dialog was shown.
        ShadowAlertDialog.reset();
        manager.registerActualLicense(new License(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Minus one days stands for no licence here, and the reminder notification must be gone
        // afterwards.
        manager.registerActualLicense(new License(-1));
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
