/*
 * Builds the Play Billing client in onCreate and passes the connection answer to the listener
 * given at construction, so that listener, not this class, learns when queries may start. The two
 * query methods hand their answers straight to the caller's listener. purchaseSku first hands
 * BillingPurchasesUpdatedListener a wrapper, then starts the flow. When the purchase update
 * reaches that wrapper, it acknowledges what is still unacknowledged and then calls the caller's
 * listener.
 */
package com.dalnolor.library.billing;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;

/**
 * The Play Billing client of one activity: it connects when the activity is created and ends the
 * connection when it is destroyed (BillingComponent_LifecycleAdapter routes the two events), and
 * runs BillingHelper's queries and purchases. Bought items are acknowledged.
 */
public class BillingComponent implements LifecycleObserver {

    private final FragmentActivity activity;
    private final BillingClientStateListener billingClientStateListener;
    private final BillingPurchasesUpdatedListener purchasesUpdatedListener = new BillingPurchasesUpdatedListener();
    /**
     * Stays null until onCreate runs. The query and purchase methods use it without a check, so
     * they must not be called before the activity's ON_CREATE.
     */
    private BillingClient billingClient;

    public BillingComponent(FragmentActivity activity, BillingClientStateListener billingClientStateListener) {
        this.activity = activity;
        this.billingClientStateListener = billingClientStateListener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // enablePendingPurchases is set because the library's builder requires it before build.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        billingClient.startConnection(billingClientStateListener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Guards a destroy that arrives without a preceding create.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void queryPurchaseHistory(String type, PurchaseHistoryResponseListener listener) {
        billingClient.queryPurchaseHistoryAsync(type, listener);
    }

    /**
     * Each SKU becomes one list entry. For example, querySkus(SkuType.SUBS, l, "a", "b") asks for
     * details of "a" and "b" as subscriptions.
     */
    public void querySkus(String type, SkuDetailsResponseListener listener, String... skus) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus))
                .setType(type).build(), listener);
    }

    public BillingResult purchaseSku(SkuDetails skuDetails, PurchasesUpdatedListener listener) {
        // The wrapper is registered before launchBillingFlow, because the purchase update arrives
        // through the client's listener after the flow, not as this call's return value.
        purchasesUpdatedListener.add((billingResult, purchases) -> {
            // Canceled or failed results, and an OK with no purchase list, skip acknowledging and
            // go straight to the caller.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (!purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(), new EmptyAcknowledgeListener(purchase));
                    }
                }
            }
            // Called whatever the result, and right after the acknowledge requests are sent, not
            // after they finish.
            listener.onPurchasesUpdated(billingResult, purchases);
        });
        // The returned result only says whether the flow started. The purchase outcome comes later
        // through the wrapper.
        return billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }
}
