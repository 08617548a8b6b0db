/*
 * Posts and removes one status-bar notification about license expiry. Each post uses the same id,
 * so a new message replaces the old one and clearNotification removes it. The constructor reads
 * the app name and the NotificationManager once, so it needs a live context. On Android 8 and
 * later, builder registers a channel first. On versions before Jelly Bean, nothing is posted.
 */
package com.dalnolor.kpsbcontrolpanel.validator;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dalnolor.kpsbcontrolpanel.R;

import java.lang.ref.WeakReference;

public class ValidationNotificationManager
{
	
	/**
	 * A fixed id lets notify replace the earlier message and lets cancel find it.
	 */
	private static final int NOTIFICATION_EXPIRATION_ID = 0;
	private static final String CHANNEL_ID = "license_expiry";

	private String appName = null;

	private NotificationManager mNotificationManager = null;

	private WeakReference<Context> mContext = null;

	public ValidationNotificationManager(Context context)
	{
		this.mContext = new WeakReference<Context>(context);
		this.appName = getContext().getResources().getString(R.string.app_name);
		this.mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@SuppressLint("NewApi")
	public void updateNotificationMessage(String msg)
	{
		// Below API 16 no notification is posted and the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Notification n = builder().setDefaults(
					Notification.DEFAULT_LIGHTS).setContentTitle(appName).setContentText(
					msg).setSmallIcon(R.drawable.icon_notification_expire).build();
			// The ongoing flag stops the user from swiping it away, so it stays until
			// clearNotification cancels it.
			n.flags = Notification.FLAG_ONGOING_EVENT;

			this.mNotificationManager.notify(NOTIFICATION_EXPIRATION_ID, n);
		}
	}
	
	/**
	 * From Android 8 on a notification needs a channel: the expiry reminder has its own.
	 */
	private Notification.Builder builder()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return new Notification.Builder(getContext());
		// Creating a channel whose id already exists is allowed, so running this before every post
		// is harmless.
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
				NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(getContext(), CHANNEL_ID);
	}

	public void clearNotification()
	{
		if (mNotificationManager != null)
		{
			mNotificationManager.cancel(NOTIFICATION_EXPIRATION_ID);
		}
	}

	private Context getContext()
	{
		return this.mContext == null ? null : this.mContext.get();
	}
}
