package com.dalnolor.kpsbcontrolpanel.inapp;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds SKU details gathered from the SKU detail queries. Entries are only appended, so the
 * inventory grows until clear() is called.
 */
class InAppInventory {
    private List<SkuDetails> skuDetails;

    public InAppInventory() {
        skuDetails = Collections.synchronizedList(new ArrayList<SkuDetails>());
    }

    public void clear(){
        skuDetails.clear();
    }

    public SkuDetails getSkuDetails(String sku) {
        // Linear scan that returns the first entry whose getSku() equals sku. Duplicate entries are
        // never reached, and a null sku or no match returns null.
        for (SkuDetails skuDetails : skuDetails) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * A null list is ignored, so a failed query adds nothing. There is no de-duplication.
     */
    public void update(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            skuDetails.addAll(skuDetailsList);
        }
    }
}
