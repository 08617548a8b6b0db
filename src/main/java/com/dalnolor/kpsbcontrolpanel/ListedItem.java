/*
 * Plain holder for five public string fields, among them a domain and a URL, with no behaviour.
 */
package com.dalnolor.kpsbcontrolpanel;

public class ListedItem
{
	public String domain;
	public String url;
	public String dateAdded;
	public String accountID;
	public String allowed;
}
