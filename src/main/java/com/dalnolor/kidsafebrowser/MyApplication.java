/*
 * Application subclass that sets up process-wide services at startup. It relaxes StrictMode and
 * starts ACRA crash reporting as the annotation configures it. It then installs the crash handler,
 * prepares Utility's logging and licence check, listens for package installs and starts a remote
 * config fetch. The saved application context is exposed through getAppContext for code that has
 * no Context of its own. Exceptions from the ACRA step and from the later setup block are caught
 * and dropped, so a failing call skips the rest of its block without stopping startup.
 */
package com.dalnolor.kidsafebrowser;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;

import com.dalnolor.kpsbcontrolpanel.InstallReceiver;
import com.dalnolor.kpsbcontrolpanel.RemoteConfigFetcher;
import com.dalnolor.kpsbcontrolpanel.Utility;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * NOTIFICATION mode asks the user through a status-bar notification and a dialog built from these
 * string and icon resources, then posts reports to the form URI with basic authentication.
 */
@ReportsCrashes(formKey = "", 
				formUri = "https://reports.example/submit.php",
		resToastText = R.string.crash_toast_text,
		resNotifTickerText = R.string.crash_notif_ticker_text, resNotifTitle = R.string.crash_notif_title, resNotifText = R.string.crash_notif_text, resNotifIcon = android.R.drawable.stat_notify_error,
		resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		mode = ReportingInteractionMode.NOTIFICATION, formUriBasicAuthLogin="ACRA_LOGIN",
		formUriBasicAuthPassword="ACRA_PASSWORD"
		)
public class MyApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		// StrictMode exists from Gingerbread on; above that level the calling thread's policy is
		// replaced by one that permits every operation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
		}

		try
		{
			ACRA.init(this);
		}
		catch(Exception e)
		{
				
		}
		
		super.onCreate();
		try
		{
			// Saved before the calls below, since Utility.setSource reads it back through
			// getAppContext.
			appContext = getApplicationContext();
			
			// Only the current thread gets this handler; other threads keep the process default.
			Thread
	        .currentThread()
	        .setUncaughtExceptionHandler(
	                new KidsPlaceUnCaughtExceptionHandler(
	                        getApplicationContext()));
			Utility.setLogFolder(getApplicationContext());
			Utility.setSource(getAppContext());
			Utility.checkForLicense(getApplicationContext());
			// Installing the licence app later re-runs the licence check.
			IntentFilter installs = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs this
			// scheme to match them.
			installs.addDataScheme("package");
			registerReceiver(new InstallReceiver(), installs);
			new RemoteConfigFetcher().fetch();
		}
		catch(Exception ex)
		{
			
		}

	}

	public static Context getAppContext() {
		return appContext;
	}
}
