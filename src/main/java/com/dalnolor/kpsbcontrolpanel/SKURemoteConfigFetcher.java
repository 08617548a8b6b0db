/*
 * Supplies SKU strings from Firebase Remote Config by key for updateSKU. A lookup failure is
 * logged and returned as null, so the caller skips that SKU.
 */
package com.dalnolor.kpsbcontrolpanel;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class SKURemoteConfigFetcher implements SKUFetcher<FirebaseRemoteConfig> {
    final FirebaseRemoteConfig remoteConfig;

    @Override
    public FirebaseRemoteConfig getSource() {
        return remoteConfig;
    }

    SKURemoteConfigFetcher(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        this.remoteConfig = mFirebaseRemoteConfig;
    }

    @Override
    public String fetchForKey(String key) {
        String skuString = null;
        try {
            // Reads whatever is currently active. Called from fetch(), this is after activation.
            skuString = getSource().getString(key);
        } catch (Exception e) {
            Utility.logErrorMsg("fetchForKey :: " + key, "SKURemoteConfigFetcher", e);
        }
        return skuString;
    }
}
