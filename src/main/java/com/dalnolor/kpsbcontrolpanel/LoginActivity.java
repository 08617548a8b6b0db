/*
 * Signs a user in by sending the email and an MD5 hash of the password to the server's getKey
 * endpoint, then registering this device through connectDevice using the returned ak. On its first
 * creation in a process it forwards to NewAccountActivity when no custom account is stored. A tap
 * on login with a valid email, or an AUTO_LOGIN intent extra with a stored account, starts
 * GetDataTask through the Handler. On success the header shrinks in an animation, and only when
 * that animation ends are the device id, account flag, password hash and auth details saved,
 * MainActivity.ak set and MainActivity started.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.simple.JSONObject;

public class LoginActivity extends Activity {
	 private static final String TAG = "LoginActivity";
	 	private EditText email;
	 	private EditText password;
	 	/**
	 	 * Static reference to the latest instance, assigned in onCreate.
	 	 */
	 	public static Activity thisActivity;
	 	private boolean autoLogin;
	 	private View headerView;
	 	
	 	private ResizeAnimation resizeAnimation;
	 	private WebHelper web;
	 	/**
	 	 * Static and read in onResume: while it is true, every resume of this screen starts
	 	 * MainActivity.
	 	 */
	 	public static boolean loggedIn;
	 	
	 	private SharedPreferences settings;
	 	
	 	public static final String AUTO_LOGIN_KEY = "AUTO_LOGIN";
	 	
	 	/**
	 	 * Static, so the redirect to account creation happens at most once per process; later
	 	 * creations show this screen.
	 	 */
	 	private static boolean userRedirectToRegister;
	 	
	 	@Override
	    public void onResume()
	    {
	        super.onResume();

	        try
	        {
	        	// Fills in the stored email and clears the password field on each resume; any
	        	// exception here is ignored.
	        	String loginEmail = Utility.getKPSBEmail(getApplicationContext());
	        	if(loginEmail != null) {
	        		email.setText(loginEmail);
	        	}
	        	if(password != null) {
	        		password.setText("");
	        	}
	        }catch(Exception ex){}
	        
	        if(loggedIn) {
	        	Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				startActivity(intent);            	
	        }
	        Utility.trackThings(this.getLocalClassName(), getApplicationContext());

	    }
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			
			// The redirect happens only once (see userRedirectToRegister) and only when no custom
			// account is flagged.
			if(!userRedirectToRegister && !Utility.useKPSBCustomAccount(getApplicationContext())) {
				userRedirectToRegister = true;
				Intent intent = new Intent();
				intent.setClass(this, NewAccountActivity.class);
				startActivity(intent);
				finish();
			}
			
			setContentView(R.layout.login);
			
			thisActivity = this;
			web = new WebHelper();
			settings = getSharedPreferences("KPSB-Settings", MODE_PRIVATE);
			
			email = (EditText)findViewById(R.id.email);
			password = (EditText)findViewById(R.id.password);
			headerView = findViewById(R.id.headerView);
			Button login = (Button)findViewById(R.id.login);
			TextView noAccount = (TextView)findViewById(R.id.noaccount);
			TextView forgotPassword = (TextView)findViewById(R.id.forgotpassword);
			login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The task starts only for a valid email; otherwise a toast is shown and
					// nothing is sent.
					if (WebHelper.isEmailValid(email.getText().toString())) {
						mHandler.post(getData);
					}
					else {
						Toast.makeText(LoginActivity.this, getString(R.string.dialogemail), Toast.LENGTH_LONG).show();
					}
				}
			});
			noAccount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, NewAccountActivity.class);
					startActivity(intent);
				}
			});
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Passes the typed email to ForgotPasswordActivity through its static field.
					ForgotPasswordActivity.loginScreenEmail = email.getText().toString();
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, ForgotPasswordActivity.class);
					startActivity(intent);
				}
			});
			try
			{
				Bundle b = getIntent().getExtras();
		        if(b != null)
				{
					// The extra defaults to false, and auto-login also needs a stored custom
					// account, so both must hold for the task to start here.
					autoLogin = b.getBoolean(AUTO_LOGIN_KEY, false);
					if(autoLogin && Utility.useKPSBCustomAccount(getApplicationContext()))
					{
						mHandler.post(getData);
					}
				}
			} catch(Exception ex) {
				Utility.logErrorMsg("Error reading auto login", TAG, ex);
			}
		}
	    
		
		Handler mHandler = new Handler();
		
		/**
		 * Posted to the Handler so each login attempt runs in a fresh GetDataTask.
		 */
		private Runnable getData = new Runnable() {
			
			@Override
			public void run() {
				new GetDataTask().execute(0);
			}
		};
		
		@Override
		public void onBackPressed() {
			// Back is ignored from the start of the success animation until onAnimationEnd clears
			// resizeAnimation.
			if(resizeAnimation == null)
			{
				super.onBackPressed();
			}
		}
		
		/**
		 * Any exception from showing the policy is ignored.
		 */
		public void showPrivacyPolicy(View v) {
			try {
				PrivacyPolicy.show(this);
			} catch(Exception ex) {}
		}

		private class GetDataTask extends AsyncTask<Integer, Integer, Integer> {
			boolean fail;
			JSONObject jResult;
			JSONObject dResult;
			JSONObject lResult;
			JSONObject sResult;
			
			/**
			 * Computed once when the task is created and reused for getKey, connectDevice and the
			 * saved device id.
			 */
			String deviceId=KPSBServerUtils.computeDeviceId(LoginActivity.this.getApplicationContext());
			
			ProgressDialog dialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				fail = false;
				dialog = new ProgressDialog(LoginActivity.this);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.waitmsg));
				dialog.show();
			}
			
			@Override
			protected Integer doInBackground(Integer... params) {
				String loginEmail = null;
				String loginPassword = null;
				
				try
				{
					// The email is URL-encoded as UTF-8 and the password sent as its MD5 hash; in
					// auto-login both are replaced by stored values, and the stored password is
					// sent as it is.
					loginEmail = URLEncoder.encode(email.getText().toString(), "UTF-8");
					loginPassword = WebHelper.MD5(password.getText().toString());
					
					if(autoLogin)
					{
						loginEmail = URLEncoder.encode(Utility.getKPSBEmail(getApplicationContext()), "UTF-8");
						loginPassword = Utility.getKPSBPassword(getApplicationContext());
					}
					jResult = web.getObject("public_api/getKey?l="+loginEmail+"&p="+loginPassword+"&id="+deviceId+"&lang="+Utility.getLocale());
				}
				catch(Exception e)
				{
					// If anything above throws, the request is sent again with the raw typed email
					// and the hashed typed password, and without the lang parameter.
					jResult = web.getObject("public_api/getKey?l="+email.getText().toString()+"&p="+WebHelper.MD5(password.getText().toString())+"&id="+deviceId);			
				}
				
				// connectDevice is only called when getKey returned no error; a null response from
				// either call sets fail.
				if (jResult == null) fail = true;
				else if (jResult.get("error") == null) {
					dResult = (JSONObject)jResult.get("result");	
					lResult = web.getObject("api/connectDevice/?ak="+dResult.get("ak").toString()+"&id="+deviceId+"&name="+getDeviceName()+"&os=Android");
					if (lResult == null) fail = true;
					else if (lResult.get("error") == null) {
						sResult = (JSONObject)lResult.get("result");
					}
				}
				return 0;
			}
			
			/**
			 * Spaces in the product name become underscores, so "my device" becomes "my_device".
			 */
			private String getDeviceName() {
			  return android.os.Build.PRODUCT.replace(" ", "_");
			}
			
		    
			
			@Override
			protected void onPostExecute(Integer result) {
				if (dialog.isShowing()) dialog.dismiss();
				// fail wins over everything else, so a network failure shows the generic no-data
				// message.
				if (fail) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				    builder.setTitle(getString(R.string.dialogerror));
				    builder.setMessage(getString(R.string.dialognodata));
				    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				   });
		            AlertDialog alert = builder.create();
		            alert.show();
				}
				else {
					// A getKey error is shown with the server's message text, which the error
					// object must contain.
					if (jResult.get("error") != null) {
						dResult = (JSONObject)jResult.get("error");
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					    builder.setTitle(getString(R.string.dialogerror));
					    builder.setMessage(dResult.get("message").toString());
					    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.dismiss();
					        }
					   });
			            AlertDialog alert = builder.create();
			            alert.show();
					}
					else if (sResult == null || !String.valueOf(sResult.get("success")).equals("true")) {
						// connectDevice returned an error or no result
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					    builder.setTitle(getString(R.string.dialogerror));
					    builder.setMessage(getString(R.string.connectfail));
					    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.dismiss();
					        }
					   });
			            AlertDialog alert = builder.create();
			            alert.show();
					}
					else {
						try
						{
							// The top-level license value is stored as a day count; if it is
							// missing or not a number, the step is skipped silently.
							int days = Integer.parseInt(jResult.get("license").toString());
							Utility.setLicenseDays(getApplicationContext(), days);
						}catch(Exception ex){}
						
						// Animates the header from its current width to the action bar height,
						// using the platform's medium animation duration.
						resizeAnimation = new ResizeAnimation(headerView, headerView.getWidth(), (int)getResources().getDimension(R.dimen.action_bar_default_height));
				    	resizeAnimation.setInterpolator(new AccelerateInterpolator());
				    	resizeAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
				    	resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
						
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
			
							@Override
							public void onAnimationEnd(Animation animation) {
								// Credentials are saved only after the animation ends; the typed
								// password's hash is stored under Hash even during auto-login.
								Utility.setDeviceId(getApplicationContext(), deviceId);
								Utility.setKPSBAccount(getApplicationContext(), true);
								SharedPreferences.Editor ed = settings.edit();
								ed.putString("Hash", WebHelper.MD5(password.getText().toString()));
								ed.commit();
								MainActivity.ak = dResult.get("ak").toString();
								// Auth details are written only for a manual login, since
								// auto-login already used the stored ones.
								if(!autoLogin) {
									Utility.setKPSBAuthDetails(getApplicationContext(), email.getText().toString(), WebHelper.MD5(password.getText().toString()), MainActivity.ak);
								}
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this, MainActivity.class);				
								startActivity(intent);
								finish();
								// Cleared so that onBackPressed works again.
								resizeAnimation = null;
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						});
						headerView.startAnimation(resizeAnimation);
						
						// Hides the form and the header while the header shrinks.
						findViewById(R.id.login_vg_form).setVisibility(View.INVISIBLE);
						findViewById(R.id.login_kpsb_header).setVisibility(View.INVISIBLE);
					}
				}
			}
		}
}
