package com.dalnolor.kpsbcontrolpanel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dalnolor.webservice.WebServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;

/**
 * For tests of any area: starts the web service stand-in, points the app's server setting at it
 * gives the device an ANDROID_ID and runs AsyncTasks at once on the calling thread, so that
 * {@link #idle()} finishes them.
 */
public class WebServiceRule extends ExternalResource {

    private WebServiceStandIn server;

    public WebServiceStandIn server() {
        return server;
    }

    /** Starts a stand-in and points the app's server setting at it (the start command uses it too). */
    public static WebServiceStandIn startAndPointApp() throws IOException {
        WebServiceStandIn standIn = WebServiceStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebHelper.SERVER_URL_KEY, standIn.baseUrl()).commit();
        return standIn;
    }

    @Override
    protected void before() throws IOException {
        server = startAndPointApp();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Creates an account on the stand-in and signs the app in to it as the control-panel login does. */
    public String signIn(String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        String ak = server.register(email, WebHelper.MD5(password));
        Utility.setKPSBAccount(context, true);
        Utility.setKPSBAuthDetails(context, email, WebHelper.MD5(password), ak);
        MainActivity.ak = ak;
        return ak;
    }

    /** Runs the main looper's due work and a second of animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
