/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x), the client of the Play
 * Store's billing service, which cannot be had here. It connects when the Play Store app is
 * installed; SKU details come from its own catalogue of the products on sale; the store account
 * owns no purchase and every purchase flow ends unpaid. Only test code (of this package) may give
 * the account a purchase. Answers reach the listeners on the main thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    static final String PLAY_STORE = "com.android.vending";

    /** The store's catalogue: product id, type, price. */
    private static final String[][] CATALOGUE = {
            {"com.dalnolor.kpsb.android.1monthsubscription", SkuType.SUBS, "$2.99"},
            {"com.dalnolor.kpsb.android.1yearsubscription", SkuType.SUBS, "$19.99"},
            {"com.dalnolor.kpsb.android.1monthsubscription.discount", SkuType.SUBS, "$1.99"},
            {"com.dalnolor.kpsb.android.1yearsubscription.discount", SkuType.SUBS, "$9.99"},
            {"com.dalnolor.kpsb.android.unlimited.license", SkuType.INAPP, "$39.99"},
            {"com.dalnolor.kpsb.android.1yearlicense", SkuType.INAPP, "$19.99"},
    };

    /** The purchases the store account owns: none, unless a test of this package adds one. */
    static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is enabled here. The library's build() throws unless enablePendingPurchases was
         * called, and this stub never does.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check for a missing listener here. The library's build() throws an
         * IllegalArgumentException when none was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult state() {
        return connected ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static String typeOf(String sku) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(sku)) {
                return product[1];
            }
        }
        return null;
    }

    /**
     * Only checks that the Play Store package is installed, where the library binds to its billing
     * service. onBillingServiceDisconnected is never called by this stub, unlike the library,
     * which calls it when the service connection drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            connected = true;
        } catch (PackageManager.NameNotFoundException e) {
            connected = false;
        }
        BillingResult answer = connected ? state()
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        main.post(() -> listener.onBillingSetupFinished(answer));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (connected && product[1].equals(params.getSkuType()) && params.getSkusList().contains(product[0])) {
                try {
                    details.add(new SkuDetails(new JSONObject().put("productId", product[0]).put("type", product[1])
                            .put("price", product[2]).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        BillingResult answer = state();
        main.post(() -> listener.onSkuDetailsResponse(answer, details));
    }

    private List<Purchase> purchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (connected && type.equals(typeOf(purchase.getSkus().get(0)))) {
                list.add(purchase);
            }
        }
        return list;
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(state(), purchases(type));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        BillingResult answer = state();
        List<Purchase> list = purchases(type);
        main.post(() -> listener.onQueryPurchasesResponse(answer, list));
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : purchases(type)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        BillingResult answer = state();
        main.post(() -> listener.onPurchaseHistoryResponse(answer, records));
    }

    /** There is no store to pay in: the flow ends as a cancelled one. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity and params are ignored. Even so, the return
        // is OK whenever connected, as the library returns when its flow has launched.
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "No purchase made"), null));
        return state();
    }

    /**
     * The params are ignored and the owned purchase is not marked acknowledged. The library sends
     * the token to Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = state();
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }
}
