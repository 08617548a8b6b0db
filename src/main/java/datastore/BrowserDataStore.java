package datastore;

import android.content.Context;

import com.dalnolor.kidsplace.sdk.KPUtility;

/**
 * The browser's data about the device.
 */
public class BrowserDataStore {

    /** Lets the package through the Kids Place child lock. */
    public static void allowPackage(Context context, String packageName) {
        KPUtility.addAppToWhiteList(context, packageName);
    }
}
