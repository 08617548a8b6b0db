/*
 * Non-cancelable dialog fragment that hosts a RateKPView and relays its rating events to a
 * listener given at creation. onRated dismisses the dialog for states 3 and 4, then forwards every
 * state to the listener, including those two. When the dialog is dismissed and the listener is an
 * Activity, that activity is finished as well.
 */
package com.dalnolor.kidsafebrowser.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RateKPDialogFragment extends DialogFragment implements RateKPView.RatingListener {

    RateKPView.RatingListener listener;
    public static RateKPDialogFragment newInstance(RateKPView.RatingListener listener)
    {
        RateKPDialogFragment rateKPDialogFragment=new RateKPDialogFragment();
        rateKPDialogFragment.listener=listener;
        return rateKPDialogFragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only listeners that are Activities get finished; any other listener type is left as is.
        if(listener instanceof Activity)
        {
            ((Activity)listener).finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        RateKPView rateKPView = new RateKPView(requireActivity());
        rateKPView.setListener(this);
        builder.setView(rateKPView);
        // Back presses and outside taps do not close this dialog.
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onRated(RateKPView rateKPView, int state) {
        // dismissAllowingStateLoss lets the dismissal go through even after the host has saved its
        // state. The listener is still told about the state afterwards.
        if( state==3 || state==4)
            this.dismissAllowingStateLoss();
        if(listener!=null)
        {
            listener.onRated(rateKPView,state);
        }
    }
}
