/*
 * Pager adapter that splits start-page entries from the bookmarks provider into pages of cols by
 * rows cells. On construction a background thread syncs the server whitelist into the bookmarks in
 * whitelist mode and counts the entries. It then calls the create listener on the UI thread, after
 * which getCount can size the pager. Each page is an empty vertical LinearLayout, returned at once
 * and filled row by row by its own thread, which posts view insertions to the UI thread. Ids in
 * creatingLayouts mark pages still being filled; removing an id tells that page's thread to stop.
 */
package com.dalnolor.kidsafebrowser.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.providers.BookmarksProvider;
import com.dalnolor.kidsafebrowser.providers.BookmarksWrapper;
import com.dalnolor.kidsafebrowser.ui.fragments.StartPageFragment;
import com.dalnolor.kidsafebrowser.utils.PageSettings;
import com.dalnolor.kpsbcontrolpanel.KPSBServerUtils;

import java.util.ArrayList;
import java.util.List;

public class StartPageAdapter
		extends PagerAdapter {
	/**
	 * Cell content padding is the cell width divided by this; a 240-pixel cell gets ceil(240 / 8)
	 * = 30.
	 */
	private static final double CELL_CONTENT_PADDING_COEFF = 8;
	/**
	 * Static, so whitelist syncs from all adapter instances run one at a time, and each compares
	 * against bookmarks the previous sync already inserted.
	 */
	private static Object whitelistLock = new Object();
	private int cols;
	private int rows;
	private int count;
	private int layoutId = 0;
	/**
	 * Sizes are derived once, from the first container passed to instantiateItem, and reused for
	 * every page.
	 */
	private boolean mSizesCalculated;
	private Context context;
	private int cellH;
	private int cellW;
	private int paddingH;
	private int paddingV;
	private int paddingC;
	private int imageW;

	/**
	 * Ids of pages whose fill thread is still running; the list is also the monitor guarding
	 * cursor reads and cancellation checks.
	 */
	private ArrayList<Integer> creatingLayouts;
	private StartPageFragment.OnStartPageItemClickedListener mListener;
	private StartPageAdapterCreateListener mCreateListener;

	public interface StartPageAdapterCreateListener {
		public void onCreated();
	}

	public StartPageAdapter(Context context, PageSettings settings, StartPageFragment.OnStartPageItemClickedListener l,
			StartPageAdapterCreateListener createListener) {
		creatingLayouts = new ArrayList<Integer>();
		mSizesCalculated = false;
		this.context = context;
		mListener = null;
		mCreateListener = null;
		cols = settings.cols;
		imageW = settings.width;
		mListener = l;
		mCreateListener = createListener;
		updateStartPageItems();
	}

	public void updateStartPageItems() {
		// The context must be an Activity, because results are posted back with runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				String startPage = settings.getString("PREFERENCE_START_PAGE_VIEW", "WHITE_LIST");
				if (startPage.equals("WHITE_LIST"))
					updateWhiteList(context);
				// count is set on this worker thread before onCreated is posted, so the listener
				// sees the new total.
				count = StartPageItems.getCount(context);
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mCreateListener != null)
							mCreateListener.onCreated();
					}
				});
			}
		});
		thread.start();
	}

	protected static void updateWhiteList(Context context) {
		synchronized (whitelistLock) {
			ArrayList<String> existingUrls = new ArrayList<String>();
			// Collects every URL already in the bookmarks so that only new whitelist URLs get
			// inserted.
			Cursor c = context.getContentResolver().query(
					BookmarksProvider.BOOKMARKS_URI,
					BookmarksWrapper.HISTORY_BOOKMARKS_PROJECTION, null, null,
					null);
			while (c.moveToNext()) {
				existingUrls.add(c.getString(c.getColumnIndex("url")));
			}
			c.close();
			ArrayList<String> whiteUrlList = KPSBServerUtils
					.getWhiteUrlList(context);
			// A null list leaves both the preference and the bookmarks unchanged.
			if (whiteUrlList != null) {
				List<ContentValues> insertValues = new ArrayList<ContentValues>();
				// The list starts with the SQL literal null so the saved IN list is never empty:
				// URLs a and b give null,'a','b', and no URLs give just null, which matches no
				// row.
				String whiteListPref = "null";
				for (String url : whiteUrlList) {
					if (!existingUrls.contains(url)) {
						ContentValues values = new ContentValues();
						values.put("url", url);
						values.put("title", url);
						insertValues.add(values);
					}
					// Every server URL enters the preference list, including ones already
					// bookmarked; only the insert list skips existing ones.
					whiteListPref += "," + DatabaseUtils.sqlEscapeString(url);
				}
				SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context)
						.edit();
				prefEditor.putString("PREFERENCE_START_PAGE_WHITE_LIST",
						whiteListPref);
				prefEditor.commit();
				context.getContentResolver().bulkInsert(
						BookmarksProvider.BOOKMARKS_URI,
						insertValues
								.toArray(new ContentValues[insertValues.size()]));
			}
		}
	}

	@Override
	public int getCount() {
		// rows stays 0 until calcSizes runs, so the pager first sees one page; afterwards 10
		// entries with 3 columns and 2 rows give ceil(10 / 6) = 2 pages.
		int celsCount = cols * rows;
		if (celsCount == 0)
			return 1;

		return (int) Math.ceil((double) count / (cols * rows));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		calcSizes(container);
		final LinearLayout table = new LinearLayout(context);
		table.setOrientation(LinearLayout.VERTICAL);
		table.setPadding(paddingH, paddingV, paddingH, paddingV);
		// Ids count up from 0 per adapter, and the id is registered before the thread starts so
		// the thread's first cancellation check finds it.
		table.setId(layoutId++);
		synchronized (creatingLayouts) {
			creatingLayouts.add(table.getId());
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The cursor covers only this page's window: page 2 with 3 by 2 cells starts at
				// entry 12 and holds up to 6 rows. i indexes within that window, while imgPos
				// counts across all entries.
				StartPageItems imagesTbl = new StartPageItems(context, position
						* cols * rows, cols * rows);
				// Snapshot of count, so this page's bounds stay fixed for the whole fill.
				int imgCnt = count;
				int imgPos = position * cols * rows;
				boolean cancelThread = false;

				for (int r = 0, i = 0; !cancelThread && r < rows; r++) {
					final LinearLayout row = new LinearLayout(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							table.addView(row, new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					});
					for (int c = 0; !cancelThread && c < cols && imgPos < imgCnt; c++, imgPos++, i++) {
						final View v = LayoutInflater.from(context).inflate(
								R.layout.item_image_grid_view, container, false);
						final RelativeLayout content = (RelativeLayout) v
								.findViewById(R.id.content);
						final ImageView imageView = (ImageView) v
								.findViewById(R.id.image);
						final TextView description = (TextView) v
								.findViewById(R.id.description);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View clicked) {
								if (mListener != null)
									mListener.onStartPageItemClicked((String) description
											.getText());
							}
						});
						synchronized (creatingLayouts) {
							if (imgPos < imgCnt) {
								imagesTbl.moveToPosition(i);
								imagesTbl.getItem(imageView, description);
							}
						}
						content.setPadding(paddingC, paddingC, paddingC,
								paddingC);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								row.addView(v, cellW, cellH);
								if (imageW != -1) {
									// Centers an image of width imageW in the cell: with cellW
									// 240, paddingC 30 and imageW 100, each side gets (240 - 60 -
									// 100) / 2 = 40. A width of -1 leaves the image unpadded.
									int imagePadding = (cellW - paddingC * 2 - imageW) / 2;
									imageView.setPadding(imagePadding, 0,
											imagePadding, 0);
								}
							}
						});
						// Checked after each cell: once destroyItem or destroy has removed the id,
						// both loops end.
						synchronized (creatingLayouts) {
							if (!creatingLayouts.contains(table.getId()))
								cancelThread = true;
						}

					}
				}
				// Runs after both completion and cancellation, closing the page cursor and
				// unregistering the id if it is still listed.
				imagesTbl.close();
				synchronized (creatingLayouts) {
					if (creatingLayouts.contains(table.getId())) {
						creatingLayouts.remove(creatingLayouts.indexOf(table
								.getId()));
					}
				}
			}
		});
		thread.start();
		// The table is attached and returned while still empty; it is also the key object that
		// isViewFromObject matches.
		container.addView(table);
		return table;
	}

	@Override
	public void destroyItem(ViewGroup container, final int position,
			Object object) {
		final View v = (View) object;
		synchronized (creatingLayouts) {
			// Removing the id makes the page's fill thread stop after its current cell.
			if (creatingLayouts.contains(v.getId())) {
				creatingLayouts.remove(creatingLayouts.indexOf(v.getId()));
			}
		}
		unbindDrawables(v);
		container.removeView(v);
	}

	private void unbindDrawables(View view) {
		// Detaches each background drawable from its view, then empties every nested ViewGroup
		// before the page is removed.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	private void calcSizes(ViewGroup container) {
		if (!mSizesCalculated) {
			// With a 720 by 1000 container and 3 columns: cellW 240, rows round(1000 / 240) = 4,
			// cell size min(240, 1000 / 4) = 240, side padding 0, top and bottom padding (1000 -
			// 960) / 2 = 20. Cells are square and rows is at least 1.
			cellW = container.getMeasuredWidth() / cols;
			rows = (int) Math.round((double) container.getMeasuredHeight()
					/ cellW);
			rows = rows == 0 ? 1 : rows;
			cellW = cellH = Math
					.min(cellW, container.getMeasuredHeight() / rows);
			paddingH = (container.getMeasuredWidth() - cellW * cols) / 2;
			paddingV = (container.getMeasuredHeight() - cellH * rows) / 2;
			paddingC = (int) (Math.ceil(cellW / CELL_CONTENT_PADDING_COEFF));
			mSizesCalculated = true;
		}
	}

	/**
	 * Clears every id, so all page fills still running stop after their current cell.
	 */
	public void destroy() {
		synchronized (creatingLayouts) {
			creatingLayouts.clear();
		}
	}

}
