/*
 * Login step of onboarding. It gives AccountFragment the login layout and sends validated
 * credentials to the email authenticator. A sign-in with a non-null user marks the account as
 * present, stores the user's settings, and moves on to the security information step. The other
 * buttons open account creation, a confirmed skip, password recovery (in the Kids Place app when
 * it is installed, otherwise any handler), and the privacy policy.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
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
import com.dalnolor.kidsafebrowser.firebase.model.KPFirebaseUser
import com.dalnolor.kidsafebrowser.utils.EmailPasswordAuthenticator
import com.dalnolor.kpsbcontrolpanel.PrivacyPolicy
import com.dalnolor.kpsbcontrolpanel.Utility

class LoginFragment : AccountFragment(), EmailPasswordAuthenticator.Listener {
    override val layoutResId: Int
        get() = R.layout.onboarding_login
    private val navController: NavController by lazy {
        Navigation.findNavController(requireView())
    }
    /**
     * If the new account screen is already on the back stack, this returns to it instead of
     * pushing a second copy. popBackStack returns false when it is absent, and only then does it
     * navigate.
     */
    private val onCreateAccountClick = { _: View ->
        if (!navController.popBackStack(R.id.newAccountFragment, false))
            navController.navigate(R.id.action_loginFragment_to_newAccountFragment)
    }
    /**
     * The skip happens only when OK is tapped; closing the dialog any other way keeps the user on
     * the login screen.
     */
    private val onSkipClick = { view: View ->
        AlertDialog.Builder(view.context)
            .setTitle(view.resources.getString(R.string.ParentalControlSetupOnboardingTitle))
            .setMessage(view.resources.getString(R.string.onboarding_skip_message))
            .setPositiveButton(view.resources.getString(R.string.okay)) { dialog: DialogInterface, _: Int ->
                navController.navigate(R.id.action_loginFragment_to_securityInformationFragment)
            }
            .create().show()
    }
    private val onForgotClick = { v: View ->
        openForgotPassword()
        Unit
    }
    private val onPrivacyClick = { _: View ->
        PrivacyPolicy.show(requireActivity() as AppCompatActivity)
        Unit
    }

    /**
     * Both branches open the same URL. When Kids Place is installed, setPackage sends it only to
     * that app. Any exception, such as no matching handler, is printed and dropped.
     */
    private fun openForgotPassword() {
        try {
            if (Utility.isKidsPlaceInstalled(context)) {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://accounts.example/forgot_password"
                    )
                )
                intent.setPackage("com.dalnolor.kidsplace")
                startActivity(intent)
            } else {
                val launchBrowser = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://accounts.example/forgot_password"
                    )
                )
                startActivity(launchBrowser)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * AccountFragment calls this only after both fields pass validation.
     */
    override fun submitCredentials(email: String, password: String) = emailAuthenticator.signIn(email, password)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = super.onCreateView(inflater, container, savedInstanceState)!!.apply {
        findViewById<View>(R.id.create_new_account).setOnClickListener(onCreateAccountClick)
        findViewById<View>(R.id.skip).setOnClickListener(onSkipClick)
        findViewById<View>(R.id.forgot).setOnClickListener(onForgotClick)
        findViewById<View>(R.id.privacy_policy).setOnClickListener(onPrivacyClick)
    }

    override fun userSignedIn(user: FirebaseUser?) {
        // A null user changes nothing. The account flag and the settings are saved before
        // navigating away.
        user?.let {
            Utility.setKPSBAccount(context, true)
            KPFirebaseUser.updateFirebaseUserSettings(requireContext(), it)
            navController.navigate(R.id.action_loginFragment_to_securityInformationFragment)
        }
    }

    override fun userSignedInFailed(e: Exception?) {

    }
}
