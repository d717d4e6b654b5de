/*
 * Renders navigation drawer rows from a list of DrawerItem, where each item's type from 0 to 4
 * selects one of four view groups inside a single shared row layout. getView inflates the layout
 * once per row view and caches its children in a holder stored as the view's tag, so recycled
 * views skip the lookups. Because every type reuses the same views, each branch sets the
 * visibility of all four groups and the text and background it needs. A type outside 0 to 4
 * matches no branch, so the row keeps whatever the inflated or recycled view last showed.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The custom adapter for managing the different cell types of the ListView
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
	
	private static final String TAG = "Nav Drawer";

	/**
	 * Must be an Activity, because getView casts it to get a layout inflater.
	 */
	Context context;
    /**
     * The same list given to the superclass; getView reads items from it by position.
     */
    List<DrawerItem> drawerItemList;
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
            List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        if (view == null) {
        	
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();
            
            view = inflater.inflate(layoutResID, parent, false);
            // ItemName and title both look up R.id.drawerTitle, so they refer to the same
            // TextView. Header rows set their text through title.
            drawerHolder.ItemName = (TextView) view
                    .findViewById(R.id.drawerTitle);
			drawerHolder.ItemTitle = (TextView) view
					.findViewById(R.id.itemTitle);
            
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            
            drawerHolder.title = (TextView) view.findViewById(R.id.drawerTitle);
            
            drawerHolder.accountInfo = (TextView) view.findViewById(R.id.accountType);
            
            drawerHolder.savedInfo = (TextView) view.findViewById(R.id.totalSaved);
            
            drawerHolder.headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
            
            drawerHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            
            drawerHolder.accountLayout = (LinearLayout) view.findViewById(R.id.accountTypeLayout);
            
            drawerHolder.savedLayout = (LinearLayout) view.findViewById(R.id.totalSavedLayout);

            view.setTag(drawerHolder);

        } else {
        	
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        DrawerItem dItem = (DrawerItem) this.drawerItemList.get(position);
        
        Log.d(TAG, "item type: " + dItem.getItemType());
        Log.d(TAG, "title : " + dItem.getItemName());
       
    
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 50dp to pixels with rounding, for example a density of 2.0 gives 100.5, which
        // becomes 100, and 1.5 gives 75.5, which becomes 75.
        int pixels = (int) (50 * scale + 0.5f);
      
        // Account type row
        if(dItem.getItemType() == 0){
        	// INVISIBLE rather than GONE keeps each hidden group's space in the row layout.
        	drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.accountLayout.setVisibility(View.VISIBLE);
        	drawerHolder.savedLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.accountInfo.setText(dItem.getItemName());
        	drawerHolder.accountLayout.setBackgroundColor(view.getResources().getColor(R.color.grey));
        }
        
        // Total saved row
        else if(dItem.getItemType() == 1){
        	drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.accountLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.savedLayout.setVisibility(View.VISIBLE);
        	drawerHolder.savedInfo.setText(dItem.getItemName());
        	drawerHolder.savedLayout.setBackgroundColor(view.getResources().getColor(R.color.grey));
        }
        
        // Header row
        else if (dItem.getItemType() == 2) {
        	drawerHolder.headerLayout.setVisibility(View.VISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.accountLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.savedLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.title.setText(dItem.getItemName());
        	drawerHolder.headerLayout.setBackgroundColor(view.getResources().getColor(R.color.navBarHeader));
        }
 
        // Default item row
        else if (dItem.getItemType() == 3) {
        	drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.VISIBLE);
        	drawerHolder.accountLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.savedLayout.setVisibility(View.INVISIBLE);
        	// Applies the 50dp height computed above to the item group for this row.
        	drawerHolder.itemLayout.getLayoutParams().height = pixels;
        	// A recycled upgrade row leaves its red background, so the item row clears it.
        	drawerHolder.itemLayout.setBackgroundResource(0);
        	// The item's image resource id must exist, or Resources throws NotFoundException.
        	drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
			drawerHolder.ItemTitle.setText(dItem.getItemName());
            
        }
        
        // Upgrade item row
        else if (dItem.getItemType() == 4) {
        
        	drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.itemLayout.setVisibility(View.VISIBLE);
        	drawerHolder.accountLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.savedLayout.setVisibility(View.INVISIBLE);
        	drawerHolder.itemLayout.getLayoutParams().height = pixels;
        	drawerHolder.itemLayout.setBackgroundColor(view.getResources().getColor(R.color.upgradeRed));
        	drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
			drawerHolder.ItemTitle.setText(dItem.getItemName());
        
        }
        
        return view;
        
    }

    /**
     * Per-row-view cache of child views, attached with setTag and read back with getTag when a
     * view is recycled.
     */
    private static class DrawerItemHolder {
        TextView ItemName, ItemTitle, title, accountInfo, savedInfo;
        ImageView icon;
        LinearLayout headerLayout, itemLayout, accountLayout, savedLayout;
    }
}
