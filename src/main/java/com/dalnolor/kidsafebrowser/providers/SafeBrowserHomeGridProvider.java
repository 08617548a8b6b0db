/*
 * Serves the start-page grid as a read-only content provider over the bookmarks table, opened
 * through BookmarksProvider.BookmarksDatabaseHelper. onCreate opens one writable database that
 * every query reuses. query ignores the caller's projection, selection and sort order:
 * buildSelection turns the PREFERENCE_START_PAGE_VIEW preference, or the recent URI, into a where
 * clause and an ordering. The cursor is returned only once Utility.getIsSecurityInfoSeen is true.
 * insert returns null and update and delete return 0 without touching any row.
 */
package com.dalnolor.kidsafebrowser.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.Calendar;
import java.util.Date;

import bookmarks.Columns;

public class SafeBrowserHomeGridProvider extends ContentProvider {
	public static final Uri BOOKMARKS_URI = Uri
            .parse("content://com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider/bookmarks");
    private static final UriMatcher URI_MATCHER;
	private static final int ALL_BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    private static final int RECENT = 3;
    
    static {
        // Maps the bookmarks, bookmarks/<number> and recent paths of this authority to the three
        // codes above; any other URI matches NO_MATCH (-1).
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider", "bookmarks", ALL_BOOKMARKS);
        URI_MATCHER.addURI("com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider", "bookmarks/#", BOOKMARK_ID);
        URI_MATCHER.addURI("com.dalnolor.kidsafebrowser.providers.SafeBrowserHomeGridProvider", "recent", RECENT);
    }

    private BookmarksProvider.BookmarksDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    /**
     * Re-read from preferences on every query, with WHITE_LIST as the default.
     */
    String startPageView;
    private boolean initialized;

    @Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		 // No rows are removed; 0 is always reported.
		 return 0;
	}

	
	  @Override
	    public String getType(Uri uri) {
	        // An unmatched URI throws IllegalArgumentException instead of returning null.
	        switch (URI_MATCHER.match(uri)) {
	            case ALL_BOOKMARKS:
	                return "vnd.android.cursor.dir/vnd.tint.bookmarks";

	            case BOOKMARK_ID:
	                return "vnd.android.cursor.item/vnd.tint.bookmarks";
	                
	            case RECENT:
	                return "vnd.android.cursor.item/vnd.tint.recent";

	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	    }
	  
	@Override
	public Uri insert(Uri uri, ContentValues values) {return null;}
	@Override
	public boolean onCreate() {
		
		context = getContext();
        dbHelper = new BookmarksProvider.BookmarksDatabaseHelper(context);
       
       // Opened once when the provider is created and shared by every later query.
       database=dbHelper.getWritableDatabase();
      initialized=true;
		return true;
	}
	/**
	 * Writes its results into element 0 of the two one-element arrays, which serve as
	 * out-parameters. An unrecognised viewMode leaves both entries untouched, so they stay null.
	 */
	private static void buildSelection(Context context, String viewMode, String[] selection, String[] sortOrder) {
        if (viewMode.equals("WHITE_LIST")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored list is pasted into the IN clause as it is, so it must already be SQL
            // list syntax such as 'a','b'; without the preference the clause becomes url IN
            // (null), which matches no row.
            String urlWhiteList = preferences.getString("PREFERENCE_START_PAGE_WHITE_LIST", "null");
            selection[0] = "url IN (" + urlWhiteList + ") ";
            sortOrder[0] = "_id";
        } else if (viewMode.equals("BOOKMARKS")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int sortType = preferences.getInt("PREFERENCE_BOOKMARKS_SORT_MODE", 0);
            selection[0] = "(bookmark = 1 OR is_folder = 1)";
            // Modes 0, 1 and 2 all put folders first, then order by visit count, title or last
            // visit date; any other stored value reaches the default label and gets mode 0's
            // order.
            switch (sortType) {
                default:
                case 0:
                    sortOrder[0] = "is_folder DESC, visits DESC, title COLLATE NOCASE";
                    break;

                case 1:
                    sortOrder[0] = "is_folder DESC, title COLLATE NOCASE, visits DESC";
                    break;

                case 2:
                    sortOrder[0] = "is_folder DESC, visited_date DESC, title COLLATE NOCASE";
                    break;

            }
        } else if (viewMode.equals("RECENTLY_VIEWED")) {
            // Pages visited since midnight two weeks ago
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_YEAR, -14);
            // visited_date is compared with epoch milliseconds. Example: a call at 15:30 on some
            // day D truncates to 00:00 on D, then moves back to 00:00 on D minus 14 days, and only
            // rows visited after that instant match.
            selection[0] = "visited_date > " + Long.toString(calendar.getTimeInMillis());
            sortOrder[0] = "visits DESC, visited_date DESC";
        }
    }
	@Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("bookmarks");
        
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        startPageView = preferences.getString("PREFERENCE_START_PAGE_VIEW", "WHITE_LIST");
        
        // The one-element arrays let buildSelection hand back both the where clause and the order.
        String mSelection[] = new String[]{null};
        String mSortOrder[] = new String[]{null};
        
        
        
        if (startPageView == null)
            startPageView = "WHITE_LIST";
        // Only the recent URI uses the recently-viewed filter; bookmarks, bookmarks/<id> (whose id
        // is not used) and any unmatched URI follow the stored start page view.
        if(URI_MATCHER.match(uri)==RECENT){
        	
        	buildSelection(context,"RECENTLY_VIEWED",mSelection,mSortOrder);
        	
        }else{
        buildSelection(context,startPageView,mSelection, mSortOrder);
        }
        
        builder.appendWhere(mSelection[0]);
        // Whatever sortOrder, where, whereArgs and projection the caller passed are replaced: the
        // query always uses Columns.PROJECTION and the order chosen above.
        sortOrder = mSortOrder[0];
  
        // Until SecurityInformationActivity has set this flag, every query fails with
        // IllegalStateException instead of returning a cursor.
        if (Utility.getIsSecurityInfoSeen(getContext())) {
            return builder.query(database, Columns.PROJECTION, null, null, null, null, sortOrder);
        } else {
            throw new IllegalStateException("Setup KPSB before requesting content");
        }

        
    }

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		 return 0;
	}
}
