/*
 * Plain holder for a keyword and two other string values, with no behaviour.
 */
package com.dalnolor.kpsbcontrolpanel;

public class Keyword
{
	public String keyword;
	public String dateAdded;
	public String allowed;
}
