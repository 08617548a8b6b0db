/*
 * Starts the in-app billing flow and opens the purchase screen with store prices and any owned
 * subscription. Billing setup success fires two SKU-detail queries and one purchase check, and
 * each reports once to onSKUsQueried through the shared queryCount. The third report copies prices
 * into PurchaseScreenActivity's static fields, passes on any owned subscription's order JSON,
 * starts that screen and finishes this one. A setup failure or a lost billing service marks Google
 * Play billing as unavailable and opens an external store listing instead.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalnolor.kpsbcontrolpanel.GlobalDataHolder;
import com.dalnolor.kpsbcontrolpanel.Utility;

import datastore.BrowserDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Uses mBillingHelper from PurchaseActivity for all queries and receives the billing connection
 * results as its BillingClientStateListener.
 */
public class InAppStartUpActivityNew extends PurchaseActivity implements BillingClientStateListener {
    /**
     * Counts completed async reports (two SKU-detail responses and one purchase check) and is
     * reset to zero at each setup success. The screen advances only when it reaches 3.
     */
    private AtomicInteger queryCount = new AtomicInteger(0);
    /**
     * Both inventories only append on update, so they are cleared at each setup success to keep
     * entries from an earlier run out of the lookups.
     */
    private InAppInventory inAppInventory = new InAppInventory();
    private PurchaseInventory purchaseInventory = new PurchaseInventory();
    /**
     * Set by the purchase check to the owned plain or discounted monthly subscription, and read in
     * onSKUsQueried for the order JSON. It stays null when neither is owned.
     */
    private Purchase monthlySubPurchaseItem;
    private Purchase yearlySubPurchaseItem;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to the purchase screen.
     */
    private boolean isOnBoardingFlow = false;

    /**
     * Records that Play billing is unusable, sends the user to the external store listing and
     * closes this screen without opening the purchase screen.
     */
    @Override
    protected void dealWithIabSetupFailure() {
        Utility.setInAppGooglePlayAvailable(false);
        buyLicenseApk();
        finish();
    }

    /**
     * Starts the three async reports that onSKUsQueried waits for. The resets must come before the
     * queries so no earlier count or entry is mixed into this run.
     */
    @Override
    protected void dealWithIabSetupSuccess() {
        Utility.setInAppGooglePlayAvailable(true);

        // Also holds the stored discounted monthly and yearly SKUs, so whatever discount SKU was
        // saved in preferences gets priced. These are queried as subscriptions.
        final String[] subSKUs = new String[]{
                "com.dalnolor.kpsb.android.1monthsubscription",
                "com.dalnolor.kpsb.android.1yearsubscription",
                "com.dalnolor.kpsb.android.1monthsubscription.discount",
                "com.dalnolor.kpsb.android.1yearsubscription.discount",
                "com.dalnolor.kpsb.android.unlimited.license",
                Utility.getDiscountedMonthlySubSKU(getApplicationContext()),
                Utility.getDiscountedYearlySubSKU(getApplicationContext())
        };

        final String[] lifetimeSKUs = new String[]{
                "com.dalnolor.kpsb.android.unlimited.license",
                Utility.getDiscountedLifetimeSKU(getApplicationContext())
        };
        inAppInventory.clear();
        purchaseInventory.clear();
        queryCount.set(0);
        // Shared by both detail queries. Each response counts once toward queryCount even when it
        // failed, so a failed query still lets the flow advance, just with fewer prices. The work
        // is posted to the UI thread.
        SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, skuDetailsList) -> runOnUiThread(() -> {
            if (billingResult.getResponseCode() == 0) {
                inAppInventory.update(skuDetailsList);
            } else {
                Utility.logErrorMsg("Query failed", "PurchaseScreenActivity");
            }
            onSKUsQueried();
        });
        mBillingHelper.queryInAppSkuDetails(skuDetailsResponseListener, lifetimeSKUs);
        mBillingHelper.querySubscriptionSkuDetails(skuDetailsResponseListener, subSKUs);

