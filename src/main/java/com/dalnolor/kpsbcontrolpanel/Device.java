/*
 * Plain data holder with three public string fields and no behaviour.
 */
package com.dalnolor.kpsbcontrolpanel;

public class Device {
	public String id;
	public String name;
	public String os;
}
