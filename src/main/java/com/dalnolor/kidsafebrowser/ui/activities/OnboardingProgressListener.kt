package com.dalnolor.kidsafebrowser.ui.activities

import android.os.Bundle
import android.widget.ProgressBar
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import datastore.BrowserDataStore

/**
 * Shows the current onboarding step on the progress bar and saves it as the step to resume at.
 */
class OnboardingProgressListener(private val progressBar: ProgressBar) : NavController.OnDestinationChangedListener {
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val step = OnboardingSteps.steps().indexOf(destination.id)
        progressBar.progress = step
        BrowserDataStore.setOnboardingStep(progressBar.context, step)
    }
}
