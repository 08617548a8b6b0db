/*
 * Reads start-page entries from the bookmarks provider, filtered and sorted according to the
 * PREFERENCE_START_PAGE_VIEW setting. getCursorParams turns that setting into a where clause and
 * an order clause. getCount uses them to count all matching rows, and the constructor uses them to
 * open a cursor over one window of rows. Callers pick a row with moveToPosition, read it with
 * getItem, getImage or getDescription, and call close when done.
 */
package com.dalnolor.kidsafebrowser.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.providers.BookmarksProvider;
import com.dalnolor.kidsafebrowser.providers.BookmarksWrapper;

import java.util.Calendar;
import java.util.Date;

public class StartPageItems {
	private Context context;
	private Cursor cursor;

	public StartPageItems(Context context, int startPos, int selCount) {
		this.context = context;
		openCursor(startPos, selCount);
	}

	private void openCursor(int startPos, int selCount) {
		// One-element arrays act as out parameters for getCursorParams.
		String[] whereClause = new String[1];
		String[] orderClause = new String[1];
		String startPage = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"PREFERENCE_START_PAGE_VIEW", "WHITE_LIST");
		getCursorParams(context, startPage, whereClause, orderClause);
		// A view value other than the three handled leaves both clauses null: no filter, and
		// ordering here falls back to _id.
		if (orderClause[0] == null) {
			orderClause[0] = "_id";
		}
		// The query call has no limit argument, so the limit rides on the sort clause: startPos 12
		// and selCount 6 give "_id LIMIT 12,6", which skips 12 rows and returns at most 6.
		orderClause[0] += " LIMIT " + startPos + "," + selCount;
		cursor = context.getContentResolver().query(
				BookmarksProvider.BOOKMARKS_URI,
				BookmarksWrapper.HISTORY_BOOKMARKS_PROJECTION, whereClause[0],
				null, orderClause[0]);
	}

	public static int getCount(Context context) {
		String[] whereClause = new String[1];
		String[] orderClause = new String[1];
		int count = 0;
		String startPage = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"PREFERENCE_START_PAGE_VIEW", "WHITE_LIST");
		getCursorParams(context, startPage, whereClause, orderClause);
		Cursor c = context.getContentResolver().query(
				BookmarksProvider.BOOKMARKS_URI,
				BookmarksWrapper.HISTORY_BOOKMARKS_PROJECTION, whereClause[0],
				null, orderClause[0]);
		// A null cursor counts as 0 entries.
		if (c != null) {
			count = c.getCount();
			c.close();
		}	
		
		return count;
	}

	private static void getCursorParams(Context context, String startPage,
			String[] whereClause, String[] orderClause) {
		if (startPage.equals("WHITE_LIST")) {
			String whiteList = PreferenceManager.getDefaultSharedPreferences(
					context).getString("PREFERENCE_START_PAGE_WHITE_LIST",
					"null");
			// The saved list is already comma-joined and SQL-escaped, such as null,'a','b', so it
			// is inlined as it is.
			whereClause[0] = "url" + " IN ("
					+ whiteList + ") ";
			orderClause[0] = "_id";
		} else if (startPage.equals("BOOKMARKS")) {
			int sortMode = PreferenceManager.getDefaultSharedPreferences(
					context).getInt("PREFERENCE_BOOKMARKS_SORT_MODE", 0);
			whereClause[0] = "("
					+ "bookmark"
					+ " = 1 OR "
					+ "is_folder"
					+ " = 1)";
			// Folders sort first in each mode. After that, mode 1 sorts by title, mode 2 by latest
			// visit, and mode 0 and unknown modes by visit count, then title.
			switch (sortMode) {
			case 0:
				orderClause[0] = "is_folder"
						+ " DESC, " + "visits"
						+ " DESC, " + "title" + " COLLATE NOCASE";
				break;
			case 1:
				orderClause[0] = "is_folder"
						+ " DESC, " + "title" + " COLLATE NOCASE, "
						+ "visits" + " DESC";
				break;
			case 2:
				orderClause[0] = "is_folder"
						+ " DESC, " + "visited_date"
						+ " DESC, " + "title" + " COLLATE NOCASE";
				break;
			default:
				orderClause[0] = "is_folder"
						+ " DESC, " + "visits"
						+ " DESC, " + "title" + " COLLATE NOCASE";
				break;
			}
		} else if (startPage.equals("RECENTLY_VIEWED")) {
			// The cutoff is midnight at the start of today minus 14 days, in epoch milliseconds,
			// so entries visited today or in the 14 days before are kept.
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DAY_OF_YEAR, -14);
			whereClause[0] = "visited_date" + " > "
					+ Long.toString(c.getTimeInMillis());
			orderClause[0] = "visits" + " DESC, "
					+ "visited_date" + " DESC";
		}
	}

	/**
	 * Decodes the current row's thumbnail blob; returns null when there is no cursor or no blob.
	 */
	public Bitmap getImage() {
		Bitmap b = null;
		if (cursor != null) {
			byte[] image = cursor.getBlob(cursor
					.getColumnIndex("thumbnail"));
			if (image != null) {
				b = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		}
		return b;
	}

	public String getDescription() {
		String d = null;
		if (cursor != null) {
			d = cursor.getString(cursor
					.getColumnIndex("url"));
		}
		return d;
	}

	public void getItem(final ImageView thumbnailView, final TextView tv) {
		// Reads the current row, so moveToPosition must be called first; folders show the folder
		// icon and the Folder string instead of a URL.
		boolean isFolder = cursor
				.getInt(cursor
						.getColumnIndex("is_folder")) > 0 ? true
				: false;
		if (!isFolder) {
			byte[] thumbnail = cursor.getBlob(cursor
					.getColumnIndex("thumbnail"));
			if (thumbnail != null) {
				thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(
						thumbnail, 0, thumbnail.length));
			} else {
				// Entries with no stored thumbnail get the default browser thumbnail.
				thumbnailView.setImageResource(R.drawable.browser_thumbnail);
			}
			tv.setText(cursor.getString(cursor
					.getColumnIndex("url")));
		} else {

			// Only the folder branch allows a null TextView.
			if (tv != null)
				tv.setText(R.string.Folder);
			thumbnailView.setImageResource(R.drawable.ic_folder);
		}

		return;
	}

	public void moveToPosition(int pos) {
		if (cursor != null) {
			cursor.moveToPosition(pos);
		}
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
		}
	}
}
