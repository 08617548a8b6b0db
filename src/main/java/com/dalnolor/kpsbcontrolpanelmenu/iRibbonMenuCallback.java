/*
 * Callback that receives the id of the ribbon menu item the user tapped.
 */
package com.dalnolor.kpsbcontrolpanelmenu;

public interface iRibbonMenuCallback
{
	public void RibbonMenuItemClick(int itemId);
}
