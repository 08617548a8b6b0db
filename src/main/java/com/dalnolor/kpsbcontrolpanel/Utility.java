package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import org.acra.ErrorReporter;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Utility {

    public static final String LICENSE_PACKAGE = "com.dalnolor.kidsafebrowser.license";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_LICENCED_VERSION = "licenced.version";

    private static Utility instance;
    private static File logFolder;

    public static synchronized Utility GetInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setLogFolder(Context context) {
        logFolder = new File(context.getFilesDir(), "logs");
        logFolder.mkdirs();
    }

    /**
     * Records the store the app was installed from, "unknown" when the installer is not known.
     */
    public static void setSource(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        prefs(context).edit().putString(KEY_SOURCE, installer == null ? "unknown" : installer).apply();
    }

    /**
     * Licensed when the licence-key app is installed; the result is stored as the licensed-version flag.
     */
    public static boolean checkForLicense(Context context) {
        boolean licensed;
        try {
            context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
            licensed = true;
        } catch (PackageManager.NameNotFoundException e) {
            licensed = false;
        }
        setLicencedVersion(context, licensed);
        return licensed;
    }

    public static void setLicencedVersion(Context context, boolean licenced) {
        prefs(context).edit().putBoolean(KEY_LICENCED_VERSION, licenced).apply();
    }

    public static void logMsg(String msg, String tag) {
        com.dalnolor.library.utils.Utility.logMsg(msg, tag);
    }

    public static void logErrorMsg(String msg, String tag) {
        logErrorMsg(msg, tag, null);
    }

    public static void logErrorMsg(String msg, String tag, Throwable e) {
        Log.e(tag, msg, e);
        if (logFolder == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(logFolder, "errors.log"), true)) {
            writer.write(new Date() + " " + tag + ": " + msg + (e == null ? "" : " :: " + Log.getStackTraceString(e)) + "\n");
        } catch (Exception ignored) {
            // Logging must never throw.
        }
    }

    public static void logErrorMsg(String msg, String tag, Exception e, boolean report) {
        logErrorMsg(msg, tag, e);
        if (report && e != null) {
            ErrorReporter.getInstance().handleSilentException(e);
        }
    }
}
