package com.dalnolor.library.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Routes each purchase update to the oldest waiting listener, in the order they were added. One
 * update reaches exactly one listener.
 */
public class BillingPurchasesUpdatedListener implements PurchasesUpdatedListener {

    private Queue<PurchasesUpdatedListener> listenerQueue = new LinkedList<PurchasesUpdatedListener>();

    /**
     * Add a new listener
     * @param listener listener to be set
     */
    void add(PurchasesUpdatedListener listener) {
        listenerQueue.add(listener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Each queued listener is removed once it receives an update.
        PurchasesUpdatedListener listener = listenerQueue.poll();

        // If no listener is queued, the update is dropped.
        if(listener != null) {
                listener.onPurchasesUpdated(billingResult, list);
        }

    }
}
