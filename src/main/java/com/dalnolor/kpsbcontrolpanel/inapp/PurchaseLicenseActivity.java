/*
 * Buys a single SKU and reports the outcome to the caller as an activity result.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

public class PurchaseLicenseActivity extends PurchaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets RESULT_CANCELED as the default, so the caller sees a failure whenever the activity
		// ends without a purchase.
		setResult(RESULT_CANCELED);
		
	}

	@Override
	protected void dealWithIabSetupFailure() {
		Toast.makeText(getApplicationContext(), "Sorry buying a license is not available at this current time",Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void dealWithIabSetupSuccess() {
		// The SKU comes from the "BUNDLE_SKU_KEY" extra. It falls back to the one-year license
		// when that extra is missing.
		String sku = getIntent().getStringExtra("BUNDLE_SKU_KEY");
		purchaseItem(sku != null ? sku : InappSKU.KPSB_1_YR_LICENSE_SKU);
	}
	
	@Override
	protected void dealWithPurchaseSuccess(IabResult result,Purchase info){
		super.dealWithPurchaseSuccess(result, info);
		// RESULT_OK is what makes LicenseStatusActivity apply the year.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void dealWithPurchaseFailed(IabResult result){
		super.dealWithPurchaseFailed(result);
		setResult(RESULT_CANCELED);
		finish();
	}
}