        // Gives the third count once both purchase queries have answered.
        checkCurrentPurchases();
    }

    /**
     * Opens the external store listing for the license. With the child lock on, the market app
     * package is allowed first so it can be opened. Any exception, such as no app handling the
     * intent, is only logged.
     */
    private void buyLicenseApk() {
        try {
            if (Utility.getChildLockSetting(this)) {
                BrowserDataStore.allowPackage(this, Utility.getMarketAppPackageName());
            }
            Utility.trackThings("/upgradePage", this);
            String market_list = Utility.getMarketURL(false, "com.dalnolor.kidsafebrowser.license");
            // This market uses a shop-details action with a product ID extra instead of a market
            // URL, so market_list goes unused on this path.
            if (Utility.APP_MARKET == 4) {
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction("com.bn.sdk.shop.details");
                i.putExtra("product_details_ean", "2940043924179");
                startActivity(i);
            } else {
                Intent mintent = new Intent(Intent.ACTION_VIEW);
                mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mintent.setData(Uri.parse(market_list));
                startActivity(mintent);
                // Set only on the market-URL path, so the license is re-checked later. The
                // shop-details path leaves it unchanged.
                GlobalDataHolder.setRevaluateLicense(true);
            }
        } catch (Exception ex) {
            Utility.logErrorMsg("upgrade", "PurchaseScreenActivity", ex);
        }

    }

    /**
     * Ignored once the activity is finishing. Otherwise the result is handled on the UI thread,
     * where response code 0 (OK) leads to the success path and any other code to the failure path.
     */
    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingResult.getResponseCode() == 0) {
                    Utility.logMsg("In-app Billing set up Success:" + billingResult.getDebugMessage(), "PurchaseScreenActivity");
                    dealWithIabSetupSuccess();
                } else {
                    Utility.logMsg("Problem setting up In-app Billing:" + billingResult.getDebugMessage(), "PurchaseScreenActivity");
                    dealWithIabSetupFailure();
                }
            }
        });
    }

    /**
     * Treated the same as a failed setup. This runs on the calling thread, not through
     * runOnUiThread.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Utility.logMsg("Problem setting up In-app Billing: onBillingServiceDisconnected", "PurchaseScreenActivity");
        dealWithIabSetupFailure();
    }


    /**
     * Runs the purchase query on a new single-thread executor. The callback records owned
     * subscriptions and always ends with one onSKUsQueried call.
     */
    private void checkCurrentPurchases() {
        final Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> getCurrentPurchases((billingResult, list) -> {
            try {
                // Must run before the hasPurchase checks, since they search only what is in the
                // inventory.
                purchaseInventory.update(list);
                if (list != null) {
                    // The plain monthly SKU wins. The stored discounted one is checked only when
                    // the plain one is not owned.
                    if (purchaseInventory.hasPurchase("com.dalnolor.kpsb.android.1monthsubscription")) {
                        monthlySubPurchaseItem = purchaseInventory.getPurchase("com.dalnolor.kpsb.android.1monthsubscription");
                        Utility.logErrorMsg("KPSB_1_MO_SUB_SKU::already own it::" + monthlySubPurchaseItem.getOriginalJson(), "PurchaseScreenActivity");

                        try {
                            // check for the autorenewing
                            String jsonstr = monthlySubPurchaseItem.getOriginalJson();
                            // Reads autoRenewing from the order JSON. A parse error is only logged
                            // and does not stop the remaining checks.
                            JSONObject orderJSON = new JSONObject(jsonstr);
                            boolean autoRenewing = orderJSON.getBoolean("autoRenewing");
                        } catch (Exception ex) {
                            Utility.logErrorMsg("error parsing sub json", "PurchaseScreenActivity");
                        }
                    } else if (purchaseInventory.hasPurchase(Utility.getDiscountedMonthlySubSKU(getApplicationContext()))) {
                        monthlySubPurchaseItem = purchaseInventory.getPurchase(Utility.getDiscountedMonthlySubSKU(getApplicationContext()));
                        Utility.logErrorMsg("KPSB_1_MO_DISCOUNTED_SUB_SKU::already own it::" + monthlySubPurchaseItem.getOriginalJson(), "PurchaseScreenActivity");
                        try {
                            // check for the autorenewing
                            String jsonstr = monthlySubPurchaseItem.getOriginalJson();
                            JSONObject orderJSON = new JSONObject(jsonstr);
                            boolean autoRenewing = orderJSON.getBoolean("autoRenewing");
                        } catch (Exception ex) {
                            Utility.logErrorMsg("error parsing sub json", "PurchaseScreenActivity");
                        }
                    }
                    // The yearly check uses the same order (plain first, then discounted) and runs
                    // whether or not a monthly purchase was found.
                    if (purchaseInventory.hasPurchase("com.dalnolor.kpsb.android.1yearsubscription")) {
                        yearlySubPurchaseItem = purchaseInventory.getPurchase("com.dalnolor.kpsb.android.1yearsubscription");
                        try {
                            String jsonstr = yearlySubPurchaseItem.getOriginalJson();
                            JSONObject orderJSON = new JSONObject(jsonstr);
                            boolean autoRenewing = orderJSON.getBoolean("autoRenewing");
                        } catch (Exception ex) {
                            Utility.logErrorMsg("error parsing sub json", "PurchaseScreenActivity");
                        }
                        Utility.logErrorMsg("KPSB_1_YR_SUB_SKU::already own it::" + yearlySubPurchaseItem.getOriginalJson(), "PurchaseScreenActivity");
                    } else if (purchaseInventory.hasPurchase(Utility.getDiscountedYearlySubSKU(getApplicationContext()))) {
                        yearlySubPurchaseItem = purchaseInventory.getPurchase(Utility.getDiscountedYearlySubSKU(getApplicationContext()));
                        try {
                            String jsonstr = yearlySubPurchaseItem.getOriginalJson();
                            JSONObject orderJSON = new JSONObject(jsonstr);
                            boolean autoRenewing = orderJSON.getBoolean("autoRenewing");
                        } catch (Exception ex) {
                            Utility.logErrorMsg("error parsing sub json", "PurchaseScreenActivity");
                        }
                        Utility.logErrorMsg("KPSB_1_YR_DISCOUNTED_SUB_SKU::already own it::" + yearlySubPurchaseItem.getOriginalJson(), "PurchaseScreenActivity");
                    } else {
                        Utility.logErrorMsg("KPSB_1_MO_SUB_SKU::do not already own it::", "PurchaseScreenActivity");
                    }
                }
            } catch (Exception ex) {
                // Whatever fails here, onSKUsQueried below still runs, so the count still reaches
                // 3 and the screen still advances.
                Utility.logErrorMsg("Error checking inapp", "PurchaseScreenActivity", ex);
            }
            onSKUsQueried();
        }));
    }

    private void consumePurchase(Purchase item) {

    }

    // The listener is called once both purchase queries have answered.
    private void getCurrentPurchases(PurchasesResponseListener purchasesUpdatedListener) {
        // A local counter, separate from the queryCount field, that pairs only these two
        // responses.
        AtomicInteger queryCount = new AtomicInteger(0);
        List<Purchase> list = new ArrayList<>();
        mBillingHelper.queryInAppPurchases((billingResult, list1) -> {
            int count = queryCount.incrementAndGet();
            if (billingResult.getResponseCode() == 0) {
                if (list1 != null) {
                    list.addAll(list1);
                }
            } else {
                Utility.logErrorMsg("query purchase invalid code " + billingResult.getResponseCode(), "PurchaseScreenActivity");
            }
            // Only the second response to arrive sees count 2 and calls the listener, with the
            // merged list. The BillingResult passed on is that second response's, so a failure in
            // the first is only logged.
            if (count > 1) {
                purchasesUpdatedListener.onQueryPurchasesResponse(billingResult, list);
            }
        });
        mBillingHelper.querySubscriptionPurchases((billingResult, list1) -> {
            int count = queryCount.incrementAndGet();
            if (billingResult.getResponseCode() == 0) {
                if (list1 != null) {
                    list.addAll(list1);
                }
            } else {
                Utility.logErrorMsg("query purchase invalid code " + billingResult.getResponseCode(), "PurchaseScreenActivity");
            }
            if (count > 1) {
                purchasesUpdatedListener.onQueryPurchasesResponse(billingResult, list);
            }
        });
    }

    // Continues to the purchase screen once both SKU detail queries and the purchase check have reported back.
    private void onSKUsQueried() {
        // May be called from the UI thread (detail responses) or from the purchase-check callback.
        // The atomic increment counts each call exactly once.
        int count = queryCount.incrementAndGet();
        // Only the third call matches. A later call gives 4 or more and does nothing, so the
        // purchase screen starts once per setup.
        if (3 == count) {
            try {
                if (inAppInventory != null) {
                    // If any of these SKUs has no details, getSkuDetails returns null and .getPrice()
                    // throws. The outer catch then leaves the remaining prices unchanged and still
                    // proceeds.
                    if (!Utility.isDisplayDiscountedSub(getApplicationContext())) {
                        PurchaseScreenActivity.OneMoSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.1monthsubscription").getPrice();
                        PurchaseScreenActivity.OneYrSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.1yearsubscription").getPrice();
                        PurchaseScreenActivity.LifetimeSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.unlimited.license").getPrice();
                        PurchaseScreenActivity.setDisplayDiscountedPrice(false);
                    } else {
                        try {
                            PurchaseScreenActivity.OneMoSubPrice = inAppInventory.getSkuDetails(Utility.getDiscountedMonthlySubSKU(getApplicationContext())).getPrice();
                            PurchaseScreenActivity.OneYrSubPrice = inAppInventory.getSkuDetails(Utility.getDiscountedYearlySubSKU(getApplicationContext())).getPrice();
                            PurchaseScreenActivity.LifetimeSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.unlimited.license").getPrice();
                            PurchaseScreenActivity.setDisplayDiscountedPrice(true);
                        } catch (Exception eu) {
                            // Fallback when a dynamic discounted SKU has no details (getSkuDetails
                            // returns null and getPrice throws). The fixed discount SKUs are saved
                            // as the stored discounted SKUs, so later setups query them, and their
                            // prices are read.
                            try {
                                Utility.setDiscountedMonthlySubSKU(getApplicationContext(), "com.dalnolor.kpsb.android.1monthsubscription.discount");
                                Utility.setDiscountedYearlySubSKU(getApplicationContext(), "com.dalnolor.kpsb.android.1yearsubscription.discount");
                                Utility.setDiscountedLifetimeSKU(getApplicationContext(), "com.dalnolor.kpsb.android.unlimited.license");
                                PurchaseScreenActivity.OneMoSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.1monthsubscription.discount").getPrice();
                                PurchaseScreenActivity.OneYrSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.1yearsubscription.discount").getPrice();
                                PurchaseScreenActivity.LifetimeSubPrice = inAppInventory.getSkuDetails("com.dalnolor.kpsb.android.unlimited.license").getPrice();
                                // Sits after the price reads, so it logs only if the fallback
                                // prices were all found.
                                Utility.logErrorMsg("failed to get dynamic discounted price", "PurchaseScreenActivity", eu);
                            } catch (Exception ex) {
                                // pass
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //nothing
            }
            // The purchase screen is started even if every price lookup failed, keeping whatever
            // static prices it already held.
            String subJsonString = null;
            Intent localIntent = new Intent(this, PurchaseScreenActivity.class);
            Bundle extras = new Bundle();

            // When both subscriptions are owned, the monthly purchase's JSON is the one passed on
            // and stored.
            if ((monthlySubPurchaseItem != null && monthlySubPurchaseItem.getOriginalJson() != null) ||
                    (yearlySubPurchaseItem != null && yearlySubPurchaseItem.getOriginalJson() != null)) {
                if (monthlySubPurchaseItem != null && monthlySubPurchaseItem.getOriginalJson() != null) {
                    subJsonString = monthlySubPurchaseItem.getOriginalJson();
                }
                if (yearlySubPurchaseItem != null && yearlySubPurchaseItem.getOriginalJson() != null && subJsonString == null) {
                    subJsonString = yearlySubPurchaseItem.getOriginalJson();
                }
                if (subJsonString != null) {
                    extras.putString("BUNDLE_SUB_JSON", subJsonString);
                    Utility.setInAppOrderJson(getApplicationContext(), subJsonString);
                }
            }
            // Always set, so the purchase screen receives false when this screen was not launched
            // with the flag.
            extras.putBoolean("IS_ONBOARDING_FLOW", isOnBoardingFlow);
            localIntent.putExtras(extras);
            // The purchase screen answers whoever started this screen for a result (onboarding).
            localIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(localIntent);
            // Finishing right after the start removes this screen from the back stack.
            finish();
        }
    }

    /**
     * Billing setup is not started here. The flow begins when onBillingSetupFinished is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks hasExtra first so a missing extra keeps the field default of false.
        if (getIntent().hasExtra("IS_ONBOARDING_FLOW")) {
            isOnBoardingFlow = getIntent().getBooleanExtra("IS_ONBOARDING_FLOW", false);
        }
    }
}
