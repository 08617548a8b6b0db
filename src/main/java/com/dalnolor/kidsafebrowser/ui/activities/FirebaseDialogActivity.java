/*
 * Shows a push-notification message as an alert dialog whose positive button runs the
 * notification's action, with a PIN prompt first when the notification asks for one. onCreate
 * reads NotificationParams from the "params" extra and builds the dialog through
 * showMessageDialog. ButtonClickListener handles both buttons. Cancelling the dialog, the negative
 * button, a completed action and the detaching of any fragment, such as the PIN pad, all end the
 * activity.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import datastore.BrowserDataStore;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.firebase.AnalyticsTracker;
import com.dalnolor.kidsafebrowser.firebase.NotificationParams;
import com.dalnolor.kidsafebrowser.utils.PinFragment;

public class FirebaseDialogActivity extends FragmentActivity {

    /**
     * The title goes into text1 of a custom title view, the message into the body, and the
     * notification's action text labels the positive button; both buttons share one listener.
     */
    private void showMessageDialog(NotificationParams notificationParams) {
        ButtonClickListener listener = new ButtonClickListener(notificationParams);
        View customTitle = getLayoutInflater().inflate(R.layout.firebase_message_dialog, null,
                false);
        ((TextView) customTitle.findViewById(android.R.id.text1)).setText(notificationParams.title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(customTitle);
        builder.setMessage(notificationParams.message);

        builder.setPositiveButton(notificationParams.action, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Back or a touch outside cancels the dialog instead of clicking a button, so this
        // separate listener is needed to finish the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PIN pad is the last thing shown: when it goes (right or wrong PIN, or cancelled), so
        // does this activity.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                finish();
            }
        }, false);
        showMessageDialog((NotificationParams) getIntent().getSerializableExtra("params"));
    }

    class ButtonClickListener implements DialogInterface.OnClickListener {

        /**
         * Taken from the NotificationParams when the listener is built.
         */
        String scheme,data,id;
        boolean pinRequired;

        ButtonClickListener(NotificationParams notificationParams) {
            this.scheme = notificationParams.scheme;
            this.pinRequired = notificationParams.pinRequired;
            this.data = notificationParams.data;
            this.id = notificationParams.id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button other than the positive one, here only the cancel button, just closes the
            // activity.
            if (which != DialogInterface.BUTTON_POSITIVE) finish();
            else {
                // Logs the notification's scheme and data as an action, then closes; it runs
                // either at once or only after a correct PIN.
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.getInstance().logNotificationAction(scheme, data);
                        finish();
                    }
                };
                if (pinRequired) {
                    PinFragment.newInstance(new PinFragment.PinFragmentCallbacks() {
                        @Override
                        public void validateInput(PinFragment fragment, String input, boolean resetPin) {
                            // The pad is dismissed before the check, so both outcomes close it; a
                            // wrong PIN only adds a toast.
                            fragment.dismiss();
                            if (BrowserDataStore.verifyPin(FirebaseDialogActivity.this, input)) {
                                action.run();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.incorrect_pin, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, false).show(getSupportFragmentManager(), null);
                } else {
                    action.run();
                }
            }
        }
    }
}
