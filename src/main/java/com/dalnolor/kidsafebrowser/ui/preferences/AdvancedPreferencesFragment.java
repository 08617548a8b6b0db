package com.dalnolor.kidsafebrowser.ui.preferences;

import android.os.Bundle;
import androidx.preference.PreferenceFragmentCompat;

import com.dalnolor.kidsafebrowser.R;

/**
 * Settings fragment for advanced settings.<BR>
 */
public class AdvancedPreferencesFragment extends PreferenceFragmentCompat {


	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All advanced settings come from this XML resource; this fragment adds no click handlers
		// of its own.
		addPreferencesFromResource(R.xml.preferences_advanced_settings);
	}

	/** The preferences are added in onCreate. */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
