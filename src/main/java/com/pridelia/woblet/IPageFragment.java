/*
 * Lets a host page control visibility, search filtering and help for each page.
 */
package com.pridelia.woblet;

public interface IPageFragment {
	
	public void onPageFragmentShowing(boolean bShowing);

	public boolean isSearchVisible();
	public boolean isHelpVisible();
	
	public void showHelpOverlay();
	
	public void setFilter(String strFilter);
}
