/*
 * Shows the tutorial as a series of full-screen dialogs chosen by m_page, one at a time. Page 0 is
 * the location-services page and is skipped when location is already enabled, so the tutorial
 * starts at page 1. Continue moves forward and Back moves back as far as m_first. Close, Back on
 * the first page, or Continue past page 6 dismisses the dialog and finishes the activity. While
 * page 0 is showing with location off, an alert also offers to open the system location settings.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class TutorialActivity extends Activity {
	/**
	 * m_page is the page shown now; m_first is the lowest page Back can reach, 0 or 1, and it is
	 * fixed in onCreate.
	 */
	int m_page = 0;
	int m_first = 0;
	Dialog m_dialog = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setBackgroundDrawable(
        		new ColorDrawable(getResources().getColor(R.color.wobletBlue)) );
        getActionBar().setTitle("");
        // The action bar is styled and then hidden, so only the tutorial dialogs are visible.
        getActionBar().hide();
        
        if (Woblet.isLocationEnabled(this) == true) {
        	m_first = 1;
        }

        m_page = m_first;
        showTutorialPage();
	}

	
	public void showTutorialPage() {
        // The current page is dismissed before the next one is built, so only one page dialog is
        // on screen at a time.
        if (m_dialog!= null) {
        	m_dialog.dismiss();
        }
        
        m_dialog = getNextTutorialPage();
        if (m_dialog != null) {
			m_dialog.show();
		} else {
			// A null page means m_page has passed the last page, for example Continue on page 6
			// making it 7, so the tutorial ends and the activity finishes.
			dismissDialog();
		}

        // This check runs on every visit to page 0, including after Back, so the alert can appear
        // more than once. m_first stays 0 even if the user turns location on.
        if (m_page == 0 && Woblet.isLocationEnabled(this) == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.locationServicesNotAvailableTitle);
            builder.setMessage(R.string.locationServicesNotAvailableMessage);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
	}
	
	
	public Dialog getNextTutorialPage() {
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		// 0 marks a page number with no layout, which makes the method return null.
		int layoutid = 0;
		switch (m_page) {
			case 0: layoutid = R.layout.tutorial_overlay_location_services; break;
			case 1: layoutid = R.layout.tutorial_overlay_welcome; break;
			case 2: layoutid = R.layout.tutorial_overlay_places; break;
			case 3: layoutid = R.layout.tutorial_overlay_place_detail; break;
			case 4: layoutid = R.layout.tutorial_overlay_deals; break;
			case 5: layoutid = R.layout.tutorial_overlay_events; break;
			case 6: layoutid = R.layout.tutorial_overlay_charities; break;
		}
		if (layoutid == 0) {
			return null;
		}
		dialog.setContentView(layoutid);

	    // Each layout may or may not include these buttons, so each listener is attached only when
	    // its view exists.
	    View btnContinue = dialog.findViewById(R.id.btnContinue); 
	    if (btnContinue != null) { 
	        btnContinue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	m_page++;
		        	showTutorialPage();
				}
	        }); 
	    }

	    View btnClose = dialog.findViewById(R.id.btnClose); 
	    if (btnClose != null) { 
	        btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	 dismissDialog();
				}
	        }); 
	    }
	    
	    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode,
	                KeyEvent event) {
	        	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	    			// Back steps to the previous page, or closes the tutorial on the first page
	    			// shown. Only the key's release acts, so one press steps once.
	    			if (m_page > m_first) {
	    				m_page--;
	    				showTutorialPage();
	    			} else {
	    				dismissDialog();
	    			}
	        	}
	        	return false;
	        }
	    });
	    
		return dialog;
	}

	
	/**
	 * Ends the whole activity, not just the current page.
	 */
	void dismissDialog() {
        if (m_dialog != null) {
     	   m_dialog.dismiss();
        }
        finish();
	}
}
