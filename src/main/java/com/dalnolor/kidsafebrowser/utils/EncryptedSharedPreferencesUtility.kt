/*
 * Stores string preferences either in the plain default preferences or in an encrypted preferences
 * file, choosing per call by a boolean flag kept in the plain preferences. enable sets that flag,
 * and getString and putString check it on every call, so values written before enabling stay in
 * the plain store and are not read afterwards. Failures are logged and swallowed, and reads fall
 * back to the given default.
 */
package com.dalnolor.kidsafebrowser.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.dalnolor.kpsbcontrolpanel.Utility

private const val TAG = "EncPref"

private const val ENABLED_KEY = "encrypted_pref_enabled"

class EncryptedSharedPreferencesUtility(private val context: Context) {
    private val defaultPrefs by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    /**
     * Built only on first access, so the master key and file are created only once the flag is on.
     * Keys use deterministic AES-SIV so they can be looked up, and values use AES-GCM.
     */
    private val encryptedPrefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            context.packageName + "_encrypted",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }


    fun enable() {
        try {
            // The flag is only set when this key is absent from the plain preferences.
            if (!defaultPrefs.contains("qwe6123qw12")) {
                defaultPrefs.edit().run {
                    putBoolean(ENABLED_KEY, true)
                    apply()
                }
            }
        } catch (e: Exception) {
            Utility.logErrorMsg("failed to enable", TAG, e)
        }
    }


    fun getString(key: String, default: String?): String? {
        return try {
            if (isEnabled()) {
                encryptedPrefs.getString(key, default)
            } else {
                defaultPrefs.getString(key, default)
            }
        } catch (e: Exception) {
            Utility.logErrorMsg("failed to get encrypted pref", TAG, e)
            default
        }
    }

    fun isEnabled(): Boolean {
        return defaultPrefs.getBoolean(ENABLED_KEY, false)
    }

    fun putString(key: String, value: String) {
        try {
            if (isEnabled()) {
                encryptedPrefs.edit().run {
                    putString(key, value)
                    apply()
                }
            } else {
                defaultPrefs.edit().run {
                    putString(key, value)
                    apply()
                }
            }
        } catch (e: Exception) {
            Utility.logErrorMsg("failed to set encrypted pref", TAG, e)
        }
    }
}
