/*
 * Reacts to broadcasts whose data URI names a package. When the package name equals the license
 * package, it calls Utility.checkForLicense and logs the install. Any exception, such as a missing
 * data URI, is caught and logged.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
	private static final String TAG = "InstallReceiver";

	private Context ctxt;
	  @Override
	  public void onReceive(Context context, Intent intent) {
	      try
	      {
	      	String action = intent.getAction();
	      	// For a data URI of "package:com.example.app", getSchemeSpecificPart returns
	      	// "com.example.app".
	      	String packageName = intent.getData().getSchemeSpecificPart();
	      	if((packageName != null )&&(packageName.equals("com.dalnolor.kidsafebrowser.license")))
	      	{
	      		Utility.checkForLicense(context);
	      		Utility.logMsg("package installled: "+packageName, TAG);
	      	}
	      	
	      }
	      catch(Exception ex)
	      {
	      	 Utility.logErrorMsg("onReceive", TAG, ex);
	      }
	      
	  }
}
