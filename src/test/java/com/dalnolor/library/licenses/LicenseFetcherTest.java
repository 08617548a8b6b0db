/*
 * Tests LicenseFetcher against a local server started from LicenseServerStandIn, which refuses
 * every licence call. Each fetcher call gets a callback that appends one tagged line to a shared
 * answers list. The test waits until all answers arrive, then compares them and the server's
 * recorded requests, each as "METHOD path client-id". A second test signs a user in through
 * FirebaseAuth and checks that exactly one licence request follows and that the refusal leaves the
 * stored licence days at -1.
 */
package com.dalnolor.library.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnolor.kidsafebrowser.firebase.model.KPFirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.licenseserver.LicenseServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class LicenseFetcherTest {

    /**
     * A new server is started before each test and stopped after it, so its request list only
     * holds that test's calls.
     */
    private LicenseServerStandIn server;
    private ServerConfig config;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = LicenseServerStandIn.start();
        // The expected request strings below end in "kpsb-android", the client id given here.
        config = new ServerConfig(server.baseUrl(), "kpsb-android", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Records "<call> licences <count>" on success or "<call> error" on failure. For example,
     * licences("all") failing adds "all error".
     */
    private LicenseFetcherResponseCallBack licences(String call) {
        return new LicenseFetcherResponseCallBack() {
            @Override
            public void onLicenseFetched(List<License> licenseList) {
                answers.add(call + " licences " + licenseList.size());
            }

            @Override
            public void onError(Exception exp) {
                answers.add(call + " error");
            }
        };
    }

    /**
     * Same tagging as licences, for the calls whose callback receives a raw HTTP response instead
     * of a list.
     */
    private LicenseFetcherResponseCallBack.LicenseUpdateResponseCallback update(String call) {
        return new LicenseFetcherResponseCallBack.LicenseUpdateResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                answers.add(call + " success");
            }

            @Override
            public void onError(Exception exp) {
                answers.add(call + " error");
            }
        };
    }

    @Test
    public void everyLicenceCallIsRefusedAndNothingIsLicensed() throws Exception {
        LicenseFetcher.fetchAllAccountLicenses(config, "uid1", licences("all"));
        LicenseFetcher.fetchSingleAppLicenses(config, "kpsb", "uid1", licences("single"));
        LicenseFetcher.updateLicenseDetails(config, "kpsb", "uid1", new JSONObject().put("days", 30), update("details"));
        LicenseFetcher.applyForeverLicense(config, "kpsb", "uid1", update("forever"));
        LicenseFetcher.extendLicense(config, "kpsb", "uid1", 15, update("extend"));
        LicenseFetcher.notifySubscription(config, "google", "order1", new JSONObject().put("sku", "kpsb"),
                new LicenseFetcherResponseCallBack.NotifySubscriptionCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        answers.add("subscription success");
                    }

                    @Override
                    public void onError(Exception exp) {
                        answers.add("subscription error");
                    }
                });
        // Answers arrive from other threads and through the main looper, so the loop idles the
        // looper every 10 ms until six answers are in. It gives up after 500 rounds, leaving the
        // assertion to report what did arrive.
        for (int i = 0; i < 500 && answers.size() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Arrival order is not fixed, so both lists are put in natural string order before
        // comparing.
        answers.sort(null);
        assertEquals(Arrays.asList("all error", "details error", "extend error", "forever error", "single error",
                "subscription error"), answers);
        List<String> requests = server.requests();
        requests.sort(null);
        // Each call maps to one route. For example, extendLicense with 15 becomes "POST
        // /license/kpsb/uid1/extend/15", and notifySubscription with "google" and "order1" becomes
        // "POST /recurring/google/order1".
        assertEquals(Arrays.asList("GET /account/uid1/licenses kpsb-android", "GET /license/kpsb/uid1 kpsb-android",
                "POST /license/kpsb/uid1 kpsb-android", "POST /license/kpsb/uid1/extend/15 kpsb-android",
                "POST /license/kpsb/uid1/make-forever kpsb-android", "POST /recurring/google/order1 kpsb-android"), requests);
        Context context = RuntimeEnvironment.getApplication();
        // After only refusals nothing is stored: the licence days read -1 and the app is not the
        // licensed version.
        assertEquals(-1, Utility.getLicenseDays(context));
        assertFalse(Utility.isLicencedVersion(context));
    }

    @Test
    public void signInAsksForTheLicenceAndKeepsTheRefusal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server URL is stored under KEY_LICENSE_SERVER_URL, so the licence request made after
        // sign-in is expected at this test server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Utility.KEY_LICENSE_SERVER_URL, server.baseUrl()).commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("parent@example.com", "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        KPFirebaseUser.updateFirebaseUserSettings(context, user);
        String request = "GET /license/kpsb/" + user.getUid() + " kpsb-android";
        // This loop only polls the server's request list without idling the main looper. The extra
        // 100 ms sleep and the idle that follow give the refusal time to be handled on the main
        // thread before the checks.
        for (int i = 0; i < 500 && !server.requests().contains(request); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one request must be made: the single-app licence for the new user's uid, with no
        // retries.
        assertEquals(Arrays.asList(request), server.requests());
        assertEquals(-1, Utility.getLicenseDays(context));
    }
}
