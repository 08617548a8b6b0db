/*
 * Exposes the blacklist, whitelist, category and keyword tables, plus one rating flag, through
 * content URIs. A static UriMatcher maps each path, with or without a numeric id segment, to a
 * code. Delete, insert and update act directly on the writable database opened in onCreate, while
 * query hands table work to DataHelper.OpenHelper cursor methods. The rating URI is not backed by
 * a table: it reads and changes state through RatingHelper.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalnolor.kidsafebrowser.utils.RatingHelper;

/**
 * ContentProvider which acts as an interface between KidSafeBrowser and apps
 *
 */
public class KidSafeBrowserProvider extends ContentProvider implements KidSafeBrowserProviderDefinition 
{
	
	/**
	 * Codes come in pairs: the odd code means the whole table and the even code means one row
	 * chosen by a trailing numeric id. RATING has no id form.
	 */
	private static final int BLACKLIST = 1;
	private static final int BLACKLIST_ID = 2;
	private static final int WHITELIST = 3;
	private static final int WHITELIST_ID = 4;
	private static final int CATEGORY = 5;
	private static final int CATEGORY_ID = 6;
	private static final int KEYWORD = 7;
	private static final int KEYWORD_ID = 8;
	private static final int RATING = 9;
	private static final String RATING_REQUIRED_COLUMN = "rating_required";
	
