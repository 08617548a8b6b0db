/*
 * Decides whether to show an update prompt on an activity and shows it. Its state lives in the
 * default shared preferences: a never-show flag, a remind-later flag and the time reminding
 * started. showUpdateDialog checks these in that order against the install date and launches the
 * dialog once the wait has passed. The dialog's buttons rewrite those keys, so each choice steers
 * later checks, and cancelling the dialog finishes the activity.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class UpdatePrompt {
	private static final String TAG = "UpdatePrompt";
	private static final String UPDATE_DONTSHOW = "update_dontshowagain";
    private static final String UPDATE_REMIND = "update_remindlater";
    private static final String UPDATE_DATE_REMINDSTART = "update_remind_start_date";
    
    private static final int DAYS_FIRST_PROMPT = 0;    // Days after install before the first update prompt
    /**
     * Seven days is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in the int
     * arithmetic used by the checks.
     */
    private static final int DAYS_BETWEEN_PROMPT = 7;
    
    /**
     * commit writes synchronously; removing both keys puts later checks back on the install-date
     * path.
     */
    private static void clearRemindPrefs(SharedPreferences.Editor editor) {
    	editor.remove(UPDATE_REMIND);
    	editor.remove(UPDATE_DATE_REMINDSTART);
		editor.commit();
	}
	
	private static void addRemindPrefs(SharedPreferences.Editor editor) {
		editor.putBoolean(UPDATE_REMIND,true);
	    editor.putLong(UPDATE_DATE_REMINDSTART, System.currentTimeMillis());
	    editor.commit();
	}
	
	private static void addDontShowPref(SharedPreferences.Editor editor) {
		editor.putBoolean(UPDATE_DONTSHOW,true);
		editor.commit();
	}
    
	/**
	 * Returns true whenever a wait has passed and launchUpdateDialog was called, even if the
	 * launch then failed, because that method catches and logs its own errors.
	 */
	protected static boolean showUpdateDialog(Activity activity) {
		boolean showDialog = false;
		try {
			 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			 boolean dontShow = prefs.getBoolean(UPDATE_DONTSHOW,false);
		    if (dontShow) {
		    	Utility.logMsg("showExitDialog:dontShow", TAG);
		    	return showDialog;
		    }
		    long appFirstLaunchDate = Utility.GetInstance().getInstalledDate(activity);
		    
		    long remindStartDate = prefs.getLong(UPDATE_DATE_REMINDSTART,0); 
			boolean remindLater = prefs.getBoolean(UPDATE_REMIND,false);
			if (remindLater) {
				Utility.logMsg("showExitDialog:remindLater", TAG);
				// A remind flag with no stored start time falls back to now, so the dialog is not
				// shown on this check.
				if ( remindStartDate == 0) {
					remindStartDate = System.currentTimeMillis();	
				}
				if ( System.currentTimeMillis() >= ( (DAYS_BETWEEN_PROMPT * 24 * 60 * 60 * 1000) + remindStartDate) ) {
					showDialog = true;
					Utility.logMsg("showShareDialog:RemindLaunchExitDialog", TAG);
					launchUpdateDialog(activity);
				}	
	    	} else {
	    		// With a zero first-prompt delay, any time at or after the install date qualifies,
	    		// so the prompt appears on each check until a button changes the prefs.
	    		if ( System.currentTimeMillis() >= ( (DAYS_FIRST_PROMPT * 24 * 60 * 60 * 1000) + appFirstLaunchDate)) {
	    			showDialog = true;
	    			Utility.logMsg("showShareDialog:FirstTimeLaunchExitDialog", TAG);
	    			launchUpdateDialog(activity);
	    		}
	    	}
		} catch(Exception ex) {
			Utility.logErrorMsg("launchShareDialog", TAG, ex);
		}
		
		return showDialog;
	}
	

	
	private static void launchUpdateDialog(final Activity activity) {
		try {
			Utility.logMsg("launchShareDialog", TAG);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor editor = prefs.edit();
			final Dialog dialog = new Dialog(activity);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog with back or an outside touch also closes the calling
					// activity.
					activity.finish();
				}
			});
			dialog.setTitle(R.string.updateAppTitle);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LinearLayout exitView = (LinearLayout) inflater.inflate(R.layout.update_dialog, null, false);
	        Button updateBtn = (Button) exitView.findViewById(R.id.updateBtn);
	        updateBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (editor != null) {
							// Reminders are cleared before the store is opened. If either step
							// throws, the never-show flag is set instead, and the dialog still
							// closes in finally.
							clearRemindPrefs(editor);
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getMarketURL(false))));
						}
					} catch (Exception e) {
						if (editor != null) {
							addDontShowPref(editor);
						}
					} finally
					 {
						dialog.dismiss();
					}
				}
			});
	        Button remindBtn = (Button) exitView.findViewById(R.id.remindbtn);
	        remindBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (editor != null) {
							// Clearing and then re-adding restarts the seven-day wait from the
							// current time.
							clearRemindPrefs(editor);
							addRemindPrefs(editor);
						}
					} catch (Exception e) {
						if (editor != null) {
							addDontShowPref(editor);
						}
					} finally
					 {
						dialog.dismiss();
					}
				}
			});
	        dialog.setContentView(exitView);
			dialog.show();
			Utility.logMsg("launchExitDialog:Shown", TAG);
		}catch(Exception ex) {
			Utility.logErrorMsg("launchExitDialog", TAG, ex);
		}
	}
}
