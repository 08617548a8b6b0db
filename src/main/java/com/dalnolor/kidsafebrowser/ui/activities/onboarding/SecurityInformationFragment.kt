/*
 * Shows an onboarding screen listing the other installed apps that can open web links, then either
 * finishes onboarding or navigates onward. onViewCreated fills a non-clickable list from
 * getExternalBrowsers. The Continue button reads the Kids Place state from BrowserDataStore. When
 * that state is anything but -1, clearBrowserEntries rewrites the stored entries before
 * OnboardingActivity is told to finish; otherwise the nav graph moves to the get-Kids-Place
 * destination.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import datastore.BrowserDataStore
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.content.pm.ResolveInfo
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.dalnolor.kidsafebrowser.R
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity
import com.dalnolor.kpsbcontrolpanel.Utility

class SecurityInformationFragment : Fragment() {
    /**
     * Lazy and tied to requireView, so it must first be touched after onCreateView has returned a
     * view; the click listener meets that.
     */
    private val navController by lazy {
        Navigation.findNavController(requireView())
    }

    /**
     * Same rule as navController: the first access in onViewCreated runs once the view exists.
     */
    private val browserList by lazy {
        requireView().findViewById<ListView>(R.id.browser_list)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.onboarding_security_information,
            container,
            false
        )

        // Runs on every view creation, so the flag is set again each time the screen is rebuilt.
        Utility.setIsSecurityInfoSeen(requireContext(), true)

        view.findViewById<View>(R.id.btnContinue).setOnClickListener {
            if (BrowserDataStore.getKidsPlaceState(requireContext()) != -1) {
                Utility.trackThings("autoChildLockWhenKPInstalled", requireContext())
                clearBrowserEntries()
                (activity as? OnboardingActivity)?.finishOnboarding()
            } else {
                navController.navigate(R.id.action_securityInformationFragment_to_getKidsPlaceFragment)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utility.trackThings("SecurityInformationActivity", requireContext())
        // The adapter gets the same browsers twice: as the list it reads in getView, and as a copy
        // backing ArrayAdapter, so positions match in both.
        val browsers = getExternalBrowsers()
        browserList.isNestedScrollingEnabled = false
        browserList.adapter =
            BrowserListAdapter(
                browsers,
                this@SecurityInformationFragment,
                requireContext(),
                R.layout.browser_item,
                browsers.toList()
            )
        if (Utility.getKPSBEmail(requireContext()).equals("", ignoreCase = true)) {
            Utility.setIsPurchaseInfoSeen(requireContext(), true)
        }
    }

    private fun getExternalBrowsers(): ArrayList<ResolveInfo> {
        val packageManager = requireContext().packageManager
        val activityIntent = Intent(Intent.ACTION_VIEW)
        activityIntent.data = Uri.parse("http://www.google.com")
        // MATCH_DEFAULT_ONLY keeps only activities that can handle the implicit view intent
        // without an explicit component.
        val resolveInfoList =
            packageManager.queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val externalBrowsers = ArrayList<ResolveInfo>()

        for (resolveInfo in resolveInfoList) {
            val packageName = resolveInfo.activityInfo.packageName

            // Skip the vendor's own apps; only other browsers are listed
            if (packageName.startsWith("com.dalnolor")) {
                continue
            }
            externalBrowsers.add(resolveInfo)
        }
        return externalBrowsers
    }

    /**
     * isEnabled and areAllItemsEnabled both return false, so ListView treats every row as disabled
     * and none can be clicked.
     */
    private class BrowserListAdapter(
        val list: ArrayList<ResolveInfo>,
        val fragment: SecurityInformationFragment,
        context: Context,
        resource: Int,
        objects: List<ResolveInfo>
    ) : ArrayAdapter<ResolveInfo>(
        context,
        resource,
        android.R.id.text1,
        objects
    ) {
        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            return false
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val resolveInfo = list[position]
            // The superclass fills text1 from the item's toString; the next lines replace that
            // with the app's label and set the icon.
            val view = super.getView(position, convertView, parent)
            val text1 = view.findViewById<TextView>(android.R.id.text1)
            val icon = view.findViewById<ImageView>(R.id.image)
            val drawable = resolveInfo.loadIcon(fragment.requireContext().packageManager)
            icon.setImageDrawable(drawable)
            text1.text = resolveInfo.loadLabel(fragment.requireContext().packageManager)
            return view
        }
    }

    /**
     * Reads every id from the store, then updates the package for those ids.
     */
    private fun clearBrowserEntries() {
        val ids = ArrayList<String>()
        val cursor = BrowserDataStore.getIdCursor(requireContext())
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID))
                ids.add(id)
            }
            cursor.close()
        }
        val idStrs = ids.toTypedArray()
        // The browser query is made again at click time instead of reusing the shown list. With
        // two browsers and three ids, this makes two bulk calls, each with all three ids.
        for (browser in getExternalBrowsers()) {
            BrowserDataStore.updatePackageForIds(
                requireContext(),
                browser.activityInfo.packageName,
                idStrs
            )
        }
        // Runs after the bulk calls, so for each id the last write passes this app's own package
        // name and 0L; three ids mean three calls.
        for (id in idStrs) {
            BrowserDataStore.updatePackageForId(
                requireContext(),
                requireContext().packageName,
                id.toLong(),
                0L
            )
        }
    }
}
