/*
 * Tests the onboarding security-information screen, reached by launching onboarding and cancelling
 * sign-on. Before each test, three packages are registered as handlers of a web VIEW intent. The
 * screen lists two of them and sets two "seen" flags just by showing. Continue branches on whether
 * the Kids Place package is installed. If it is, continue writes lock rows to browserdata.db for
 * every bookmark id served by the Bookmarks provider, then finishes into BrowserActivity. If it is
 * not, a non-cancelable Kids Place sheet appears: one button opens the browser and the other opens
 * a store page.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding;

import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.destination;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.getStartedAndSignOn;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.idle;
import static com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.OnboardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityInformationFragmentTest {

    /** The browser's bookmarks, as its home-grid provider serves them. */
    public static class Bookmarks extends ContentProvider {
        /**
         * Returns the same two rows, _id 5 and 7, whatever the query asks, so each package written
         * to the lock table gets exactly two rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{5});
            cursor.addRow(new Object[]{7});
            return cursor;
        }

        /**
         * onCreate returning true reports the provider as loaded; the write operations change
         * nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Application context whose package manager the handlers and installed packages are registered
     * on.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Two other browsers and one of the vendor's own apps answer web links. */
    @Before
    public void installBrowsers() {
        // The handlers are registered against this exact intent, so a query for web-link handlers
        // must match it to find them.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        // Registration order is org.other, kidsplace, net.second; the label check below relies on
        // the listed order.
        for (String pkg : new String[]{"org.other.browser", "com.dalnolor.kidsplace", "net.second.browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            // nonLocalizedLabel is the label shown in the list row, which is why row 1 reads
            // "net.second.browser label".
            info.nonLocalizedLabel = pkg + " label";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, info);
        }
    }

    /**
     * With this package installed, continue takes the locking path instead of showing the Kids
     * Place sheet.
     */
    private static void installKidsPlace() {
        PackageInfo kidsPlace = new PackageInfo();
        kidsPlace.packageName = "com.dalnolor.kidsplace";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kidsPlace);
    }

    private static OnboardingActivity securityInformation() {
        OnboardingActivity activity = launch();
        // Cancelling sign-on still moves onboarding forward, to the security-information step.
        getStartedAndSignOn(activity, Activity.RESULT_CANCELED, null);
        assertEquals(R.id.securityInformationFragment, destination(activity));
        return activity;
    }

    /**
     * Opening the browser means onboarding is finishing and its next started activity is
     * BrowserActivity.
     */
    private static void assertOpensTheBrowser(OnboardingActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsTheOtherBrowsersAndMarksTheScreenSeen() {
        OnboardingActivity activity = securityInformation();
        ListView list = activity.findViewById(R.id.browser_list);
        // Three handlers are registered but only two appear in the list.
        assertEquals(2, list.getAdapter().getCount());
        TextView label = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        assertEquals("net.second.browser label", label.getText().toString());
        // Both flags are set by showing the screen, with no button pressed.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("security.info.seen", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREFERENCE_PURCHASE_INFO_SEEN", false));
    }

    @Test
    public void continueWithKidsPlaceLocksTheOtherBrowsersAndOpensTheBrowser() {
        installKidsPlace();
        // The provider must be registered under the home-grid authority before continue is
        // clicked, so that the lock step can read the bookmark ids from it.
        Robolectric.setupContentProvider(Bookmarks.class, "com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider");
        OnboardingActivity activity = securityInformation();
        activity.findViewById(R.id.btnContinue).performClick();

        assertOpensTheBrowser(activity);
        List<String> locks = new ArrayList<>();
        // Reads the lock table directly from the app's browserdata.db file, opened read-write with
        // flags 0, and sorts by package and then bookmark id.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("browserdata.db").getPath(), null, 0);
             Cursor rows = db.rawQuery("SELECT bookmark_id, package, locked FROM package_locks ORDER BY package, bookmark_id", null)) {
            while (rows.moveToNext()) {
                locks.add(rows.getLong(0) + " " + rows.getString(1) + " " + rows.getInt(2));
            }
        }
        // Two bookmark ids for each of three packages gives six rows: the app's own package is
        // stored unlocked (0), the two other browsers are locked (1), and Kids Place gets no row.
        assertEquals(List.of("5 com.dalnolor.kidsafebrowser 0", "7 com.dalnolor.kidsafebrowser 0",
                "5 net.second.browser 1", "7 net.second.browser 1",
                "5 org.other.browser 1", "7 org.other.browser 1"), locks);
    }

    /**
     * Without Kids Place installed, continue navigates to getKidsPlaceFragment instead of opening
     * the browser.
     */
    private static GetKidsPlaceFragment kidsPlaceSheet() {
        OnboardingActivity activity = securityInformation();
        activity.findViewById(R.id.btnContinue).performClick();
        idle();
        assertEquals(R.id.getKidsPlaceFragment, destination(activity));
        // The sheet is a child of the nav host fragment, so it is searched in that fragment's
        // child manager and not in the activity's manager.
        for (Fragment fragment : activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments()) {
            if (fragment instanceof GetKidsPlaceFragment) {
                // Not cancelable, so the user has to pick one of the sheet's buttons.
                assertFalse(((GetKidsPlaceFragment) fragment).isCancelable());
                return (GetKidsPlaceFragment) fragment;
            }
        }
        // Reached only if no fragment of that type is attached.
        throw new AssertionError("no Kids Place sheet");
    }

    @Test
    public void kidsPlaceSheetContinuesWithoutItIntoTheBrowser() {
        GetKidsPlaceFragment sheet = kidsPlaceSheet();
        sheet.getDialog().findViewById(R.id.btnLaunchKPSB).performClick();
        assertOpensTheBrowser((OnboardingActivity) sheet.requireActivity());
    }

    @Test
    public void kidsPlaceSheetDownloadOpensItsStorePage() {
        GetKidsPlaceFragment sheet = kidsPlaceSheet();
        sheet.getDialog().findViewById(R.id.downloadKP).performClick();
        Intent store = shadowOf(sheet.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI names the Kids Place package and carries a URL-encoded referrer with
        // source, medium and campaign.
        assertEquals("market://details?id=com.dalnolor.kidsplace&referrer=utm_source%3Dkpsb%26utm_medium%3Dapp%26utm_campaign%3Dmanage_websites",
                store.getDataString());
    }
}
