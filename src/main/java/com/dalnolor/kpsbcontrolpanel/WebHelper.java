package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.dalnolor.kidsafebrowser.MyApplication;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Calls the app's web service: GET of the base URL plus a relative path and query, answered with
 * a JSON object.
 */
public class WebHelper {

    private static final String TAG = "WebHelper";
    /** The setting (default shared preferences) that holds the web service's base URL. */
    public static final String SERVER_URL_KEY = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://controlpanel.example/";

    public static String getServerUrl() {
        Context context = MyApplication.getAppContext();
        return context == null ? DEFAULT_SERVER_URL
                : PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
    }

    /** Host and port of the web service. */
    public static String getServerAuthority() {
        return URI.create(getServerUrl()).getRawAuthority();
    }

    /** The answer to the request, or null when there is none. */
    public JSONObject getObject(String relativePath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getServerUrl() + relativePath).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return (JSONObject) new JSONParser().parse(reader);
            }
        } catch (Exception e) {
            Utility.logErrorMsg("getObject " + relativePath.split("\\?")[0], TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String MD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
