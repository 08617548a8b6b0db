package com.dalnolor.kpsbcontrolpanel.inapp;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds purchases from both purchase queries. Entries are only appended, so the inventory grows
 * until clear() is called.
 */
class PurchaseInventory {
    private List<Purchase> purchases;

    public PurchaseInventory() {
        purchases = Collections.synchronizedList(new ArrayList<Purchase>());
    }

    public void clear(){
        purchases.clear();
    }

    /**
     * A purchase matches if any string in its getSkus() equals sku. The first match in list order is
     * returned, and a null sku never matches.
     */
    public Purchase getPurchase(String sku) {
        for (Purchase purchase : purchases) {
            for (String skuItem : purchase.getSkus()) {
                if (skuItem.equals(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }

    /**
     * A null list is ignored. Duplicates are kept.
     */
    public void update(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            purchases.addAll(purchaseList);
        }
    }
}
