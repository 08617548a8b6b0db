package com.dalnolor.kidsafebrowser.ui.activities

import com.dalnolor.kidsafebrowser.R

/**
 * The destinations of the onboarding graph in the order that the progress bar counts; the index of
 * the step reached is what onboarding saves and resumes from.
 */
object OnboardingSteps {
    fun steps(): List<Int> = listOf(
        R.id.featureOverviewFragment,
        R.id.newAccountFragment,
        R.id.loginFragment,
        R.id.securityInformationFragment,
        R.id.getKidsPlaceFragment
    )
}
