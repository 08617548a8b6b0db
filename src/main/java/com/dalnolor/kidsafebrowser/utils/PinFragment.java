package com.dalnolor.kidsafebrowser.utils;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dalnolor.kidsafebrowser.R;

/**
 * PIN entry dialog. Typed digits are kept in inputString and shown as one "*" each in
 * inputIndicator, so the two must always change together. Checking the PIN is left entirely to the
 * callbacks.
 */
public class PinFragment extends DialogFragment implements View.OnClickListener {
    private PinFragmentCallbacks pinFragmentCallbacks;
    private String inputString = "";
    private TextView inputIndicator;
    private TextView fogotPasswordTextView;
    private View rootDialogView;
    private boolean showForgotLink;

    public interface PinFragmentCallbacks {

        /**
         * Callback to notify when user wants the entered PIN to be validated.
         *
         * @param pinFragment The reference of current pin fragment
         * @param inputpin    pin entered by user.
         * @param producitonLock always false when called from this fragment
         */
        void validateInput(PinFragment pinFragment, String inputpin, boolean producitonLock);
    }


    /**
     * Creates the Pin Fragment and returns the instance.
     *
     * @param pinFragmentCallbacks The pin fragment callbacks
     * @return PinFragment instance.
     *
     * @see #newInstance(PinFragmentCallbacks, boolean)
     */
    public static PinFragment newInstance(PinFragmentCallbacks pinFragmentCallbacks) {
        // Defaults to showing the forgot-PIN link.
        return newInstance(pinFragmentCallbacks, true);
    }

    /**
     * Create the Pin Fragment and returns the instance. This instance can be customized to show or hide forgot PIN link.
     *
     * @param pinFragmentCallbacks The pin fragment callbacks
     * @param showForgotPINLink    true if Forgot PIN link has to be displayed, false otherwise
     * @return PIN fragment instance
     */
    public static PinFragment newInstance(PinFragmentCallbacks pinFragmentCallbacks, boolean showForgotPINLink) {
        PinFragment pinFragment = new PinFragment();
        pinFragment.showForgotLink = showForgotPINLink;
        pinFragment.pinFragmentCallbacks = pinFragmentCallbacks;
        return pinFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks are not kept when the system recreates this fragment, so a recreated pad
        // could not check a PIN: it closes instead.
        if (savedInstanceState != null && pinFragmentCallbacks == null) {
            dismiss();
        }
    }

    /**
     * Binds this fragment to every Button and ImageButton at any depth of the layout. Other
     * ViewGroups are only searched, not bound.
     */
    private void setOnClickListener(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton) {
                child.setOnClickListener(this);
            } else if (child instanceof ViewGroup) {
                setOnClickListener((ViewGroup) child);
            }
        }
    }

    /**
     * Has effect only after onCreateDialog has inflated the view; before that rootDialogView is
     * null and nothing changes. Any failure is swallowed.
     */
    public void hideForgotPINView()
    {
        try
        {
            if(rootDialogView!=null)
            {
                View view = rootDialogView.findViewById(R.id.textViewForgotPin);
                view.setVisibility(View.GONE);
            }
        }
        catch (Exception ex){}
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pin_fragment_delete) {
            // Drops the last digit and the last "*" together. A delete on empty input does
            // nothing.
            if (inputString.length() > 0) {
                inputString = inputString.substring(0, inputString.length() - 1);
                String indiative = inputIndicator.getText().toString();
                indiative = indiative.substring(0, inputIndicator.getText().length() - 1);
                inputIndicator.setText(indiative);
            }
        } else if (v.getId() == R.id.pin_fragment_go) {
            if (null != pinFragmentCallbacks) {
                // Always sends false for producitonLock. Nothing is sent when no callbacks were
                // given.
                pinFragmentCallbacks.validateInput(this, inputString, false);
            }
        } else {
            // Any other bound button counts as a digit key: its label text becomes the next PIN
            // character.
            inputIndicator.append("*");
            inputString += ((TextView) v).getText().toString();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootDialogView = inflater.inflate(R.layout.pin_fragment, null, false);
        inputIndicator = (TextView) rootDialogView.findViewById(R.id.pin_fragment_txt_input_indicaotr);

        fogotPasswordTextView = rootDialogView.findViewById(R.id.textViewForgotPin);

        // Landscape always hides the forgot-PIN link, whatever showForgotLink says.
        if(getActivity().getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
        {
            fogotPasswordTextView.setVisibility(View.GONE);

        }
        else if(showForgotLink)
            fogotPasswordTextView.setVisibility(View.VISIBLE);
        else
            fogotPasswordTextView.setVisibility(View.GONE);

        setOnClickListener((ViewGroup) this.rootDialogView);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootDialogView);
        // ARGB translucent black: alpha 0x30 is 48 of 255, about 19% opacity, dimming the screen
        // behind the full-screen dialog.
        int color = 0x30000000;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }


}
