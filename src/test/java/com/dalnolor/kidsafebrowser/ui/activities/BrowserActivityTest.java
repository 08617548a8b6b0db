/*
 * Drives BrowserActivity under Robolectric against the web service of WebServiceRule. Pages are
 * opened by intent, typed into the URL bar, or reported through direct calls to the WebViewClient,
 * with WebServiceRule.idle after each step so that URL checks complete. Assertions then read the
 * ShadowWebView. getLastLoadedUrl gives the page actually loaded. getLastLoadDataWithBaseURL gives
 * the block page, which is drawn as data and so leaves the loaded URL unchanged. open and page are
 * public static and are also used by SafeBrowserHomeGridProviderTest.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnolor.kidsafebrowser.Const;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.components.CustomWebView;
import com.dalnolor.kidsafebrowser.utils.KPSBCheckUrlAsyncTask;
import com.dalnolor.kpsbcontrolpanel.WebHelper;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    /**
     * Base URL that the block page's HTML is loaded under.
     */
    private static final String BLOCK_PAGE_BASE = "file:///android_asset/blocked/";

    /** Opens the browser as a link does (null: as onboarding does, on the home page). */
    public static BrowserActivity open(String url) {
        // Data is set only for a real URL. A null url gives a bare ACTION_MAIN, and the browser
        // starts on its home page.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // The idle after setup lets the check of the first page complete before the caller
        // inspects it.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebServiceRule.idle();
        return browser;
    }

    public static ShadowWebView page(BrowserActivity browser) {
        return shadowOf(browser.getWebView());
    }

    /** The account of the tests, whose black list has bad.example. */
    private String signInWithBlackList() {
        // Returns the access key, so that callers can change the account further through the web
        // API.
        String ak = web.signIn("parent@example.com", "secret1");
        new WebHelper().getObject("api/addDomain/blacklist/?ak=" + ak + "&url=bad.example");
        return ak;
    }

    /**
     * Sets the URL bar's text and sends the IME Go action, as pressing Go on the keyboard does,
     * then waits for the check.
     */
    private static void type(BrowserActivity browser, String address) {
        EditText urlBar = browser.findViewById(R.id.UrlBarUrlEdit);
        urlBar.setText(address);
        urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebServiceRule.idle();
    }

    /**
     * The block page must use the block base URL, contain the blocked notice and name the blocked
     * URL.
     */
    private static void assertBlockPageFor(BrowserActivity browser, String url) {
        ShadowWebView.LoadDataWithBaseURL blockPage = page(browser).getLastLoadDataWithBaseURL();
        assertEquals(BLOCK_PAGE_BASE, blockPage.baseUrl);
        assertTrue(blockPage.data.contains("This page is blocked"));
        assertTrue(blockPage.data.contains(url));
    }

    @Test
    public void fromTheLauncherAllowedPagesLoadAndBlockedOnesShowTheBlockPage() {
        signInWithBlackList();
        Application app = RuntimeEnvironment.getApplication();
        // With the security info marked as seen, onboarding starts the browser, and the next lines
        // build it from that very intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("security.info.seen", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(onboarding).getNextStartedActivity()).setup().get();
        WebServiceRule.idle();
        assertEquals(browser.getString(R.string.home_page), page(browser).getLastLoadedUrl());

        type(browser, "bad.example/games");
        assertBlockPageFor(browser, "http://bad.example/games");
        // Blocking loads data only, so the home page stays the last loaded URL.
        assertEquals(browser.getString(R.string.home_page), page(browser).getLastLoadedUrl());

        type(browser, "www.good.example");
        assertEquals("http://www.good.example", page(browser).getLastLoadedUrl());
        assertTrue(browser.getWebView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void aPageWhoseCheckFailsShowsTheBlockPage() {
        BrowserActivity browser = open("http://www.good.example/");
        // With the server stopped the URL check cannot succeed, and the page is treated as
        // blocked.
        web.server().stop();
        type(browser, "www.other.example");
        assertBlockPageFor(browser, "http://www.other.example");
        assertEquals("http://www.good.example/", page(browser).getLastLoadedUrl());
    }

    @Test
    public void aLinkOpensItsPageAndALocalPageLoadsWithJavaScriptOff() {
        BrowserActivity browser = open("https://www.good.example/free90dayinvite");
        assertEquals("https://www.good.example/free90dayinvite", page(browser).getLastLoadedUrl());

        // A local page loads with JavaScript off, whereas the remote page in the first test has it
        // on.
        type(browser, "about:blank");
        assertEquals("about:blank", page(browser).getLastLoadedUrl());
        assertFalse(browser.getWebView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void aBlockedPageThePageOpensItselfIsLeftAndMarkedUntilAnAllowedOneStarts() {
        signInWithBlackList();
        BrowserActivity browser = open("http://www.good.example/");
        CustomWebView webView = browser.getWebView();
        // Allowing back navigation lets the client step back from the blocked page: exactly one
        // goBack, followed by a history clear.
        page(browser).setCanGoBack(true);

        page(browser).getWebViewClient().onPageStarted(webView, "http://bad.example/", null);
        WebServiceRule.idle();
        assertEquals(1, page(browser).getGoBackInvocations());
        assertTrue(page(browser).wasClearHistoryCalled());
        assertTrue(webView.getParentFragment().isBlockPageShown());
        assertBlockPageFor(browser, "http://bad.example/");

        // An allowed page starting clears the block flag. It is not reloaded through loadUrl, so
        // the last loaded URL stays the first page.
        page(browser).getWebViewClient().onPageStarted(webView, "http://www.good.example/next", null);
        WebServiceRule.idle();
        assertFalse(webView.getParentFragment().isBlockPageShown());
        assertEquals("http://www.good.example/", page(browser).getLastLoadedUrl());
    }

    @Test
    public void changedParentalSettingsCheckThePageShownAgain() {
        String ak = web.signIn("parent@example.com", "secret1");
        BrowserActivity browser = open("http://www.good.example/");

        // A keyword that matches the current host, followed by the refresh broadcast, makes the
        // page already shown get checked again and blocked.
        new WebHelper().getObject("api/addKeyword/?ak=" + ak + "&keyword=good");
        LocalBroadcastManager.getInstance(browser).sendBroadcast(new Intent(Const.REFRESH_WHITELIST));
        WebServiceRule.idle();
        assertBlockPageFor(browser, "http://www.good.example/");
    }

    @Test
    public void theFirstCheckCarriesTheLicenceToTheReminderAndAnExpiredAccountIsTold() throws Exception {
        // isLicenseChecked is static; resetting it makes this test's first check go through the
        // licence path again.
        Field checked = KPSBCheckUrlAsyncTask.class.getDeclaredField("isLicenseChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        web.signIn("parent@example.com", "secret1");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 0 is posted first, so that its removal by the check can be
        // observed.
        notifications.notify(0, new android.app.Notification());

        BrowserActivity browser = open("http://www.good.example/");
        assertTrue((Boolean) checked.get(null));
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals(browser.getString(R.string.license_expired_prompt_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuLeadsToTheSettings() {
        // open(null) starts on the home page; the settings menu item starts the control panel's
        // SettingsActivity.
        BrowserActivity browser = open(null);
        shadowOf(browser).clickMenuItem(R.id.MainActivity_MenuPreferences);
        assertEquals("com.dalnolor.kpsbcontrolpanel.SettingsActivity",
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
