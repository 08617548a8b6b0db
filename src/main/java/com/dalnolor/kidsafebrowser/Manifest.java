/*
 * Custom permission name strings, one for add-on services and two for read and write access to the
 * bookmarks provider.
 */
package com.dalnolor.kidsafebrowser;

public final class Manifest
{
   public static final class permission {
	public static final String ADDONS="com.dalnolor.kidsafebrowser.permissions.services.ADDONS";
	public static final String READ="com.dalnolor.kidsafebrowser.permissions.bookmarksprovider.READ";
	public static final String WRITE="com.dalnolor.kidsafebrowser.permissions.bookmarksprovider.WRITE";
   }
}
