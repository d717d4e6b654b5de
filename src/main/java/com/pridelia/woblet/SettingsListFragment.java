/*
 * Builds the settings rows from the Woblet singleton each time the page resumes and gives them to
 * CustomDrawerAdapter, which picks each row's look from its item type. A tap passes the row's
 * position straight to CollectionActivity.SelectItem, so the order of the rows here is the index
 * that method reads. The IPageFragment methods do nothing or return false, so the page never
 * offers search or help.
 */
package com.pridelia.woblet;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings page: the signed-in user's account rows and actions, in the order that
 * CollectionActivity.SelectItem handles a tap.
 */
public class SettingsListFragment extends ListFragment implements IPageFragment {

	Woblet woblet = Woblet.getInstance();

	/**
	 * Built on every resume, so the rows follow the user's current type and savings.
	 */
	@Override
	public void onResume() {
		super.onResume();

		String userType = woblet.getUserType();
		String accountType;
		// Comparing from the literal side means a null user type shows userTypeWhat instead of
		// throwing.
		if ("2".equals(userType)) {
			accountType = getString(R.string.userType2);
		} else if ("1".equals(userType)) {
			accountType = getString(R.string.userType1);
		} else {
			accountType = getString(R.string.userTypeWhat);
		}

		List<DrawerItem> items = new ArrayList<DrawerItem>();
		items.add(new DrawerItem(accountType, 0, 0));
		items.add(new DrawerItem(getString(R.string.totalSavedRow, woblet.getTotalSavings()), 0, 1));
		items.add(new DrawerItem("ACCOUNT", 0, 2));
		// Either Downgrade or Upgrade takes position 3, so every later row keeps its position for
		// both user types; Sign out is always position 9.
		if ("2".equals(userType)) {
			items.add(new DrawerItem("Downgrade", android.R.drawable.ic_menu_revert, 3));
		} else {
			items.add(new DrawerItem("Upgrade", android.R.drawable.ic_menu_upload, 4));
		}
		items.add(new DrawerItem("Rate the app", android.R.drawable.btn_star_big_on, 3));
		items.add(new DrawerItem("Change email", android.R.drawable.ic_menu_edit, 3));
		items.add(new DrawerItem("Change password", android.R.drawable.ic_lock_lock, 3));
		items.add(new DrawerItem("Report an issue", android.R.drawable.ic_menu_report_image, 3));
		items.add(new DrawerItem("Terms of use", android.R.drawable.ic_menu_info_details, 3));
		items.add(new DrawerItem("Sign out", android.R.drawable.ic_lock_power_off, 3));

		// A new adapter replaces the old one on each resume instead of updating the old one.
		setListAdapter(new CustomDrawerAdapter(getActivity(), R.layout.list_item_drawer, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((CollectionActivity) getActivity()).SelectItem(position);
	}

	public void onPageFragmentShowing(boolean bShowing) {
	}

	public boolean isSearchVisible() {
		return false;
	}

	public boolean isHelpVisible() {
		return false;
	}

	public void showHelpOverlay() {
	}

	public void setFilter(String strFilter) {
	}
}
