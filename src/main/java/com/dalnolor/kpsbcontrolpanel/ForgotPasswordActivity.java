/*
 * Asks for an email address and requests a password reminder from the server. The button first
 * checks the address with WebHelper.isEmailValid, then posts a Runnable that starts an AsyncTask.
 * The task calls the remind endpoint with the encoded email and the locale, and the response
 * decides which dialog is shown. If the static loginScreenEmail is non-null when the screen is
 * created, it fills the email field.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.simple.JSONObject;

public class ForgotPasswordActivity extends Activity
{
	private SharedPreferences settings; 
	Handler mHandler = new Handler();
	private EditText email;
	private WebHelper web;
		
	/**
	 * Read once in onCreate, after the views are set up. A non-null value replaces the text of the
	 * email field.
	 */
	public static String loginScreenEmail;

	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);

		web = new WebHelper();
		
		settings = this.getSharedPreferences("KPSB-Settings", Context.MODE_PRIVATE);
		
		email = (EditText)findViewById(R.id.email);
		Button loginButton = (Button)findViewById(R.id.login);

		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An invalid address shows a toast and returns early, so no request is sent.
				if(!WebHelper.isEmailValid(email.getText().toString()))
				{
					Toast.makeText(ForgotPasswordActivity.this, getString(R.string.dialogemail), Toast.LENGTH_LONG).show();
					return;
				}
				
				mHandler.post(getData);
			}
		});
		
		if(loginScreenEmail != null)
		{
			email.setText(loginScreenEmail);
		}
	}
	
	private Runnable getData = new Runnable()
	{
		public void run()
		{
			new GetDataTask().execute(0);
		}
	};
	
	private class GetDataTask extends AsyncTask<Integer, Integer, Integer>
	{
		ProgressDialog dialog;
		JSONObject jResult;
		JSONObject dResult;
		boolean fail;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			fail = false;
			dialog = new ProgressDialog(ForgotPasswordActivity.this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.waitmsg));
			dialog.show();
		}
		
		protected Integer doInBackground(Integer... params)
		{	
			try 
			{
				jResult = web.getObject("public_api/remind?email=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&lang=" + Utility.getLocale());					
			} catch (Exception e) 
            {
				// If encoding throws, the request is sent again with the raw email and without the
				// lang parameter.
				jResult = web.getObject("public_api/remind?email="+ email.getText().toString());
			}
			
			// A null response sets fail. Otherwise dResult takes the "result" object only when
			// there is no "error" key.
			if(jResult == null)
			{
			     fail = true;
			}
			else
			{
				if(jResult.get("error") == null)
				{
					dResult  = (JSONObject)jResult.get("result");
				}
			}
			return 0;
		}
		
		protected void onPostExecute(final Integer result)
		{
			if(dialog.isShowing())
				dialog.dismiss();
			
			// With no response at all, a generic no-data error dialog is shown.
			if(fail)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
				builder.setTitle(getString(R.string.dialogerror));
				builder.setMessage(getString(R.string.dialognodata));
				builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
	    		});

				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				// Both server outcomes show the "message" value of dResult. An error response uses
				// the error title and takes dResult from "error". A success uses an empty title
				// and keeps dResult from "result".
				AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
				
				if(jResult.get("error") != null)
				{
					dResult  = (JSONObject)jResult.get("error");
					builder.setTitle(getString(R.string.dialogerror));
				}
				else
					builder.setTitle("");
				
				builder.setMessage(dResult.get("message").toString());

				builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
	    		});

				AlertDialog alert = builder.create();
				alert.show();
			
			}
		}
	}
}
