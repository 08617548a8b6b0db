package com.dalnolor.kidsafebrowser.ui.activities

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.dalnolor.kpsbcontrolpanel.Utility
import com.dalnolor.library.singlesignon.Params
import com.dalnolor.library.singlesignon.SingleSignOnActivity
import com.google.firebase.auth.FirebaseUser

/**
 * Moves onboarding on from the feature overview to the single sign-on, and takes its result.
 */
object NavigationHelper {
    private const val REQUEST_SINGLE_SIGN_ON = 9989

    fun proceed(fragment: Fragment) {
        val params = Params().apply {
            cancelable = true
            showGoogle = true
        }
        val intent = Intent(fragment.requireContext(), SingleSignOnActivity::class.java).putExtra("extra_params", params)
        fragment.startActivityForResult(intent, REQUEST_SINGLE_SIGN_ON)
    }

    /** A signed-in user becomes the parental control account. */
    fun handleActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?) {
        val user = data?.getParcelableExtra<FirebaseUser>("user")
        if (requestCode == REQUEST_SINGLE_SIGN_ON && resultCode == Activity.RESULT_OK && user != null) {
            Utility.handleLoginSuccess(user, fragment.requireActivity())
        }
    }
}
