/*
 * Registers a new account from an email and a password typed twice, then links this device to it.
 * A tap validates the inputs on the UI thread and posts a runnable that starts GetDataTask. The
 * task shows a blocking progress dialog, calls the register endpoint and, if that returns no
 * error, calls connectDevice with the returned ak. onPostExecute reads the results left in the
 * task's fields and either shows an error dialog, or stores license days, device id, account flag
 * and credentials before opening MainActivity and finishing.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.simple.JSONObject;

public class NewAccountActivity extends Activity {

	private WebHelper web;
	private SharedPreferences settings;
	private EditText email;
	private EditText password;
	private EditText confirmPassword;
	private static final String TAG = "NewAccountActivity";
	Handler mHandler = new Handler();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread through mHandler; every tap that passes validation creates a new
	 * task, since an AsyncTask instance can execute only once.
	 */
	private Runnable getData = new Runnable() {
		public void run() {
			GetDataTask task = new GetDataTask();
			task.execute(0);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newaccount);
		web = new WebHelper();
		settings = getSharedPreferences("KPSB-Settings", Activity.MODE_PRIVATE);
		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);
		confirmPassword = (EditText)findViewById(R.id.confirmpassword);
		Button create = (Button) findViewById(R.id.login);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in order: email format, then matching passwords, then length.
				// Only the first failure is reported.
				if(WebHelper.isEmailValid(email.getText().toString())){
					if(!password.getText().toString().equals(confirmPassword.getText().toString()))
					{
						Toast.makeText(NewAccountActivity.this, getString(R.string.dialogpassword), Toast.LENGTH_LONG).show();
					}else{
						// Length is measured after trimming, so "  abc  " counts as 3 characters
						// and is rejected, while the untrimmed text is what gets sent.
						if(password.getText().toString().trim().length() < 6)
							Toast.makeText(NewAccountActivity.this, getString(R.string.password_length), Toast.LENGTH_LONG).show();
						else
							mHandler.post(getData);
					}
				}else{
					Toast.makeText(NewAccountActivity.this, getString(R.string.dialogemail), Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	@Override
	public void onResume() {
		super.onResume();
		Utility.trackThings(this.getLocalClassName(), getApplicationContext());
	}
	private class GetDataTask extends AsyncTask<Integer, Integer, Integer> {

		ProgressDialog dialog;
		boolean fail;
		/**
		 * Computed when the task is constructed on the UI thread, then reused for both requests
		 * and for the value stored on success.
		 */
		String deviceId = KPSBServerUtils.computeDeviceId(getApplicationContext());
		JSONObject jResult, dResult, lResult, sResult;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fail = false;
			dialog = new ProgressDialog(NewAccountActivity.this);
			dialog.setIndeterminate(true);
			// Not cancelable, so the form cannot be used while the requests are in flight.
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.waitmsg));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// Email and password are URL-encoded so characters such as & or + don't split the
				// query string.
				jResult = web.getObject("public_api/register/?s="+Utility.getSource(getApplicationContext())+"&l=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&p=" + URLEncoder.encode(password.getText().toString(), "UTF-8") +"&id="+deviceId+"&lang="+Utility.getLocale());
				// Only the error part is logged, the result carries the auth key
				Utility.logMsg("1st resgister result::"+(jResult == null ? null : jResult.get("error")), TAG);
			}catch(Exception ex){
				// If the encoded request throws, it is retried with the raw field values and
				// without the lang parameter.
				jResult = web.getObject("public_api/register/?s="+Utility.getSource(getApplicationContext())+"&l=" + email.getText().toString() + "&p=" + password.getText().toString() +"&id="+deviceId);
				Utility.logMsg("second resgister result::"+(jResult == null ? null : jResult.get("error")), TAG);
			}
			// A null reply sets fail. An error entry skips connectDevice entirely and is shown
			// later from jResult.
			if (jResult == null) {
				fail = true;
			} else if (jResult.get("error") == null) {
				dResult = (JSONObject) jResult.get("result");
				
				// Spaces in the product name become underscores, so "my phone" is sent as
				// "my_phone".
				lResult = web.getObject("api/connectDevice/?ak="+dResult.get("ak").toString()+"&id="+deviceId+"&name="+Build.PRODUCT.replace(" ", "_")+"&os=Android");
				Utility.logMsg("connect device result::"+(lResult == null ? null : lResult.get("error")), TAG);
				 if(lResult == null){
					fail = true;
				} else if(lResult.get("error") == null){
					sResult = (JSONObject) lResult.get("result");
				}
			} 
			return 0;
		}
		 
		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) { 
				dialog.dismiss(); 
			}
			// When fail is false, jResult is non-null, so the error check below always has a reply
			// to read.
			if (fail) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NewAccountActivity.this);
				builder.setTitle(getString(R.string.dialogerror));
				builder.setMessage(getString(R.string.dialognodata));
				builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
			           dialog.dismiss();
		                   }
		               });
				AlertDialog alert = builder.create();
				alert.show();
			} else if (jResult.get("error") != null) {
				
				dResult = (JSONObject) jResult.get("error");
				AlertDialog.Builder builder = new AlertDialog.Builder(NewAccountActivity.this);
				builder.setTitle(getString(R.string.dialogerror));
				builder.setMessage(dResult.get("message").toString());
				builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
			               dialog.dismiss();
		                   }
		               });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// success is compared as a string, so only a value that prints as "true" counts.
				if(sResult != null && sResult.get("success").toString().equals("true")){
					try {
						// License days come from the top-level license field of the register
						// reply; a missing or non-numeric value is ignored and the stored count
						// stays unchanged.
						int license_days = Integer.parseInt(jResult.get("license").toString());
						Utility.setLicenseDays(getApplicationContext(),license_days);
					 } catch (Exception ex) { }
					Utility.setDeviceId(getApplicationContext(), deviceId);
					Utility.setKPSBAccount(getApplicationContext(), true);
					MainActivity.ak = dResult.get("ak").toString();
					// Only an MD5 digest of the password is stored, together with the email and
					// ak.
					Utility.setKPSBAuthDetails(getApplicationContext(), email.getText().toString(),WebHelper.MD5(password.getText().toString()), MainActivity.ak);
					Intent intent = new Intent();
					intent.setClass(NewAccountActivity.this,MainActivity.class);
					startActivity(intent);
					// Finishing removes the registration screen from the back stack.
					finish();
				}else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewAccountActivity.this);
					builder.setTitle(getString(R.string.dialogerror));
					builder.setMessage(getString(R.string.connectfail));
					builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
				               dialog.dismiss();
			                   }
			               });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	public void showPrivacyPolicy(View v) {
		try { 
			// Any exception from showing the policy is swallowed, so the tap then does nothing.
			PrivacyPolicy.show(NewAccountActivity.this);
		} catch (Exception ex) {
		}
	}
	public void showLogin(View v) {
		try { 
			Intent intent = new Intent();
			intent.setClass(NewAccountActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception ex) {
		}
	}
	
}
