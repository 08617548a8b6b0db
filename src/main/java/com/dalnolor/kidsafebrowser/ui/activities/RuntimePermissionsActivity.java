/*
 * Lets subclasses request runtime permissions with a callback for each request instead of
 * overriding onRequestPermissionsResult. requestPermissionsWithCallback stores the callback under
 * its request code, and the result handler runs the matching callback once and then removes it.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

public abstract class RuntimePermissionsActivity extends FragmentActivity {
    /**
     * Keyed by request code; reusing a code before its result arrives replaces the earlier
     * callback, which then never runs.
     */
    private final SparseArray<PermissionResultCallback> callbacks = new SparseArray<>();

    public void requestPermissionsWithCallback(String[] permissions, int requestCode, PermissionResultCallback callback) {
        requestPermissions(permissions, requestCode);
        callbacks.put(requestCode, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes with no stored callback, such as requests made directly, are passed only to super.
        if (callbacks.get(requestCode) != null) {
            callbacks.get(requestCode).onPermissionsResult(permissions, grantResults);
            callbacks.delete(requestCode);
        }
    }

    public interface PermissionResultCallback {
        void onPermissionsResult(String[] permissions, int[] grantResults);
    }
}
