/*
 * Drives FirebaseWebViewActivity from a web-type message. The message's URL loads in the WebView,
 * the WebViewClient's start and finish callbacks toggle the progress view, and the call-to-action
 * button runs the message's store target behind the PIN pad via typePin. Unlike the dialog screen,
 * a wrong PIN leaves the page open for another try, while the correct PIN starts the action and
 * finishes. Shared state comes from KPNotificationManagerTest's setUp.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.app;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.kidsPlaceWithChildLock;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.receive;
import static com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest.started;
import static com.dalnolor.kidsafebrowser.ui.activities.FirebaseDialogActivityTest.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.firebase.KPNotificationManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A web message: the page, its progress, the call to action behind the PIN, the closing menu. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseWebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        new KPNotificationManagerTest().setUp();
    }

    private static FirebaseWebViewActivity webMessage() {
        // In a web message the message field is the page URL, and data is the target that the
        // call-to-action button runs.
        receive("type", "web", "title", "Summer offer", "message", "https://site.example/offer", "action", "Get it",
                "data", "store://com.example.game", "prompt", "true");
        return Robolectric.buildActivity(FirebaseWebViewActivity.class, started(FirebaseWebViewActivity.class)).setup().get();
    }

    @Test
    public void webMessageShowsThePageAndItsActionAsksThePin() {
        kidsPlaceWithChildLock("2468");
        FirebaseWebViewActivity activity = webMessage();
        assertEquals("Summer offer", activity.getTitle().toString());
        WebView page = activity.findViewById(R.id.webView);
        assertEquals("https://site.example/offer", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        View progress = activity.findViewById(R.id.progress);
        // The shadow WebView loads no real page, so the client's callbacks are invoked by hand to
        // check the progress view.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://site.example/offer", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://site.example/offer");
        assertEquals(View.GONE, progress.getVisibility());

        Button cta = activity.findViewById(R.id.firebase_btn_cta);
        assertEquals("Get it", cta.getText().toString());
        cta.performClick();
        // A wrong PIN shows the toast and starts nothing but keeps the activity open, so the same
        // button can be pressed again below.
        typePin(activity, "1111");
        assertEquals(app().getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        cta.performClick();
        typePin(activity, "2468");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuClosesAndNoMessageMeansNoScreen() {
        FirebaseWebViewActivity activity = webMessage();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.close));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Built with no intent, and so with no message, the activity finishes straight away.
        assertTrue(Robolectric.buildActivity(FirebaseWebViewActivity.class).setup().get().isFinishing());
    }
}
