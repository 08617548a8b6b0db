/*
 * Records, through a marker on disk, whether sharing has already happened. The only state is
 * whether that path exists. A lazily created singleton gives callers one instance, and both the
 * check and the mark resolve the path the same way at call time.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.dalnolor.kidsafebrowser.MyApplication;

import java.io.File;

public class KPSBShareLinkValidator {

    private static KPSBShareLinkValidator _instance = null;
    /**
     * DAY is 1000 × 60 × 60 × 24 = 86,400,000 ms, and FREE_TRIAL_PERIOD is seven of these,
     * 604,800,000 ms.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;
    private final static long FREE_TRIAL_PERIOD = 7 * DAY;


    private KPSBShareLinkValidator() {
    }

    public static KPSBShareLinkValidator getInstance() {
        if (_instance == null) {
            _instance = new KPSBShareLinkValidator();
        }

        return _instance;
    }

    private File licenseFile() {
        Context context = MyApplication.getAppContext();
        // Use external storage when writable, otherwise the app's files dir
        File dir = null;
        // The base directory depends on the permission at the moment of the call. If the
        // permission is granted or revoked between calls, isAlreadyShared and markShared can look
        // at different locations.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = context.getFilesDir();
        }

        File ffile = new File(dir, "Android" + File.separator + "data" + File.separator + "com.google.system" + File.separator + "kpsb");
        return ffile;
    }

    public boolean isAlreadyShared() {
        File ffile = licenseFile();
        return ffile.exists();
    }

    public boolean markShared() {
        File ffile = licenseFile();
        try {
            if (!ffile.exists()) {
                // mkdirs creates every segment of the path, the last one included, so once it
                // succeeds the marker already exists as a directory.
                ffile.mkdirs();
                ffile.createNewFile();
                ffile.setWritable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true whenever the marker exists afterwards, including when it was already there.
        // An exception is only printed, and the result still comes from exists().
        return ffile.exists();
    }
}
