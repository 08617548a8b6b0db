package com.dalnolor.kpsbcontrolpanel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provider definition to build URIs and other details for interaction with the provider
 */
public interface KidSafeBrowserProviderDefinition 
{
	public static final String PROVIDER_NAME = "com.dalnolor.kidsafebrowser.kidsafebrowserprovider";
	public static final String SELECT_ACTION = "com.dalnolor.kidsafebrowser.MANAGE_BROWSER" ;
	
	/**
	 * Interface defining abstracts of the rating columns
	 * @see android.provider.BaseColumns
	 */
	public interface Rating extends BaseColumns
	{
		public static final Uri RATING_CONTENT_URI =Uri.parse("content://" + PROVIDER_NAME +"/rating");
		public static final String RATING_REQUIRED_COLUMN = "rating_required";
	}
	
	
	/**
	 * Interface defining abstracts of KSBDatabase Blacklist table columns
	 * @see android.provider.BaseColumns
	 */
	public interface Blacklist extends BaseColumns
	{
		public static final Uri BLACKLIST_CONTENT_URI =Uri.parse("content://" + PROVIDER_NAME +"/blacklist");
		public static final String DOMAIN = "domain";
		public static final String URL = "url";
		public static final String ALLOWED = "allowed";
		public static final String DATE_ADDED = "dateAdded";
		public static final String ACCOUNT_ID = "accountID";
	}
	
	/**
	 * Interface defining abstracts of KSBDatabase Whitelist table columns
	 * @see android.provider.BaseColumns
	 */
	public interface Whitelist extends BaseColumns
	{
		public static final Uri WHTIELIST_CONTENT_URI =Uri.parse("content://" + PROVIDER_NAME +"/whitelist");
		public static final String DOMAIN = "domain";
		public static final String URL = "url";
		public static final String ALLOWED = "allowed";
		public static final String DATE_ADDED = "dateAdded";
		public static final String ACCOUNT_ID = "accountID";
	}
	
	/**
	 * Interface defining abstracts of KSBDatabase Category table columns
	 * @see android.provider.BaseColumns
	 */
	public interface Category extends BaseColumns
	{
		public static final Uri CATEGORIES_CONTENT_URI =Uri.parse("content://" + PROVIDER_NAME +"/category");
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String CATEGORY_ID = "categoryID";
		public static final String ACCOUNT_ID = "accountID";
		public static final String DISALLOWED = "disallowed";
	}
	
	/**
	 * Interface defining abstracts of KSBDatabase Keyword table columns
	 * @see android.provider.BaseColumns
	 */
	public interface Keyword extends BaseColumns
	{
		public static final Uri KEYWORD_CONTENT_URI =Uri.parse("content://" + PROVIDER_NAME +"/keyword");
		public static final String KEYWORD = "keyword";
		public static final String ALLOWED = "allowed";
		public static final String DATE_ADDED = "dateAdded";
	}
}
