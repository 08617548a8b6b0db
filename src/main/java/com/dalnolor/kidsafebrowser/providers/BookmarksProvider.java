package com.dalnolor.kidsafebrowser.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The browser's bookmarks and history: one table of pages (visited or bookmarked) and folders.
 */
public class BookmarksProvider {

    /** Counts a visit of the page, at this time, in the history. */
    public static void recordVisit(Context context, String title, String url) {
        try (BookmarksDatabaseHelper helper = new BookmarksDatabaseHelper(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("title", title == null ? url : title);
            values.put("visited_date", System.currentTimeMillis());
            db.execSQL("UPDATE bookmarks SET visits = visits + 1 WHERE url = ?", new Object[]{url});
            if (db.update("bookmarks", values, "url = ?", new String[]{url}) == 0) {
                values.put("url", url);
                values.put("visits", 1);
                db.insert("bookmarks", null, values);
            }
        }
    }

    public static class BookmarksDatabaseHelper extends SQLiteOpenHelper {

        public BookmarksDatabaseHelper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, "
                    + "visits INTEGER NOT NULL DEFAULT 0, visited_date INTEGER, "
                    + "bookmark INTEGER NOT NULL DEFAULT 0, is_folder INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
