/*
 * Shows one deal and its place. It reads the deal JSON from the launching intent, looks up the
 * place through LocationsSingleton, and fills a custom action bar, a fixed map with one marker,
 * the address, distance, price rating, header image and deal text. The place's sitDown flag, read
 * through isSitDown, picks one of two redemption modes everywhere: which mode icons and help
 * overlay show, which redeem task runs, and which dialog follows. Redeeming runs a confirm dialog,
 * then LoginTask, then RedeemWirelessDealTask or RedeemDealTask, which report back to
 * onRedeemWirelessDeal or onRedeemDeal.
 */
package com.pridelia.woblet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pridelia.woblet.service.LoginTask;
import com.pridelia.woblet.service.LoginTaskListener;
import com.pridelia.woblet.service.RedeemDealTask;
import com.pridelia.woblet.service.RedeemDealTaskListener;
import com.pridelia.woblet.service.RedeemWirelessDealTask;
import com.pridelia.woblet.service.RedeemWirelessDealTaskListener;
import com.pridelia.woblet.util.Fonts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailActivity extends FragmentActivity implements RedeemDealTaskListener,RedeemWirelessDealTaskListener {
	private static final String TAG = "DealDetailActivity";
	/**
	 * Place record for the deal, set once in onCreate. If it is never set, isSitDown catches the
	 * failure and reports false, so the QR-code mode is used.
	 */
	JSONObject mLocation;
	/**
	 * Deal record parsed in onCreate from the "woblet.DEAL" extra. The text fields, the redeem
	 * flow and both use dialogs read it.
	 */
	JSONObject mDeal;
	
	private String provider;
	TextView name, textUseDeal;
	GoogleMap map;
	/**
	 * Stays null unless the place and its lat and lon were all read in onCreate. The map setup is
	 * skipped while it is null.
	 */
	LatLng locLatLon;
	String locName;
	String citystate;
	int locationID; 
	int dealID;
	double lat,lon;
	int status;
	
	View vwActionBar;
	TextView textTitle;
	
	TextView textDealName, textShortDesc, textLongDesc, textDisclaimer;
	
	/**
	 * Shared app state that supplies the email and password for the login before redeeming, and
	 * the email put into the QR payload.
	 */
	Woblet woblet = Woblet.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_detail);
		
		// Set up the action bar.
        final ActionBar actionBar = getActionBar();
        if (actionBar!=null) {
    		actionBar.setDisplayShowHomeEnabled(false);
    		actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        
        
        // Installs the custom action bar view. Only this block inflates vwActionBar, and the
        // button lookups below read from it.
        if (actionBar!=null) {
    		actionBar.setDisplayHomeAsUpEnabled(false);
    		actionBar.setDisplayShowTitleEnabled(false);
    		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));
    		
    		vwActionBar = getLayoutInflater().inflate(R.layout.fragment_actionbar, null);
            actionBar.setCustomView(vwActionBar); 
            actionBar.setDisplayShowCustomEnabled(true);
            textTitle = (TextView) vwActionBar.findViewById(R.id.textTitle);
    		textTitle.setText("");
    		textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
            textTitle.setTextSize(21);
        }
        
        ImageView btnJiggles = (ImageView) vwActionBar.findViewById(R.id.imgJiggles);
        btnJiggles.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	        }
	    });
        
        ImageView btnHelp = (ImageView) vwActionBar.findViewById(R.id.imgHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The help overlay is a full-screen translucent dialog. A tap on its layout or
        		// outside it closes the overlay.
        		final Dialog dialog = new Dialog(DealDetailActivity.this,android.R.style.Theme_Translucent_NoTitleBar);        		
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help_overlay);
        		dialog.setCanceledOnTouchOutside(true);
                
                View overlay = dialog.findViewById(R.id.layoutHelpOverlay);
        		overlay.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			dialog.dismiss();
	        		}
	        	});
        		
        		ImageView imgOverlay = (ImageView)dialog.findViewById(R.id.imgOverlay);
	        		
	        	// Wireless places get the wireless help picture and all others get the QR-code
	        	// picture, matching the mode icons set further down.
	        	if(isSitDown()){
	        		imgOverlay.setImageResource(R.drawable.help_overlay_deal_wireless); 
        		} else {
        			imgOverlay.setImageResource(R.drawable.help_overlay_deal_qrcode); 
        		}
        		
        		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
        			@Override
					public boolean onKey(DialogInterface arg0, int keyCode,
							KeyEvent event) {
		            	// The listener returns true for every key, so the dialog consumes all key
		            	// presses. Only Back also dismisses it.
		            	if (keyCode == KeyEvent.KEYCODE_BACK){
		                   dialog.dismiss();
		                }
		                return true;
					}
	            });
	        	dialog.show(); 
        	}
        });
        
        ImageView btnSearch = (ImageView) vwActionBar.findViewById(R.id.imgSearch);
        btnSearch.setVisibility(View.GONE);
		// ================================================================
		// Get current location details from intent.
		// ================================================================		
	
		try{
			// The extra is read as a Serializable and cast to String before parsing. If any step
			// in this block throws, the remaining assignments are skipped and those fields keep
			// their defaults (null or 0).
			mDeal = new JSONObject((String)getIntent().getSerializableExtra("woblet.DEAL"));
			locationID = mDeal.getInt("locationID");
			dealID = mDeal.getInt("dealID");
			// The place is looked up by the deal's locationID passed as a string, not by the int
			// read just above.
			mLocation = LocationsSingleton.get(this).getLocation(mDeal.getString("locationID"));
			locLatLon = new LatLng(mLocation.getDouble("lat"), mLocation.getDouble("lon"));
			locName = mLocation.getString("placeName");
		} catch (Exception e1) {Log.d(TAG,"mLocation exception caught");}
		
		try{
			View useWoblet = findViewById(R.id.useWoblet);
			useWoblet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks for confirmation before redeeming. Yes logs in again with the stored
					// credentials and then starts the redeem task; No does nothing.
					new AlertDialog.Builder(DealDetailActivity.this)
		            .setTitle(R.string.redeemDealTitle)
		            .setMessage(R.string.redeemDealMessage)
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) { 
		                	// log in again, then redeem the deal the way the location supports
		                	new LoginTask(DealDetailActivity.this,woblet.getEmail(),woblet.getPassword(),new LoginTaskListener(){

	        					@Override
	        					public void onLoginResult(int status, int errorID,
	        							String errorMessage) {
	        						try	{
	        							// This local string shadows the int field dealID, because
	        							// the redeem tasks take the id as a String.
	        							String dealID = mDeal.getString("dealID");
	        							if(isSitDown()){
	        								// The activity is passed twice, as the context and as
	        								// the listener, so the result arrives in
	        								// onRedeemWirelessDeal (or onRedeemDeal in the other
	        								// branch).
	        								new RedeemWirelessDealTask(DealDetailActivity.this, DealDetailActivity.this, dealID).execute();
	        							} else {
	        								new RedeemDealTask(DealDetailActivity.this, DealDetailActivity.this, dealID).execute();
	        							}
	        						} catch (Exception e){
	        							e.printStackTrace();
		     						}
	        					}
        				
        					}).execute();
		                }
		             })
		            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) { 
		                    // do nothing
		                }
		             })
		            .setIcon(R.drawable.ic_launcher)
		             .show();
		          }
		    });
		} catch (Exception e1) {Log.d(TAG,"wireless woblet exception caught");}
		
		// ================================================================
		// Show a map of the selected location.
		// ================================================================
		Log.d(TAG,locLatLon + "  " + locName);
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locationMap);
		// getMap returns null when the map is not ready, and then the map setup is skipped, as it
		// is when the deal's place and so its position were not found above.
		if (fm.getMap()!=null && locLatLon!=null) {
			map = fm.getMap();
	    	// Gestures and zoom controls are turned off, so the map acts as a static preview of
	    	// the place.
	    	map.getUiSettings().setAllGesturesEnabled(false);
	    	map.getUiSettings().setZoomControlsEnabled(false);
			// Places a single blue pin at the place's position, titled with the place name.
			map.addMarker(new MarkerOptions().position(locLatLon).title(locName).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));
	    	        	
	    	//move map camera
	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLon , 12));
	    	//animate camera zoom
	    	map.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
        }
		
		Log.d(TAG, "LatLng :"+ locLatLon);

		// ================================================================
		// Populate page from the selected location details
		// ================================================================
		try{
			name = (TextView) findViewById(R.id.location_name);
			// If mLocation is null or lacks a key, this block throws. The catch below then skips
			// every remaining step, including the mode icons and deal text.
			name.setText(mLocation.get("placeName").toString());
			name.setTypeface(Fonts.getHelveticaCondensedBold(this));
			
			textUseDeal = (TextView) findViewById(R.id.textUseDeal);
			textUseDeal.setTypeface(Fonts.getHelveticaCondensedBold(this));
			
			TextView address1 = (TextView) findViewById(R.id.address1);
			address1.setText(mLocation.get("address1").toString());
			
			citystate = mLocation.get("city").toString() + ", " + mLocation.get("state").toString();
	
			TextView address2 = (TextView) findViewById(R.id.address2);
			address2.setText(citystate);
			
			
			
			TextView distance = (TextView) findViewById(R.id.location_distance);
			double dist = Double.parseDouble(mLocation.get("distance").toString());
			// The cast truncates instead of rounding. For example, 3.47 becomes 34.7, then 34,
			// then 3.4, not 3.5.
			double rounded = ((int) (dist * 10)) / 10.0; // to retain 1 decimal digit
			String city = mLocation.getString("city");
			distance.setText(String.valueOf(rounded)+ " mi, " + city);
			
			
			int ratingstars = mLocation.getInt("priceRating");
			
			TextView priceOn = (TextView)findViewById(R.id.priceOn);
			TextView priceOff = (TextView)findViewById(R.id.priceOff);
			
			priceOn.setTypeface(Fonts.getHelveticaCondensedBold(this));
			priceOff.setTypeface(Fonts.getHelveticaCondensedBold(this));
			// Splits five dollar signs between the on and off labels. A priceRating of 3 gives
			// "$$$" and "$$". A rating outside 0 to 5 makes substring throw, which the generic
			// catch swallows, so the rest of the page stays unfilled.
			priceOn.setText("$$$$$".substring(0, ratingstars));
			priceOff.setText("$$$$$".substring(0, (5-ratingstars)));
			
			final ImageView imgPlace = (ImageView) findViewById(R.id.deal_list_image);
			String logoURL = mLocation.get("appHeaderImg").toString();
			// The header image stays hidden until the bitmap arrives. Only onLoadingComplete is
			// overridden, so after a failed load the view stays invisible.
			imgPlace.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().loadImage(logoURL, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							imgPlace.setVisibility(View.VISIBLE);
							imgPlace.setImageBitmap(loadedImage);							
						}
			});
			
			ImageView imgModeQRCode = (ImageView) findViewById(R.id.imgModeQRCode);
			ImageView imgModeQRCode2 = (ImageView) findViewById(R.id.imgModeQRCode2);
			ImageView imgModeWireless = (ImageView) findViewById(R.id.imgModeWireless);
			ImageView imgModeWireless2 = (ImageView) findViewById(R.id.imgModeWireless2);
			
			// All four mode icons start hidden, and then only the pair for the place's mode is
			// shown.
			imgModeQRCode.setVisibility(View.INVISIBLE);
			imgModeQRCode2.setVisibility(View.INVISIBLE);
			imgModeWireless.setVisibility(View.INVISIBLE);
			imgModeWireless2.setVisibility(View.INVISIBLE);
			
			if(isSitDown()){
				imgModeWireless.setVisibility(View.VISIBLE);
				imgModeWireless2.setVisibility(View.VISIBLE);
			} else {
				imgModeQRCode.setVisibility(View.VISIBLE);
				imgModeQRCode2.setVisibility(View.VISIBLE);
			}
			
			textDealName = (TextView) findViewById(R.id.textDealName);
			textShortDesc = (TextView) findViewById(R.id.textShortDesc);
			textLongDesc = (TextView) findViewById(R.id.textLongDesc);
			textDisclaimer = (TextView) findViewById(R.id.textDisclaimer);
			
			// Each get throws JSONException if its key is missing. That is logged, and the fields
			// after it keep their layout text.
			textDealName.setText(mDeal.get("dealTitle").toString());
			textShortDesc.setText(mDeal.get("dealDescShort").toString());
			textLongDesc.setText(mDeal.get("dealDescLong").toString());
			textDisclaimer.setText(mDeal.get("dealTitle").toString());

		} catch (JSONException je) {
			Log.d(TAG,"JSONException exception " + je.toString());
		
		} catch (Exception e1) {Log.d(TAG,"herotext exception caught");}  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           // The home item closes this screen. Every other item falls through to the default
           // handling.
           case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Returns true only when the place's sitDown value reads as the integer 1. Any other value, a
	 * missing key or a null mLocation gives false, because every exception is caught.
	 */
	public boolean isSitDown() {
		boolean bResult = false;
		try {
			int sitDown = mLocation.getInt("sitDown");
			if(sitDown==1){
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (Exception e){
			
		}
		return bResult;
	}
	
	public void showUseWobletQRCode(){
		// Opened by onRedeemDeal after a successful redeem. Touches outside do not close it; only
		// the close button does.
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.fragment_use_woblet_deal_qr);
		dialog.setCanceledOnTouchOutside(false);
     	
     	TextView lblTitle = (TextView) dialog.findViewById(R.id.lblTitle);
     	lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
     	lblTitle.setTextSize(27);
     	
     	TextView lblMessage = (TextView) dialog.findViewById(R.id.lblMessage);
     	lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
     	lblMessage.setTextSize(18);
     	
     	TextView lblBottomMessage = (TextView) dialog.findViewById(R.id.lblBottomMessage);
     	lblBottomMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
     	
     	View btnClose = dialog.findViewById(R.id.btnClose); 
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			} 
		});
		
		final ImageView imgQRCode = (ImageView) dialog.findViewById(R.id.QRCode);
		
		// The QR payload is a JSON object holding only the user's email under "UserEmail". If
		// putting the email throws, the message label also keeps its layout text.
		JSONObject m = new JSONObject();
    	try {
			m.put("UserEmail", woblet.getEmail());
			lblMessage.setText(mDeal.get("dealDescLong").toString());	
		} catch (Exception e1) {
		}
    	
		String qrData = m.toString();
		
	    // Passed as the size argument to QRCodeEncoder.
	    int smallerDimension = 800;

		// If encoding throws WriterException, the image view stays empty but the dialog still
		// opens.
		try {
	    	//setup parameters 
	    	QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null,
	    	    "TEXT_TYPE", 
	    	    BarcodeFormat.QR_CODE.toString(), smallerDimension);
	    		    
	    	//generate a qr code
	    	Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
	    	imgQRCode.setImageBitmap(bitmap);
		} catch (WriterException e) {
	    	e.printStackTrace();
	    }
		
		dialog.show();
	}
	
	public void showUseWobletWireless(){
		// Same dialog shell as the QR version but without a code image. It shows only the deal's
		// long description and a close button.
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.fragment_use_woblet_deal_wireless);
		dialog.setCanceledOnTouchOutside(false);
     	
     	TextView lblTitle = (TextView) dialog.findViewById(R.id.lblTitle);
     	lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
     	lblTitle.setTextSize(27);
     	
     	TextView lblMessage = (TextView) dialog.findViewById(R.id.lblMessage);
     	lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
     	lblMessage.setTextSize(18);
     	
     	View btnClose = dialog.findViewById(R.id.btnClose); 
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			} 
		});
		
		try {
			lblMessage.setText(mDeal.get("dealDescLong").toString());	
		} catch (Exception e1) {
		}
		
		dialog.show();
	}
	
	@Override
	public void onRedeemDeal(String status) {
		// Only the exact strings "1" or "true" count as success and open the QR dialog. Any other
		// status is shown raw in a toast; for example, "0" shows a toast reading 0.
		if (status.equals("1") || status.equals("true")) {
			showUseWobletQRCode();
		} else {
			Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRedeemWirelessDeal(String status) {
		// Same success rule as onRedeemDeal, but success opens the wireless dialog instead of the
		// QR one.
		if (status.equals("1") || status.equals("true")) {
			showUseWobletWireless();
		} else {
			Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
		}
	}
}
