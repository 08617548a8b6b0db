/*
 * Wraps the DevicePolicyManager for this app's device-admin receiver component. It builds the
 * receiver's ComponentName once, can remove the app as an active admin, and asks the system
 * whether the app is active.
 */
package com.dalnolor.kidsafebrowser.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

public class KPAdminSettingHandler {
		
	private Context context;
	private static final String TAG = KPAdminSettingHandler.class
			.getSimpleName();
	private static final int REQUEST_CODE_ENABLE_ADMIN = 1;
	DevicePolicyManager mDPM;
	ComponentName kpDeviceAdminReceiver;

	private CheckBox _cbDeviceAdmin = null;

	private boolean mAdminActive = false;

	public KPAdminSettingHandler(Context context) {
		this.context = context;
		mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		kpDeviceAdminReceiver = new ComponentName(context,KPDeviceAdminReceiver.class);		
	}

	public ComponentName getKPDeviceAdminReceiver() {
		return kpDeviceAdminReceiver;
	}

	
	public void disableDeviceAdmin() {
		Log.d(TAG, "disableDeviceAdmin++");
		mDPM.removeActiveAdmin(kpDeviceAdminReceiver);
		mAdminActive = false;
	}

	/**
	 * Asks the system on every call rather than reading mAdminActive, so it also reflects admin
	 * changes made outside this object.
	 */
	public boolean isActiveAdmin() {
		return mDPM.isAdminActive(kpDeviceAdminReceiver); 
	}
}
