/*
 * Runs the server-facing tasks against WebServiceRule's server, each time calling
 * WebServiceRule.idle() so the work finishes before asserting. The token task swaps a stale auth
 * key for the server's key and registers the device under computeDeviceId. The auto-auth task
 * loads its URL only after it gets a token. The password task stores the hash only when the server
 * accepts it. Licence requests are refused.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.dalnolor.kidsafebrowser.utils.KPSBAutoAuthAsyncTask;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KPSBServerUtilsTest {

    @Rule
    public WebServiceRule web = new WebServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenTaskGetsAKeyForTheSignedInUserAndRegistersTheDevice() {
        // signIn returns the auth key the server gives this account.
        String ak = web.signIn("parent@example.com", "secret1");
        // Storing a stale key first shows that the task replaces it with the one from the server.
        Utility.setKPSBAuthDetails(context, "parent@example.com", "", "stale");
        Utility.setFirebaseToken(context, "id-token");

        new GetDalnolorTokenTask().execute();
        WebServiceRule.idle();

        assertEquals(ak, Utility.getKPSBAuthKey(context));
        JSONObject devices = (JSONObject) new WebHelper().getObject("api/getDevices/?ak=" + ak).get("result");
        assertTrue(devices.toString().contains(KPSBServerUtils.computeDeviceId(context)));
    }

    @Test
    public void webViewLoadsItsUrlOnlyAfterANewToken() {
        WebView webView = new WebView(context);
        // With no account signed in, no token comes back and the WebView loads nothing.
        new KPSBAutoAuthAsyncTask(webView, "http://kids.example/").execute();
        WebServiceRule.idle();
        assertNull(shadowOf(webView).getLastLoadedUrl());

        web.signIn("parent@example.com", "secret1");
        new KPSBAutoAuthAsyncTask(webView, "http://kids.example/").execute();
        WebServiceRule.idle();
        assertEquals("http://kids.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void passwordCheckStoresTheHashOnlyWhenTheServerAccepts() {
        web.signIn("parent@example.com", "secret1");
        // A known old value shows that a rejected password leaves the stored password unchanged.
        Utility.SetKPSBPassowrd(context, "old");

        new AutoValidatePasswordAsyncTask(context, "wrong!!").execute();
        WebServiceRule.idle();
        assertEquals("old", Utility.getKPSBPassword(context));

        new AutoValidatePasswordAsyncTask(context, "secret1").execute();
        WebServiceRule.idle();
        // On acceptance the MD5 hash of the password is stored, not the plain text.
        assertEquals(WebHelper.MD5("secret1"), Utility.getKPSBPassword(context));
    }

    @Test
    public void licenceRequestsAreRefused() {
        web.signIn("parent@example.com", "secret1");

        // A refused licence gives -1 days, and notifyServerLicense returns false.
        assertEquals(-1, KPSBServerUtils.Licensing.getLicense(context).getDays());
        assertFalse(KPSBServerUtils.Licensing.notifyServerLicense(context, "lexibook1Yr", "LEXIBOOK-FOR-1-YEAR"));
    }
}
