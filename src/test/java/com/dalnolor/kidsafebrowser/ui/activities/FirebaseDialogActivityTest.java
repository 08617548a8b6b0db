/*
 * Drives FirebaseDialogActivity under Robolectric. Each test delivers a dialog-type message
 * through the shared receive helper and builds the activity from the intent that started returns
 * for it. It then presses alert buttons and checks which activity, if any, the application starts
 * next. typePin enters a PIN on the PinFragment pad and is also used by the web-view test. click
 * and typePin both idle the main looper, so posted work runs before any assertion reads the toast
 * or the started-activity queue that app() exposes.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.app;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.kidsPlaceWithChildLock;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.receive;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest;
import com.dalnolor.kidsafebrowser.firebase.NotificationParams;
import com.dalnolor.kidsafebrowser.utils.PinFragment;
import com.dalnolor.kpsbcontrolpanel.inapp.LicenseStatusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** A dialog message, its button's actions, and the PIN pad that guards them. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseDialogActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs the notification test's own preparation on a throwaway instance; JUnit calls this
        // before each test, and every test here relies on what that preparation leaves in place.
        new KPNotificationManagerTest().setUp();
    }

    /** A dialog message arrives and its screen opens, showing the dialog. */
    private static FirebaseDialogActivity dialogFor(String data, String pinRequired) {
        // Fields go in as alternating key and value strings. data carries the scheme-prefixed
        // target that picks the action (store, open, web or pitch in these tests), and
        // pin_required is passed as text, "true" or "false".
        receive("type", "dialog", "title", "New game", "message", "Try it today", "action", "Get it", "data", data,
                "pin_required", pinRequired, "prompt", "true");
        // setup() takes the activity through create, start and resume, so the alert is already
        // showing when this returns and getLatestAlertDialog can find it.
        return Robolectric.buildActivity(FirebaseDialogActivity.class, started(FirebaseDialogActivity.class)).setup().get();
    }

    private static void click(int button) {
        // Acts on whichever alert was shown most recently, so callers must press buttons only
        // while the dialog they mean is the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the click's posted work, such as showing the PIN pad or starting an
        // activity, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the pad's keys for the PIN, then go. */
    public static void typePin(FragmentActivity activity, String pin) {
        // Idle first so the transaction that adds the pad has committed before the fragment list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first fragment as the pad, so this assumes no other fragment sits ahead of it.
        PinFragment pad = (PinFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View keys = pad.getDialog().getWindow().getDecorView();
        // Each digit is found by its visible text in the pad's window, and the first match is
        // clicked; for "2468" that is four clicks, on the keys labelled 2, 4, 6 and 8. A digit
        // with no matching key makes get(0) throw.
        for (char digit : pin.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            keys.findViewsWithText(found, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        keys.findViewById(R.id.pin_fragment_go).performClick();
        // Idle again so the outcome, a toast or a started activity, is in place before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogMessageAsksThePinThenRunsItsAction() {
        // Sets the child-lock PIN to 2468, so the first attempt below with 1357 is wrong.
        kidsPlaceWithChildLock("2468");
        FirebaseDialogActivity activity = dialogFor("store://com.example.game", "true");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New game", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Try it today", shadowOf(dialog).getMessage().toString());
        assertEquals("Get it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        typePin(activity, "1357");
        // A wrong PIN shows the incorrect-PIN toast, starts nothing and still finishes the
        // activity, so the second attempt needs a fresh message and activity.
        assertEquals(app().getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        activity = dialogFor("store://com.example.game", "true");
        click(DialogInterface.BUTTON_POSITIVE);
        typePin(activity, "2468");
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store target becomes a market details URL for the package, with URL-encoded referrer
        // parameters appended.
        assertEquals("market://details?id=com.example.game&referrer=utm_source%3Dkpsb%26utm_medium%3Dapp%26utm_campaign%3DfrirebaseNotification",
                store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelClosesWithoutAction() {
        // With pin_required false and no child lock set up yet in this test, the negative button
        // alone closes the screen.
        FirebaseDialogActivity activity = dialogFor("store://com.example.game", "false");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With Kids Place the PIN is asked unless the message says otherwise; backing out of it closes too.
        kidsPlaceWithChildLock("2468");
        // This message leaves out pin_required, so the PIN is asked only because of the child lock
        // set just above.
        receive("type", "dialog", "title", "t", "message", "m", "action", "a", "data", "store://com.example.game", "prompt", "true");
        activity = Robolectric.buildActivity(FirebaseDialogActivity.class, started(FirebaseDialogActivity.class)).setup().get();
        click(DialogInterface.BUTTON_POSITIVE);
        PinFragment pad = (PinFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Cancelling the pad's dialog, as the back key would, must close the activity without
        // running the action.
        pad.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Registers a fake installed activity whose filter holds the action, the default category and
     * an optional data scheme, so intent resolution in the shadow package manager can find it.
     */
    private static void installActivity(ComponentName activity, String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void openLaunchesTheAppOrElseItsStorePage() {
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded, so only the targets installed below can be launched.
        shadowOf(app()).checkActivities(true);
        // The game answers MAIN and a store activity answers VIEW on the market scheme;
        // com.example.other is never installed.
        installActivity(new ComponentName("com.example.game", "Main"), Intent.ACTION_MAIN, null);
        installActivity(new ComponentName("com.android.vending", "Store"), Intent.ACTION_VIEW, "market");
        dialogFor("open://com.example.game", "false");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertEquals("com.example.game", launched.getPackage());

        // An open target for an uninstalled package falls back to that package's market details
        // page.
        dialogFor("open://com.example.other", "false");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.other&referrer="));
    }

    @Test
    public void webAndPitchOpenTheirScreens() {
        dialogFor("web://https://site.example/offer", "false");
        click(DialogInterface.BUTTON_POSITIVE);
        // The web target's URL becomes the message of the web screen's params, and the application
        // name becomes its title.
        NotificationParams params = (NotificationParams) started(FirebaseWebViewActivity.class).getSerializableExtra("params");
        assertEquals("https://site.example/offer", params.message);
        assertEquals(app().getString(R.string.ApplicationName), params.title);

        dialogFor("pitch://licence", "false");
        click(DialogInterface.BUTTON_POSITIVE);
        // Called only for its own checks on the LicenseStatusActivity start; the returned intent
        // is not used.
        started(LicenseStatusActivity.class);
    }
}
