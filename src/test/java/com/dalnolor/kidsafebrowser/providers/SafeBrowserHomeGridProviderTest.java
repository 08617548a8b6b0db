/*
 * Writes bookmark rows straight into the bookmarks database through BookmarksProvider's helper and
 * reads them back through the home-grid provider's content URIs. Preferences choose the start-page
 * view, the white list and the sort mode, and each assertion checks which titles come back and in
 * what order. One test also records visits through the browser's WebViewClient callbacks, to show
 * which visited pages count as recent.
 */
package com.dalnolor.kidsafebrowser.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebViewClient;

import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivity;
import com.dalnolor.kidsafebrowser.ui.activities.BrowserActivityTest;
import com.dalnolor.kpsbcontrolpanel.Utility;
import com.dalnolor.kpsbcontrolpanel.WebHelper;
import com.dalnolor.kpsbcontrolpanel.WebServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserHomeGridProviderTest {
    @Rule
    public final WebServiceRule web = new WebServiceRule();

    /**
     * The recent path under the provider's authority.
     */
    private static final Uri RECENT =
            Uri.parse("content://com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider/recent");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Each call opens its own helper, inserts one row and closes it again. visited is in epoch
     * milliseconds, and url may be null, as for the folder row.
     */
    private void row(String title, String url, int visits, long visited, int bookmark, int folder) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("visits", visits);
        values.put("visited_date", visited);
        values.put("bookmark", bookmark);
        values.put("is_folder", folder);
        try (BookmarksProvider.BookmarksDatabaseHelper helper = new BookmarksProvider.BookmarksDatabaseHelper(context)) {
            helper.getWritableDatabase().insert("bookmarks", null, values);
        }
    }

    /**
     * Titles come back in the cursor's order, which is the provider's order. A null cursor would
     * throw here.
     */
    private List<String> titles(Uri uri) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
            }
        }
        return titles;
    }

    private void startPage(String view) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREFERENCE_START_PAGE_VIEW", view).commit();
    }

    @Test
    public void allowedPagesTheBrowserVisitedAreTheRecentOnesOnceTheSecurityInformationWasSeen() {
        String ak = web.signIn("parent@example.com", "secret1");
        new WebHelper().getObject("api/addDomain/blacklist/?ak=" + ak + "&url=bad.example");
        BrowserActivity browser = BrowserActivityTest.open("http://www.good.example/");
        WebViewClient client = BrowserActivityTest.page(browser).getWebViewClient();
        client.onPageFinished(browser.getWebView(), "http://www.good.example/");
        // The black-listed page starts and its check runs during the idle, so its later finish
        // must not be recorded.
        client.onPageStarted(browser.getWebView(), "http://bad.example/", null);
        WebServiceRule.idle();
        client.onPageFinished(browser.getWebView(), "http://bad.example/");
        // Until the security info has been seen, querying the recent URI throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> resolver.query(RECENT, null, null, null, null));

        Utility.setIsSecurityInfoSeen(context, true);
        // This row has nine visits but is twenty days old, and it is left out. The page the
        // browser finished is listed, with its URL as title.
        row("Old", "http://old.example/", 9, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20), 0, 0);
        assertEquals(List.of("http://www.good.example/"), titles(RECENT));
    }

    @Test
    public void theStartPageViewChoosesTheWhiteListOrTheSortedBookmarks() {
        Utility.setIsSecurityInfoSeen(context, true);
        long now = System.currentTimeMillis();
        row("Zoo", "http://zoo.example/", 5, now - 1000, 1, 0);
        row("Apes", "http://apes.example/", 1, now, 1, 0);
        row("Folder", null, 0, 0, 0, 1);
        row("Visited", "http://visited.example/", 9, now, 0, 0);

        // With the default view and no white-list preference, the bookmarks URI yields no rows.
        assertEquals(List.of(), titles(SafeBrowserHomeGridProvider.BOOKMARKS_URI));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREFERENCE_START_PAGE_WHITE_LIST", "'http://visited.example/','http://zoo.example/'").commit();
        assertEquals(List.of("Zoo", "Visited"), titles(SafeBrowserHomeGridProvider.BOOKMARKS_URI));

        startPage("BOOKMARKS");
        // In the bookmarks view the folder comes first, followed by bookmarks only. Visited has
        // bookmark 0, so it is left out.
        assertEquals(List.of("Folder", "Zoo", "Apes"), titles(SafeBrowserHomeGridProvider.BOOKMARKS_URI));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PREFERENCE_BOOKMARKS_SORT_MODE", 1).commit();
        // Sort mode 1 puts Apes before Zoo, and appending the path segment "3" returns the same
        // rows here.
        assertEquals(List.of("Folder", "Apes", "Zoo"), titles(Uri.withAppendedPath(SafeBrowserHomeGridProvider.BOOKMARKS_URI, "3")));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PREFERENCE_BOOKMARKS_SORT_MODE", 2).commit();
        assertEquals(List.of("Folder", "Apes", "Zoo"), titles(SafeBrowserHomeGridProvider.BOOKMARKS_URI));

        // Recent lists the visited non-folder rows. Apes was visited latest yet comes last, an
        // order that matches the visit counts 9, 5, 1 rather than the dates.
        assertEquals(List.of("Visited", "Zoo", "Apes"), titles(RECENT));
    }
}
