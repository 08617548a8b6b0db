package com.dalnolor.kidsafebrowser.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.fragment.app.Fragment;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.components.CustomWebView;
import com.dalnolor.kidsafebrowser.ui.dialogs.ConfirmationResourceDialog;

/**
 * A browser tab: its web view, and whether the block page stands in for the page it was asked for.
 */
public class WebViewFragment extends Fragment {

    private boolean blockPageShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CustomWebView webView = (CustomWebView) inflater.inflate(R.layout.webview_container_fragment, container, false);
        webView.setWebChromeClient(new WebChromeClient() {
            // A page asking for the camera, the microphone, protected media or MIDI gets the user's answer.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                ConfirmationResourceDialog.newInstance(TextUtils.join(", ", request.getResources()))
                        .setListener((allow, resource) -> {
                            if (allow) {
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        }).show(requireActivity().getFragmentManager(), "permission");
            }
        });
        return webView;
    }

    public CustomWebView getWebView() {
        return (CustomWebView) getView();
    }

    public boolean isBlockPageShown() {
        return blockPageShown;
    }

    public void setBlockPageShown(boolean blockPageShown) {
        this.blockPageShown = blockPageShown;
    }
}
