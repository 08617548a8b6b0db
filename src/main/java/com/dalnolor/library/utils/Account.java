/*
 * Plain holder pairing a title string with an integer icon value, both public and mutable.
 */
package com.dalnolor.library.utils;

public class Account {
	public String title;
	public int icon;

	public Account(String title_,int icon_) {
		this.title = title_;
		this.icon = icon_;
	}
}
