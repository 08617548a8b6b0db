/*
 * Decides how a license is bought, based on the in-app billing setup result. onIabSetupFinished
 * sends success to dealWithIabSetupSuccess, which records Google Play in-app as available and
 * opens LicenseStatusActivity. It sends failure to dealWithIabSetupFailure, which records it as
 * unavailable and opens the store page of the separate license package through buyLicenseApk. Both
 * paths finish this activity, so it only routes and never stays on screen.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.kpsbcontrolpanel.GlobalDataHolder;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class InAppStartUpActivity extends PurchaseActivity implements
		IabHelper.OnIabSetupFinishedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dealWithIabSetupSuccess();
		Utility.setInAppGooglePlayAvailable(false);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			Utility.logMsg(
					"In-app Billing set up" + result.getMessage(),
					"PurchaseActivity");
			dealWithIabSetupSuccess();
		} else {
			Utility.logMsg(
					"Problem setting up In-app Billing: " + result.getMessage(),
					"PurchaseActivity");
			dealWithIabSetupFailure();
		}
	}

	@Override
	protected void dealWithIabSetupSuccess() {
		Utility.setInAppGooglePlayAvailable(true);
		Intent i = new Intent(this, LicenseStatusActivity.class);
		startActivity(i);
		finish();
	}
	@Override
	protected void dealWithIabSetupFailure() {
		Utility.setInAppGooglePlayAvailable(false);
		buyLicenseApk();
		finish();
	}

	private void buyLicenseApk() {
		String upgradeAppURI = null;
		try {
			// With the child lock on, the market app is whitelisted in Kids Place first, so the
			// store can open from inside the locked environment.
			if (Utility.getChildLockSetting(this)) {
				KPUtility.addAppToWhiteList(this,
						Utility.getMarketAppPackageName());
			}
			Utility.trackThings("/upgradePage", this);
			upgradeAppURI = Utility.getMarketURL(false,
					"com.dalnolor.kidsafebrowser.license");

			// Same store choice as in UpgradeActivity.upgrade: market type 4 uses its shop action
			// with a product code, and the rest view the market URL and mark the license for
			// re-evaluation.
			if (Utility.APP_MARKET == 4) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction("com.bn.sdk.shop.details");
				i.putExtra("product_details_ean", "2940043924179");
				startActivity(i);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(upgradeAppURI));
				startActivity(intent);
				GlobalDataHolder.setRevaluateLicense(true);
			}
		} catch (Exception ex) {
			Utility.logErrorMsg("upgrade", "PurchaseActivity", ex);
		}
	}
}
