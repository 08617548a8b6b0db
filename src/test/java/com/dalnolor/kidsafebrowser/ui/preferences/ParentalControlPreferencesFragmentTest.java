/*
 * Tests the parental-controls screen opened from SettingsActivity's settings grid. With a
 * signed-in account, opening it shows a password prompt. A wrong password or the negative button
 * finishes the activity, and the prompt survives pause and resume until it is answered correctly.
 * With the Kids Place child lock on, no prompt appears. The other tests cover three behaviors: the
 * web-filtering entry opens LoginActivity for auto-login, the device-admin box requests or removes
 * the admin, and pausing sends one refresh_whitelist local broadcast.
 */
package com.dalnolor.kidsafebrowser.ui.preferences;

import static com.dalnolor.kpsbcontrolpanel.SettingsActivityTest.click;
import static com.dalnolor.kpsbcontrolpanel.SettingsActivityTest.content;
import static com.dalnolor.kpsbcontrolpanel.SettingsActivityTest.start;
import static com.dalnolor.kpsbcontrolpanel.WebServiceRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.admin.KPDeviceAdminReceiver;
import com.dalnolor.kpsbcontrolpanel.LoginActivity;
import com.dalnolor.kpsbcontrolpanel.SettingsActivity;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The parental-control entry of the settings grid.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlPreferencesFragmentTest {
    @Rule
    public final WebServiceRule webService = new WebServiceRule();
    /**
     * Application context used for the package manager, default preferences and the local
     * broadcast manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static ActivityController<SettingsActivity> openParentalControls() {
        // start(null) launches the settings activity, and click opens the grid entry titled
        // parental_controls.
        ActivityController<SettingsActivity> controller = start(null);
        click(controller.get(), R.string.parental_controls);
        return controller;
    }

    private static ParentalControlPreferencesFragment fragment(SettingsActivity activity) {
        // content returns the fragment the activity is showing; once parental controls are open,
        // it is this class.
        return (ParentalControlPreferencesFragment) content(activity);
    }

    /** Answers the account-password prompt with the button. */
    private static SettingsActivity answer(String password, int button) {
        // Each call opens a new settings activity, so the answers in one test do not affect each
        // other.
        SettingsActivity activity = openParentalControls().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.pin)).setText(password);
        prompt.getButton(button).performClick();
        idle();
        return activity;
    }

    @Test
    public void accountPasswordGuardsTheScreen() {
        webService.signIn("parent@example.com", "secret1");
        SettingsActivity right = answer("secret1", DialogInterface.BUTTON_POSITIVE);
        assertFalse(right.isFinishing());
        // A correct password leaves the screen open and shows no toast.
        assertNull(ShadowToast.getLatestToast());

        SettingsActivity wrong = answer("secret2", DialogInterface.BUTTON_POSITIVE);
        assertTrue(wrong.isFinishing());
        assertEquals(wrong.getString(R.string.incorrect_kpsb_pw), ShadowToast.getTextOfLatestToast());
        // The negative button finishes the activity whatever text was typed.
        assertTrue(answer("", DialogInterface.BUTTON_NEGATIVE).isFinishing());

        // Under the Kids Place child lock the password is not asked here.
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(context.getPackageManager()).installPackage(kidsPlace);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREFERENCE_ENABLE_CHILD_LOCK", true).commit();
        // Remembering the newest dialog shows whether opening again adds a prompt: if none is
        // shown, it stays the same object.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        openParentalControls();
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingAndReturningAsksThePasswordAgainUntilItIsRight() {
        webService.signIn("parent@example.com", "secret1");
        ActivityController<SettingsActivity> controller = openParentalControls();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Leaving and returning keeps the same prompt showing, so the screen cannot be reached by
        // going away and back.
        controller.pause().resume();
        assertTrue(prompt.isShowing());

        ((EditText) prompt.findViewById(R.id.pin)).setText("secret1");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the correct answer, returning to the screen does not show the prompt again.
        controller.pause().resume();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void webContentFilteringOpensTheControlPanelWithAutoLogin() {
        SettingsActivity activity = openParentalControls().get();
        // No account is signed in here, and no prompt is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fragment(activity).findPreference("PREFERENCE_WEB_CONTENT_FILTERING").performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.AUTO_LOGIN_KEY, false));
    }

    @Test
    public void deviceAdminBoxAsksToAddTheAdminAndUntickedRemovesIt() {
        ActivityController<SettingsActivity> controller = openParentalControls();
        SettingsActivity activity = controller.get();
        CheckBoxPreference box = fragment(activity).findPreference("PREFERENCE_ENABLE_DEVICE_ADMIN");
        // The admin component that the add request must name.
        ComponentName admin = new ComponentName(activity, KPDeviceAdminReceiver.class);
        box.performClick();
        // Ticking the box asks for the admin through an activity started for a result, with the
        // app's explanation text.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(activity.getString(R.string.device_admin_info_text), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // Declined: back on the screen the box is unticked again.
        controller.pause().resume();
        assertFalse(box.isChecked());

        DevicePolicyManager policies = activity.getSystemService(DevicePolicyManager.class);
        // Once the admin is active, resuming the screen ticks the box from the real policy state.
        shadowOf(policies).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(box.isChecked());
        // Unticking the box removes the active admin.
        box.performClick();
        assertFalse(policies.isAdminActive(admin));
    }

    @Test
    public void leavingBroadcastsRefreshWhitelist() {
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before the screen opens, so no broadcast can be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("refresh_whitelist"));
        ActivityController<SettingsActivity> controller = openParentalControls();
        // Opening the screen sends nothing; only leaving does.
        assertTrue(received.isEmpty());
        controller.pause();
        // Idling after the pause delivers the broadcast, and exactly one arrives.
        idle();
        assertEquals(1, received.size());
    }
}
