/*
 * Decides whether to warn the user that the license is close to expiring, and refreshes license
 * data from the server in the background. A License arrives either through registerActualLicense
 * or from LicenseChecker after checkLicense or apply1YearLicense. Both paths store it in mLicense
 * and call showMessage at most once per calendar day. showMessage posts a status-bar notification
 * and an alert when 0 to 7 days remain, then saves today's date in the default shared preferences
 * so shownToday blocks repeats. A null license or one with negative days clears the notification
 * instead.
 */
package com.dalnolor.kpsbcontrolpanel.validator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.R;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.validator.types.License;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValidationManager
{

	private static final String TAG = "ValidationManager";

	private static String VOUCHER_ID_UNLIMITED = "lexibook1Yr";
	private static String VOUCHER_CODE_UNLIMITED = "LEXIBOOK-FOR-1-YEAR";
	private static final String VOUCHER_ID_1YEAR = "com.dalnolor.kpsb.android.1yearLicense";
	private static final String VOUCHER_CODE_1YEAR = "ANDROID-1-YEAR-INAPP";
	/**
	 * Static and mutable, so after apply1YearLicense every later check by any instance sends the
	 * 1-year voucher for the rest of the process.
	 */
	private static String VOUCHER_ID = VOUCHER_ID_UNLIMITED;
	private static String VOUCHER_CODE = VOUCHER_CODE_UNLIMITED;
	private static final String SHOW_LICENSE_DATE = "SHOW_LICENSE_DATE";
	/**
	 * The pattern holds only the date, so any two times on the same day format to the same string,
	 * and string equality means "same day".
	 */
	private static DateFormat sDF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/**
	 * Held weakly so the manager does not keep the Context alive; getContext can return null once
	 * it is collected.
	 */
	private final WeakReference<Context> wrContext;
	private final ValidationNotificationManager notifMgr;
	
	/**
	 * Kept so showMessage does not open a second dialog while one is still visible.
	 */
	private AlertDialog mExpirationAlert = null;
	private License mLicense = null;

	public ValidationManager(Context context)
	{
		this.wrContext = new WeakReference<Context>(context);
		this.notifMgr = new ValidationNotificationManager(context);
	}

	public void checkLicense()
	{
		LicenseChecker t = new LicenseChecker();
		t.execute();
	}

	public void apply1YearLicense()
	{
		VOUCHER_ID = VOUCHER_ID_1YEAR;
		VOUCHER_CODE = VOUCHER_CODE_1YEAR;

		LicenseChecker t = new LicenseChecker();
		t.execute();
	}
	
	public void registerActualLicense(License actualLicense)
	{
		// Days of 0 or more count as registered; null or the License default of -1 means there is
		// no license.
		final boolean deviceRegistered = (actualLicense != null && actualLicense.getDays() >= 0);
		if (deviceRegistered)
		{
			// Refresh license info when it is close to expiring
			if (actualLicense.getDays() < 32)
			{
				// For example, 31 days triggers a server refresh and 32 does not; the refresh runs
				// only when the licensed-version flag is set.
				if (Utility.isLicencedVersion(getContext()))
					checkLicense();
			}
			// Compares today with the stored date the alert was last shown.
			if(!shownToday())
			{
				this.mLicense = actualLicense;
				showMessage();
			}
			// Tracked on every call, whether or not the daily alert was shown.
			if (actualLicense.getDays() <= 0)
				Utility.trackThings("Expired License", getContext());
		}
		else
		{
			notifMgr.clearNotification();
		}
	}
	
	public boolean appLicensed()
	{
		return Utility.checkForLicense(getContext());
	}

	private static boolean licenseShownToday(Context context, License _license)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String d = prefs.getString(SHOW_LICENSE_DATE, "empty");
		Date dd = _license.getDLM();
		if(dd == null)
			return false;
		String dt = sDF.format(dd);
		return d.equals(dt);
	}

	private void showMessage()
	{
		try
		{
			final boolean showing = mExpirationAlert != null && mExpirationAlert.isShowing();
			final boolean licensed = mLicense != null && mLicense.getDays() >= 0;

			// For example, 7 remaining days shows the alert and 8 does not.
			if (!showing && getContext() != null && licensed && mLicense.getDays() <= 7)
			{
				// update the status bar
				final String notifMsg = String.format(getContext().getString(R.string.msg_expire_notification), mLicense.daysString());
				notifMgr.updateNotificationMessage(notifMsg);

				// show the alert
				mExpirationAlert = new AlertDialog.Builder(getContext()).setTitle(R.string.header_expire)
						.setMessage(notifMsg)
						.setNegativeButton(R.string.label_continue, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// nothing
							}
						}).setPositiveButton(R.string.label_purchase, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// buy
								Utility.upgrade(getContext());
								// The purchase button starts the upgrade flow before closing the
								// dialog; the continue button only closes it.
								dialog.cancel();
							}
						}).show();
				// remember that the alert was shown today
				markShowedToday();

			}
		}
		catch (Exception ex)
		{
			// An exception thrown before markShowedToday leaves the date unsaved, so the next call
			// tries again.
			Utility.logErrorMsg("showMessage", TAG, ex);
		}
	}

	private void markShowedToday()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putString(SHOW_LICENSE_DATE, sDF.format(new Date())).commit();
	}

	private boolean shownToday()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The default "empty" never matches a formatted date, so a first run counts as not shown
		// yet.
		String d = prefs.getString(SHOW_LICENSE_DATE, "empty");
		String dt = sDF.format(new Date());
		return d.equals(dt);
	}
	
	private Context getContext()
	{
		return wrContext == null ? null : wrContext.get();
	}
	
	/**
	 * Runs the server calls off the main thread; onPostExecute then handles the result on the UI
	 * thread.
	 */
	private class LicenseChecker extends AsyncTask<Void, Void, License>
	{

		@Override
		protected License doInBackground(Void... params)
		{
			boolean isAllowed = KPSBServerUtils.Licensing.notifyServerLicense(ValidationManager.this.getContext(), VOUCHER_ID, VOUCHER_CODE);
			// Only the unlimited voucher updates the licensed-version flag; the 1-year voucher
			// leaves it unchanged.
			if (VOUCHER_ID.equals(VOUCHER_ID_UNLIMITED))
				Utility.setLicencedVersion(getContext(), isAllowed);
			return KPSBServerUtils.Licensing.getLicense(ValidationManager.this.getContext());
		}
		
		@Override
		protected void onPostExecute(License result)
		{
			// Same rule as registerActualLicense, but without a new refresh, so a refresh started
			// there cannot start another.
			final boolean deviceRegistered = (result != null && result.getDays() >= 0);
			if (deviceRegistered)
			{
				ValidationManager.this.mLicense = result;
				if(!shownToday())
					showMessage();
			}
			else
			{
				notifMgr.clearNotification();
			}
		}
	}

}
