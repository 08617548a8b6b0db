/*
 * Base class for the onboarding account screens. It inflates the layout a subclass names, wires
 * the Google and launch buttons, and validates the email and password fields before passing them
 * to the subclass's submitCredentials. Both authenticators are created lazily on first use and
 * report back through the listener interfaces this class implements. onProgress dims and disables
 * the form while a request runs, and onActivityResult offers each result to the Google
 * authenticator first.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.utils.EmailPasswordAuthenticator
import com.dalnolor.kidsafebrowser.utils.GoogleAuthenticator

abstract class AccountFragment: Fragment(), EmailPasswordAuthenticator.Listener, GoogleAuthenticator.Listener {
    @get:LayoutRes
    abstract val layoutResId: Int
    /**
     * These lookups call requireView() on every use, so they find the current view and throw if
     * touched before onCreateView returns or after the view is destroyed.
     */
    private val emailLayout: ValidationTextInputLayout
        get() = requireView().findViewById(R.id.emailInputLayout)
    private val passwordLayout: ValidationTextInputLayout
        get() = requireView().findViewById(R.id.passwordInputLayout)

    private val progressBar: ProgressBar
        get() = requireView().findViewById(R.id.progress)

    private val formRoot: ViewGroup
        get() = requireView().findViewById(R.id.form_root)
    /**
     * Credentials are submitted only when both layouts are valid; otherwise their errors stay
     * visible and nothing is sent. The editText!! calls assume each layout wraps an edit text.
     */
    private val onLaunchClick = { v: View ->
        if (areLayoutsValid(emailLayout, passwordLayout)) {
            val email = emailLayout.editText!!.text.toString()
            val password = passwordLayout.editText!!.text.toString()
            submitCredentials(email, password)
        }
        Unit
    }
    abstract fun submitCredentials(email: String, password: String)
    /**
     * Lazy creation defers requireActivity until first use, which must come after the fragment is
     * attached.
     */
    protected val emailAuthenticator by lazy {
        EmailPasswordAuthenticator(requireActivity(), this)
    }
    protected val googleAuthenticator: GoogleAuthenticator by lazy {
        GoogleAuthenticator(this, this, getString(R.string.default_web_client_id))
    }
    private val onGoogleSignInClick = { v: View ->
        googleAuthenticator.signIn()
        Unit
    }

    /**
     * Returns true only if both layouts pass. For example, a bad email with a good password
     * returns false, and the email error is shown.
     */
    private fun areLayoutsValid(first: ValidationTextInputLayout, second: ValidationTextInputLayout): Boolean {
        var areLayoutValid = true
        arrayOf(first, second).forEach { layout ->
            if (!layout.validateAndWatch() && areLayoutValid) { // Every layout is validated so each one shows its error
                areLayoutValid = false
            }
        }
        return areLayoutValid
    }

    /**
     * googleAuthenticator.onActivityResult returns true when it handled the result; any other
     * result goes to super. Touching googleAuthenticator here creates it if it does not exist yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Delegate Google response to Google Authenticator
        if (!googleAuthenticator.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The subclass layout must contain sign_in_with_google, launch, emailInputLayout,
     * passwordInputLayout, progress and form_root, or these lookups fail.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutResId, container, false).apply {
        findViewById<View>(R.id.sign_in_with_google).setOnClickListener(onGoogleSignInClick)
        findViewById<View>(R.id.launch).setOnClickListener(onLaunchClick)
    }

    override fun onProgress(inProgress: Boolean) {
        // A result that arrives after the view is gone has no form to update.
        if (view == null) return
        progressBar.visibility = if (inProgress) View.VISIBLE else View.GONE
        // Only direct children of form_root change: they are half transparent and disabled while
        // in progress, and fully opaque and enabled again afterwards.
        for (index in 0.until(formRoot.childCount)) {
            formRoot.getChildAt(index).also {
                it.alpha = if (inProgress) 0.5f else 1f
                it.isEnabled = !inProgress
            }
        }
    }
}
