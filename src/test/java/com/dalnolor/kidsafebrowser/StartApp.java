/*
 * Setup runs in a fixed order: both server URLs and the optional onboarding flag are committed to
 * preferences before the first activity is built, because that activity reads them as it starts.
 * The run then launches the launcher activity and follows at most one hand-off. It prints every
 * visible text and draws the window into a PNG. launch and printTexts are static helpers that only
 * start uses.
 */
package com.dalnolor.kidsafebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;
import com.dalnolor.licenseserver.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the application under
 * Robolectric with the web service stand-in, launches the manifest's launcher activity (and the
 * browser it hands on to once onboarding is done; -Donboarded=true starts so), prints the texts on
 * its screen and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        System.out.println("Web service stand-in: " + WebServiceRule.startAndPointApp().baseUrl());
        String licenseServer = LicenseServerStandIn.start().baseUrl();
        // commit writes synchronously, so the licence server URL is stored before any activity can
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Utility.KEY_LICENSE_SERVER_URL, licenseServer).commit();
        System.out.println("Licence server stand-in: " + licenseServer);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A package without a launcher activity yields null, and the run ends here without a
        // screenshot.
        if (launch == null) {
            System.out.println("The manifest names no launcher activity.");
            return;
        }
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("onboarded")) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("security.info.seen", true).commit();
        }
        Activity activity = launch(launch);
        System.out.println("Launched " + activity.getClass().getName());
        // Only a finishing launcher is followed, and only through its first started intent, so at
        // most two activities are built.
        Intent next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        if (next != null) {
            // Once onboarding is done, the launcher hands on to the browser.
            activity = launch(next);
            System.out.println("which finished and started " + activity.getClass().getName());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measuring and laying out at exactly 1080 by 1920 pixels makes the view tree cover the
        // whole bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * The activity class comes from the intent's component, so an intent without one fails here.
     * setup drives it through create, start and resume. Idling the main looper then runs whatever
     * it posted, such as a finish or the start of a next activity.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the tree depth-first, skipping whole invisible or gone subtrees and empty texts.
     * Buttons and edit fields are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
