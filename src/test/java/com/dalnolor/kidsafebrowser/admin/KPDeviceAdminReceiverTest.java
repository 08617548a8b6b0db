/*
 * Delivers device-admin broadcasts straight to the receiver and counts its log lines under its
 * tag. It then checks the keyguard state: enable, disable and password-change events must each log
 * once and leave the screen unlocked, and only a disable request locks it.
 */
package com.dalnolor.kidsafebrowser.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The device-admin receiver as the system calls it through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class KPDeviceAdminReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The explicit component routes the broadcast to this receiver alone. Idling the main looper
     * makes onReceive finish before the caller asserts.
     */
    private void send(String action) {
        context.sendOrderedBroadcast(new Intent(action).setComponent(new ComponentName(context, KPDeviceAdminReceiver.class)), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsItsEventsAndLocksTheScreenOnADisableRequest() {
        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        send(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
        // One log line for each of the three events; the first one is the enable message.
        assertEquals(3, ShadowLog.getLogsForTag("KPDeviceAdminReceiver").size());
        assertTrue(ShadowLog.getLogsForTag("KPDeviceAdminReceiver").get(0).msg.endsWith("Device Admin enabled"));
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        assertFalse(keyguard.isKeyguardLocked());

        // A disable request both locks the keyguard and adds a fourth log line.
        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
        assertTrue(keyguard.isKeyguardLocked());
        assertEquals(4, ShadowLog.getLogsForTag("KPDeviceAdminReceiver").size());
    }
}
