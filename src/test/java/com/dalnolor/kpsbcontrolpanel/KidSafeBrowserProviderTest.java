/*
 * Uses the ContentResolver to reach KidSafeBrowserProvider and checks each content URI it serves.
 * Categories saved through DataHelper can be read back. The blacklist, whitelist and keyword
 * tables each support insert, query, update and delete by row URI. The rating URI reports whether
 * a rating is needed and accepts an update that marks it done.
 */
package com.dalnolor.kpsbcontrolpanel;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.dalnolor.kidsafebrowser.utils.RatingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KidSafeBrowserProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Closes the cursor whatever happens, fails unless there is exactly one row, and returns the
     * named column from that row.
     */
    private static String only(Cursor cursor, String column) {
        try (Cursor rows = cursor) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            return rows.getString(rows.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void listsAreQueriedInsertedUpdatedAndDeletedByRow() {
        // A category saved through DataHelper is read back through the provider, so both write to
        // the same table.
        new DataHelper(context).saveCategory("1", "Adult", "Adult content", "7", "1");
        assertEquals("Adult", only(resolver.query(KidSafeBrowserProviderDefinition.Category.CATEGORIES_CONTENT_URI,
                null, null, null, null), "name"));

        for (Uri table : new Uri[] {KidSafeBrowserProviderDefinition.Blacklist.BLACKLIST_CONTENT_URI,
                KidSafeBrowserProviderDefinition.Whitelist.WHTIELIST_CONTENT_URI,
                KidSafeBrowserProviderDefinition.Keyword.KEYWORD_CONTENT_URI}) {
            ContentValues values = new ContentValues();
            values.put("allowed", "0");
            // insert returns a row URI whose last path segment is the new row's _ID; the query
            // checks it against the only row.
            Uri row = resolver.insert(table, values);
            assertEquals(row.getLastPathSegment(), only(resolver.query(table, null, null, null, null), BaseColumns._ID));

            values.put("allowed", "1");
            // Updating by row URI changes exactly one row.
            assertEquals(1, resolver.update(row, values, null, null));
            assertEquals("1", only(resolver.query(row, null, null, null, null), "allowed"));
            assertEquals(1, resolver.delete(row, null, null));
            // After the delete the table is empty again, so every table also starts empty.
            try (Cursor rows = resolver.query(table, null, null, null, null)) {
                assertEquals(0, rows.getCount());
            }
        }
    }

    @Test
    public void ratingIsQueriedAndMarkedDone() {
        Uri rating = KidSafeBrowserProviderDefinition.Rating.RATING_CONTENT_URI;
        // A launch count of 15 is enough for the rating query to report "true".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(RatingHelper.COUNT_APPLAUNCH, 15).commit();
        assertEquals("true", only(resolver.query(rating, null, null, null, null), "rating_required"));

        ContentValues done = new ContentValues();
        // The value goes in as a boolean but is read back as the string "false".
        done.put("rating_required", false);
        assertEquals(1, resolver.update(rating, done, null, null));

        assertEquals(String.valueOf(false), only(resolver.query(rating, null, null, null, null), "rating_required"));
    }
}
