/*
 * Tests RemoteConfigFetcher in two ways. fetch() overwrites stored feature flags and the rating
 * campaign with the fetched values, which here are all off or empty, while a discounted SKU stored
 * before stays. updateSKUsFromUri stores the SKUs named in a purchase link's query parameters.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void fetchedDefaultsReplaceStoredFlagsAndKeepStoredSkus() throws Exception {
        // Every flag starts on and the campaign starts as "spring", so each assertion below can
        // only pass if the fetch overwrote it.
        Utility.setShowTrial(context, true);
        Utility.setIsPurchaseEnable(context, true);
        Utility.setAllowAppShare(context, true);
        Utility.setRateWithGooglePlay(context, true, "spring");
        Utility.setDiscountedYearlySubSKU(context, "com.dalnolor.kpsb.android.yearly.offer");

        new RemoteConfigFetcher().fetch();
        // fetch() completes asynchronously; this polls every 10 ms, at most 500 times (about 5
        // seconds), until the campaign no longer reads "spring".
        for (int i = 0; i < 500 && Utility.getGoogleRateCampaign(context).equals("spring"); i++) {
            Thread.sleep(10);
        }

        assertFalse(Utility.getShowTrial(context));
        // A default of true in these reads makes a missing key fail the test, so false must have
        // been written.
        assertFalse(prefs.getBoolean("is.purchase.enable", true));
        assertFalse(prefs.getBoolean("kpsb_allow_app_share", true));
        // The start pages are stored as the JSON text of an empty array.
        assertEquals("[]", prefs.getString("kpsb_ad_supported_start_pages", null));
        assertFalse(Utility.getRateWithGooglePlay(context));
        assertEquals("", Utility.getGoogleRateCampaign(context));
        assertFalse(Utility.isDisplayDiscountedSub(context));
        assertEquals("com.dalnolor.kpsb.android.yearly.offer", Utility.getDiscountedYearlySubSKU(context));
    }

    @Test
    public void purchaseLinkStoresTheSkusItNames() {
        Utility.setDiscountedYearlySubSKU(context, "com.dalnolor.kpsb.android.yearly.offer");

        // The yearly parameter is present but empty; the assertions show that an empty value
        // leaves the stored yearly SKU unchanged, while the two filled parameters are stored.
        RemoteConfigFetcher.updateSKUsFromUri(context, Uri.parse("https://www.vendor.example/home/subscription/purchase"
                + "?kpsb_inapp_mo_sub_sku_discounted=com.dalnolor.kpsb.android.monthly.offer"
                + "&kpsb_inapp_lifetime_sku=com.dalnolor.kpsb.android.lifetime.offer&kpsb_inapp_yr_sub_sku_discounted="));

        assertEquals("com.dalnolor.kpsb.android.monthly.offer", Utility.getDiscountedMonthlySubSKU(context));
        assertEquals("com.dalnolor.kpsb.android.lifetime.offer", Utility.getDiscountedLifetimeSKU(context));
        assertEquals("com.dalnolor.kpsb.android.yearly.offer", Utility.getDiscountedYearlySubSKU(context));
    }
}
