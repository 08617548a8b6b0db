package com.dalnolor.kidsafebrowser.admin;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Device-admin calls of API 8 (Froyo) and later; the browser must be an active admin with the
 * force-lock policy (xml/security_policies).
 */
public class FroyoSupport {

    private final DevicePolicyManager devicePolicyManager;

    private FroyoSupport(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static FroyoSupport getInstance(Context context) {
        return new FroyoSupport(context);
    }

    /** Locks the screen at once. */
    public void lockNow() {
        devicePolicyManager.lockNow();
    }
}
