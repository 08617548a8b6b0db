/*
 * Plain holder of five public strings describing one favourite entry.
 */
package com.dalnolor.kpsbcontrolpanel;

public class Favourite {
	public String favName;
	public String favDescription;
	public String favSortIndex;
	public String favUrl;
	public String favDateAdded;
}
