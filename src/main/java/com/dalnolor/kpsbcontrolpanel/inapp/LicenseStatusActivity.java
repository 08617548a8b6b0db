/*
 * Shows the account email and the license expiry date, and starts a one-year license purchase.
 * onPurchaseItemClick launches PurchaseLicenseActivity for a result. onActivityResult sends
 * RESULT_OK to the success path and any other result to the failure path. On success the license
 * is applied through ValidationManager, 365 days are added to the stored day count, and the expiry
 * date is shown again.
 */
package com.dalnolor.kpsbcontrolpanel.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.kpsbcontrolpanel.R;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.validator.ValidationManager;

import java.text.DateFormat;
import java.util.Calendar;

public class LicenseStatusActivity extends Activity {
	private TextView acctEmail;
	private TextView liceneseStatus;
	private TextView purchaseStatus;

	/**
	 * Request code that ties the purchase activity's result back to onActivityResult.
	 */
	public static final int REQUEST_PASSPORT_PURCHASE = 2012;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		purchaseStatus = (TextView) findViewById(R.id.txtView_purchaseStatus);
		acctEmail = (TextView) findViewById(R.id.txtView_acctEmail);
		liceneseStatus = (TextView) findViewById(R.id.txtView_licenseStatus);

		acctEmail.setText(Utility.getKPSBEmail(getApplicationContext()));
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLicenseStatus();
		Utility.trackThings("License Status Page", this);
	}

	private void updateLicenseStatus() {
		String numberOfDays = "";
		// The expiry date is today plus the stored days. For example, with 30 days left it shows
		// the full date 30 days from now; with zero or fewer it shows the expired text.
		if (Utility.getLicenseDays(getApplicationContext()) > 0) {
			numberOfDays = numberOfDays
					+ Utility.getLicenseDays(getApplicationContext());
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, Integer.parseInt(numberOfDays));
			DateFormat dateFormat = DateFormat
					.getDateInstance(DateFormat.FULL);

			liceneseStatus.setText(dateFormat.format(cal.getTime()));
		} else {
			liceneseStatus.setText(R.string.license_expired);
		}
	}

	public void onPurchaseItemClick(View v) {
		Intent intent = new Intent(this,PurchaseLicenseActivity.class);
		startActivityForResult(intent, REQUEST_PASSPORT_PURCHASE);
		Utility.trackThings("In App Clicked", this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK counts as a failed purchase, including the cancel that
		// PurchaseLicenseActivity sets by default.
		if (REQUEST_PASSPORT_PURCHASE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				dealWithSuccessfulPurchase();
				Utility.trackThings("In App Success", this);
			} else {
				dealWithFailedPurchase();
				Utility.trackThings("In App Failure", this);
			}
		}
	}

	private void dealWithSuccessfulPurchase() {
		try {
			// If applying the license throws, the failure message is shown and the day count is
			// left unchanged.
			new ValidationManager(getApplicationContext()).apply1YearLicense();
		} catch (Exception e) {
			dealWithFailedPurchase();
			return;
		}
		Toast.makeText(this, R.string.purchase_success, Toast.LENGTH_LONG)
				.show();
		findViewById(R.id.purchase_button).setVisibility(View.INVISIBLE);
		purchaseStatus.setVisibility(View.VISIBLE);
		purchaseStatus.setText(R.string.purchase_success);
		// Adds a year to the remaining days, so 20 becomes 385, and the expiry date is shown again
		// right away.
		Utility.setLicenseDays(getApplicationContext(),
				Utility.getLicenseDays(getApplicationContext()) + 365);
		updateLicenseStatus();
	}

	private void dealWithFailedPurchase() {
		Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG)
				.show();
		purchaseStatus.setVisibility(View.VISIBLE);
		purchaseStatus.setText(R.string.purchase_failed);
	}
}
