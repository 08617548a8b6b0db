/*
 * Shows a list of favourites where each row holds a name, a URL and a check image that works as a
 * delete button. Tapping the image stores the row's position and the list view in adapter fields,
 * then asks the user to confirm. Confirming posts a Runnable that starts an AsyncTask. The task
 * sends the device id and the URL-encoded address to the remote removal endpoint, and on success
 * removes the item from the list and refreshes the list view. Because lastPosition and
 * currentParent are single fields, the task acts on whichever row was tapped last.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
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

public class FavouritesItemAdapter extends ArrayAdapter<Favourite>
{
	Context context;

	ViewGroup currentParent;

	int layoutResourceId;
	
	WebHelper web;
	String table;
	/**
	 * getCount reads the size of this list, and the delete task removes from it by index, so a
	 * removal here changes the number of rows after notifyDataSetChanged.
	 */
	List<Favourite> data = null;
	
	/**
	 * The Handler is bound to the looper of the thread that constructs the adapter, so doUpdate
	 * runs on that thread.
	 */
	Handler mHandler = new Handler();
	
	public FavouritesItemAdapter(Context context, int layoutResourceId, List<Favourite> items, String table)
	{
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = items;
		this.table = table;
		web = new WebHelper();
	}
	
	/**
	 * Index of the row whose check image was tapped most recently. The click handler sets it, and
	 * both doInBackground and onPostExecute read it later.
	 */
	int lastPosition;
	/**
	 * Shared by every getView call and replaced on each one, so it refers only to the row being
	 * bound at that moment.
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

		// A new row is inflated and its views are cached in a MenuHolder stored as the row's tag.
		// A recycled row reuses those cached views, so findViewById runs once per row view.
		if (row == null) 
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MenuHolder();
			
			holder.check			= (ImageView)row.findViewById(R.id.check);
			holder.col1			= (TextView)row.findViewById(android.R.id.text1);
			holder.col2			= (TextView)row.findViewById(android.R.id.text2);

			row.setTag(holder);
		}
		else
		{
			holder		= (MenuHolder)row.getTag();
		}

		final Favourite item = data.get(position);

		if(item != null)
		{
			// The tag is set again on every bind because a recycled row view can show a different
			// position. The click handler parses it back, so a tag of 3 gives lastPosition 3.
			holder.check.setTag(position);
			holder.check.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					lastPosition = Integer.parseInt(v.getTag().toString());
					// Kept so that onPostExecute can reach the ListView and its adapter after the
					// network call finishes.
					currentParent = parent;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("");
					builder.setMessage(context.getString(R.string.delete) + " " + data.get(lastPosition).favName + "?");
					builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// The task is posted to mHandler rather than started inside the dialog
							// callback, so it starts when the handler processes the message.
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
			
			holder.col1.setText(item.favName);
			holder.col2.setText(item.favUrl);
		}

		return row;
	}
	
	/**
	 * Each run creates a new UpdateTask, because an AsyncTask instance can be executed only once.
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
		TextView col2;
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
		
		Favourite item;
		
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
			// Reads the item at the position recorded by the last click, at the time the task
			// runs.
			item = data.get(lastPosition);
			
			String deviceId = "";
			final ContentResolver resolver = context.getContentResolver();
			deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

			String favUrl = item.favUrl;
			try
			{
				favUrl = URLEncoder.encode(item.favUrl, "UTF-8");
			}
			catch (Exception e)
			{
				// keep the raw value if it cannot be encoded
			}
			jResult = web.getObject("public_api/removeFavorite/?ak="+MainActivity.ak+"&id=" + deviceId + "&url="+favUrl);
			
			// A null response counts as a failure. Otherwise dResult is filled from "result" only
			// when the response has no "error" key.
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
				// When the server returns an error, its "message" value is shown in a dialog and
				// the list is not changed.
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
					// The item is removed only after a successful response. It is removed by its
					// recorded index, and then the adapter found through the saved ListView is
					// notified to redraw.
					data.remove(lastPosition);
					ListView v = (ListView)currentParent;
					FavouritesItemAdapter c = (FavouritesItemAdapter)v.getAdapter();
					c.notifyDataSetChanged();
				}
			}
		}
	}
}
