package com.dalnolor.kidsafebrowser.utils;

/**
 * Holds only a log tag and a preference key name.
 */
public final class EncryptedSharedPreferencesUtilityKt {

	private static final String TAG = "EncPref";

	private static final String ENABLED_KEY = "encrypted_pref_enabled";
}
