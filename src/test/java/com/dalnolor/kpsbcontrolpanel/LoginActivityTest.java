/*
 * Drives LoginActivity against WebServiceRule's server. Tests type an email and password, tap
 * login, and wait with WebServiceRule.idle(). A valid login starts MainActivity and stores the
 * account, and the device appears on the server. A malformed email gives a toast and no dialog; a
 * wrong password shows the server's message. Further tests cover auto login from the stored
 * account, the redirect to NewAccountActivity when the activity first starts, and the two links,
 * which pass on the typed email.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public WebServiceRule web = new WebServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Marks an account as existing first, so the activity shows the login form; the first-start
     * test leaves this out and is redirected.
     */
    private LoginActivity open(Intent intent) {
        Utility.setKPSBAccount(context, true);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * This action is how the control panel is opened for the browser.
     */
    private static Intent manageBrowser() {
        return new Intent("com.dalnolor.kidsafebrowser.MANAGE_BROWSER");
    }

    private static void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        WebServiceRule.idle();
    }

    @Test
    public void validLoginConnectsDeviceStoresAccountAndOpensControlPanel() {
        // register returns the auth key, which must end up in MainActivity.ak.
        String ak = web.server().register("parent@example.com", WebHelper.MD5("secret1"));
        LoginActivity activity = open(manageBrowser());

        logIn(activity, "parent@example.com", "secret1");

        // Once logged in, the activity starts MainActivity and finishes, and stores the email, the
        // password's MD5 hash and a licence of -1 days.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(ak, MainActivity.ak);
        assertEquals("parent@example.com", Utility.getKPSBEmail(context));
        assertEquals(WebHelper.MD5("secret1"), Utility.getKPSBPassword(context));
        assertEquals(-1, Utility.getLicenseDays(context));
        // The server's device list for this key holds this device's computeDeviceId as its first
        // entry.
        JSONArray devices = (JSONArray) ((JSONObject) new WebHelper().getObject("api/getDevices/?ak=" + ak).get("result")).get("devices");
        assertEquals(KPSBServerUtils.computeDeviceId(context), ((JSONObject) devices.get(0)).get("deviceID"));
    }

    @Test
    public void malformedEmailIsRefusedWithoutRequest() {
        LoginActivity activity = open(manageBrowser());

        // The missing "@" is caught on the device, so only a toast appears and no dialog is shown.
        logIn(activity, "parent.example.com", "secret1");

        assertEquals(activity.getString(R.string.dialogemail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        web.server().register("parent@example.com", WebHelper.MD5("secret1"));
        LoginActivity activity = open(manageBrowser());

        logIn(activity, "parent@example.com", "wrong!!");

        assertEquals("The email address or password is incorrect",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // A failed login opens no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoLoginUsesTheStoredAccount() {
        web.signIn("parent+kids@example.com", "secret1");

        // AUTO_LOGIN_KEY makes the activity log in with the account signIn stored, with no typing
        // or tap.
        LoginActivity activity = open(new Intent().putExtra(LoginActivity.AUTO_LOGIN_KEY, true));
        WebServiceRule.idle();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartWithoutAccountOpensNewAccount() throws Exception {
        // userRedirectToRegister is static, so it is set to false here; with no account stored,
        // setup then redirects to NewAccountActivity.
        java.lang.reflect.Field redirected = LoginActivity.class.getDeclaredField("userRedirectToRegister");
        redirected.setAccessible(true);
        redirected.set(null, false);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, manageBrowser()).setup().get();

        assertEquals(NewAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenNewAccountAndForgotPasswordWithTheTypedEmail() {
        LoginActivity activity = open(manageBrowser());
        ((EditText) activity.findViewById(R.id.email)).setText("parent@example.com");

        // Each link starts its activity; forgot-password also copies the typed email into the
        // static ForgotPasswordActivity.loginScreenEmail.
        activity.findViewById(R.id.noaccount).performClick();
        assertEquals(NewAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.forgotpassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("parent@example.com", ForgotPasswordActivity.loginScreenEmail);
    }
}
