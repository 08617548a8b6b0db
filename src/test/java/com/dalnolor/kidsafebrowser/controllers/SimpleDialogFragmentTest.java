/*
 * Checks that the fragment shows the dialog it was built with, and that pausing the host activity
 * dismisses it.
 */
package com.dalnolor.kidsafebrowser.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SimpleDialogFragmentTest {

    @Test
    public void showsTheGivenDialogAndDismissesItOnPause() {
        // setup brings the activity to resumed, so the fragment transaction below can commit.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        Dialog dialog = new AlertDialog.Builder(activity).setMessage("Hello").create();

        // show commits asynchronously; the idle after it runs the transaction before the check.
        SimpleDialogFragment.newInstance(dialog).show(activity.getSupportFragmentManager(), "simple");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
