/*
 * Receives device-admin lifecycle broadcasts and logs each one through Utility. Only a disable
 * request acts: it calls lockNow before answering.
 */
package com.dalnolor.kidsafebrowser.admin;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnolor.kpsbcontrolpanel.Utility;

@SuppressLint("NewApi")
public class KPDeviceAdminReceiver extends DeviceAdminReceiver
{
	private static final String TAG = "KPDeviceAdminReceiver";
	@Override
	public void onEnabled(Context context, Intent intent) 
	{	  
		Utility.logMsg("onEnabled++ Device Admin enabled", TAG);		  
	}

	/**
	 * Returning null gives the system no warning text to show in the disable confirmation; lockNow
	 * is called before this returns.
	 */
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) 
	{
		Utility.logMsg("onDisableRequested", TAG);
		FroyoSupport.getInstance(context).lockNow();
	    return null;
	}

	@Override
	public void onDisabled(Context context, Intent intent) 
	{
		Utility.logMsg("onDisabled++ Device Admin disabled", TAG);
	}
	
	@Override
	public void onPasswordChanged(Context context, Intent intent) 
	{
		Utility.logMsg("onPasswordChanged++", TAG);		
	}
    
	@Override
	public void onPasswordSucceeded(Context context, Intent intent) 
	{
		Utility.logMsg("onPasswordSucceeded++", TAG);
		
	}
}
