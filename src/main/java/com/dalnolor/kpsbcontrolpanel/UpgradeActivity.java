/*
 * Routes the user to the store page where a license can be bought, and guards that path with the
 * Kids Place PIN when a child lock is on. onCreate first sends users without a custom account to
 * NewAccountActivity. onResume then either shows the PIN dialog or calls upgrade() directly.
 * upgrade() stops the running Kids Place service, then opens either a store-specific product
 * action or the market URL of the license package. passwordDialog holds the one PIN dialog on
 * screen, so onPause can close it; closing it also finishes the activity.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.kidsplace.sdk.KPUtility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeActivity extends Activity
{
	private static final String TAG = "UpgradeActivity";

	private Utility utility;

	private AlertDialog passwordDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Without a custom account there is nothing to upgrade, so the user is sent to create
			// one and this activity ends.
			if (!Utility.useKPSBCustomAccount(getApplicationContext()))

			{
				final Intent intent = new Intent();
				intent.setClass(this, NewAccountActivity.class);
				startActivity(intent);
				finish();
			}
		}
		catch (final Exception ex)
		{
			Utility.logErrorMsg("onCreate", TAG, ex);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utility.logMsg("onResume", TAG);
		// The PIN is only asked when the child lock setting is on and Kids Place reports a result
		// other than -1 for being installed; otherwise the store opens at once.
		if (Utility.getChildLockSetting(getApplicationContext())
				&& KPUtility.isKidsPlaceInstalled(getApplicationContext()) != -1)
		{
			showPasswordFields();
		}
		else
		{
			upgrade();
			finish();
		}
	}

	private void init()
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utility.logMsg("onDestroy", TAG);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Utility.logMsg("onPause", TAG);
		// Dismissing here fires the dismiss listener set in showPasswordFields, so leaving the
		// screen while the PIN prompt is open also finishes the activity.
		if (passwordDialog != null && passwordDialog.isShowing())
		{
			passwordDialog.dismiss();
			passwordDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	private void showPasswordFields()
	{
		// Builds a new dialog on each call, including each retry after a wrong PIN. The field then
		// points at the newest dialog, which is the one onPause and the timer close.
		passwordDialog = null;
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.enter_pin, null);

		alert.setTitle(R.string.pin_request);
		alert.setMessage(R.string.pin_message);

		final EditText input = (EditText) layout.findViewById(R.id.pin);
		// Phone input type gives a numeric keypad, and the password transformation masks the typed
		// digits.
		input.setInputType(InputType.TYPE_CLASS_PHONE);

		input.setTransformationMethod(PasswordTransformationMethod.getInstance());

		alert.setView(layout);

		final TextView pinHintText = (TextView) layout.findViewById(R.id.pin_hintTextView);
		pinHintText.setText(KPUtility.getPinHint(getApplicationContext()));

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				final String value = input.getText().toString();
				// A correct PIN goes on to the store. A wrong one shows a toast and opens a fresh
				// prompt.
				if (KPUtility.validatePin(getApplicationContext(), value))
				{
					upgrade();
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.incorrect_pin, Toast.LENGTH_SHORT).show();
					((AlertDialog) dialog).setOnDismissListener(null);
					showPasswordFields();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				finish();
			}
		});
		passwordDialog = alert.create();
		passwordDialog.getWindow().setGravity(Gravity.TOP);
		// When the PIN field gains focus, the soft keyboard is forced to stay visible for the
		// dialog window.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus && passwordDialog != null)
				{
					passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// Every dismissal ends the activity: Cancel, the back key, the timeout, or onPause.
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				finish();
			}
		});
		passwordDialog.show();

		// Close the PIN dialog automatically after 20 seconds
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					passwordDialog.dismiss();
				}
				catch (final Exception e)
				{

				}
				timer.cancel();
			}
		}, 20000);

	}

	protected Activity getActivity()
	{
		return this;
	}

	private void upgrade()
	{
		// The Kids Place service is stopped by its explicit component name before leaving for the
		// store. If that throws, the market app is whitelisted in Kids Place instead.
		if (KPUtility.isKidsPlaceRunning(this))
		{
			try
			{
				final Intent i = new Intent();
				i.setComponent(
						new ComponentName("com.dalnolor.kidsplace", "com.dalnolor.kidsplace.KidsPlaceService"));
				stopService(i);
			}
			catch (final Exception e)
			{
				Utility.logErrorMsg("error stopping KP Service", TAG);
				KPUtility.addAppToWhiteList(this, Utility.getMarketAppPackageName());
			}
		}
		String upgradeAppURI = null;
		try
		{
			Utility.trackThings("/upgradePage", this);
			upgradeAppURI = Utility.getMarketURL(false, "com.dalnolor.kidsafebrowser.license");

			// Market type 4 uses its own shop action, which takes a product code extra. Every
			// other market gets an ACTION_VIEW of the license package's market URL.
			if (Utility.APP_MARKET == 4)
			{
				final Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction("com.bn.sdk.shop.details");
				i.putExtra("product_details_ean", "2940043924179");
				startActivity(i);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(upgradeAppURI));
				startActivity(intent);
				// Flags the license to be evaluated again, so a purchase made in the store can
				// take effect after returning.
				GlobalDataHolder.setRevaluateLicense(true);
			}
		}
		catch (final Exception ex)
		{
			Utility.logErrorMsg("upgrade", TAG, ex);
		}
	}

	/**
	 * Returns true when at least one installed service answers the in-app billing bind action. An
	 * empty result, or any exception while querying, gives false.
	 */
	public static boolean isBillingAvailable(Context context)
	{
		boolean result = false;
		try
		{
			final PackageManager packageManager = context.getPackageManager();
			final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			final List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
			if (list.size() > 0)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}
}
