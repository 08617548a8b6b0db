package com.dalnolor.kpsbcontrolpanel.inapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.library.billing.BillingHelper;

/**
 * Base of the purchase screens. A screen that listens to the Play Billing client gets it through
 * mBillingHelper; the older screens set up the in-app billing helper and buy items through it.
 */
public abstract class PurchaseActivity extends AppCompatActivity {
    private static final String TAG = "PurchaseActivity";
    private static final int REQUEST_PURCHASE = 10001;

    protected BillingHelper mBillingHelper;
    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof BillingClientStateListener) {
            mBillingHelper = new BillingHelper(this, (BillingClientStateListener) this);
        } else {
            mHelper = new IabHelper(this, InAppPurchaseProperties.BASE_64_KEY);
            mHelper.startSetup(result -> {
                // A screen that has already moved on takes no setup answer.
                if (!isFinishing()) {
                    onIabSetupFinished(result);
                }
            });
        }
    }

    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            dealWithIabSetupSuccess();
        } else {
            Utility.logMsg("Problem setting up In-app Billing: " + result.getMessage(), TAG);
            dealWithIabSetupFailure();
        }
    }

    protected abstract void dealWithIabSetupSuccess();

    protected abstract void dealWithIabSetupFailure();

    /** Buys the item; the answer goes to dealWithPurchaseSuccess or dealWithPurchaseFailed. */
    protected void purchaseItem(String sku) {
        mHelper.launchPurchaseFlow(this, sku, REQUEST_PURCHASE, (result, purchase) -> {
            if (result.isSuccess()) {
                dealWithPurchaseSuccess(result, purchase);
            } else {
                dealWithPurchaseFailed(result);
            }
        }, "");
    }

    /** Keeps the order, which applying the licence to the server later sends. */
    protected void dealWithPurchaseSuccess(IabResult result, Purchase info) {
        Utility.logMsg("Purchase successful: " + info.getSku(), TAG);
        Utility.setInAppOrderJson(getApplicationContext(), info.getOriginalJson());
    }

    protected void dealWithPurchaseFailed(IabResult result) {
        Utility.logMsg("Purchase failed: " + result.getMessage(), TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
    }
}
