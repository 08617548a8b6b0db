/*
 * Tests the license-expiry bottom sheet shown over an open browser. Purchase starts the upgrade
 * screen and dismisses the sheet, and cancel dismisses it. The enable-ads row appears only with
 * the ad-supported setting on and asks the account password first. The share-invite row appears
 * with Kids Place, its child lock and the app-share setting, asks the Kids Place PIN first, and is
 * offered once. The helpers show the sheet, click a row, answer the newest prompt and turn a
 * preference on. Each helper that acts on the UI idles afterwards, so dialogs and started intents
 * are in place before asserting.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryWarningBottomSheetTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getInstance builds the sheet for this browser; idling lets it create its view, which is
     * returned for row lookups.
     */
    private static View show(BrowserActivity browser) {
        LicenseExpiryWarningBottomSheet sheet = LicenseExpiryWarningBottomSheet.getInstance(browser);
        sheet.show(browser.getSupportFragmentManager(), "expired");
        WebServiceRule.idle();
        return sheet.getView();
    }

    private static void click(View sheet, int row) {
        sheet.findViewById(row).performClick();
        WebServiceRule.idle();
    }

    /** Answers the password or PIN prompt that is showing. */
    private static void answer(String secret) {
        // Always answers the newest alert dialog, so the prompt must already be showing when this
        // is called.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.pin)).setText(secret);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
    }

    /**
     * Stores the flag as true in default preferences; the tests call this before opening the
     * browser.
     */
    private void setting(String key) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    @Test
    public void purchaseOpensTheUpgradeAndTheOtherRowsWaitForTheirSettings() {
        BrowserActivity browser = BrowserActivityTest.open(null);
        View sheet = show(browser);
        // Neither the ads setting nor the share settings are on, so both rows stay hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.layout_enable_ads).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.layout_share_invite).getVisibility());

        click(sheet, R.id.layout_purchase_license);
        // The upgrade screen is started through the application context, so it is read from the
        // application's shadow and not the browser's.
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew", upgrade.getComponent().getClassName());
        // Purchasing also dismisses the sheet, detaching its view.
        assertFalse(sheet.isAttachedToWindow());

        // A new sheet is shown because the previous one was dismissed.
        sheet = show(browser);
        click(sheet, R.id.btn_cancel);
        assertFalse(sheet.isAttachedToWindow());
    }

    @Test
    public void adsAskTheAccountPasswordFirst() {
        // Sets up the account whose password the prompt checks.
        web.signIn("parent@example.com", "secret1");
        setting("kpsb_ad_supported");
        BrowserActivity browser = BrowserActivityTest.open(null);

        click(show(browser), R.id.layout_enable_ads);
        assertEquals(browser.getString(R.string.kpsb_password_prompt_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("wrong1");
        // A wrong password only shows a toast; no ads options dialog follows.
        assertEquals(browser.getString(R.string.incorrect_kpsb_pw), ShadowToast.getTextOfLatestToast());

        // A second sheet is shown for the retry.
        click(show(browser), R.id.layout_enable_ads);
        answer("secret1");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.ads_option_title), shadowOf(options).getTitle().toString());
        // Accepting the ads options stores ads.enabled as true.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceRule.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ads.enabled", false));
    }

    @Test
    public void invitingAsksTheKidsPlacePinFirstAndIsOfferedOnce() {
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(app.getPackageManager()).installPackage(kidsPlace);
        // The Kids Place PIN is kept in the "kidsplace" preferences file, which is where the
        // prompt's answer is checked against.
        app.getSharedPreferences("kidsplace", Context.MODE_PRIVATE).edit().putString("pin", "2468").commit();
        setting("PREFERENCE_ENABLE_CHILD_LOCK");
        setting("kpsb_allow_app_share");
        BrowserActivity browser = BrowserActivityTest.open(null);

        click(show(browser), R.id.layout_share_invite);
        // Clicking the row starts the Kids Place service before showing the PIN prompt.
        assertEquals("com.dalnolor.kidsplace.KidsPlaceService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(browser.getString(R.string.pin_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("2468");
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent as EXTRA_INTENT, and its text carries the invite
        // link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(browser.getString(R.string.invite_link)));

        // After one invite the row is hidden on the next sheet, which is how it is offered only
        // once.
        assertEquals(View.GONE, show(browser).findViewById(R.id.layout_share_invite).getVisibility());
    }
}
