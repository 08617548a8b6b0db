/*
 * Tests how the browser answers a page's request for a device resource. The request is handed to
 * the open page's WebChromeClient, which shows a confirmation dialog naming the resource. The
 * positive button grants the requested resources and the negative button denies them. Request
 * records which of the two was called, and ask() delivers a request and returns the newest alert
 * dialog.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationResourceDialogTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    /** A page's request, as the WebView hands it to the browser. */
    private static class Request extends PermissionRequest {
        /**
         * One requested resource; granted stays null until grant() is called, and denied stays
         * false until deny() is called.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String resource) {
            resources = new String[]{resource};
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://page.example/");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * Idling between the request and the lookup lets the dialog be shown before it is fetched.
     */
    private static AlertDialog ask(WebChromeClient chrome, Request request) {
        chrome.onPermissionRequest(request);
        WebServiceRule.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPagesRequestForADeviceIsAnsweredAsTheUserDecides() {
        BrowserActivity browser = BrowserActivityTest.open(null);
        WebChromeClient chrome = BrowserActivityTest.page(browser).getWebChromeClient();

        Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        AlertDialog dialog = ask(chrome, camera);
        // The message is R.string.confirmation formatted with the resource's own label string.
        assertEquals(browser.getString(R.string.confirmation, browser.getString(R.string.resource_video_capture)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
        // Accepting grants exactly the array the page asked for.
        assertArrayEquals(camera.resources, camera.granted);

        Request midi = new Request(PermissionRequest.RESOURCE_MIDI_SYSEX);
        dialog = ask(chrome, midi);
        assertEquals(browser.getString(R.string.confirmation, browser.getString(R.string.resource_midi_sysex)),
                shadowOf(dialog).getMessage().toString());
        // Declining calls deny() and grants nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WebServiceRule.idle();
        assertTrue(midi.denied);
    }
}
