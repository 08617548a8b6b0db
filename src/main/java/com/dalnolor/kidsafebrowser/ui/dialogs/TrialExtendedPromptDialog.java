/*
 * Alert dialog that offers to continue with an extended trial, either by activating it at once or
 * by starting sign-on first. applyDirect is fixed at construction and chooses both the message and
 * what the continue button does. Either way, the dialog dismisses itself after the click.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class TrialExtendedPromptDialog extends AlertDialog {
    /**
     * Stays false with the one-argument constructor, which selects the sign-on path.
     */
    private  boolean applyDirect = false;
    private Activity mActivity;

    public TrialExtendedPromptDialog(Activity context) {
        super(context);
        this.mActivity = context;
    }

    public TrialExtendedPromptDialog(Activity context, boolean applyDirect) {
        super(context);
        this.applyDirect=applyDirect;
        this.mActivity=context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trial_extended_prompt_dialog);

        TextView msg = findViewById(R.id.tvLicenceMsg);
        // When applyDirect is true, the layout's own text in tvLicenceMsg is kept.
        if(!applyDirect)
        {
            msg.setText(R.string.extended_trial_message_without_login);
        }

        findViewById(R.id.trialExtendDialogContine).setOnClickListener(v -> {


            if (applyDirect){
                Utility.initTrialActivation(mActivity);

            } else {
                // Sign-on starts first, then a flag records that this login is for the free trial.
                Utility.startSingleSignOn(mActivity);
                Utility.setIsLoginForFreeTrial(mActivity,true);
            }

            dismiss();

        });
    }
}
