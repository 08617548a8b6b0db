/*
 * Fetches Firebase Remote Config values and copies them into the app's stored settings through
 * Utility setters. fetch() sets defaults, starts a fetch, and handles completion on its own
 * background thread. On success it activates the values, writes each flag, and finally updates the
 * discounted SKUs. SKU updates go through the SKUFetcher interface, so updateSKU serves both the
 * Remote Config source and query parameters of a Uri passed to updateSKUsFromUri.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dalnolor.kidsafebrowser.MyApplication;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteConfigFetcher {
    private final static String TAG = "RemoteConfigFetcher";
    /**
     * Taken from FirebaseRemoteConfig.getInstance(), so every instance of this class works on the
     * same Remote Config singleton.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String CONFIG_SHOW_FEEDBACK = "kpsb_show_feedback_dialog";
    private static final String CONFIG_DISOCUNT_SUB = "kpsb_show_discount_sub";
    private static final String CONFIG_YR_SUB_SKU_DISCOUNTED = "kpsb_inapp_yr_sub_sku_discounted";
    private static final String CONFIG_MO_SUB_SKU_DISCOUNTED = "kpsb_inapp_mo_sub_sku_discounted";
    private static final String CONFIG_KBPS_AD_SUPPORTED = "kpsb_ad_supported";
    private static final String AD_SUPPORTED_PAGES_JSON = "[]";
    private static final String CONFIG_KPSB_PURCHASEPLAN = "kpsb_onboarding_purchaseplan";
    private static final String CONFIG_KBPS_SA_PLACEMENT_ID = "kpsb_sa_placemenent_id";
    private static final String CONFIG_KPSB_ALLOW_APP_SHARE = "kpsb_allow_app_share";
    private static final String CONFIG_KPSB_RATE_WITH_GOOGLE_PLAY = "kpsb_rate_with_google_play";
    private static final String CONFIG_KPSB_RATE_WITH_GOOGLE_PLAY_CAMPAIGN = "kpsb_rate_with_google_play_campaign";
    private static final String CONFIG_KPSB_AD_SUPPORTED_START_PAGES = "kpsb_ad_supported_start_pages";
    private static final String CONFIG_ENFORCE_LICENSE = "kpsb_enforce_license";
    private static final String KP_MIN_RATE_DAYS = "kpsb_min_rate_days";
    private static final String CONFIG_KPSB_PROXY_QA_KEY = "kpsb_proxy_qa_key";
    private static final String CONFIG_KPSB_PROXY_PROD_KEY = "kpsb_proxy_prod_key";
    private static final String CONFIG_KPSB_USE_PROXY = "kpsb_use_proxy";
    private static final String CONFIG_KPSB_SHOW_TRIAL = "kpsb_show_free_trial";
    private static final String CONFIG_KPSB_LIFETIME_INAPP_SKU = "kpsb_inapp_lifetime_sku";
    private static final String CONFIG_KPSB_FIRST_URL_TO_LOAD = "kpsb_first_url_to_load";


    private static final String CONFIG_MO_INAPP_SKU = "kpsb_inapp_mo_sub_sku_discounted";
    private static final String CONFIG_YR_INAPP_SKU = "kpsb_inapp_yr_sub_sku_discounted";

    public RemoteConfigFetcher() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Only these six keys get local defaults. A key missing from both the fetched config and this
     * map falls back to the library's static default for its type when read.
     */
    private HashMap<String, Object> getDefault() {
        HashMap<String, Object> flags = new HashMap<>();
        flags.put(CONFIG_ENFORCE_LICENSE, false);
        flags.put(CONFIG_KPSB_ALLOW_APP_SHARE, false);
        flags.put(CONFIG_KPSB_AD_SUPPORTED_START_PAGES, AD_SUPPORTED_PAGES_JSON);
        flags.put(CONFIG_KPSB_PURCHASEPLAN, false);
        flags.put(CONFIG_KPSB_USE_PROXY, false);
        flags.put(CONFIG_KPSB_SHOW_TRIAL, false);
        return flags;
    }

    /**
     * Reads the monthly, yearly and lifetime keys in that order. Each value is stored only when it
     * is neither null nor empty, so a missing key leaves whatever SKU was stored before untouched.
     * The log line names the source by the simple class name of getSource(). It also prints the
     * value that was actually read.
     */
    private static void updateSKU(Context context, SKUFetcher skuFetcher) {
        String mcySkuString = skuFetcher.fetchForKey(CONFIG_MO_SUB_SKU_DISCOUNTED);

        if (!TextUtils.isEmpty(mcySkuString)) {
            Utility.logMsg("SKU from source: " + skuFetcher.getSource().getClass().getSimpleName() + " for key:" + CONFIG_MO_INAPP_SKU + " value:" + mcySkuString, TAG);
            Utility.setDiscountedMonthlySubSKU(context, mcySkuString);
        }

        String ySkuString = skuFetcher.fetchForKey(CONFIG_YR_SUB_SKU_DISCOUNTED);

        if (!TextUtils.isEmpty(ySkuString)) {
            Utility.logMsg("SKU from source: " + skuFetcher.getSource().getClass().getSimpleName() + " for key:" + CONFIG_YR_INAPP_SKU + " value:" + ySkuString, TAG);
            Utility.setDiscountedYearlySubSKU(context, ySkuString);
        }

        String lSkuString = skuFetcher.fetchForKey(CONFIG_KPSB_LIFETIME_INAPP_SKU);

        if (!TextUtils.isEmpty(lSkuString)) {
            Utility.logMsg("SKU from source: " + skuFetcher.getSource().getClass().getSimpleName() + " for key:" + CONFIG_KPSB_LIFETIME_INAPP_SKU + " value:" + lSkuString, TAG);
            Utility.setDiscountedLifetimeSKU(context, lSkuString);
        }
    }

    /**
     * Wraps the already activated Remote Config so that updateSKU reads SKUs with getString.
     */
    private static void updateSKUFromRemoteConfig(Context context, FirebaseRemoteConfig mFirebaseRemoteConfig) {
        SKUFetcher skuFetcher = new SKURemoteConfigFetcher(mFirebaseRemoteConfig);
        updateSKU(context, skuFetcher);
    }

    /**
     * Reads SKUs from the Uri's query parameters. For example, a Uri whose query is only
     * kpsb_inapp_mo_sub_sku_discounted=abc stores abc as the monthly SKU. The yearly and lifetime
     * lookups return null, so those stay unchanged.
     */
    public static void updateSKUsFromUri(Context context, Uri uri) {
        SKUFetcher skuFetcher = new SKUUriFetcher(uri);
        updateSKU(context, skuFetcher);
    }

    /**
     * Nothing is written synchronously. All stored values change later, inside the completion
     * listener, and only when both fetch and activation succeed.
     */
    public void fetch() {
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .build();
        // Neither setter's returned task is awaited before the fetch is started.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(getDefault());
        // A new single-thread executor is created on each call, so the listener runs off the main
        // thread and every stored value is written from that thread; the listener shuts it down.
        ExecutorService asyncTaskExecutor = Executors.newSingleThreadExecutor();
        // The argument is the minimum fetch interval in seconds. If cached values are less than
        // 3600 seconds old, the library completes from its cache instead of contacting the server.
        mFirebaseRemoteConfig.fetch(3600L).addOnCompleteListener(asyncTaskExecutor, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                asyncTaskExecutor.shutdown();
                Utility.logMsg("Firebase Remote config onComplete", TAG);
                if (task.isSuccessful()) {
                    Utility.logMsg("Firebase Remote config isSuccessful", TAG);
                    try {
                        // Activation completes before the reads below, so the getters return the
                        // values just fetched.
                        Tasks.await(mFirebaseRemoteConfig.activate());
                        Context context = MyApplication.getAppContext();
                        // Without an application context, nothing is stored, even though the
                        // fetched values were activated.
                        if (context != null) {
                            // Every activated value is copied into the app's own settings, so code
                            // reading Utility sees remote values only after this listener has run.
                            Utility.setBlockExpiredTrial(context, mFirebaseRemoteConfig.getBoolean(CONFIG_ENFORCE_LICENSE));
                            Utility.setDisplayDiscountedSub(context, mFirebaseRemoteConfig.getBoolean(CONFIG_DISOCUNT_SUB));
                            Utility.setShowFeedbackDialog(context, mFirebaseRemoteConfig.getBoolean(CONFIG_SHOW_FEEDBACK));
                            Utility.setAdSupportedVersion(context, mFirebaseRemoteConfig.getBoolean(CONFIG_KBPS_AD_SUPPORTED));
                            // The placement id and the minimum rate days are read as longs.
                            Utility.setSuperAwesomePlacementId(context, mFirebaseRemoteConfig.getLong(CONFIG_KBPS_SA_PLACEMENT_ID));
                            Utility.setAllowAppShare(context, mFirebaseRemoteConfig.getBoolean(CONFIG_KPSB_ALLOW_APP_SHARE));
                            Utility.setAdSupportedStartPages(context, mFirebaseRemoteConfig.getString(CONFIG_KPSB_AD_SUPPORTED_START_PAGES));
                            Utility.setIsPurchaseEnable(context, mFirebaseRemoteConfig.getBoolean(CONFIG_KPSB_PURCHASEPLAN));
                            Utility.setMinimumRateDays(context, mFirebaseRemoteConfig.getLong(KP_MIN_RATE_DAYS));
                            Utility.setProxyProdKey(context, mFirebaseRemoteConfig.getString(CONFIG_KPSB_PROXY_PROD_KEY));
                            Utility.setProxyQaKey(context, mFirebaseRemoteConfig.getString(CONFIG_KPSB_PROXY_QA_KEY));
                            Utility.setUseProxy(context, mFirebaseRemoteConfig.getBoolean(CONFIG_KPSB_USE_PROXY));
                            Utility.setShowTrial(context, mFirebaseRemoteConfig.getBoolean(CONFIG_KPSB_SHOW_TRIAL));
                            // The flag and the campaign string are stored together in one call.
                            Utility.setRateWithGooglePlay(context,
                                    mFirebaseRemoteConfig.getBoolean(CONFIG_KPSB_RATE_WITH_GOOGLE_PLAY),
                                    mFirebaseRemoteConfig.getString(CONFIG_KPSB_RATE_WITH_GOOGLE_PLAY_CAMPAIGN));
                            // Runs last, so the SKUs are updated only if every setter above
                            // completed without throwing.
                            updateSKUFromRemoteConfig(context, mFirebaseRemoteConfig);
                        }
                    } catch (Exception e) {
                        Utility.logErrorMsg("Firebase Remote config failed", TAG, e);
                    }
                } else {
                    // A failed fetch leaves every previously stored value as it was.
                    Utility.logErrorMsg("Firebase Remote config failed", TAG);
                }
            }
        });
    }
}
