/*
 * Wraps an already built Dialog in a DialogFragment that is added with a commit that tolerates
 * state loss and is dismissed whenever the fragment pauses.
 */
package com.dalnolor.kidsafebrowser.controllers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SimpleDialogFragment extends DialogFragment {

    private Dialog alertDialog;

    public static SimpleDialogFragment newInstance(Dialog alertDialog) {
        SimpleDialogFragment f = new SimpleDialogFragment();
        f.alertDialog = alertDialog;
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog is not restored when the host screen comes
        // back.
        dismissAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Allowing state loss lets show be called after the host has saved its state; an
        // IllegalStateException from the manager is swallowed and the dialog is simply not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alertDialog;
    }
}
