/*
 * Shows a bottom sheet with ways to continue after a license lapses: buy a license, enable ads, or
 * share an invite. onCreateView inflates the layout, sends each option and the cancel button to
 * this fragment's single onClick, and hides the ads and invite rows unless their Utility checks
 * pass. For ads and invite, onClick first goes through a password prompt when a custom-account
 * settings lock or the child lock applies, handing request code 124 or 125 to the activity.
 * Otherwise it opens the matching dialog directly. Every option except cancel dismisses the sheet
 * and records a tracking event.
 */
package com.dalnolor.kidsafebrowser.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsplace.sdk.KPUtility;
import com.dalnolor.kpsbcontrolpanel.KPSBShareLinkValidator;
import com.dalnolor.kpsbcontrolpanel.Utility;

public class LicenseExpiryWarningBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
    /**
     * Set only by getInstance, not through fragment arguments. The view setup and every click
     * branch dereference it, so the sheet has to be created through getInstance.
     */
    BrowserActivity mainActivity;
    LinearLayout layoutBuy;
    LinearLayout layoutAds;
    LinearLayout layoutInvite;
    /**
     * Factory that stores the host activity directly on the new fragment instance.
     */
    public static LicenseExpiryWarningBottomSheet getInstance(BrowserActivity mainActivity){
        LicenseExpiryWarningBottomSheet bottomSheetFragment= new LicenseExpiryWarningBottomSheet();
        bottomSheetFragment.mainActivity=mainActivity;
        return bottomSheetFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.license_expiry_warning_dialog, container, false);
        layoutBuy=view.findViewById(R.id.layout_purchase_license);
        layoutAds=view.findViewById(R.id.layout_enable_ads);
        layoutInvite=view.findViewById(R.id.layout_share_invite);
        layoutBuy.setOnClickListener(this);
        layoutAds.setOnClickListener(this);
        layoutInvite.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The ads row is shown only when Utility reports an ad-supported version.
        if(Utility.getIsAdSupportedVersion(mainActivity))
        {
            layoutAds.setVisibility(View.VISIBLE);
        }else{
            layoutAds.setVisibility(View.GONE);
        }
        // The invite row needs app sharing to be allowed and the share-link validator to report no
        // earlier share. Once a share is recorded, the row stays hidden.
        if(Utility.getIsAllowAppShare(mainActivity) && !KPSBShareLinkValidator.getInstance().isAlreadyShared())
        {
            layoutInvite.setVisibility(View.VISIBLE);
        }else{
            layoutInvite.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Any id not listed below falls through with no action.
        switch (view.getId())
        {
            case R.id.layout_purchase_license:
                // The click is tracked before the upgrade starts, and the sheet is dismissed after
                // it.
                Utility.trackThings("purchaseLicenseClicked_ExpiredPrompt", mainActivity.getApplicationContext());
                Utility.upgrade(mainActivity.getApplicationContext(), false);
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.layout_enable_ads:
                // The custom-account password lock is checked before the child lock. Only when
                // neither applies does the ad options dialog open at once. 124 is the request code
                // passed to whichever prompt the activity shows.
                if(Utility.useKPSBCustomAccount(mainActivity.getApplicationContext()) && Utility.useKPSBPasswordForSettingsLock(mainActivity.getApplicationContext())){
                    mainActivity.showKPSBPasswordPrompt(124);
                }
                else if(Utility.enforceChildLock(mainActivity))
                    mainActivity.showPasswordFields(124);
                else
                    Utility.showAdOptionsDialog(mainActivity);
                // Dismissal runs whichever branch was taken, so the prompt or dialog takes the
                // sheet's place.
                dismiss();
                Utility.trackThings("AdsClicked_ExpiredPrompt", mainActivity.getApplicationContext());
                break;
            case R.id.layout_share_invite:
                // Unlike the ads branch, this resumes the service through KPUtility before any
                // prompt or dialog is shown.
                KPUtility.resumeKPService(mainActivity);
                // Same gate order as the ads branch, with request code 125.
                if(Utility.useKPSBCustomAccount(mainActivity.getApplicationContext()) && Utility.useKPSBPasswordForSettingsLock(mainActivity.getApplicationContext())){
                    mainActivity.showKPSBPasswordPrompt(125);
                }
                else if(Utility.enforceChildLock(mainActivity))
                    mainActivity.showPasswordFields(125);
                else
                    Utility.showShareAppDialog(mainActivity);
                dismiss();
                Utility.trackThings("ShareAppClicked_ExpiredPrompt", mainActivity.getApplicationContext());
                break;
        }
    }
}
