package com.dalnolor.kidsafebrowser.ui.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

/**
 * The app's name and version.
 */
public class AboutFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_about, rootKey);
        findPreference("about_version").setSummary(String.valueOf(Utility.getCurrentAppVersionFromPkg(requireContext())));
    }
}
