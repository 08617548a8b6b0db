/*
 * Holds app-wide flags in static fields and per-instance state in one lazily created instance,
 * along with a cache of Google Analytics trackers keyed by TrackerName. GetInstance creates that
 * instance on the first call and returns the same one afterwards; the Context it receives is not
 * stored. getTracker builds each tracker once and returns the cached tracker on later calls.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

@SuppressLint("ParserError")
public class GlobalDataHolder
{
	
	
	public static String GOOGLE_ANALYSTICS_ID = "UA-00000000-0";
	
	/**
	 * Stays null until the first GetInstance call.
	 */
	private static GlobalDataHolder INSTANCE=null;
	
	// General Variables

	private static final String TAG = "GlobalDataHolder";
	
	/**
	 * True until setRunningStandAlone changes it.
	 */
	private static boolean runningStandAlone = true;
	
	protected static boolean mReloadVideos = false;

	public static final int MAXIMUM_NUMBER_OF_SLIDES = 10;
	
	/**
	 * Read once from Build.VERSION.SDK_INT when the class is loaded.
	 */
	public static int deviceAPILevel = Build.VERSION.SDK_INT;
	
	private static boolean reavlauteLicense = false;
	
	private int taskId = 0;
	
	public static void cleanGlobadDataHolder()
	{
	}
	
	public static boolean isRunningStandAlone() {
		return runningStandAlone;
	}
	
	public static void setRunningStandAlone(boolean value) {
		runningStandAlone = value;
	}

	private GlobalDataHolder(Context ctxt) {
		
	}
	
	/**
	 * Returns a singleton instance of GlobalDataHolder.
	 * @param ctxt
	 * @return GlobalDataHolder
	 */
	public static GlobalDataHolder GetInstance(Context ctxt)
	{
		
		if(INSTANCE == null)
		{
			INSTANCE = new GlobalDataHolder(ctxt);
		}
		return INSTANCE;
	}
	
	protected void setTaskId(int taskId)
	{
		this.taskId = taskId;
	}
	protected int getTaskId()
	{
		return taskId;
	}
	
	private final Object LOCK = new Object();
	
	private final Object LOCK1 = new Object();
	
	/**
	 * Starts as true and changes only through setIsExiting.
	 */
	private boolean isExiting = true;
	
	protected boolean isExiting()
	{
		return isExiting;
	}
	
	public void setIsExiting(boolean value)
	{
		isExiting = value;
	}
	
	private int screenLayout;
	public void setDeviceScreenLayout(int screenLayoutValue)
 	{
 		screenLayout = screenLayoutValue;
 	}
 	protected int getDeviceScreenLayout()
 	{
 		return screenLayout;
 	}
	
 	
 	public static boolean revaluateLicense()
 	{
 		return reavlauteLicense;
 	}
 	public static void setRevaluateLicense(boolean value)
 	{
 		reavlauteLicense = value;
 	}
	

 	public enum TrackerName 
 	{
 		APP_TRACKER, // Tracker used only in this app.
 		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
 		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
 	}
 	
 	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
 	
 	
 	/**
 	 * Synchronized, so concurrent callers cannot build two trackers for the same id. The Context
 	 * is used only when the tracker is first created.
 	 */
 	synchronized Tracker getTracker(TrackerName trackerId,Context ctxt) 
 	{
 		
 		if (!mTrackers.containsKey(trackerId)) 
 		{
 	
 			GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctxt);
 			Tracker t = null;
 			// APP_TRACKER is built from GOOGLE_ANALYSTICS_ID and GLOBAL_TRACKER from
 			// R.xml.global_tracker. Any other value, which means ECOMMERCE_TRACKER, is built from
 			// R.xml.ecommerce_tracker.
 			if(trackerId == TrackerName.APP_TRACKER)
 				t =analytics.newTracker(GlobalDataHolder.GOOGLE_ANALYSTICS_ID);
 			else if(trackerId == TrackerName.GLOBAL_TRACKER )
 				t =analytics.newTracker(R.xml.global_tracker);
 			else 
 				t =analytics.newTracker(R.xml.ecommerce_tracker);
 				
 			// Once cached, a tracker is returned for its id on every later call, even when a
 			// different Context is passed.
 			mTrackers.put(trackerId, t);
 		}
 		return mTrackers.get(trackerId);
 	}
 	
	
}
