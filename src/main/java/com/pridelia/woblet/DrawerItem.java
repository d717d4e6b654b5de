package com.pridelia.woblet;

/**
 * One row of the settings list. The item type picks the row's look in CustomDrawerAdapter:
 * 0 account type, 1 total saved, 2 header, 3 item, 4 upgrade.
 */
public class DrawerItem {

	String ItemName;
	int imgResID;
	int itemType;

	public DrawerItem(String itemName, int imgResID, int itemType) {
		this.ItemName = itemName;
		this.imgResID = imgResID;
		this.itemType = itemType;
	}

	public String getItemName() {
		return ItemName;
	}

	public int getImgResID() {
		return imgResID;
	}

	public int getItemType() {
		return itemType;
	}
}
