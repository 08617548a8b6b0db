/*
 * Runs a two-page onboarding step that lists the device's other web browsers and can lock them,
 * together with the existing bookmarks, through BrowserDataStore. onCreate marks the security
 * information as seen, which SafeBrowserHomeGridProvider requires before it answers queries, and
 * fills a display-only list from getOtherBrowsers. btnClickHandler then moves through the pages,
 * locking at once when getKidsPlaceState is not -1 and otherwise flipping to the second page.
 * getOtherBrowsers needs listView assigned first, because it resizes that view.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import datastore.BrowserDataStore;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Onboarding screen that lists the other browsers installed on the device and
 * offers to child-lock them.
 */
public class SecurityInformationActivity extends AppCompatActivity {

    private ViewFlipper viewFlipper;
    private ListView listView;
    private ViewGroup mainLayout;
    private boolean skipSignIn;

    /**
     * Reads every bookmark id, then calls updatePackageForIds with the full id list for each other
     * browser, and finally sets this app's package on each id with 0 as the last argument. With no
     * cursor or no rows the id array is empty, but updatePackageForIds is still called once per
     * browser.
     */
    private void lockExistingBrowsers(){
        /* Get bookmark ids */
        ArrayList<String> idList = new ArrayList<>();
        Cursor bookmarks = BrowserDataStore.getIdCursor(this);
        if (bookmarks != null) {
            while (bookmarks.moveToNext()) {
                idList.add(bookmarks.getString(bookmarks.getColumnIndex(BaseColumns._ID)));
            }
            bookmarks.close();
        }
        String[] ids = idList.toArray(new String[idList.size()]);
        //Place Lock on each Browser
        List others = getOtherBrowsers();
        {
            for (Iterator it = others.iterator(); it.hasNext();) {
                ResolveInfo aApp = (ResolveInfo) it.next();
                BrowserDataStore.updatePackageForIds(this, aApp.activityInfo.packageName, ids);
            }
        }
        //Place Lock on BookMarks
        for (String id : ids) {
            BrowserDataStore.updatePackageForId(this, getPackageName(), Long.parseLong(id), 0L);
        }
    }

    /**
     * Returns the browsers installed on the device other than Dalnolor's, and
     * sizes the list view to fit them.
     *
     * @return the browsers installed on the device other than Dalnolor's.
     */
    public List getOtherBrowsers() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any activity that can view an http URL counts as a browser; MATCH_DEFAULT_ONLY keeps
        // only activities that accept default-category intents.
        intent.setData(Uri.parse("http://www.google.com"));
        List<ResolveInfo> lst = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List otherApps = new ArrayList();
        for (ResolveInfo ri : lst) {
            // Leaves out every package whose name starts with com.dalnolor, not only this app.
            if (!ri.activityInfo.packageName.startsWith("com.dalnolor")) {
                otherApps.add(ri);
            }
        }

        // Resize the list according to size of elements in the list view
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One item height per browser, so three browsers give three item heights and an empty list
        // gives height 0.
        params.height = (int) (getResources().getDimension(R.dimen.browser_item_height) * otherApps.size());
        listView.setLayoutParams(params);
        return otherApps;
    }

    /**
     * On the first page, "next" locks browsers at once when Kids Place is installed
     * and otherwise flips to page 1. On page 1 it opens account setup and records onboarding step
     * 1.
     */
    public void btnClickHandler(View view) {
        final int viewId = view.getId();

        // Skip opens account setup with false and continues onboarding without locking anything.
        if (viewId == R.id.skipButton) {
            Utility.trackThings("skippedChildLockButton", this);
            Utility.displayKPSBAccountSetup(getApplicationContext(),false);
            Utility.continueOnBoarding(this);


        } else if (viewId == R.id.nextButton) {
            int currentDisplayedChild = viewFlipper.getDisplayedChild();
            if (currentDisplayedChild == 0) {
                if(BrowserDataStore.getKidsPlaceState(this) != -1){
                    Utility.trackThings("autoChildLockWhenKPInstalled", this);
                    lockExistingBrowsers();
                    Utility.continueOnBoarding(this);

                }else {
                    Utility.trackThings("childLockKPSBHeroShown", this);
                    viewFlipper.setDisplayedChild(1);
                }

            } else {
                Utility.trackThings("childLockKPSBKPRequested", this);
                Utility.displayKPSBAccountSetup(getApplicationContext(),false);
                // Records onboarding step 1 after launching account setup; this page does not call
                // continueOnBoarding.
                BrowserDataStore.setOnboardingStep(this, 1);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security_information);

        // Set before anything else, so SafeBrowserHomeGridProvider.query stops throwing
        // IllegalStateException from here on.
        Utility.setIsSecurityInfoSeen(this, true);
        Utility.trackThings("SecurityInformationActivity", this);




        // skipSignIn stays false unless the extra is present, and getBooleanExtra also falls back
        // to false.
        if (getIntent().getExtras() != null  && getIntent().hasExtra("EXTRA_SKIP_SIGNIN")){
        	  skipSignIn = getIntent().getBooleanExtra("EXTRA_SKIP_SIGNIN",false);
        }
        	  mainLayout = (ViewGroup) findViewById(R.id.security_main_layout);
              viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
              listView = (ListView) findViewById(R.id.security_info_browser_listview);
              final List otherBrowsers = getOtherBrowsers();
              // The adapter shows the same list that getOtherBrowsers sized the view for, so the
              // height matches the row count.
              listView.setAdapter(new ArrayAdapter(this, R.layout.browser_item, android.R.id.text1, otherBrowsers) {
                  @Override
                  public boolean areAllItemsEnabled() {
                      // Every row is disabled, so the list only displays the browsers and ignores
                      // taps.
                      return false;
                  }

                  @Override
                  public boolean isEnabled(int position) {
                      return false;
                  }

                  @Override
                  public View getView(int position, View convertView, ViewGroup parent) {
                      ResolveInfo info = (ResolveInfo) otherBrowsers.get(position);

                      // super.getView inflates or reuses browser_item and writes the ResolveInfo's
                      // toString into text1; the label set below replaces that text.
                      View view = super.getView(position, convertView, parent);
                      TextView text = (TextView) view.findViewById(android.R.id.text1);
                      ((ImageView) view.findViewById(R.id.image)).setImageDrawable(info.loadIcon(getPackageManager()));
                      text.setText(info.loadLabel(getPackageManager()));

                      return view;
                  }
              });
              // Without a stored KPSB email, the purchase information is flagged as already seen.
              if(Utility.getKPSBEmail(this).equalsIgnoreCase("")){
                  Utility.setIsPurchaseInfoSeen(this, true);
              }
             
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    
    
    
}
