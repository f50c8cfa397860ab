/*
 * Callbacks that a tab's fragment implements; SettingsActivity uses the shown callback to refresh
 * its account rows.
 */
package com.syrozo.mycalendarplus;

/**
 * A tab's fragment that wants to know when its tab is shown or hidden (TabsAdapter.onTabDisplayed).
 */
public interface TabFragment {
	public void onTabShown();
	public void onTabHidden();
}
