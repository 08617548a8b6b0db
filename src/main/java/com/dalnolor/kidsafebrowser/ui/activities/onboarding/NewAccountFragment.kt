/*
 * Runs the sign-up step of onboarding: it wires the login, skip and privacy-policy links, sends
 * submitted credentials to account creation, and handles a successful sign-in. After sign-in it
 * saves account and device settings, then either opens the purchase screen with request code 10 or
 * goes straight to the security-information step. The purchase result comes back through
 * onActivityResult, which takes that same step.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.google.firebase.auth.FirebaseUser
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.firebase.model.Device
import com.dalnolor.kidsafebrowser.firebase.model.KPFirebaseUser
import com.dalnolor.kidsafebrowser.utils.EmailPasswordAuthenticator
import com.dalnolor.kidsafebrowser.utils.GoogleAuthenticator
import com.dalnolor.kpsbcontrolpanel.PrivacyPolicy
import com.dalnolor.kpsbcontrolpanel.Utility
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew

class NewAccountFragment : AccountFragment(), GoogleAuthenticator.Listener,
    EmailPasswordAuthenticator.Listener {
    /**
     * Resolved from the fragment's view on first use and then kept, so the first access must
     * happen while the view exists, as it does from the click handlers.
     */
    private val navController: NavController by lazy { Navigation.findNavController(requireView()) }
    private fun onLoginClicked(view: View) {
        navController.navigate(R.id.action_newAccountFragment_to_loginFragment)
    }

    /**
     * Only the positive button navigates, so dismissing the dialog leaves the user on this screen.
     */
    private fun onSkipClicked(rootView: View, view: View) {
        AlertDialog.Builder(view.context)
            .setTitle(rootView.resources.getString(R.string.ParentalControlSetupOnboardingTitle))
            .setMessage(rootView.resources.getString(R.string.onboarding_skip_message))
            .setPositiveButton(
                rootView.resources.getString(R.string.okay),
                ::onSkipConfirmed
            )
            .create()
            .show()
    }

    private fun onSkipConfirmed(dialog: DialogInterface, which: Int) {
        navController.navigate(R.id.action_newAccountFragment_to_securityInformationFragment)
    }


    private fun onPrivacyPolicyClicked(view: View) {
        PrivacyPolicy.show(requireActivity() as AppCompatActivity)
    }


    /**
     * Creates a new account rather than signing in to an existing one.
     */
    override fun submitCredentials(email: String, password: String) {
        emailAuthenticator.createAccount(email, password)
    }

    /**
     * Code 10 matches the purchase screen started in userSignedIn; onboarding moves on whatever
     * resultCode that screen returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10) {
            navController.navigate(R.id.action_newAccountFragment_to_securityInformationFragment)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override val layoutResId: Int
        get() = R.layout.onboarding_new_account
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inherited view is force-unwrapped, so the base onCreateView must return a view
        // containing these three ids.
        return super.onCreateView(inflater, container, savedInstanceState)!!.apply {
            findViewById<View>(R.id.login).setOnClickListener(::onLoginClicked)
            findViewById<View>(R.id.skip).setOnClickListener { onSkipClicked(this, it) }
            findViewById<View>(R.id.privacy_policy).setOnClickListener(::onPrivacyPolicyClicked)
        }
    }

    override fun userSignedIn(user: FirebaseUser?) {
        // A null user does nothing and leaves the screen in place.
        user?.let {
            Utility.setKPSBAccount(context, true)
            Utility.setDeviceId(context, Device.computeDeviceId(context))
            KPFirebaseUser.updateFirebaseUserSettings(requireContext(), user)
            Utility.trackThings("/SSOSuccess", requireContext())
            if (Utility.getISPurchaseEnable(requireContext())) {
                // With purchases enabled and metadata present, the purchase screen starts and
                // return skips the navigation below; equal creation and last-sign-in timestamps
                // add a tracking event. Null metadata falls through to navigate.
                user.metadata
                    ?.let { metaData ->
                        if (metaData.creationTimestamp == metaData.lastSignInTimestamp) {
                            Utility.trackThings("PurchaseScreen_Onboarding", requireContext())
                        }
                        val intent = Intent(requireContext(), InAppStartUpActivityNew::class.java)
                        intent.putExtra("IS_ONBOARDING_FLOW", true)
                        startActivityForResult(intent, 10)
                        return
                    }
            }
            navController.navigate(R.id.action_newAccountFragment_to_securityInformationFragment)
        }
    }

    override fun userSignedInFailed(e: Exception?) {

    }


}
