/*
 * Checks a password in the background by asking the server's getKey endpoint with the stored
 * email, the password's MD5 hash and a device id. It saves that hash locally only when the reply
 * carries no error entry. Failures are only logged, and the task's result is always null.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.simple.JSONObject;

public class AutoValidatePasswordAsyncTask extends AsyncTask<Void, Void, Void> {

	private String password;
	private Context ctxt;
	private static final String TAG="KPSBAutoAuthAsyncTask";
	public AutoValidatePasswordAsyncTask(Context ctxt, String password) {
		this.password = password;
		this.ctxt = ctxt;
	}
	

	@Override
	protected Void doInBackground(Void... params) {
		// Stays null when the request throws, which skips the save below.
		JSONObject jResult = null;
		String deviceId = KPSBServerUtils.computeDeviceId(ctxt);
		String email = Utility.getKPSBEmail(ctxt);
		try {
			WebHelper web = new WebHelper();
        	try {
        		String loginEmail = URLEncoder.encode(email, "UTF-8");
        		String loginPassword = WebHelper.MD5(password);
        		jResult = web.getObject("public_api/getKey?l=" + loginEmail + "&p=" + loginPassword +
						"&id=" + deviceId + "&lang="+Utility.getLocale() );
        	} catch (Exception e) {
        		Utility.logErrorMsg("authenticate", TAG, e);
        	}
        	
        	// A null reply, or one with an error key, leaves the stored password unchanged.
        	if((jResult != null) && (jResult.get("error") == null) ) {
        		Utility.SetKPSBPassowrd(ctxt,WebHelper.MD5(password));
        	}
		} catch (Exception ex) {
			Utility.logErrorMsg("authenticate", TAG, ex);	
		}
		return null;
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	protected void onPostExecute(Boolean result) {

	}

	@Override
	protected void onCancelled() {

	}

}
