package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.b_2;
import androidx.core.view.c1_2;
import androidx.core.view.d1_2;
import androidx.core.view.q0_2;

import com.dalnolor.kpsbcontrolpanel.Utility;

public class EdgeToEdgeUtil {
    public static void enableEdgeToEdge(Activity activity, int layoutId) {
        // Runs only on API 35 and up, where apps targeting that level are drawn edge to edge by
        // default.
        if(Build.VERSION.SDK_INT >= 35) {
            try {
                final View rootView = activity.findViewById(layoutId);
                q0_2.A0(rootView, (v, windowInsets) -> {
                    b_2 insets = windowInsets.f(d1_2.l_2.b());
                    // Apply the insets as padding to the view
                    rootView.setPadding(insets.a, insets.b, insets.c, insets.d);
                    return d1_2.b;
                });

                // Configure the system bar appearance through the window's insets controller
                c1_2.a(activity.getWindow(), activity.getWindow().getDecorView()).a(false);
            }catch(Exception e){
                // Any failure is logged and swallowed, and the screen then shows without inset
                // padding.
                Utility.logErrorMsg("Failed to apply insets","EEA",e);
            }
        }
    }

}
