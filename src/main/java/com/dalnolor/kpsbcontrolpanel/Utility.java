package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.library.licenses.ServerConfig;
import com.dalnolor.kidsafebrowser.MyApplication;

import org.acra.ErrorReporter;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Utility {

    public static final String LICENSE_PACKAGE = "com.dalnolor.kidsafebrowser.license";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_LICENCED_VERSION = "licenced.version";
    /** Index in OnboardingSteps of the onboarding step reached; written by BrowserDataStore.setOnboardingStep. */
    public static final String KEY_LAST_ONBOARDING_STEP = "last.onboarding.step";
    private static final String KEY_SECURITY_INFO_SEEN = "security.info.seen";
    private static final String KEY_PURCHASE_INFO_SEEN = "PREFERENCE_PURCHASE_INFO_SEEN";
    private static final String KEY_KPSB_EMAIL = "kpsb.email";
    private static final String KEY_KPSB_ACCOUNT = "kpsb.account";
    private static final String KEY_DISPLAY_ACCOUNT_SETUP = "display.kpsb.account.setup";
    private static final String KEY_USER_ID = "key.user.id";
    private static final String KEY_PASSWORD_AUTHENTICATION = "password.authentication.available";
    private static final String KEY_FIREBASE_TOKEN = "firebase.token";
    private static final String KEY_DEVICE_ID = "device.id";
    private static final String KEY_PURCHASE_ENABLE = "is.purchase.enable";
    /** The licence server's address; none set leaves every licence request failing as a refusal does. */
    public static final String KEY_LICENSE_SERVER_URL = "license.server.url";

    private static Utility instance;
    private static File logFolder;

    public static synchronized Utility GetInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setLogFolder(Context context) {
        logFolder = new File(context.getFilesDir(), "logs");
        logFolder.mkdirs();
    }

    /**
     * Records the store the app was installed from, "unknown" when the installer is not known.
     */
    public static void setSource(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        prefs(context).edit().putString(KEY_SOURCE, installer == null ? "unknown" : installer).apply();
    }

    /**
     * Licensed when the licence-key app is installed; the result is stored as the licensed-version flag.
     */
    public static boolean checkForLicense(Context context) {
        boolean licensed;
        try {
            context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
            licensed = true;
        } catch (PackageManager.NameNotFoundException e) {
            licensed = false;
        }
        setLicencedVersion(context, licensed);
        return licensed;
    }

    public static void setLicencedVersion(Context context, boolean licenced) {
        prefs(context).edit().putBoolean(KEY_LICENCED_VERSION, licenced).apply();
    }

    public static void logMsg(String msg, String tag) {
        com.dalnolor.library.utils.Utility.logMsg(msg, tag);
    }

    public static void logErrorMsg(String msg, String tag) {
        logErrorMsg(msg, tag, null);
    }

    public static void logErrorMsg(String msg, String tag, Throwable e) {
        Log.e(tag, msg, e);
        if (logFolder == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(logFolder, "errors.log"), true)) {
            writer.write(new Date() + " " + tag + ": " + msg + (e == null ? "" : " :: " + Log.getStackTraceString(e)) + "\n");
        } catch (Exception ignored) {
            // Logging must never throw.
        }
    }

    public static void logErrorMsg(String msg, String tag, Exception e, boolean report) {
        logErrorMsg(msg, tag, e);
        if (report && e != null) {
            ErrorReporter.getInstance().handleSilentException(e);
        }
    }

    public static int getLastOnboardingStep(Context context) {
        return prefs(context).getInt(KEY_LAST_ONBOARDING_STEP, -1);
    }

    public static boolean getIsSecurityInfoSeen(Context context) {
        return prefs(context).getBoolean(KEY_SECURITY_INFO_SEEN, false);
    }

    public static void setIsSecurityInfoSeen(Context context, boolean seen) {
        prefs(context).edit().putBoolean(KEY_SECURITY_INFO_SEEN, seen).apply();
    }

    public static void setIsPurchaseInfoSeen(Context context, boolean seen) {
        prefs(context).edit().putBoolean(KEY_PURCHASE_INFO_SEEN, seen).apply();
    }

    /** The email of the parental control account, "" when none is signed in. */
    public static String getKPSBEmail(Context context) {
        return prefs(context).getString(KEY_KPSB_EMAIL, "");
    }

    /** Onboarding resumes at the step reached, or goes on to the browser once it is done. */
    public static void continueOnBoarding(Activity activity) {
        activity.startActivity(new Intent(activity, OnboardingActivity.class));
    }

    public static void displayKPSBAccountSetup(Context context, boolean display) {
        prefs(context).edit().putBoolean(KEY_DISPLAY_ACCOUNT_SETUP, display).apply();
    }

    /** The store page of the package, with its query begun so that callers can add to it. */
    public static String getMarketURLFromPackage(String packageName, boolean market) {
        return getMarketURL(market, packageName);
    }

    public static String getPlayStoreReferredQS(String campaign) {
        return "referrer=utm_source%3Dkpsb%26utm_medium%3Dapp%26utm_campaign%3D" + campaign;
    }

    public static void setKPSBAccount(Context context, boolean kpsbAccount) {
        prefs(context).edit().putBoolean(KEY_KPSB_ACCOUNT, kpsbAccount).apply();
    }

    public static boolean isKidsPlaceInstalled(Context context) {
        return KPUtility.isKidsPlaceInstalled(context) != -1;
    }

    public static void setDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /** Whether onboarding offers the purchase screen (remote flag kpsb_onboarding_purchaseplan). */
    public static boolean getISPurchaseEnable(Context context) {
        return prefs(context).getBoolean(KEY_PURCHASE_ENABLE, false);
    }

    public static void setKeyUserID(Context context, String uid) {
        prefs(context).edit().putString(KEY_USER_ID, uid).apply();
    }

    public static void setKPSBEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_KPSB_EMAIL, email).apply();
    }

    public static void setPasswordAuthenticationAvailable(Context context, boolean available) {
        prefs(context).edit().putBoolean(KEY_PASSWORD_AUTHENTICATION, available).apply();
    }

    public static void setFirebaseToken(Context context, String idToken) {
        prefs(context).edit().putString(KEY_FIREBASE_TOKEN, idToken).apply();
    }

    public static ServerConfig getLicenseServerConfig(Context context) {
        return new ServerConfig(prefs(context).getString(KEY_LICENSE_SERVER_URL, ""), "kpsb-android", "kpsb-android");
    }

    // Rating (area J): rate events, the Play review flags and the remote-config values read here.
    private static final String KEY_RATE_EVENT = "rate_event_";
    private static final String KEY_RATED_WITH_GOOGLE_PLAY = "rated_with_google_play";
    private static final String KEY_MIN_RATE_DAYS = "kpsb_min_rate_days";
    private static final String KEY_RATE_WITH_GOOGLE_PLAY = "kpsb_rate_with_google_play";
    private static final String KEY_GOOGLE_RATE_CAMPAIGN = "kpsb_rate_with_google_play_campaign";

    /**
     * Records that the rating prompt's event happened (2 thumbs down, 3 rated, 4 emailed).
     */
    public static void saveRateEventValue(Context context, int event) {
        prefs(context).edit().putBoolean(KEY_RATE_EVENT + event, true).apply();
    }

    public static boolean hasRateEventOccured(Context context, int event) {
        return prefs(context).getBoolean(KEY_RATE_EVENT + event, false);
    }

    public static boolean getHasRatedWithGooglePlay(Context context) {
        return prefs(context).getBoolean(KEY_RATED_WITH_GOOGLE_PLAY, false);
    }

    public static void setHasRatedWithGooglePlay(Context context, boolean rated) {
        prefs(context).edit().putBoolean(KEY_RATED_WITH_GOOGLE_PLAY, rated).apply();
    }

    /**
     * Whole days after the first launch before the rating prompt; 30 until remote config sets it.
     */
    public static long getMinimumRateDays(Context context) {
        return prefs(context).getLong(KEY_MIN_RATE_DAYS, 30);
    }

    public static boolean getRateWithGooglePlay(Context context) {
        return prefs(context).getBoolean(KEY_RATE_WITH_GOOGLE_PLAY, false);
    }

    public static String getGoogleRateCampaign(Context context) {
        return prefs(context).getString(KEY_GOOGLE_RATE_CAMPAIGN, "");
    }

    // Written here for area J's calls; their areas' gaps files describe them: trackThings (B),
    // getMarketURL (D, E), trackEvent (F), stopKidsPlaceService (H).

    /**
     * Analytics event or screen; there is no analytics backend, so it is logged.
     */
    public static void trackThings(String event, Context context) {
        logMsg(event, "Analytics");
    }

    public static void trackEvent(String name, String value) {
        logMsg(name + "=" + value, "Analytics");
    }

    /**
     * Store page of this app.
     */
    public static String getMarketURL(boolean market) {
        return getMarketURL(market, MyApplication.getAppContext().getPackageName());
    }

    /**
     * Store page of the given package: the store app's market:// form, or the web form.
     */
    public static String getMarketURL(boolean market, String packageName) {
        return (market ? "market://details?id=" : "https://play.google.com/store/apps/details?id=") + packageName;
    }

    /**
     * Stops the Kids Place service, which would otherwise keep the store out of reach.
     */
    public static void stopKidsPlaceService(Context context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.dalnolor.kidsplace", "com.dalnolor.kidsplace.KidsPlaceService"));
            context.stopService(intent);
        } catch (Exception e) {
            logErrorMsg("error stopping KP Service", "Utility", e);
        }
    }
}
