package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.dalnolor.kidsafebrowser.OnboardingHelper
import com.dalnolor.kidsafebrowser.ui.activities.NavigationHelper

/**
 * Accepting the EULA shown from the feature overview does what "Get started" does.
 */
class EulaCallback(private val fragment: Fragment) {
    fun onAccepted() {
        OnboardingHelper.markEulaAccepted(PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()))
        NavigationHelper.proceed(fragment)
    }
}
