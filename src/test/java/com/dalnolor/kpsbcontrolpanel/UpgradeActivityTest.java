/*
 * Checks UpgradeActivity's two entry paths. With an account, the kidsplace package installed and
 * the child-lock preference set, the activity first asks for the stored PIN in a dialog. A wrong
 * PIN brings up a new dialog, and the right one opens the licence store page and finishes. Without
 * an account, it hands over to NewAccountActivity and finishes. The enterPin helper drives each
 * dialog and drains the looper, so the next dialog, toast or started activity is in place before
 * the test looks.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Acts on whichever AlertDialog was shown last, so it must only be called while the PIN dialog
     * is up; idle lets the PIN check's outcome land before returning.
     */
    private static AlertDialog enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
        return dialog;
    }

    @Test
    public void kidsPlacePinIsAskedThenTheLicenceStorePageOpens() {
        // This is the state the activity reads during setup; the hint stored in the kidsplace
        // preferences is the text the PIN dialog must show.
        Utility.setKPSBAccount(context, true);
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(context.getPackageManager()).installPackage(kidsPlace);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREFERENCE_ENABLE_CHILD_LOCK", true).commit();
        context.getSharedPreferences("kidsplace", Context.MODE_PRIVATE).edit().putString("pin", "2468").putString("pin_hint", "even").commit();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertEquals("even", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.pin_hintTextView)).getText().toString());

        AlertDialog first = enterPin("1111");
        assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        // After a wrong PIN the activity shows a new dialog rather than keeping the first one, and
        // it stays open.
        assertNotSame(first, ShadowAlertDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        enterPin("2468");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Utility.getMarketURL(false, "com.dalnolor.kidsafebrowser.license"), store.getDataString());
        assertTrue(GlobalDataHolder.revaluateLicense());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAccountNewAccountOpens() {
        // Only create runs, so the hand-off to NewAccountActivity already happens in onCreate when
        // no account is set.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).create().get();

        assertEquals(NewAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