	/**
	 * Built once when the class loads and shared by every method that dispatches on a URI.
	 */
	private static final UriMatcher URI_MATCHER = getUriMatcher();
	/**
	 * Both fields are assigned in onCreate, and every CRUD method depends on them.
	 */
	private DataHelper.OpenHelper dbHelper;
	private SQLiteDatabase database;
	private static final UriMatcher getUriMatcher(){
		UriMatcher result = new UriMatcher(UriMatcher.NO_MATCH);
		result.addURI(PROVIDER_NAME, "blacklist", BLACKLIST);
		result.addURI(PROVIDER_NAME, "blacklist/#", BLACKLIST_ID);
		result.addURI(PROVIDER_NAME, "whitelist", WHITELIST);
		result.addURI(PROVIDER_NAME, "whitelist/#", WHITELIST_ID);
		result.addURI(PROVIDER_NAME, "category", CATEGORY);
		result.addURI(PROVIDER_NAME, "category/#", CATEGORY_ID);
		result.addURI(PROVIDER_NAME, "keyword", KEYWORD);
		result.addURI(PROVIDER_NAME, "keyword/#", KEYWORD_ID);
		result.addURI(PROVIDER_NAME, "rating", RATING);
		return result;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id;
		switch (URI_MATCHER.match(uri)){
			case BLACKLIST:
			case BLACKLIST_ID:
				// The id is the second path segment, so "blacklist/42" gives "42" and "blacklist"
				// gives null. A null id deletes with no where clause, which removes every row. The
				// caller's selection and selectionArgs are not used.
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.delete("blacklist", null, null);
				}
				return database.delete("blacklist", "id=?", new String[] {id});
			case WHITELIST:
			case WHITELIST_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.delete("whitelist", null, null);
				}
				return database.delete("whitelist", "id=?", new String[] {id});
			case CATEGORY:
			case CATEGORY_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.delete("category", null, null);
				}
				return database.delete("category", "id=?", new String[] {id});
			case KEYWORD:
			case KEYWORD_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.delete("keyword", null, null);
				}
				return database.delete("keyword", "id=?", new String[] {id});
		}
		// A URI that does not match, and the rating URI, returns 0 without touching the database.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch(URI_MATCHER.match(uri)){
			case BLACKLIST:
				// Collection URIs report a dir type and id URIs an item type. Rating reports an
				// item type because it yields a single row.
				return "vnd.android.cursor.dir/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.blacklist";
			case BLACKLIST_ID:
				return "vnd.android.cursor.item/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.blacklist";
			case WHITELIST:
				return "vnd.android.cursor.dir/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.whitelist";
			case WHITELIST_ID:
				return "vnd.android.cursor.item/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.whitelist";
			case CATEGORY:
				return "vnd.android.cursor.dir/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.category";
			case CATEGORY_ID:
				return "vnd.android.cursor.item/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.category";
			case KEYWORD:
				return "vnd.android.cursor.dir/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.keyword";
			case KEYWORD_ID:
				return "vnd.android.cursor.item/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.keyword";
			case RATING:
				return "vnd.android.cursor.item/vnd.com.dalnolor.kidsafebrowser.kidsafebrowserprovider.rating";
		}
		// An unknown URI yields an empty string rather than null.
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Starts at -1, the value SQLiteDatabase.insert returns on failure, so the final check
		// treats an unset id and a failed insert alike.
		long rowID = -1;
		Uri _uri = null;
		try{
			switch(URI_MATCHER.match(uri))
			{
				case BLACKLIST:
				case BLACKLIST_ID:
					// Any id segment in the URI is ignored, and the row is simply appended to the
					// table.
					rowID = database.insert("blacklist", "", values);
					_uri = Blacklist.BLACKLIST_CONTENT_URI;
					break;
				case WHITELIST:
				case WHITELIST_ID:
					rowID = database.insert("whitelist", "", values);
					_uri = Whitelist.WHTIELIST_CONTENT_URI;
					break;
				case CATEGORY:
				case CATEGORY_ID:
					rowID = database.insert("category", "", values);
					_uri = Category.CATEGORIES_CONTENT_URI;
					break;
				case KEYWORD:
				case KEYWORD_ID:
					rowID = database.insert("keyword", "", values);
					_uri = Keyword.KEYWORD_CONTENT_URI;
					break;
				default:
					return null;
			}
			// The new URI is built from the table's base URI, not from the incoming one. For
			// example, a whitelist insert that gets row 7 returns the whitelist URI with "/7"
			// appended.
			return rowID == -1 ? null : ContentUris.withAppendedId(_uri, rowID);
		}catch (Exception e){
			// A thrown exception is printed and reported as null, just like a failed insert.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DataHelper.OpenHelper(getContext());
		// The database is opened once when the provider is created, and that handle is shared by
		// every later call.
		database =  dbHelper.getWritableDatabase();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		String id;
		switch(URI_MATCHER.match(uri)){
			case BLACKLIST:{
				return dbHelper.getBlackListCursor(null, projection, selection, selectionArgs, sortOrder);
			}
			
			case BLACKLIST_ID:{
				// The matcher only yields an _ID code for a two-segment path, so index 1 is
				// present here.
				id = uri.getPathSegments().get(1);
				return dbHelper.getBlackListCursor(id, projection, selection, selectionArgs, sortOrder);
			}
			case WHITELIST:{
				return dbHelper.getWhiteListCursor(null, projection, selection, selectionArgs, sortOrder);
			}
			case WHITELIST_ID:{
				id = uri.getPathSegments().get(1);
				return dbHelper.getWhiteListCursor(id, projection, selection, selectionArgs, sortOrder);
			}
			case CATEGORY:{
				return dbHelper.getCategoriesCursor(null, projection, selection, selectionArgs, sortOrder);
			}
			
			case CATEGORY_ID:{
				id = uri.getPathSegments().get(1);
				return dbHelper.getCategoriesCursor(id, projection, selection, selectionArgs, sortOrder);
			}
			case KEYWORD:{
				return dbHelper.getKeywordsCursor(null, projection, selection, selectionArgs, sortOrder);
			}
			
			case KEYWORD_ID:{
				id = uri.getPathSegments().get(1);
				return dbHelper.getKeywordsCursor(id, projection, selection, selectionArgs, sortOrder);
			}
			
			case RATING:{
				// Builds a one-row, one-column cursor holding the current result of
				// RatingHelper.showRatingOption.
				MatrixCursor cursor = new MatrixCursor(new String[]{RATING_REQUIRED_COLUMN}, 1);
				cursor.addRow(new Object[]{RatingHelper.showRatingOption(getContext())});
				return cursor;
			}
		}

		// A URI that does not match returns null.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String id;
		switch (URI_MATCHER.match(uri)){
			case BLACKLIST:
			case BLACKLIST_ID:
				// Mirrors delete: a path without an id updates every row in the table, and the
				// caller's selection and selectionArgs are ignored.
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.update("blacklist", values, null, null);
				}
				return database.update("blacklist", values, "id=?", new String[] {id});
			case WHITELIST:
			case WHITELIST_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.update("whitelist", values, null, null);
				}
				return database.update("whitelist", values, "id=?", new String[] {id});
			case CATEGORY:
			case CATEGORY_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.update("category", values, null, null);
				}
				return database.update("category", values, "id=?", new String[] {id});
			case KEYWORD:
			case KEYWORD_ID:
				id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
				if (id == null){
					return database.update("keyword", values, null, null);
				}
				return database.update("keyword", values, "id=?", new String[] {id});
			case RATING:
				// Only setting rating_required to false counts, and only while the rating option
				// is still shown. In that case the user is marked as rated and 1 is returned. For
				// example, values {rating_required: false} while the option shows returns 1, and a
				// second identical call returns 0.
				if (values.getAsBoolean(RATING_REQUIRED_COLUMN) == false && RatingHelper.showRatingOption(getContext())){
					RatingHelper.markUserRated(getContext());
					return 1;
				}
				return 0;
			}
		return 0;
	}

}
