/*
 * Shows the same tutorial pages as TutorialActivity, without the location-services page, as
 * dialogs over any Context. Creating an instance shows page 0 at once. Continue, Back and Close
 * move through the pages in the same way. Closing dismisses the dialog and calls the listener
 * instead of finishing an activity.
 */
package com.pridelia.woblet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class TutorialOverlayDialog {
	int m_page = 0;
	Context m_context = null;
	Dialog m_dialog = null;
	TutorialOverlayDialogListener m_listener = null;

	/**
	 * Constructing the object is enough to display the tutorial; there is no separate show call.
	 */
	public TutorialOverlayDialog(Context context, TutorialOverlayDialogListener listener) {
		m_context = context;
		m_listener = listener;
        showTutorialPage();
	}
	
	public void showTutorialPage() {
        if (m_dialog!= null) {
        	m_dialog.dismiss();
        }
        
        m_dialog = getNextTutorialPage();
        if (m_dialog != null) {
			m_dialog.show();
		} else {
			// Continue past page 5 lands here, which closes the tutorial and notifies the
			// listener.
			dismissDialog();
		}
	}
	
	
	public Dialog getNextTutorialPage() {
		Dialog dialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		int layoutid = 0;
		// The page numbers here are one lower than in TutorialActivity, because the location page
		// is left out.
		switch (m_page) {
			case 0: layoutid = R.layout.tutorial_overlay_welcome; break;
			case 1: layoutid = R.layout.tutorial_overlay_places; break;
			case 2: layoutid = R.layout.tutorial_overlay_place_detail; break;
			case 3: layoutid = R.layout.tutorial_overlay_deals; break;
			case 4: layoutid = R.layout.tutorial_overlay_events; break;
			case 5: layoutid = R.layout.tutorial_overlay_charities; break;
		}
		if (layoutid == 0) {
			return null;
		}
		dialog.setContentView(layoutid);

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
	        public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                KeyEvent event) {
	        	// Only the key's release acts, so one press of Back steps back once.
	        	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	    			// On page 0, Back closes the tutorial instead of stepping back.
	    			if (m_page > 0) {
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
	 * Every way of closing the tutorial goes through here (Close, Back on page 0, Continue past
	 * the last page), so the listener, if one was given, is called once for each close.
	 */
	void dismissDialog() {
        if (m_dialog != null) {
     	   m_dialog.dismiss();
        }
        if (m_listener != null) {
        	m_listener.onTutorialOverlayClosed();
        }
	}
}
