/*
 * Holds one public string constant, the key refresh_whitelist, for use across the app.
 */
package com.dalnolor.kidsafebrowser;

public class Const {
	 public static final String REFRESH_WHITELIST = "refresh_whitelist";
}
