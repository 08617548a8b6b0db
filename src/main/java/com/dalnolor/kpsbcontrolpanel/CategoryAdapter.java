/*
 * Shows filter categories as checkable rows and toggles a category's blocked state on tap. A tap
 * on the check box or on the row stores the row position and parent list in shared fields, then
 * posts a Runnable that starts UpdateTask. The task sends block or unblock to the server's
 * setCategory API. On success it stores the flipped copy in the list and the local database. On
 * failure it shows an error dialog and redraws the list, so the check box shows the unchanged
 * value again.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.simple.JSONObject;

public class CategoryAdapter extends ArrayAdapter<Category> {

	int layoutResourceId;
	Context context;
	List<Category> data = null;
	MenuHolder holder = null;
	/**
	 * Position read by UpdateTask in doInBackground and set by the latest tap.
	 */
	int lastPosition;
	ViewGroup currentParent;
	Handler mHandler = new Handler();
	WebHelper web;
	/**
	 * Starts a fresh UpdateTask each time, since an AsyncTask instance can run only once.
	 */
	private Runnable doUpdate = new Runnable() {
		public void run() {
			new UpdateTask().execute(0);
		}
	};

	static class MenuHolder {
		CheckBox check;
		TextView col1;
		TextView col2;
	}

	public int getCount() {
		return data.size();
	}

	public CategoryAdapter(Context context, int layoutResourceId,
			List<Category> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		web = new WebHelper();
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		View row = convertView;

		holder = null;

		// Only new rows inflate views and cache them in a MenuHolder tag; recycled rows reuse that
		// tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new MenuHolder();
			holder.check = (CheckBox) row.findViewById(R.id.check);
			holder.col1 = (TextView) row.findViewById(R.id.text1);
			holder.col2 = (TextView) row.findViewById(R.id.text2);

			row.setTag(holder);
		} else {
			holder = (MenuHolder) row.getTag();
		}
		Category item = data.get(position);
		if (item != null) {
			// The check box mirrors disallowed: "1" is checked and any other value is unchecked.
			// disallowed must be non-null here.
			if (item.disallowed.equals("1"))
				holder.check.setChecked(true);
			else
				holder.check.setChecked(false);
			
			// Storing the position in the tag lets both listeners find the item even after the row
			// view is recycled.
			holder.check.setTag(position);

			holder.check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					lastPosition = Integer.parseInt(v.getTag().toString());
					currentParent = parent;
					mHandler.post(doUpdate);
				}
			});
			
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row's tag is its MenuHolder, so the position comes from the check box
					// tag set above.
					MenuHolder h = (MenuHolder) v.getTag();
					lastPosition = Integer.parseInt(h.check.getTag().toString());
					currentParent = parent;
					mHandler.post(doUpdate);
				}
			});
			
			
			holder.col1.setText(item.name);
			holder.col2.setText(item.description);
		}

		return row;
	}

	public String value(Object v) {
		return v == null ? "" : v.toString();
	}

	private class UpdateTask extends AsyncTask<Integer, Integer, Integer> {

		boolean fail;
		JSONObject dResult;
		JSONObject jResult;
		Category item;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fail = false;
			dialog = new ProgressDialog(
					CategoryAdapter.this.context);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(context.getString(R.string.waitmsg));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String state;
			// Works on a copy so the shown list changes only once the server accepts the change.
			Category current = data.get(lastPosition);
			item = new Category();
			item.categoryID = current.categoryID;
			item.name = current.name;
			item.description = current.description;
			item.accountID = current.accountID;
			item.disallowed = current.disallowed;

			// The flip turns "0" into "1" with action block; any other value becomes "0" with
			// action unblock.
			if (item.disallowed.equals("0")) {
				item.disallowed = "1";
				state = "block";
			} else {
				item.disallowed = "0";
				state = "unblock";
			}
			jResult = web.getObject("api/setCategory?ak=" + MainActivity.ak +
					"&category=" + item.categoryID + "&action=" + state );

			// A null reply marks a failure; a reply holding an error is handled in onPostExecute.
			if (jResult == null)
				fail = true;
			else {
				if (jResult.get("error") == null) {
					dResult = (JSONObject) jResult.get("result");
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (fail) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.dialogerror));
				builder.setMessage(context.getString(R.string.dialognodata));
				builder.setPositiveButton(context.getString(R.string.okay),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				notifyDataSetChanged();


			} else {
				// The server's error message is shown as is, and the redraw restores the old check
				// state.
				if (jResult.get("error") != null) {
					dResult = (JSONObject) jResult.get("error");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.dialogerror));
					builder.setMessage(dResult.get("message").toString());
					builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();											
					notifyDataSetChanged();
				} else {					
					// On success, replace the list entry, persist it through the shared
					// MainActivity.db, then refresh through the parent ListView's adapter.
					data.set(lastPosition, item);
					MainActivity.db.updateCategoryBlock(item.categoryID, item.disallowed);

					ListView v = (ListView) currentParent;
					CategoryAdapter c = (CategoryAdapter) v.getAdapter();
					c.notifyDataSetChanged();
				}
			}
		}
	}
}
