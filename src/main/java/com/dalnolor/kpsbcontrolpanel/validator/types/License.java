/*
 * Serializable record of how many days a license has left and when that count was set. days starts
 * at -1, which callers read as unlicensed. Only setLicenseDays sets checkingDate, so the int
 * constructor leaves it null.
 */
package com.dalnolor.kpsbcontrolpanel.validator.types;

import java.io.Serializable;
import java.util.Date;

public class License implements Serializable
{
	public License()
	{
	}

	public License(int _days)
	{
		this.days = _days; 
	}
	
	private static final long serialVersionUID = 1L;

	private int days = -1;
	private Date checkingDate = null;

	public int getDays()
	{
		return days;
	}
	
	public String daysString() {
		// For example, 1 gives "1 day" and 0 gives "0 days".
		return String.valueOf(days) + (days ==1 ? " day" : " days");
	}

	/**
	 * @param days
	 *            the days to set
	 */
	public void setLicenseDays(int days)
	{
		this.days = days;
		checkingDate = new Date();
	}

	public Date getDLM()
	{
		return checkingDate;
	}
	
	public boolean expired()
	{
		return days == 0;
	}
}
