/*
 * Builds push messages as intents with key/value extras and runs them through the app's Firebase
 * and OneSignal services with Robolectric's service controller. Each test then pops started
 * activities off the application's queue and reads posted notifications from the shadow
 * notification manager. The static helpers app, kidsPlaceWithChildLock, receive and started hold
 * the common steps. setUp clears the singleton's retained state by reflection before each test.
 */
package com.dalnolor.kidsafebrowser.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.FirebaseDialogActivity;
import com.dalnolor.kidsafebrowser.ui.activities.FirebaseWebViewActivity;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Push messages as the push services hand them to the app's services: topics, system notification,
 * OneSignal payloads.
 */
@RunWith(RobolectricTestRunner.class)
public class KPNotificationManagerTest {

    /** The manager is a process-wide singleton: each test's application starts it anew. */
    @Before
    public void setUp() throws Exception {
        // appLifecycle is an instance field, cleared on the singleton itself. context is static,
        // which is why it is set with a null target. A renamed field makes every test fail with
        // NoSuchFieldException.
        Field lifecycle = KPNotificationManager.class.getDeclaredField("appLifecycle");
        lifecycle.setAccessible(true);
        lifecycle.set(KPNotificationManager.getInstance(), null);
        Field context = KPNotificationManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Kids Place installed with the PIN, and its child lock on for this app. */
    public static void kidsPlaceWithChildLock(String pin) {
        // A PackageInfo carrying only the package name is enough for the shadow package manager to
        // report that app as installed.
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(app().getPackageManager()).installPackage(kidsPlace);
        // The lock flag goes into the app's default preferences, while the PIN goes into a
        // separate preferences file named "kidsplace".
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("PREFERENCE_ENABLE_CHILD_LOCK", true).commit();
        app().getSharedPreferences("kidsplace", Context.MODE_PRIVATE).edit().putString("pin", pin).commit();
    }

    /** Firebase hands the message (key, value, ...) to the app's messaging service. */
    public static void receive(String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are taken in key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and receive("type", "dialog") puts
        // exactly one extra.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // The service is created and given one start command with flags 0 and start id 1. The idle
        // afterwards runs any work it posted to the main thread.
        Robolectric.buildService(KPFirebaseMessagingService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started, which must be of the class. */
    public static Intent started(Class<?> activity) {
        // Each call removes one intent from the queue. When none is left the result is null, and
        // the assertion line throws NullPointerException instead of failing cleanly.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tokenRefreshSubscribesTheAppTopics() {
        Robolectric.buildService(KPFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // The stored topics are a set, so their order is free, but it must hold exactly these
        // three names.
        assertEquals(new HashSet<>(Arrays.asList("kpsb_messages", "kpsb_messages_en", "kpsb_messages_us")),
                app().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null));
    }

    @Test
    public void withKidsPlaceChildLockAMessagePostsANotificationThatOpensOnboardingWithItsData() {
        // With the child lock on, a message that carries a notification body starts no screen;
        // only its notification is posted.
        kidsPlaceWithChildLock("1234");
        receive("type", "dialog", "title", "News", "message", "Read this", "action", "Go", "data", "store://com.example.game",
                RemoteMessage.NOTIFICATION_BODY, "Something new");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A data-only message, shown at once as well.
        receive("type", "web", "title", "Page", "message", "https://site.example/", "action", "Open", "data", "web://https://site.example/",
                "prompt", "true");
        // The params extra is the NotificationParams built from the message, with its title taken
        // from "title".
        assertEquals("Page", ((NotificationParams) started(FirebaseWebViewActivity.class).getSerializableExtra("params")).title);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Two notifications are expected, one for each message.
        assertEquals(2, notifications.size());
        // Their ids are random: told apart by their texts, the message's notification body or title.
        boolean inOrder = "Something new".contentEquals(shadowOf(notifications.get(0)).getContentText());
        // Example: if the list is in the order web message, then dialog message, index 0 has text
        // "Page", so inOrder is false and first becomes index 1.
        Notification first = notifications.get(inOrder ? 0 : 1);
        Notification second = notifications.get(inOrder ? 1 : 0);
        // A notification can only show on a channel that exists, so its channel must be
        // registered.
        assertNotNull(manager.getNotificationChannel(first.getChannelId()));
        assertEquals(app().getString(R.string.app_name), shadowOf(first).getContentTitle().toString());
        assertEquals("Something new", shadowOf(first).getContentText().toString());
        assertEquals("Page", shadowOf(second).getContentText().toString());
        assertEquals("Page", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("title"));

        // Tapping it opens the app, which hands the data on to the browser.
        Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(OnboardingActivity.class.getName(), tapped.getComponent().getClassName());
        assertTrue(shadowOf(first.contentIntent).isImmutable()); // required from Android 12 on
        // Marking the security info as seen makes onboarding pass the tap straight on to the
        // browser.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("security.info.seen", true).commit();
        Robolectric.buildActivity(OnboardingActivity.class, tapped).setup();
        Intent browser = started(BrowserActivity.class);
        // The browser intent carries the message's type and data extras unchanged.
        assertEquals("dialog", browser.getStringExtra("type"));
        assertEquals("store://com.example.game", browser.getStringExtra("data"));
    }

    @Test
    public void aMessageAfterTheLastScreenClosedStillOpensItsScreen() {
        // Without the child lock, a dialog message starts FirebaseDialogActivity directly.
        receive("type", "dialog", "title", "First", "message", "m", "action", "a", "data", "store://com.example.one");
        ActivityController<FirebaseDialogActivity> first =
                Robolectric.buildActivity(FirebaseDialogActivity.class, started(FirebaseDialogActivity.class)).setup();
        // Dismissing the dialog and then destroying the activity leaves no screen open before the
        // second message arrives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        first.pause().stop().destroy();

        receive("type", "dialog", "title", "Second", "message", "m", "action", "a", "data", "store://com.example.two");
        // The second message must still start its own screen after the first one was destroyed.
        assertEquals("Second", ((NotificationParams) started(FirebaseDialogActivity.class).getSerializableExtra("params")).title);
    }

    @Test
    public void oneSignalPayloadsReachTheSameScreens() {
        // The additionalData JSON holds the same fields as a Firebase data message, while body is
        // the notification text.
        Robolectric.buildService(KPOneSignalService.class, new Intent("com.onesignal.NotificationExtender")
                .putExtra("body", "Hello").putExtra("additionalData", "{\"type\":\"dialog\",\"title\":\"News\",\"message\":\"Read this\","
                        + "\"action\":\"Play\",\"data\":\"open://com.example.game\"}")).create().startCommand(0, 1);
        NotificationParams params = (NotificationParams) started(FirebaseDialogActivity.class).getSerializableExtra("params");
        assertEquals("Read this", params.message);
        assertEquals("open", params.scheme);
        assertEquals("com.example.game", params.data);

        // A push without additional data has nothing to show, and with Kids Place only its notification.
        kidsPlaceWithChildLock("1234");
        // This intent carries no additionalData. With the child lock on it starts nothing and
        // posts a notification whose text is the body, read as the first one listed.
        Robolectric.buildService(KPOneSignalService.class, new Intent().putExtra("body", "Plain")).create().startCommand(0, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("Plain", shadowOf(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0)).getContentText().toString());
    }
}
