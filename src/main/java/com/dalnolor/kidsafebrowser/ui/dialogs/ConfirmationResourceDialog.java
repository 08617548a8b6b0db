/*
 * Shows a yes/no dialog that asks whether a web page may use a device resource, and reports the
 * answer through a ResourceDecisionListener. The resource string travels in the fragment arguments
 * from newInstance to onCreateDialog, where it is turned into readable text when it is known.
 * setListener must be called before a button is pressed, because both buttons call the listener
 * directly.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import com.dalnolor.kidsafebrowser.R;

import java.util.HashMap;
import java.util.Map;

public class ConfirmationResourceDialog extends DialogFragment {

    /**
     * Maps WebView PermissionRequest resource identifiers to string resources that hold their
     * display names. A resource missing from this map is shown as its raw identifier.
     */
    private static final Map resourceMessageIds = new HashMap<String, Integer>() {
        {
            put(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    R.string.resource_video_capture);
            put(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    R.string.resource_audio_capture);
            put(
                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID,
                    R.string.resource_protected_media_id
            );
            put(PermissionRequest.RESOURCE_MIDI_SYSEX,
                    R.string.resource_midi_sysex);
        }
    };

    private ResourceDecisionListener listener;

    /**
     * Stores the resource in the arguments Bundle under the key "resources", which onCreateDialog
     * reads back.
     */
    public static ConfirmationResourceDialog newInstance(String resources) {
        ConfirmationResourceDialog dialog = new ConfirmationResourceDialog();
        Bundle args = new Bundle();
        args.putString("resources", resources);
        dialog.setArguments(args);
        return dialog;
    }

    public ConfirmationResourceDialog setListener(ResourceDecisionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String resource = getArguments().getString("resources");
        String resourceDisplay = resourceMessageIds.containsKey(resource) ?
                getString((int) resourceMessageIds.get(resource)) : resource;
        String message = getString(R.string.confirmation, resourceDisplay);
        return new AlertDialog.Builder(getActivity()).setMessage(message)
                .setNegativeButton(R.string.deny, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons report the raw identifier read from the arguments, not the
                        // translated display text.
                        listener.onDecision(false, resource);
                    }
                })
                .setPositiveButton(R.string.allow, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDecision(true, resource);
                    }
                })
                .create();
    }

    public interface ResourceDecisionListener {
        void onDecision(boolean allow, String resource);
    }

}
