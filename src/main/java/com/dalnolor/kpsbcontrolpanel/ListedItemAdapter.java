/*
 * Shows a list of items, each row showing the item's url and a check image that asks the user to
 * confirm deleting that item's domain. After confirmation, a Handler posts a runnable that starts
 * an UpdateTask, which calls the server's removeDomain endpoint in the background. On success the
 * task removes the item from the backing list and from the local database table given at
 * construction, then refreshes the ListView. The tapped position and the row's parent are kept in
 * shared fields between the click and the task, so only the most recent tap is tracked.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.simple.JSONObject;

public class ListedItemAdapter extends ArrayAdapter<ListedItem> {
	/**
	 * Created with the adapter, so posted runnables run on the thread that built it; posting
	 * defers starting the task until after the dialog callback returns.
	 */
	Handler mHandler = new Handler();
	/**
	 * Kept in each row's tag so recycled rows reuse their looked-up views instead of calling
	 * findViewById again.
	 */
	static class MenuHolder {
		TextView col1;
        ImageView check;
	}
	
	int layoutResourceId;
	Context context;
	List<ListedItem> data = null;
	MenuHolder holder;
	String table;
	WebHelper web;
	/**
	 * Written by the check click listener and read later by UpdateTask; both fields are
	 * overwritten by each new tap.
	 */
	int lastPosition;
	ViewGroup currentParent;
	
	/**
	 * Builds a new UpdateTask on every run, because an AsyncTask instance can be executed only
	 * once.
	 */
	private Runnable doUpdate = new Runnable() {
		@Override
		public void run() {
			new UpdateTask().execute(0);
		}
	};
	
	public ListedItemAdapter(Context context, int layoutResourceId, List<ListedItem> items, String table) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = items;
		this.table = table;
		this.web = new WebHelper();
	}
	
	@Override
	public int getCount() {
		// Reads the same list that was passed to super, so a removal from data shows once
		// notifyDataSetChanged is called.
		return data.size();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		holder = null;
		
		// A row is inflated only when no recycled view is offered; attachToRoot is false because
		// the ListView adds the row itself.
		if (row == null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new MenuHolder();
			holder.check = (ImageView)row.findViewById(R.id.check);
			holder.col1 = (TextView)row.findViewById(R.id.text1);
			
			row.setTag(holder);
		}
		else {
			holder = (MenuHolder)row.getTag();
		}
		
		ListedItem item = data.get(position);
		if (item != null) {
			// The position goes into the view's tag and is read back at click time, so a recycled
			// row reports the position it was last bound to.
			holder.check.setTag(position);
			holder.check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					lastPosition = Integer.parseInt(v.getTag().toString());
					currentParent = parent;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setTitle("");
				    // The prompt joins the delete string, a space, the item's domain and a
				    // question mark.
				    builder.setMessage(context.getString(R.string.delete) + " " + data.get(lastPosition).domain + "?");
				    builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				            mHandler.post(doUpdate);
				        }
				   });
				    builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, final int which) {
				        	 dialog.dismiss();
				        }
				    });
		            AlertDialog alert = builder.create();
		            alert.show();
				}
			});
			holder.col1.setText(item.url);
		}

		return row;
	}
	
	public String value(Object o) {
		return (o == null) ? "" : o.toString();
	}
	
	/**
	 * The progress dialog opens on the UI thread, the request runs in the background, and
	 * onPostExecute handles the outcome back on the UI thread.
	 */
	private class UpdateTask extends AsyncTask<Integer, Integer, Integer> {
		boolean fail;
		JSONObject jResult;
		JSONObject dResult;
		ListedItem item;
		
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fail = false;
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(context.getString(R.string.waitmsg));
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			item = ListedItemAdapter.this.data.get(lastPosition);
			jResult = web.getObject("api/removeDomain/?ak="+MainActivity.ak+"&url=" + KPSBServerUtils.encode(item.url));
			
			// A null response counts as a failure; a response with an error key leaves dResult
			// unset and is reported in onPostExecute.
			if (jResult == null) fail = true;
			else if (jResult.get("error") == null) dResult = (JSONObject)jResult.get("result");
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) dialog.dismiss();
			if (fail) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setTitle(context.getString(R.string.dialogerror));
			    builder.setMessage(context.getString(R.string.dialognodata));
			    builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			        }
			   });
	            AlertDialog alert = builder.create();
	            alert.show();
			}
			else {
				if (jResult.get("error") != null) {
					dResult = (JSONObject)jResult.get("error");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setTitle(context.getString(R.string.dialogerror));
				    builder.setMessage(dResult.get("message").toString());
				    builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				   });
		            AlertDialog alert = builder.create();
		            alert.show();
				}
				else {
					// Removes the item from the list, then deletes the database row whose url
					// column matches, then tells the ListView's adapter to redraw; currentParent
					// must be a ListView for the cast to work.
					ListedItemAdapter.this.data.remove(lastPosition);
					MainActivity.db.deleteRowByColumn(table, "url", item.url);
					ListView v = (ListView)currentParent;
					ListedItemAdapter c = (ListedItemAdapter)v.getAdapter();
					c.notifyDataSetChanged();
				}
			}
		}
	}
}
