/*
 * Hosts the onboarding navigation graph and hands off to BrowserActivity once onboarding ends.
 * onCreate builds the graph, starts it at the step saved by Utility, and attaches a progress
 * listener that stays registered until onDestroy. If the saved state says onboarding can be
 * skipped, onCreate ends it straight away. finishOnboarding and launchBrowser forward this
 * activity's intent extras to the browser, may log an analytics event, and then finish this
 * activity.
 */
package com.dalnolor.kidsafebrowser.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.firebase.AnalyticsTracker
import com.dalnolor.kidsafebrowser.utils.EdgeToEdgeUtil
import com.dalnolor.kpsbcontrolpanel.Utility

class OnboardingActivity : AppCompatActivity() {
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progress) }
    private val navController: NavController by lazy {
        Navigation.findNavController(
            this,
            R.id.nav_host_fragment
        )
    }

    private var progressListener: OnboardingProgressListener? = null

    companion object {
        const val EULA_KEY = "eula.accepted"

        /**
         * Maps the saved step index to a destination id. -1 and any index outside the list fall
         * back to the first step; for example, a saved 2 returns steps[2] when the list has at
         * least three entries.
         */
        private fun startStepFor(context: Context) : Int {
            val step = Utility.getLastOnboardingStep(context)
            val steps = OnboardingSteps.steps()
            return when (step) {
                -1 -> steps.first()
                in 0..steps.lastIndex -> steps[step]
                else -> steps.first()
            }
        }

        fun shouldSkipOnboarding(context: Context): Boolean {
            // Onboarding is skipped when the saved step is 0 or lower and the security info has
            // been seen. It is also skipped when resuming would land on the security information
            // step or the Kids Place step.
            val skipForCheckpoint = Utility.getLastOnboardingStep(context) <= 0 && Utility.getIsSecurityInfoSeen(context)
            return skipForCheckpoint || startStepFor(context) in arrayOf(R.id.securityInformationFragment, R.id.getKidsPlaceFragment)
        }
    }

    private fun launchBrowser() {
        try {
            val mainIntent = Intent(Intent.ACTION_MAIN).apply {
                setClass(this@OnboardingActivity, BrowserActivity::class.java)
                putExtras(intent)
            }
            startActivity(mainIntent)
            val extras = mainIntent.extras
            // An analytics event is logged only when the extras include a "type" key. Each extra's
            // string value goes into the map; getString gives null for values that are not
            // strings.
            val isShowTrackerNotification = extras?.keySet()?.contains("type") ?: false
            if (isShowTrackerNotification) {
                mainIntent.putExtras(Bundle())
                val messageExtras: Bundle? = mainIntent.extras
                val map =
                    HashMap<String?, String?>()
                if (messageExtras != null) {
                    for (key in messageExtras.keySet()) {
                        map[key!!] = messageExtras.getString(key)
                    }
                }
                AnalyticsTracker.getInstance().logEvent(map)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs even when starting the browser throws, so the onboarding screen closes either
        // way.
        finish()
    }

    /**
     * To navigate bypassing auth
     */
    fun finishOnboarding() {
        launchBrowser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_v2)
        val navGraph = navController.navInflater.inflate(R.navigation.onboarding)
        // The start destination has to be set before setGraph, because setGraph navigates to it.
        // The intent extras become the start destination's arguments.
        navGraph.setStartDestination(startStepFor(this))
        navController.setGraph(navGraph, intent.extras)
        OnboardingProgressListener(progressBar).also {
            navController.addOnDestinationChangedListener(it)
            progressListener = it
        }
        progressBar.max = 4

        // The skip check runs after the graph and listener are set up, so they exist even when
        // onboarding finishes at once.
        if (shouldSkipOnboarding(this)) finishOnboarding()
        EdgeToEdgeUtil.enableEdgeToEdge(this, R.id.contentRoot)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener that onCreate registered, so the nav controller no longer holds
        // this activity's progress bar.
        progressListener?.let { navController.removeOnDestinationChangedListener(it) }
    }
}
