/*
 * Talks to the app's server over plain HTTP GET using Apache HttpClient with a 3 second connect
 * timeout. isInternetOn checks the active network. promptForUpdate sends app and device details
 * and reports whether the reply asks for an upgrade prompt, and cachePromoContent fetches a promo
 * page. Every failure is logged and turned into false or a silent return.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CommunicationManager {
	private static final String KIDSPLACE_SERVER = "www.vendor.example";
	private static String PATH = "/kidsplace_controller.php";
    private static final String TAG = "CommunicationManager";

	/**
	 * True only when the active network is connected or connecting; no network or any exception
	 * gives false.
	 */
	protected static boolean isInternetOn(Context ctxt) {

		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                connected = true;
            }
		} catch (Exception ex) {
			Utility.logErrorMsg("isInternetOn", TAG, ex);
	
		}
		
		return connected;

	}

	// Asks the server whether the update prompt should be shown
	public static boolean promptForUpdate(Context ctxt) {
		// Stays null if building the URI fails, which skips the request and returns false.
		String request = null;
		try {
			String query = "operation=UpdateCheck&market=" + Utility.APP_MARKET + "&app=kidsSafeBrowser&source=" + Utility.getSource(ctxt) + "&current_version=" + Utility.getCurrentAppVersionFromPkg(ctxt);
            // Device details are optional; if adding them fails, the query is sent without them.
            try 
            {
            query +="&device_model="+ Build.MODEL + "&android_version=" + Build.VERSION.SDK_INT;
            }catch(Exception ex1){
    			Utility.logErrorMsg("promptForUpdate", TAG, ex1);
            }
			// The multi-argument URI constructor quotes illegal characters in the query and
			// toASCIIString escapes non-ASCII ones, e.g. a space in Build.MODEL becomes %20.
			URI uri = new URI("http", WebHelper.getServerAuthority(), PATH, query, null);
			request = uri.toASCIIString();

		} catch (Exception ex) {
			Utility.logErrorMsg("promptForUpdate", TAG, ex);
		}

		if (request != null) {
			try {
				HttpGet httpGet = new HttpGet(request);
				DefaultHttpClient httpClient = getHttpClient();
				HttpResponse response = httpClient.execute(httpGet);

				Utility.logMsg("Status Code: " + response.getStatusLine().getStatusCode(), TAG);
				// Only a 200 reply whose body contains the exact text displayUpgradePrompt=true
				// returns true.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null) {
						String serverResponse = EntityUtils.toString(responseEntity);
						if(serverResponse!=null &&
						serverResponse.contains("displayUpgradePrompt=true")){
							return true;
						}
					}
				}
			} catch (Exception ex) {
				Utility.logErrorMsg("promptForUpdate", TAG, ex);
			}
		}

		return false;
	}
	public static void cachePromoContent(Context applicationContext) {
		String request = null;
		try {
			// The host is fixed here, unlike promptForUpdate, which asks WebHelper for it.
			URI uri = new URI("http", KIDSPLACE_SERVER, "/promo.html", null, null);
			request = uri.toASCIIString();
		} catch (Exception ex) {
			Utility.logErrorMsg("displayPromoOnExit:device_information", TAG, ex);
		}
		if (request == null) {
			return;
		}

		try {
			HttpGet httpGet = new HttpGet(request);

			DefaultHttpClient httpClient = getHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			Utility.logMsg("Status Code: " + response.getStatusLine().getStatusCode(), TAG);
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					// The body is read in full, but its text is neither returned nor stored by
					// this method.
					EntityUtils.toString(responseEntity);
				}
			}
		} catch (Exception ex) {
			Utility.logErrorMsg("cachePromoContent", TAG, ex);
		}
	}

	/**
	 * Only the connect timeout is set; no socket read timeout is set here.
	 */
	private static DefaultHttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		return new DefaultHttpClient(httpParameters);
	}

}
