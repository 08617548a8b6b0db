/*
 * One-method callback notified with the NavigatorModel that was clicked.
 */
package com.dalnolor.kpsbcontrolpanel;

interface NavigateModelClickedListener
{
	public void modelClicked(NavigatorModel model);
}
