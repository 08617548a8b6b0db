/*
 * Checks EncryptedSharedPreferencesUtility. Until enable() is called it writes to the default
 * preferences; after that it reads and writes a separate encrypted file, which holds neither the
 * key names nor the values in plain text. An opt-out key in the defaults makes enable() do
 * nothing. If the key store provider is gone, writes are lost and reads give the caller's default.
 */
package com.dalnolor.kidsafebrowser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

/**
 * The device's AndroidKeyStore is the stand-in from stubs/, registered as a device does.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedSharedPreferencesUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void storesInDefaultPreferencesUntilEnabledThenEncrypted() {
        // Registers a provider under the name AndroidKeyStore; the second test removes that
        // provider by the same name.
        AndroidKeyStoreProvider.install();
        EncryptedSharedPreferencesUtility prefs = new EncryptedSharedPreferencesUtility(app);
        prefs.putString("pin", "1234");
        assertEquals("1234", defaults.getString("pin", null));

        // Values written before enable() are not copied over, so after this call "pin" reads as
        // the default "none".
        prefs.enable();
        assertTrue(prefs.isEnabled());
        assertEquals("none", prefs.getString("pin", "none"));
        prefs.putString("pin", "9876");
        assertEquals("9876", prefs.getString("pin", null));
        // A new instance reads the stored value back, so the enabled state lasts beyond one
        // object.
        assertEquals("9876", new EncryptedSharedPreferencesUtility(app).getString("pin", null));

        // The encrypted file is named after the package with "_encrypted" appended; it has
        // entries, but neither the key "pin" nor the value 9876 shows in it.
        SharedPreferences file = app.getSharedPreferences(app.getPackageName() + "_encrypted", Context.MODE_PRIVATE);
        assertFalse(file.getAll().isEmpty());
        assertFalse(file.getAll().toString().contains("9876"));
        assertFalse(file.getAll().containsKey("pin"));
        // The plain value written before enable() is left in the defaults untouched.
        assertEquals("1234", defaults.getString("pin", null));
    }

    @Test
    public void enableIsSkippedWhenTheOptOutKeyIsSetAndKeyStoreFailuresGiveTheDefault() {
        // While this key exists in the default preferences, enable() leaves the utility disabled.
        defaults.edit().putString("qwe6123qw12", "x").commit();
        EncryptedSharedPreferencesUtility prefs = new EncryptedSharedPreferencesUtility(app);
        prefs.enable();
        assertFalse(prefs.isEnabled());

        // Removing the provider makes every key store lookup fail. Clearing the defaults removes
        // the opt-out key, so enable() runs again; the write is then lost, the read gives the
        // default, and nothing is written to the plain preferences.
        Security.removeProvider("AndroidKeyStore");
        defaults.edit().clear().commit();
        prefs.enable();
        prefs.putString("pin", "1234");
        assertEquals("none", prefs.getString("pin", "none"));
        assertFalse(defaults.contains("pin"));
    }
}
