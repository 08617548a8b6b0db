/*
 * Builds the parental control settings screen from an XML resource and wires two preference
 * clicks: one opens the control panel login activity, the other requests or revokes device admin
 * rights. When a custom control panel account is in use and the child lock is not enforced, a
 * password dialog gates the screen, and a wrong password, Cancel or back press finishes the host
 * activity. The passwordDialog field stays non-null until a correct password is entered, which is
 * how onPause and onResume know to hide and reshow the pending prompt. onResume also resyncs the
 * admin checkbox with the real admin state.
 */
package com.dalnolor.kidsafebrowser.ui.preferences;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnolor.kidsafebrowser.Const;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.admin.KPAdminSettingHandler;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;
import com.dalnolor.kpsbcontrolpanel.LoginActivity;
import com.dalnolor.kpsbcontrolpanel.Utility;

/**
 * Fragment for parental control setting.<BR>
 */
public class ParentalControlPreferencesFragment extends PreferenceFragmentCompat {


	private KPAdminSettingHandler kpAdminSettingHandler;

	private AlertDialog passwordDialog;

	private CheckBoxPreference mCheckBoxPref;

	private static final int REQUEST_CODE_ENABLE_ADMIN = 1;

	/** The preferences are added in onCreate. */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			addPreferencesFromResource(R.xml.preferences_parental_control);
			initwebContentFiltering();
			// The handler must exist before onResume reads isActiveAdmin and before the admin
			// preference can be clicked.
			kpAdminSettingHandler = new KPAdminSettingHandler(getActivity().getApplicationContext());
			initAdminSettingHandler();

			// onResume dereferences this field unguarded, so the lookup must succeed here.
			mCheckBoxPref = (CheckBoxPreference) findPreference("PREFERENCE_ENABLE_DEVICE_ADMIN");
			if (Utility.useKPSBCustomAccount(getApplicationContext()) && !Utility.enforceChildLock(getActivity())) {
				showKPSBPasswordPrompt();
			}
		}

		catch (Exception e) {

		}
	}

	private void initAdminSettingHandler() {
		// This is the same CheckBoxPreference stored in mCheckBoxPref; its checked state has
		// already toggled when the click listener runs, so it holds the state the user asked for.
		Preference blockKPInstall = findPreference("PREFERENCE_ENABLE_DEVICE_ADMIN");
		blockKPInstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				handleBlockKPInstallSettingChnage();
				// Returning true marks the click as handled.
				return true;
			}

		});
	}

	private void initwebContentFiltering() {
		Preference webFilterContent = findPreference("PREFERENCE_WEB_CONTENT_FILTERING");
		webFilterContent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				showNativeClientWebContentFilteringPage();
				return true;
			}

		});
	}

	/**
	 * Opens the control panel login screen with automatic login.
	 */
	private void showNativeClientWebContentFilteringPage() {
		Intent parentalControl = new Intent(getActivity().getBaseContext(), LoginActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("AUTO_LOGIN", true);
		parentalControl.putExtras(b);
		startActivity(parentalControl);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager mLocalBroadcastManager =
				LocalBroadcastManager.getInstance(getActivity());

		// Sent on every pause so that receivers of this action reload the whitelist after settings
		// may have changed.
		mLocalBroadcastManager.sendBroadcast(new Intent(Const.REFRESH_WHITELIST));
		// Dismiss before the activity goes away so the dialog window is not leaked. The reference
		// is kept, so that onResume shows the prompt again.
		if (passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Utility.trackThings("ParentalControlPreferences", getApplicationContext());
		// The box shows whether the browser is admin, also after the user declined the request.
		mCheckBoxPref.setChecked(kpAdminSettingHandler.isActiveAdmin());
		// A non-null reference means the password has not been accepted yet.
		if (passwordDialog != null && !passwordDialog.isShowing()) {
			passwordDialog.show();
		}
	}

	// ============================================================================================================
	// Admin
	// setting=============================================================================================================

	private void handleBlockKPInstallSettingChnage() {


		try {
			// Checked asks the system to grant admin rights through its own screen; unchecked
			// revokes them at once without confirmation.
			if (mCheckBoxPref != null && mCheckBoxPref.isChecked()) {
				enableDeviceAdmin();
			} else {
				kpAdminSettingHandler.disableDeviceAdmin();
			}
		} catch (Exception e) {

		}
	}


	public void enableDeviceAdmin() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// The receiver component identifies which admin is being added, and the explanation text
		// appears on the system confirmation screen.
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, kpAdminSettingHandler.getKPDeviceAdminReceiver());
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_info_text));
		startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
	}


	private void showKPSBPasswordPrompt() {
		try {
			// Cleared first so that, if building the dialog throws, no stale dialog is reshown by
			// onResume.
			passwordDialog = null;
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			LayoutInflater factory = (LayoutInflater) getApplicationContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the dialog supplies the container via setView.
			final View layout = factory.inflate(R.layout.enter_kpsb_pw, null);
			alert.setTitle(R.string.kpsb_password_prompt_title);
			alert.setMessage(R.string.kpsb_password_prompt_msg);
			final EditText input = (EditText) layout.findViewById(R.id.pin);
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			alert.setView(layout);

			alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					String value = input.getText().toString();
					// On success the reference is cleared so onResume no longer reshows the
					// prompt; on failure the whole activity closes and a toast reports the wrong
					// password.
					if (value != null && KPSBServerUtils.authenticate(value, getApplicationContext())) {
						passwordDialog = null;
						return;
					} else {
						closeFragment();
						Toast.makeText(getApplicationContext(), R.string.incorrect_kpsb_pw, Toast.LENGTH_SHORT).show();
					}

				}
			});

			alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (dialog != null) {
						closeFragment();
						dialog.dismiss();
					}

				}
			});

			// A back press cancels instead of clicking a button, so it also ends the screen just
			// as Cancel does.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeFragment();
				}
			});

			passwordDialog = alert.create();
			// Places the prompt at the top of the window.
			passwordDialog.getWindow().setGravity(Gravity.TOP);
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (passwordDialog != null) {
							// Forces the soft keyboard to show once the password field gains
							// focus.
							passwordDialog.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				}
			});

			passwordDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Requires the fragment to be attached; getActivity returns null otherwise and this throws.
	 */
	private Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	private void closeFragment() {
		// Finishes the entire host activity, not only this fragment.
		getActivity().finish();
	}
}
