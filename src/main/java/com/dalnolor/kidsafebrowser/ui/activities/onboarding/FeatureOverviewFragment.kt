/*
 * Feature list step of onboarding. "Get started" records EULA acceptance and then lets
 * NavigationHelper choose the next step. The EULA link opens the EULA through OnboardingHelper.
 * Any activity result is first passed to NavigationHelper and then always leads to the security
 * information step.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseUser
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.OnboardingHelper
import com.dalnolor.kidsafebrowser.ui.activities.NavigationHelper
import com.dalnolor.kpsbcontrolpanel.Utility

class FeatureOverviewFragment: Fragment() {
    private val onGetStartedClick = { v: View ->
        OnboardingHelper.markEulaAccepted(PreferenceManager.getDefaultSharedPreferences(v.context))
        NavigationHelper.proceed(this)
        Unit
    }
    /**
     * The lazy lookup needs the view to exist the first time it is used.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(requireView())
    }
    /**
     * If the fragment has no activity, the EULA is not shown.
     */
    private val onEulaClick = { v: View ->
        activity?.let { activity ->
            OnboardingHelper.showEula(activity, EulaCallback(this))
        }
        Unit
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        NavigationHelper.handleActivityResult(this, requestCode, resultCode, data)
        // When the data is null or carries no "user" parcelable, the skipped event is tracked. The
        // user value itself is not used.
        data?.getParcelableExtra<FirebaseUser>("user") ?: Utility.trackThings("kspbskippedV3", context)
        // This navigation happens for every request and result code.
        navController.navigate(R.id.action_featureOverviewFragment_to_securityInformationFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_feature_list, container, false).apply {
        findViewById<View>(R.id.btnGetStarted).setOnClickListener(onGetStartedClick)
        findViewById<View>(R.id.eula).setOnClickListener(onEulaClick)
    }
}
