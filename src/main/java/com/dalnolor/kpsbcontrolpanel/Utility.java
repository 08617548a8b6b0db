package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalnolor.kidsafebrowser.firebase.model.KPFirebaseUser;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;
import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew;
import com.dalnolor.library.licenses.License;
import com.dalnolor.library.licenses.ServerConfig;
import com.dalnolor.library.singlesignon.Params;
import com.dalnolor.library.singlesignon.SingleSignOnActivity;
import com.dalnolor.kidsafebrowser.MyApplication;

import com.google.firebase.auth.FirebaseUser;

import org.acra.ErrorReporter;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utility {

    public static final String LICENSE_PACKAGE = "com.dalnolor.kidsafebrowser.license";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_LICENCED_VERSION = "licenced.version";
    /** Index in OnboardingSteps of the onboarding step reached; written by BrowserDataStore.setOnboardingStep. */
    public static final String KEY_LAST_ONBOARDING_STEP = "last.onboarding.step";
    private static final String KEY_SECURITY_INFO_SEEN = "security.info.seen";
    private static final String KEY_PURCHASE_INFO_SEEN = "PREFERENCE_PURCHASE_INFO_SEEN";
    private static final String KEY_DISPLAY_ACCOUNT_SETUP = "display.kpsb.account.setup";
    private static final String KEY_USER_ID = "key.user.id";
    private static final String KEY_PASSWORD_AUTHENTICATION = "password.authentication.available";
    private static final String KEY_PURCHASE_ENABLE = "is.purchase.enable";
    /** The licence server's address (default https://licenses.example/); the start command and the tests point it at the stand-in. */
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
        boolean licensed = isPackageExists(LICENSE_PACKAGE, context);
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

    public static boolean isKidsPlaceInstalled(Context context) {
        return KPUtility.isKidsPlaceInstalled(context) != -1;
    }

    private static final String KEY_KPSB_ACCOUNT = "kpsb.account";
    private static final String KEY_DEVICE_ID = "device.id";
    private static final String KEY_KPSB_EMAIL = "kpsb.email";
    private static final String KEY_KPSB_PASSWORD = "kpsb.password";
    private static final String KEY_KPSB_AK = "kpsb.ak";
    private static final String KEY_LICENSE_DAYS = "license.days";
    private static final String KEY_CHILD_LOCK = "PREFERENCE_ENABLE_CHILD_LOCK";
    /** The store the app is published in: 1 the Play store, 4 the Nook shop. */
    public static int APP_MARKET = 1;

    public static void setKPSBAccount(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_KPSB_ACCOUNT, value).apply();
    }

    /** True when the parent's own control-panel account filters this browser. */
    public static boolean useKPSBCustomAccount(Context context) {
        return prefs(context).getBoolean(KEY_KPSB_ACCOUNT, false);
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

    public static String getKPSBEmail(Context context) {
        return prefs(context).getString(KEY_KPSB_EMAIL, "");
    }

    public static String getKPSBPassword(Context context) {
        return prefs(context).getString(KEY_KPSB_PASSWORD, "");
    }

    public static void SetKPSBPassowrd(Context context, String md5) {
        prefs(context).edit().putString(KEY_KPSB_PASSWORD, md5).apply();
    }

    public static String getKPSBAuthKey(Context context) {
        return prefs(context).getString(KEY_KPSB_AK, "");
    }

    public static void setKPSBAuthDetails(Context context, String email, String md5Password, String ak) {
        prefs(context).edit().putString(KEY_KPSB_EMAIL, email).putString(KEY_KPSB_PASSWORD, md5Password)
                .putString(KEY_KPSB_AK, ak).apply();
    }

    /** -1 when never licensed, 0 when expired. */
    public static int getLicenseDays(Context context) {
        return prefs(context).getInt(KEY_LICENSE_DAYS, -1);
    }

    public static void setLicenseDays(Context context, int days) {
        prefs(context).edit().putInt(KEY_LICENSE_DAYS, days).apply();
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSource(Context context) {
        return prefs(context).getString(KEY_SOURCE, "unknown");
    }

    public static int getCurrentAppVersionFromPkg(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Time of the first install, in ms. */
    public long getInstalledDate(android.app.Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The host of a typed address reduced to its registered domain, e.g. www.news.example.co.uk to example.co.uk. */
    public static String getBaseDomain(String typedText) {
        String host = checkUrl(typedText.trim()).replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").split("[/?#:]", 2)[0]
                .toLowerCase(Locale.ROOT);
        if (host.matches("[0-9.]+")) {
            return host;
        }
        String[] labels = host.split("\\.");
        int keep = labels.length > 2 && labels[labels.length - 1].length() == 2
                && labels[labels.length - 2].length() <= 3 ? 3 : 2;
        return android.text.TextUtils.join(".",
                java.util.Arrays.copyOfRange(labels, Math.max(0, labels.length - keep), labels.length));
    }

    /** The address with http:// in front when it has no scheme. */
    public static String checkUrl(String url) {
        return url.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*") ? url : "http://" + url;
    }

    /** Opens the licence purchase flow (the in-app purchase screens of the licence area). */
    public static void upgrade(Context context) {
        context.startActivity(new Intent(context, InAppStartUpActivityNew.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** True when the Kids Place child lock applies to this app. */
    public static boolean getChildLockSetting(Context context) {
        return prefs(context).getBoolean(KEY_CHILD_LOCK, false);
    }

    /** The store app, let through the child lock for a purchase. */
    public static String getMarketAppPackageName() {
        return "com.android.vending";
    }

    private static final String KEY_FIREBASE_TOKEN = "firebase.token";

    /** The signed-in user's ID token from the sign-in service. */
    public static void setFirebaseToken(Context context, String idToken) {
        prefs(context).edit().putString(KEY_FIREBASE_TOKEN, idToken).apply();
    }

    public static ServerConfig getLicenseServerConfig(Context context) {
        return new ServerConfig(prefs(context).getString(KEY_LICENSE_SERVER_URL, "https://licenses.example/"), "kpsb-android", "kpsb-android");
    }

    /** Stores the days left on the first licence that the licence server answered (0 once it has ended). */
    public static void setLicenseDetail(List<License> licenses, Context context) throws ParseException {
        Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(licenses.get(0).getExpire_at());
        setLicenseDays(context, (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(end.getTime() - System.currentTimeMillis())));
    }

    public static String getFirbeaseToken(Context context) {
        return prefs(context).getString(KEY_FIREBASE_TOKEN, "");
    }

    // Rating: rate events, the Play review flags and the remote-config values read here.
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
            // Kids Place keeps running: the store is let through its child lock instead.
            KPUtility.addAppToWhiteList(context, getMarketAppPackageName());
        }
    }

    // Purchases, licences and remote settings.
    private static final String KEY_DISCOUNTED_MONTHLY_SUB_SKU = "kpsb_inapp_mo_sub_sku_discounted";
    private static final String KEY_DISCOUNTED_YEARLY_SUB_SKU = "kpsb_inapp_yr_sub_sku_discounted";
    private static final String KEY_DISCOUNTED_LIFETIME_SKU = "kpsb_inapp_lifetime_sku";
    private static final String KEY_DISPLAY_DISCOUNTED_SUB = "kpsb_show_discount_sub";
    private static final String KEY_SHOW_TRIAL = "kpsb_show_free_trial";
    private static final String KEY_BLOCK_EXPIRED_TRIAL = "kpsb_enforce_license";
    private static final String KEY_SHOW_FEEDBACK_DIALOG = "kpsb_show_feedback_dialog";
    private static final String KEY_AD_SUPPORTED = "kpsb_ad_supported";
    private static final String KEY_SA_PLACEMENT_ID = "kpsb_sa_placemenent_id";
    private static final String KEY_ALLOW_APP_SHARE = "kpsb_allow_app_share";
    private static final String KEY_AD_SUPPORTED_START_PAGES = "kpsb_ad_supported_start_pages";
    private static final String KEY_PROXY_PROD_KEY = "kpsb_proxy_prod_key";
    private static final String KEY_PROXY_QA_KEY = "kpsb_proxy_qa_key";
    private static final String KEY_USE_PROXY = "kpsb_use_proxy";
    private static final String KEY_INAPP_ORDER_JSON = "inapp.order.json";
    private static final String KEY_SUBSCRIPTION_NOTIFICATION_FAILED = "inapp.subscription.notification.failed";
    private static boolean inAppGooglePlayAvailable;
    private static boolean displayDiscountedSubForAppSession;

    public static void setInAppGooglePlayAvailable(boolean available) {
        inAppGooglePlayAvailable = available;
    }

    /** The discounted SKUs of remote config or a purchase link; null when none was given. */
    public static String getDiscountedMonthlySubSKU(Context context) {
        return prefs(context).getString(KEY_DISCOUNTED_MONTHLY_SUB_SKU, null);
    }

    public static void setDiscountedMonthlySubSKU(Context context, String sku) {
        prefs(context).edit().putString(KEY_DISCOUNTED_MONTHLY_SUB_SKU, sku).apply();
    }

    public static String getDiscountedYearlySubSKU(Context context) {
        return prefs(context).getString(KEY_DISCOUNTED_YEARLY_SUB_SKU, null);
    }

    public static void setDiscountedYearlySubSKU(Context context, String sku) {
        prefs(context).edit().putString(KEY_DISCOUNTED_YEARLY_SUB_SKU, sku).apply();
    }

    public static String getDiscountedLifetimeSKU(Context context) {
        return prefs(context).getString(KEY_DISCOUNTED_LIFETIME_SKU, null);
    }

    public static void setDiscountedLifetimeSKU(Context context, String sku) {
        prefs(context).edit().putString(KEY_DISCOUNTED_LIFETIME_SKU, sku).apply();
    }

    /** Discounted prices are shown when remote config asks for them, or for this run after a purchase link. */
    public static boolean isDisplayDiscountedSub(Context context) {
        return displayDiscountedSubForAppSession || prefs(context).getBoolean(KEY_DISPLAY_DISCOUNTED_SUB, false);
    }

    public static void setDisplayDiscountedSub(Context context, boolean display) {
        prefs(context).edit().putBoolean(KEY_DISPLAY_DISCOUNTED_SUB, display).apply();
    }

    public static void setDisplayDiscountedSubForAppSession(boolean display) {
        displayDiscountedSubForAppSession = display;
    }

    /** The order of the subscription or item bought in the app, as the store gave it. */
    public static void setInAppOrderJson(Context context, String json) {
        prefs(context).edit().putString(KEY_INAPP_ORDER_JSON, json).apply();
    }

    public static String getInAppOrderJson(Context context) {
        return prefs(context).getString(KEY_INAPP_ORDER_JSON, null);
    }

    /** True when the stored order is an auto-renewing subscription. */
    public static boolean isValidRecurringSubscription(Context context) {
        try {
            return new org.json.JSONObject(getInAppOrderJson(context)).optBoolean("autoRenewing");
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the server refused the last purchase the app registered with it. */
    public static boolean isInAppSubscriptionNotificationFailed(Context context) {
        return prefs(context).getBoolean(KEY_SUBSCRIPTION_NOTIFICATION_FAILED, false);
    }

    public static void setInAppSubscriptionNotificationFailed(Context context, boolean failed) {
        prefs(context).edit().putBoolean(KEY_SUBSCRIPTION_NOTIFICATION_FAILED, failed).apply();
    }

    public static boolean getShowTrial(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_TRIAL, false);
    }

    public static void setShowTrial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_TRIAL, show).apply();
    }

    public static void logPurchaseEvent(double amount, String sku, String type, String currency, Context context) {
        logMsg("purchase " + sku + " " + type + " " + amount + " " + currency, "Analytics");
    }

    public static void trackEvents(String name, String[] values) {
        logMsg(name + "=" + java.util.Arrays.toString(values), "Analytics");
    }

    public static boolean isLicencedVersion(Context context) {
        return prefs(context).getBoolean(KEY_LICENCED_VERSION, false);
    }

    // Remote settings (RemoteConfigFetcher).
    public static void setBlockExpiredTrial(Context context, boolean block) {
        prefs(context).edit().putBoolean(KEY_BLOCK_EXPIRED_TRIAL, block).apply();
    }

    public static void setShowFeedbackDialog(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_FEEDBACK_DIALOG, show).apply();
    }

    public static void setAdSupportedVersion(Context context, boolean adSupported) {
        prefs(context).edit().putBoolean(KEY_AD_SUPPORTED, adSupported).apply();
    }

    public static void setSuperAwesomePlacementId(Context context, long placementId) {
        prefs(context).edit().putLong(KEY_SA_PLACEMENT_ID, placementId).apply();
    }

    public static void setAllowAppShare(Context context, boolean allow) {
        prefs(context).edit().putBoolean(KEY_ALLOW_APP_SHARE, allow).apply();
    }

    /** The start pages of the ad-supported version, a JSON array. */
    public static void setAdSupportedStartPages(Context context, String json) {
        prefs(context).edit().putString(KEY_AD_SUPPORTED_START_PAGES, json).apply();
    }

    public static void setIsPurchaseEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_PURCHASE_ENABLE, enable).apply();
    }

    public static void setMinimumRateDays(Context context, long days) {
        prefs(context).edit().putLong(KEY_MIN_RATE_DAYS, days).apply();
    }

    public static void setProxyProdKey(Context context, String key) {
        prefs(context).edit().putString(KEY_PROXY_PROD_KEY, key).apply();
    }

    public static void setProxyQaKey(Context context, String key) {
        prefs(context).edit().putString(KEY_PROXY_QA_KEY, key).apply();
    }

    public static void setUseProxy(Context context, boolean useProxy) {
        prefs(context).edit().putBoolean(KEY_USE_PROXY, useProxy).apply();
    }

    public static void setRateWithGooglePlay(Context context, boolean rate, String campaign) {
        prefs(context).edit().putBoolean(KEY_RATE_WITH_GOOGLE_PLAY, rate).putString(KEY_GOOGLE_RATE_CAMPAIGN, campaign).apply();
    }

    // The browser: its licence sheet's options and prompts, trial and sign-on.
    private static final String KEY_SETTINGS_LOCK = "PREFERENCE_ENABLE_SETTINGS_LOCK";
    private static final String KEY_LOGIN_FOR_FREE_TRIAL = "login.for.free.trial";
    private static final String KEY_ADS_ENABLED = "ads.enabled";
    static final int REQUEST_SINGLE_SIGN_ON = 9988;

    /** Opens the licence purchase; a purchase link (true) has set its discounted offer for the session first. */
    public static void upgrade(Context context, boolean fromPurchaseLink) {
        upgrade(context);
    }

    /** Remote setting: the ad-supported version is offered. */
    public static boolean getIsAdSupportedVersion(Context context) {
        return prefs(context).getBoolean(KEY_AD_SUPPORTED, false);
    }

    /** Remote setting: inviting others to the app is offered. */
    public static boolean getIsAllowAppShare(Context context) {
        return prefs(context).getBoolean(KEY_ALLOW_APP_SHARE, false);
    }

    /** True when the parental control account's password guards the settings (the default). */
    public static boolean useKPSBPasswordForSettingsLock(Context context) {
        return prefs(context).getBoolean(KEY_SETTINGS_LOCK, true);
    }

    /** True when the Kids Place child lock guards this app, so that its PIN must be asked. */
    public static boolean enforceChildLock(Activity activity) {
        return getChildLockSetting(activity) && isKidsPlaceInstalled(activity);
    }

    /** Offers the ad-supported version in place of a licence; the choice is kept. */
    public static void showAdOptionsDialog(final BrowserActivity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.ads_option_title).setMessage(R.string.ads_option_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.enable_ads,
                        (dialog, which) -> prefs(activity).edit().putBoolean(KEY_ADS_ENABLED, true).apply())
                .show();
    }

    /** Shares an invitation to the app with its free-invite link; the share is then marked as used. */
    public static void showShareAppDialog(BrowserActivity activity) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_share_subject))
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_share_message, activity.getString(R.string.invite_link)));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.app_share_title)));
        KPSBShareLinkValidator.getInstance().markShared();
    }

    /** Asks the server for the extended free trial and tells whether it was granted. */
    public static void initTrialActivation(final Activity activity) {
        KPSBServerUtils.Licensing.notifyServerLicense(activity, "kpsb15DaysExtend", 4, granted ->
                Toast.makeText(activity, granted ? R.string.trial_activated : R.string.trial_activation_failed,
                        Toast.LENGTH_LONG).show());
    }

    /** The sign-in now started is for the free trial, which follows it. */
    public static void setIsLoginForFreeTrial(Context context, boolean forFreeTrial) {
        prefs(context).edit().putBoolean(KEY_LOGIN_FOR_FREE_TRIAL, forFreeTrial).apply();
    }

    public static boolean getIsLoginForFreeTrial(Context context) {
        return prefs(context).getBoolean(KEY_LOGIN_FOR_FREE_TRIAL, false);
    }

    /** Opens the single sign-on; its result comes back to the activity with request code 9988. */
    public static void startSingleSignOn(Activity activity) {
        Params params = new Params();
        params.cancelable = true;
        params.showGoogle = true;
        activity.startActivityForResult(new Intent(activity, SingleSignOnActivity.class).putExtra("extra_params", params),
                REQUEST_SINGLE_SIGN_ON);
    }

    // Deep links.
    private static final String KEY_INVITATION_LINK = "invitation.link";

    /** The page or app that sent the link the activity was started with; null when unknown. */
    public static android.net.Uri getReferrer(Activity activity) {
        return activity.getReferrer();
    }

    public static void trackEvents(String name, android.os.Bundle params) {
        logMsg(name + "=" + params, "Analytics");
    }

    public static void trackDeeplinkCampaign(String event, String uri, Context context) {
        logMsg(event + "=" + uri, "Analytics");
    }

    /** Keeps the free-invite link the activity was started with, for the account that onboarding sets up. */
    public static void retrieveInvitationLink(Activity activity) {
        prefs(activity).edit().putString(KEY_INVITATION_LINK, activity.getIntent().getDataString()).apply();
    }

    // Settings.

    public static boolean isPackageExists(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The signed-in user becomes the parental control account, as on onboarding's sign-in. */
    public static void handleLoginSuccess(FirebaseUser user, Activity activity) {
        setKPSBAccount(activity, true);
        KPFirebaseUser.updateFirebaseUserSettings(activity, user);
    }

    public static boolean isDeviceLargeOrXLarge(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
