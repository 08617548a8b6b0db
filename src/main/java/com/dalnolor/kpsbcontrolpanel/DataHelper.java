/*
 * Stores the app's blacklist, whitelist, category and keyword lists in a local SQLite file. The
 * constructor opens the database and precompiles one insert statement per table. Each save method
 * first deletes rows sharing its key column, then binds and runs its insert, so saving a key again
 * replaces its row. The database handle is a static field, so each new DataHelper replaces the
 * handle every instance uses. OpenHelper also exposes cursor queries for each table.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {
	private static final String DATABASE_NAME = "kpsb.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops the blacklist, whitelist and
	 * category tables with their rows before recreating them.
	 */
	private static final int DATABASE_VERSION = 2;

	private static SQLiteDatabase db;
	private SQLiteStatement insertBlacklist;
	private SQLiteStatement insertWhitelist;
	private SQLiteStatement insertCategory;
	private SQLiteStatement insertKeyword;

	private static final String INSERTBLACKLIST = "insert into "
			+ "blacklist(url, domain, accountID, dateAdded, allowed) values "
			+ "(?,?,?,?,?)";
	private static final String INSERTWHITELIST = "insert into "
			+ "whitelist(url, domain, accountID, dateAdded, allowed) values "
			+ "(?,?,?,?,?)";
	private static final String INSERTCATEGORY = "insert into "
			+ "category(categoryID, name, description, accountID, disallowed) values "
			+ "(?,?,?,?,?)";
	private static final String INSERTKEYWORD = "insert into "
			+ "keyword(keyword, dateAdded, allowed) values "
			+ "(?,?,?)";

	public static final String BLACKLIST = "blacklist";
	public static final String WHITELIST = "whitelist";
	public static final String CATEGORY = "category";
	public static final String KEYWORD = "keyword";

	private Context context;

	static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE blacklist"
					+ "(id INTEGER PRIMARY KEY, url TEXT, domain TEXT, accountID TEXT, dateAdded TEXT, allowed TEXT)");
			db.execSQL("CREATE TABLE whitelist"
					+ "(id INTEGER PRIMARY KEY, url TEXT, domain TEXT, accountID TEXT, dateAdded TEXT, allowed TEXT)");			
			db.execSQL("CREATE TABLE category"
					+ "(id INTEGER PRIMARY KEY, categoryID TEXT, name TEXT, description TEXT, accountID TEXT, disallowed TEXT)");
			db.execSQL("CREATE TABLE keyword "
					+ "(id INTEGER PRIMARY KEY, keyword TEXT, dateAdded TEXT, allowed TEXT)");

			// Errors creating the locale metadata table are swallowed, so onCreate still completes
			// with the four list tables.
			try {
				db.execSQL("CREATE TABLE android_metadata (locale TEXT)");
				db.execSQL("INSERT INTO android_metadata(locale) VALUES('en_US')");
			} catch (Exception e) {
				
			}


		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w("KPSB", "Upgrading database, this will drop tables and recreate.");

			db.execSQL("DROP TABLE IF EXISTS blacklist");
			db.execSQL("DROP TABLE IF EXISTS whitelist");
			db.execSQL("DROP TABLE IF EXISTS category");
			onCreate(db);
		}

		/**
		 * These wrappers fix the table name and pass everything else to getCursor.
		 */
		Cursor getBlackListCursor(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return getCursor(BLACKLIST, id, projection, selection, selectionArgs, sortOrder);
		}

		Cursor getWhiteListCursor(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return getCursor(WHITELIST, id, projection, selection, selectionArgs, sortOrder);
		}

		Cursor getCategoriesCursor(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return getCursor(CATEGORY, id, projection, selection, selectionArgs, sortOrder);
		}

		Cursor getKeywordsCursor(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return getCursor(KEYWORD, id, projection, selection, selectionArgs, sortOrder);
		}

		/** The table's rows (only the row with the key id when id is given); all columns plus id as _id without a projection. */
		private Cursor getCursor(String table, String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Example: selection "allowed=?" with args ["1"] and id "7" becomes "(allowed=?) AND
			// id=?" with args ["1","7"]; with no selection it is just "id=?" with ["7"].
			if (id != null) {
				selection = selection == null ? "id=?" : "(" + selection + ") AND id=?";
				String[] args = selectionArgs == null ? new String[1] : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				args[args.length - 1] = id;
				selectionArgs = args;
			}
			// The default projection adds id aliased as _id, the column name Android cursor
			// adapters require.
			return getReadableDatabase().query(table, projection == null ? new String[] {"*", "id AS _id"} : projection,
					selection, selectionArgs, null, null, sortOrder);
		}
	}

	public DataHelper(Context context) {

		// A failure to open is only logged; the insert statements then stay null and the save
		// methods return -1.
		try{
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
		insertBlacklist = db.compileStatement(INSERTBLACKLIST);
		insertWhitelist = db.compileStatement(INSERTWHITELIST);
		insertCategory = db.compileStatement(INSERTCATEGORY);
		insertKeyword = db.compileStatement(INSERTKEYWORD);
		}catch(Exception e) {
			e.printStackTrace();
			Log.w("KPSB","Unable to create or open database");			
		}
	}

	public long saveCategory(String categoryID, String name,  String description, String accountID, String disallowed) {
		
		// Deleting by categoryID before inserting makes a save replace the earlier row rather than
		// add a duplicate.
		deleteRowByColumn(CATEGORY, "categoryID", categoryID);
		// -1 is returned when binding or inserting fails; bindString throws on a null argument, so
		// every field must be non-null.
		long itemID = -1;
		try {
			insertCategory.bindString(1, categoryID);
			insertCategory.bindString(2, name);
			insertCategory.bindString(3, description);
			insertCategory.bindString(4, accountID);
			insertCategory.bindString(5, disallowed);
			// Returns the new row's id, since id is the INTEGER PRIMARY KEY and so aliases the
			// rowid.
			itemID = insertCategory.executeInsert();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return itemID;
	}

	public long saveBlacklist(String url, String domain, String accountID, String dateAdded, String allowed) {
		// Rows are keyed by url here, so saving the same url again replaces the old row; failures
		// give -1 as in saveCategory.
		deleteRowByColumn(BLACKLIST, "url", url);
		long itemID = -1;
		try {
			insertBlacklist.bindString(1, url);
			insertBlacklist.bindString(2, domain);
			insertBlacklist.bindString(3, accountID);
			insertBlacklist.bindString(4, dateAdded);
			insertBlacklist.bindString(5, allowed);
			itemID = insertBlacklist.executeInsert();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return itemID;
	}
	
	public long saveWhitelist(String url, String domain,String accountID, String dateAdded, String allowed) {
		// Same delete-then-insert pattern as saveBlacklist, against the whitelist table.
		deleteRowByColumn(WHITELIST, "url", url);
		long itemID = -1;
		try {
			insertWhitelist.bindString(1, url);
			insertWhitelist.bindString(2, domain);
			insertWhitelist.bindString(3, accountID);
			insertWhitelist.bindString(4, dateAdded);
			insertWhitelist.bindString(5, allowed);
			itemID = insertWhitelist.executeInsert();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return itemID;
	}	

	/**
	 * Reads every row of a blacklist- or whitelist-shaped table, in id order, into ListedItem
	 * objects; an empty table gives an empty list.
	 */
	public List<ListedItem> getList(String table) {

		Cursor cursor = db.query(table,
				new String[] { "url", "domain", "accountID", "dateAdded", "allowed" },
				null, null, null, null, "id");
		List<ListedItem> list = new ArrayList<ListedItem>();
		if (cursor.moveToFirst()) {
			do {
				ListedItem i = new ListedItem();
				i.url = cursor.getString(0);
				i.domain = cursor.getString(1);
				i.accountID = cursor.getString(2);
				i.dateAdded = cursor.getString(3);
				i.allowed = cursor.getString(4);
				list.add(i);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
		

	public void close() {
		try{db.close();}
		catch(Exception e) {
			
		}

	}

	/**
	 * Removes every row of the table; errors such as an unknown table name are swallowed.
	 */
	public void deleteAll(String tableName) {
		try{db.delete(tableName, null, null);}
		catch(Exception e) {
			
		}
	}

	/**
	 * Returns the number of category rows whose categoryID matched, or 0 when none did.
	 */
	public int updateCategoryBlock(String categoryId, String status) {

		ContentValues cv = new ContentValues();
		cv.put("disallowed", status);
		return db.update("category", cv, "categoryID = ?", new String[] {	categoryId });

	}
	
	
	/**
	 * The column name is concatenated into the SQL, so it must be a real column, while the value
	 * is bound as an argument. Errors are swallowed.
	 */
	public void deleteRowByColumn(String tableName, String column, String value) {
		
		try { db.delete(tableName, column + " = ?",
				new String[] { value });}catch(Exception e) {
						
				}
	}


}
