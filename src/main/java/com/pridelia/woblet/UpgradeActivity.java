/*
 * Upgrade screen: the next button opens the CreditCard screen, and the action-bar home arrow
 * finishes this activity.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class UpgradeActivity extends Activity {
	private static final String TAG = "Login Activity";
	
	private ImageButton upgrade;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");
		setContentView(R.layout.activity_upgrade);
		
		
		// The home arrow enabled here is handled by onOptionsItemSelected, which finishes the
		// activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setBackgroundDrawable(
        		new ColorDrawable(getResources().getColor(R.color.wobletBlue)) );
        getActionBar().setTitle("");
        
        upgrade = (ImageButton)findViewById(R.id.nextBtn);
        upgrade.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			Intent i = new Intent(UpgradeActivity.this, CreditCard.class);
					startActivityForResult(i, 0);
					
				}
			
			});
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item is reported as handled; any other item is passed to the superclass.
	    boolean retVal = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            retVal = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retVal;
	}
}
