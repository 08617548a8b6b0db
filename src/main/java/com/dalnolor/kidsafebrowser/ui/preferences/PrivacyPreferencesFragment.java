package com.dalnolor.kidsafebrowser.ui.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dalnolor.kidsafebrowser.R;

/**
 * Privacy and security settings of the settings grid.
 */
public class PrivacyPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_privacy_settings, rootKey);
    }
}
