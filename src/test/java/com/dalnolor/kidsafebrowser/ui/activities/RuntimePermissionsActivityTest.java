/*
 * Checks that RuntimePermissionsActivity passes a permission result to the callback registered
 * with requestPermissionsWithCallback only when the request code matches, and only once. Host is
 * an empty concrete subclass so Robolectric has an activity to build.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsActivityTest {

    public static class Host extends RuntimePermissionsActivity {
    }

    @Test
    public void callbackRunsOnceWithTheResultOfItsRequest() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        List<int[]> results = new ArrayList<>();
        // Registers the callback under request code 7; the lambda records each grantResults array
        // it receives.
        activity.requestPermissionsWithCallback(permissions, 7, (granted, grantResults) -> results.add(grantResults));

        int[] grant = {PackageManager.PERMISSION_GRANTED};
        // Code 3 matches no request and is ignored, and the repeated result for code 7 must not
        // reach the callback again, so results ends with one entry.
        activity.onRequestPermissionsResult(3, permissions, grant);
        activity.onRequestPermissionsResult(7, permissions, grant);
        activity.onRequestPermissionsResult(7, permissions, grant);

        assertEquals(1, results.size());
        assertArrayEquals(grant, results.get(0));
    }
}
