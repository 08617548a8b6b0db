package com.dalnolor.kidsafebrowser.ui.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dalnolor.kidsafebrowser.R;

/**
 * Browser settings of the settings grid.
 */
public class GeneralPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_browser_settings, rootKey);
    }
}
