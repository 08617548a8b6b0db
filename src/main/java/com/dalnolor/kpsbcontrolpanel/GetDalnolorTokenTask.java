/*
 * Runs two server calls off the UI thread: it fetches a new token and then registers the device
 * id, both through KPSBServerUtils with the application context. Any exception is only logged, and
 * the task returns 0 either way, so its result cannot tell callers whether the calls succeeded.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dalnolor.kidsafebrowser.MyApplication;

import org.json.simple.JSONObject;

/**
 * 
 * AsyncTask Class that does not interfere with the UI Thread. This task
 * requests a new token from the server and registers the device id.
 *
 */
public class GetDalnolorTokenTask extends AsyncTask<Integer, Integer, Integer>
{

	private static final String TAG = "SaveToServerTask";
	private SharedPreferences settings;
	private Activity activity;
	private Context context;
	private WebHelper web;
	JSONObject jResult;
	JSONObject dResult;
	boolean fail;
	String deviceId;

	/**
	 * GetDalnoLorTokenTask constructor
	 */
	public GetDalnolorTokenTask() {
		// The application context is taken at construction, so the task keeps no reference to an
		// Activity.
		context = MyApplication.getAppContext();
	}

	@Override
	protected Integer doInBackground(Integer... arg)
	{
		Utility.logMsg("SaveToServerTask::doInBackground", TAG);
		try{
			web = new WebHelper();			
			// Both calls share one try block, so if the token request throws, device registration
			// is skipped for this run.
			KPSBServerUtils.getNewToken(context);
			KPSBServerUtils.registerDeviceId(context);
		}
		catch(Exception e){
			try{
				Utility.logErrorMsg("GetDalnolorTokenTask", TAG, e);
			}
			catch(Exception e1){
				Utility.logErrorMsg("GetDalnolorTokenTask", TAG, e1);
			}
		}
		return 0;
	}

	protected void onProgressUpdate(Integer... progress)
	{
	}

	protected void onPostExecute(Integer result)
	{
	}

	@Override
	protected void onCancelled()
	{
	}

}
