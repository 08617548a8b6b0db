/*
 * Bottom sheet that offers two ways forward. The user can continue without Kids Place, which
 * tracks an event and ends onboarding through OnboardingActivity. Or the user can open the Kids
 * Place store listing with a referral query string added. The sheet is not cancelable, so back
 * presses and taps outside it do not dismiss it.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity
import com.dalnolor.kpsbcontrolpanel.Utility

class GetKidsPlaceFragment : BottomSheetDialogFragment() {

    private val onLaunchKpsbClick = { v: View ->
        Utility.trackThings("kpsbWithoutKp", v.context)
        (activity as? OnboardingActivity)?.finishOnboarding()
        Unit
    }

    private val onDownloadKpClick = { v: View ->
        Utility.trackThings("kpsbDownloadKp", v.context)
        val downloadUrl = Utility.getMarketURLFromPackage("com.dalnolor.kidsplace", true)
        val downloadUrlWithParams = downloadUrl + "&" + Utility.getPlayStoreReferredQS("manage_websites")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrlWithParams)))
        Unit
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Both settings are needed: isCancelable covers back presses, and
        // setCanceledOnTouchOutside covers taps outside the sheet.
        isCancelable = false
        (dialog as BottomSheetDialog).setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.onboarding_get_kidsplace, container, false).apply {
        findViewById<View>(R.id.btnLaunchKPSB).setOnClickListener(onLaunchKpsbClick)
        findViewById<View>(R.id.downloadKP).setOnClickListener(onDownloadKpClick)
    }
}
