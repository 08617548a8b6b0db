/*
 * Drives the PIN pad dialog. It opens PinFragment in a FragmentActivity, clicks keys found by
 * their text or by view id, and records what the listener receives. The tests check how typing and
 * deleting build the PIN, when the forgot-PIN link is shown, and that a pad restored after the
 * activity is recreated removes itself.
 */
package com.dalnolor.kidsafebrowser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalnolor.kidsafebrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The PIN pad: its keys, and when it offers the forgot-PIN link. */
@RunWith(RobolectricTestRunner.class)
public class PinFragmentTest {

    /**
     * Each call to the listener adds the PIN and the productionLock flag, joined by a space, so
     * one press of Go gives one entry.
     */
    private final List<String> sent = new ArrayList<>();

    /**
     * Idling the main looper lets the dialog show, so the fragment and its window exist before the
     * decor view is read.
     */
    private View show(boolean forgotLink) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PinFragment.newInstance((fragment, pin, productionLock) -> sent.add(pin + " " + productionLock), forgotLink)
                .show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return ((PinFragment) activity.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the key, ignoring case, and only
     * the first match is clicked.
     */
    private static void press(View pad, String key) {
        ArrayList<View> found = new ArrayList<>();
        pad.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void digitsDeleteAndGoSendTheTypedPin() {
        View pad = show(true);
        // Delete on an empty input does nothing. Tracing the presses: 7 and 3 give "73", delete
        // gives "7", then 0 and 9 give "709", so the indicator shows one star for each of the
        // three digits.
        pad.findViewById(R.id.pin_fragment_delete).performClick();
        press(pad, "7");
        press(pad, "3");
        pad.findViewById(R.id.pin_fragment_delete).performClick();
        press(pad, "0");
        press(pad, "9");
        assertEquals("***", ((TextView) pad.findViewById(R.id.pin_fragment_txt_input_indicaotr)).getText().toString());
        // Go sends the typed digits once, with productionLock false.
        pad.findViewById(R.id.pin_fragment_go).performClick();
        assertEquals(List.of("709 false"), sent);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.textViewForgotPin).getVisibility());
        // A second pad opened with the link turned off hides it.
        assertEquals(View.GONE, show(false).findViewById(R.id.textViewForgotPin).getVisibility());
    }

    @Test
    public void aPadRecreatedByTheSystemCloses() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        PinFragment.newInstance((fragment, pin, productionLock) -> sent.add(pin), true)
                .show(controller.get().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity restores the dialog fragment, and the restored fragment removes
        // itself, which leaves the fragment manager empty.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesTheForgotLink() {
        assertEquals(View.GONE, show(true).findViewById(R.id.textViewForgotPin).getVisibility());
    }
}
