/*
 * Replacement for Firebase Remote Config (com.google.firebase.remoteconfig; not served): the
 * settings, of which the app sets none. See FirebaseRemoteConfig.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
