/*
 * Pads an activity's root view by the system bar insets and sets the status bar icons to their
 * light-on-dark style, only on Android 15 (API 35) and later. Earlier versions are left untouched.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalnolor.kpsbcontrolpanel.Utility;

public class EdgeToEdgeUtil {
    public static void enableEdgeToEdge(Activity activity, int layoutId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                final View rootView = activity.findViewById(layoutId);
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Apply the insets as padding to the view
                    rootView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    // Returning CONSUMED stops the insets from passing on to child views, so they
                    // are not padded a second time.
                    return WindowInsetsCompat.CONSUMED;
                });

                // Configure the system bar appearance through the window's insets controller
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).setAppearanceLightStatusBars(false);
            }catch(Exception e){
                // Any failure during setup is logged instead of thrown, which leaves the layout
                // without inset padding.
                Utility.logErrorMsg("Failed to apply insets","EEA",e);
            }
        }
    }

}
