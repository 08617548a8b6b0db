package com.dalnolor.kidsafebrowser

import android.app.Activity
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity
import com.dalnolor.kidsafebrowser.ui.activities.onboarding.EulaCallback

object OnboardingHelper {
    fun markEulaAccepted(preferences: SharedPreferences) {
        preferences.edit().putBoolean(OnboardingActivity.EULA_KEY, true).apply()
    }

    /** Shows the EULA; accepting it is told to the callback, closing it leaves everything as it was. */
    fun showEula(activity: Activity, callback: EulaCallback) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.eula_title)
            .setMessage(R.string.eula_text)
            .setPositiveButton(R.string.accept) { _, _ -> callback.onAccepted() }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
