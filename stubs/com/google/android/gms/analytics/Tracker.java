package com.google.android.gms.analytics;

/**
 * Stand-in for an analytics tracker (see GoogleAnalytics): it sends nothing.
 */
public class Tracker {
}
