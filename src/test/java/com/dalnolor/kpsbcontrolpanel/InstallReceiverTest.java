/*
 * Sends a package-added broadcast and checks that the licence flag is cleared only when the
 * licence package is installed. It also checks that the KPSBShareLinkValidator singleton reports a
 * share once markShared has returned true.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The data URI takes the form "package:<name>", and idling the looper lets the receiver run
     * before the assertions.
     */
    private void installed(String packageName) {
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licenceAppInstallRunsTheLicenceCheck() {
        Utility.setLicencedVersion(context, true);
        // Installing another package leaves the licence flag as it was.
        installed("com.dalnolor.kidsplace");
        assertTrue(Utility.isLicencedVersion(context));

        // Installing Utility.LICENSE_PACKAGE runs the licence check, which here clears the flag
        // that was set earlier.
        installed(Utility.LICENSE_PACKAGE);

        assertFalse(Utility.isLicencedVersion(context));
    }

    @Test
    public void shareIsMarkedAndReported() {
        KPSBShareLinkValidator validator = KPSBShareLinkValidator.getInstance();
        assertFalse(validator.isAlreadyShared());

        assertTrue(validator.markShared());

        assertTrue(validator.isAlreadyShared());
    }
}
