/*
 * Shows a list of keywords, each row with a check image that works as a delete button. Tapping the
 * image stores the row's position and the list view, then asks the user to confirm. Confirming
 * posts a Runnable that starts an AsyncTask. The task sends the URL-encoded keyword to the remote
 * removal endpoint. On success it removes the item from the list, deletes the matching row from
 * the local table named in the constructor, and refreshes the list view. Because the tapped
 * position is a single field, the task acts on the row tapped last.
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

import java.net.URLEncoder;
import java.util.List;

import org.json.simple.JSONObject;

public class KeywordListedItemAdapter extends ArrayAdapter<Keyword>
{
	Context context;

	ViewGroup currentParent;

	int layoutResourceId;
	
	WebHelper web;
	/**
	 * Name of the local database table that the delete task removes the keyword from after the
	 * server confirms.
	 */
	String table;
	/**
	 * getCount reads the size of this list, and a successful delete removes from it by index.
	 */
	List<Keyword> data = null;
	
	Handler mHandler = new Handler();
	
	public KeywordListedItemAdapter(Context context, int layoutResourceId, List<Keyword> items, String table)
	{
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = items;
		this.table = table;
		web = new WebHelper();
	}
	
	/**
	 * Set by the click handler and read by the task in both doInBackground and onPostExecute.
	 */
	int lastPosition;
	/**
	 * Reassigned on every getView call, so it refers only to the row being bound at that moment.
	 */
	MenuHolder holder;
	
	@Override
    public int getCount() 
	{
        return data.size();
    }
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		View row = convertView;
		holder	= null;

		// Only a newly inflated row looks up its views. Recycled rows take the cached MenuHolder
		// from their tag.
		if (row == null) 
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MenuHolder();
			
			holder.check			= (ImageView)row.findViewById(R.id.check);
			// This looks up the app's own R.id.text1, not android.R.id.text1.
			holder.col1			= (TextView)row.findViewById(R.id.text1);
			
			row.setTag(holder);
		}
		else
		{
			holder		= (MenuHolder)row.getTag();
		}

		final Keyword item = data.get(position);

		if(item != null)
		{
			// The tag is set again on every bind because a recycled row can move to another
			// position. The click handler parses the tag back, so a tag of 0 gives lastPosition 0.
			holder.check.setTag(position);
			holder.check.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					lastPosition = Integer.parseInt(v.getTag().toString());
					// Kept so that onPostExecute can reach the ListView and its adapter after the
					// request returns.
					currentParent = parent;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("");
					builder.setMessage(context.getString(R.string.delete) + " " + data.get(lastPosition).keyword + "?");
					builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Posting the task to mHandler starts it when the handler processes
							// the message, not inside the dialog callback.
							mHandler.post(doUpdate);
						}
					});

					builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			holder.col1.setText(item.keyword);
		}

		return row;
	}
	
	/**
	 * Creates a fresh UpdateTask on each run, because an AsyncTask instance can be executed only
	 * once.
	 */
	private Runnable doUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			new UpdateTask().execute(0);
		}
	};
	
	static class MenuHolder
	{
		ImageView check;
		TextView col1;
	}
	
	/**
	 * Returns an empty string for null and the toString text for anything else.
	 */
	public String value(Object v)
	{
        return v == null? "" : v.toString();
    }
	
	private class UpdateTask extends AsyncTask<Integer, Integer, Integer>
	{
		ProgressDialog dialog;
		JSONObject jResult;
		JSONObject dResult;
		boolean fail;
		
		Keyword item;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			fail = false;
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(context.getString(R.string.waitmsg));
			dialog.show();
		}
		
		protected Integer doInBackground(Integer... params)
		{
			// Reads the keyword at the most recently tapped position, at the time the task runs.
			item = data.get(lastPosition);
			
			String keyword = item.keyword;
			try
			{
				// Encoding keeps spaces and symbols from breaking the query string, so "safe
				// search" becomes "safe+search".
				keyword = URLEncoder.encode(item.keyword, "UTF-8");
			}
			catch (Exception e)
			{
				// keep the raw value if it cannot be encoded
			}
			// Unlike the favourites removal, this request sends no device id, only ak and the
			// keyword.
			jResult = web.getObject("api/removeKeyword/?ak="+MainActivity.ak+"&keyword=" + keyword);
			
			// A null response marks a failure. Otherwise dResult is filled from "result" only when
			// the response has no "error" key.
			if(jResult == null)
			{
			     fail = true;
			}
			else
			{
				if(jResult.get("error") == null)
				{
					dResult  = (JSONObject)jResult.get("result");
				}
			}
			return 0;
		}
		
		protected void onPostExecute(final Integer result)
		{
			if(dialog.isShowing())
				dialog.dismiss();
			
			if(fail)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.dialogerror));
				builder.setMessage(context.getString(R.string.dialognodata));
				builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
	    		});

				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				// When the server returns an error, its "message" value is shown and neither the
				// list nor the local table is changed.
				if(jResult.get("error") != null)
				{
					dResult  = (JSONObject)jResult.get("error");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.dialogerror));
					builder.setMessage(dResult.get("message").toString());
					builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
		    		});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					// The item is removed only after the server accepts the delete, first from the
					// in-memory list by index.
					data.remove(lastPosition);
					
					// Deletes the local rows of the table whose "keword" column equals the removed
					// keyword, so the stored data matches the list.
					MainActivity.db.deleteRowByColumn(table, "keword", item.keyword);
					
					// The adapter is found through the ListView saved at click time, then told to
					// redraw.
					ListView v = (ListView)currentParent;
					KeywordListedItemAdapter c = (KeywordListedItemAdapter)v.getAdapter();
					c.notifyDataSetChanged();
				}
			}
		}
	}
}
