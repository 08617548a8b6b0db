/*
 * Wraps a BillingComponent tied to a FragmentActivity's lifecycle and exposes typed queries and
 * purchases over the Play Billing client. The constructor registers the component as a lifecycle
 * observer, and release undoes that and destroys the component. Most methods only fix the SKU
 * type, in-app or subscription, and then delegate either to the component or straight to its
 * BillingClient. Callers therefore choose just the type and the listener.
 */
package com.dalnolor.library.billing;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class BillingHelper {

    /**
     * Set to null by release, so a second release skips removing the observer.
     */
    private FragmentActivity fragmentActivity;
    private final BillingComponent billingComponent;


    public BillingHelper(FragmentActivity activity, BillingClientStateListener billingClientStateListener) {
        this.fragmentActivity = activity;
        // The billingComponent is a lifecycle component bound to the activity's lifecycle.
        billingComponent = new BillingComponent(activity, billingClientStateListener);
        // Once it is registered, the component receives the activity's lifecycle events without
        // any further calls from this class.
        this.fragmentActivity.getLifecycle().addObserver(billingComponent);
    }

    /**
     * Unregisters first so lifecycle events stop, then destroys the component. onDestroy runs on
     * every call, including a repeated release.
     */
    public void release() {
        if (fragmentActivity != null) {
            fragmentActivity.getLifecycle().removeObserver(billingComponent);
            fragmentActivity = null;
        }

        billingComponent.onDestroy();
    }


    //////////////////////////////////////
    //  GENERAL QUERY HELPER METHODS //
    //////////////////////////////////////

    public BillingClient getBillingClient() {
        // Every direct client call below goes through this accessor, so they all share the
        // component's one client.
        return billingComponent.getBillingClient();

    }
    /**
     * Synchronous query through the client's queryPurchases for in-app products. The result is
     * returned rather than delivered to a listener.
     */
    public Purchase.PurchasesResult queryCurrentInAppPurchases() {
        return getBillingClient().queryPurchases(BillingClient.SkuType.INAPP);

    }
    /**
     * Same synchronous query as above, for the subscription type.
     */
    public Purchase.PurchasesResult queryCurrentSubscriptions() {
        return getBillingClient().queryPurchases(BillingClient.SkuType.SUBS);
    }

    public void queryInAppPurchaseHistory(PurchaseHistoryResponseListener listener, String... inAppProducts) {
        queryPurchaseHistory(BillingClient.SkuType.INAPP, listener);
    }
    public void querySubscriptionHistory(PurchaseHistoryResponseListener listener, String... subscriptionProducts) {
        queryPurchaseHistory(BillingClient.SkuType.SUBS, listener);
    }
    /**
     * Both history helpers end here. The component runs the query and reports to the listener.
     */
    public void queryPurchaseHistory(String type, PurchaseHistoryResponseListener listener) {
        billingComponent.queryPurchaseHistory(type, listener);

    }

    public void queryInAppSkuDetails(SkuDetailsResponseListener listener, String... inAppProducts) {
        // Same as querySkus with the in-app type.
        querySkus(BillingClient.SkuType.INAPP, listener, inAppProducts);
    }

    public void querySubscriptionSkuDetails(SkuDetailsResponseListener listener, String... subscriptionProducts) {
        // Same as querySkus with the subscription type.
        querySkus(BillingClient.SkuType.SUBS, listener, subscriptionProducts);

    }

    public void queryInAppPurchases(PurchasesResponseListener listener) {
        // Asynchronous counterpart of queryCurrentInAppPurchases: results arrive on the listener
        // instead of being returned.
        getBillingClient().queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }

    public void querySubscriptionPurchases(PurchasesResponseListener listener) {
        // Asynchronous subscription query whose results arrive on the listener.
        getBillingClient().queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
    }

    /**
     * @param type the SKU type to query.
     * @param listener the listener notified with the SKU details.
     * @param inAppProducts the product IDs to query.
     */
    public void querySkus(String type, SkuDetailsResponseListener listener, String... inAppProducts) {

        // The type and product ids are passed unchanged to the component.
        billingComponent.querySkus(type, listener, inAppProducts);

    }

    /**
     * @param skuDetails the details of the product we want to buy.
     * @param listener  the listener we will notify of the status of this call.
     */
    public BillingResult purchaseSku(SkuDetails skuDetails, PurchasesUpdatedListener listener) {
        // Hands the SKU and listener to the component and returns the component's BillingResult to
        // the caller.
        return billingComponent.purchaseSku(skuDetails, listener);
    }
}
