/*
 * Shows one place's details from the JSON text passed in the intent under EXTRA_LOCATION: its
 * name, address, distance, price rating, header image, a fixed map pin, description, the user's
 * points there and its rewards. onCreate parses that text once into mLocation and builds the
 * screen from it. The location's sitDown value decides whether the use button joins a wireless
 * queue or shows a QR code dialog, and how a redeemed reward is confirmed. Redeeming and queueing
 * each run a LoginTask first, then a service task whose callback closes the shared wait dialog.
 * pointsLeft and pointsPending carry points across a redemption so a failed one can be given back,
 * and the favorite star flips through two AsyncTasks that post to the server and update the
 * LocationsSingleton cache.
 */
package com.pridelia.woblet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.pridelia.woblet.service.RedeemRewardTask;
import com.pridelia.woblet.service.RedeemRewardTaskListener;
import com.pridelia.woblet.service.UseWobleWirelessAddToQueueTask;
import com.pridelia.woblet.service.UseWobleWirelessAddToQueueTaskListener;
import com.pridelia.woblet.util.Fonts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both task listeners so RedeemRewardTask and UseWobleWirelessAddToQueueTask report
 * back to this activity through onRedeemedReward and onUseWobleWirelessAddToQueue.
 */
public class LocationDetailController extends FragmentActivity
		implements RedeemRewardTaskListener, UseWobleWirelessAddToQueueTaskListener {
	
	private static final String TAG = "Location Activity";
	/**
	 * Written by the favorite and unfavorite tasks from the server's status field and returned by
	 * them; both tasks share this one field.
	 */
	int status;
	String locName;
	LatLng locLatLon;
	/**
	 * locID, email and token are filled by the favorite tasks just before they build their request
	 * body.
	 */
	String citystate, locationID, userType, dealID, locID, email, token;
	double lat;
	double lon;
	JSONArray rewards;
	JSONObject responseBody, mLocation;
	TextView name, desc;
	PointsCircleView pointsCircle;
	TextView totalPoints;
	View layoutPointsStatus;
	GoogleMap map;
	ImageButton favorite;
	LinearLayout layoutRewards;
	/**
	 * Rewards sorted by a composite key built in onCreate; filled once and then walked to build
	 * the reward rows.
	 */
	TreeMap<Integer, JSONObject> mapRewards;
	// The user's points here less each redemption sent, and the points of the one last sent.
	int pointsLeft, pointsPending;
	private String provider;
	public static final String EXTRA_LOCATION = "woblet.LOCATION";
	public static final String EXTRA_DEAL = "woblet.DEAL";
	/**
	 * Supplies the email, password, token, card code and user type read throughout this class.
	 */
	Woblet w = Woblet.getInstance();
	/**
	 * Shared by the wireless and redemption flows; whichever callback runs next dismisses it and
	 * clears the field.
	 */
	ProgressDialog m_dialogWait;
	TextView textTitle, textUseWoblet;
	View vwActionBar;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");
		
		setContentView(R.layout.activity_location_detail);
		
		{
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.wobletBlue)));
				
				vwActionBar = getLayoutInflater().inflate(R.layout.fragment_actionbar, null);
				
				actionBar.setCustomView(vwActionBar);
				actionBar.setDisplayShowCustomEnabled(true);
				
				textTitle = (TextView)vwActionBar.findViewById(R.id.textTitle);
				textTitle.setText("");
				textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
				textTitle.setTextSize(21);
			}
		}
		
		ImageView btnJiggles = (ImageView)vwActionBar.findViewById(R.id.imgJiggles);
		btnJiggles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		ImageView btnHelp = (ImageView)vwActionBar.findViewById(R.id.imgHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final Dialog dialog = new Dialog(LocationDetailController.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.help_overlay);
				dialog.setCanceledOnTouchOutside(true);
				View overlay = dialog.findViewById(R.id.layoutHelpOverlay);
				overlay.setOnClickListener (new View.OnClickListener() {
					 public void onClick(View v) {
						 dialog.dismiss();
					 }
				 });
				ImageView imgOverlay = (ImageView)dialog.findViewById(R.id.imgOverlay);
				if (isSitDown())
				{
					imgOverlay.setImageResource(R.drawable.help_overlay_location_detail_wireless);
				}
				else
				{
					imgOverlay.setImageResource(R.drawable.help_overlay_location_detail_qrcode);
				}
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            @Override
		            public boolean onKey(DialogInterface arg0, int keyCode,
		                    KeyEvent event) {
		                if (keyCode == KeyEvent.KEYCODE_BACK) {
		                	dialog.dismiss();
		                }
		                return true;
		            }
		        });
				
				dialog.show();
			}
		});
		
		ImageView btnSearch = (ImageView)vwActionBar.findViewById(R.id.imgSearch);
		btnSearch.setVisibility(View.GONE);

		pointsCircle = (PointsCircleView)findViewById(R.id.vwPointsCircle);
		
		try{
			// The extra must hold the location's JSON as a String; if parsing fails, mLocation
			// stays null.
			mLocation = new JSONObject((String) getIntent().getSerializableExtra(EXTRA_LOCATION));
		}catch (Exception e1) {
			Log.d(TAG, "mLocation exception caught");
		}
		Log.d(TAG, "location Data: " + mLocation.toString());
		
		try{

			locationID = mLocation.getString("locationID");
			Log.d(TAG, "LocationID is :" + locationID);
			
		}catch (Exception e1) {
			Log.d(TAG, "locationID exception caught");
		}

		// The star shows the place's saved state; a tap switches it and asks the server to match.
		favorite = (ImageButton)findViewById(R.id.favorite);
		// optString gives an empty string for a missing key, so only an exact "1" counts as a
		// favorite. The value is captured once and fixed for this first listener.
		final boolean bFavorite = "1".equals(mLocation.optString("isFavorite"));
		favorite.setImageResource(bFavorite ? R.drawable.favorite : R.drawable.favorite_grey);
		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The star flips at once, before the server answers; the tasks' onPostExecute
				// installs the listener for later taps.
				favorite.setImageResource(bFavorite ? R.drawable.favorite_grey : R.drawable.favorite);
				if (bFavorite)
					new unfavorite().execute();
				else
					new favorite().execute();
			}
		});

		try{
			// These two values place the map marker and camera further down.
			locLatLon = new LatLng(mLocation.getDouble("lat"), mLocation.getDouble("lon"));
			locName = mLocation.getString("placeName");
		}catch (Exception e1) {
			Log.d(TAG, "exception caught on map stuff");
			e1.printStackTrace();
		}

		try {
			View useWoblet = findViewById(R.id.useWoblet);
			// Wireless places queue the user through the server; other places show a scannable QR
			// code instead.
			if (isSitDown())
			{
				useWoblet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Non-cancelable, so the user waits until onUseWobleWirelessAddToQueue
						// dismisses it.
						m_dialogWait = new ProgressDialog(LocationDetailController.this);
						m_dialogWait.setMessage("Please wait");
						m_dialogWait.setCancelable(false);
						m_dialogWait.show();
		    			
						new LoginTask(LocationDetailController.this, w.getEmail(), w.getPassword(), new LoginTaskListener()
						{
							@Override
							public void onLoginResult(int status, int errorID, String errorMessage)
							{
								// The queue task runs after any login result, using whatever token
								// w holds at that point, and reports to
								// onUseWobleWirelessAddToQueue.
								new UseWobleWirelessAddToQueueTask(w.getToken(), locationID, LocationDetailController.this, LocationDetailController.this).execute();
							}
						}).execute();	
					}
				});
			}
			else
			{
				useWoblet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Type 0 leaves the title set from the user type rather than overriding it
						// with REWARDS or DEALS.
						showUseWobletQRCode(0);
					}
				});
			}
		}catch (Exception e1) {
			Log.d(TAG, "wireless woblet exception caught");
		}
		
		
		Log.d(TAG, locLatLon+"  "+locName);
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locationMap);
		// getMap() can return null when the map is not ready; in that case the page is built
		// without a marker.
		if(fm.getMap() != null)
		{
			map = fm.getMap();
			// Gestures and zoom controls are off, so the map only shows the pin and cannot be
			// moved by the user.
			map.getUiSettings().setAllGesturesEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.addMarker(new MarkerOptions()
					.position(locLatLon)
		    		.title(locName)
		    		.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));
			// Jumps to zoom 12 on the pin, then animates to 14 over 2000 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLon, 12));
		    map.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
		}
		
		Log.d(TAG, "LatLng :" + locLatLon);
		try {
		
			name = (TextView)findViewById(R.id.location_name);
			name.setText(mLocation.get("placeName").toString());
			name.setTypeface(Fonts.getHelveticaCondensedBold(this));

			// Button
			textUseWoblet = (TextView)findViewById(R.id.textUseDeal);
			textUseWoblet.setTypeface(Fonts.getHelveticaCondensedBold(this));

			TextView address1 = (TextView)findViewById(R.id.address1);
			address1.setText(mLocation.get("address1").toString());
			citystate = mLocation.get("city").toString() + ", " +mLocation.get("state").toString();
			TextView address2 = (TextView)findViewById(R.id.address2);
			address2.setText(citystate);
			TextView distance = (TextView)findViewById(R.id.location_distance);
			double dist = Double.parseDouble(mLocation.get("distance").toString());
			// Truncates to one decimal rather than rounding: a distance of 2.37 becomes 23 / 10.0,
			// shown as "2.3 mi, " plus the city.
			distance.setText(String.valueOf(((int) (dist * 10))/10.0)+" mi, " + mLocation.getString("city"));

			int priceRating = mLocation.getInt("priceRating");
			
			
			TextView priceOn = (TextView)findViewById(R.id.priceOn);
			TextView priceOff = (TextView)findViewById(R.id.priceOff);
			priceOn.setTypeface(Fonts.getHelveticaCondensedBold(this));
			priceOff.setTypeface(Fonts.getHelveticaCondensedBold(this));
			
			// Splits five dollar signs between the two views: a rating of 3 shows "$$$" in priceOn
			// and "$$" in priceOff. A rating outside 0 to 5 makes substring throw, and the catch
			// below then skips the rest of this block.
			priceOn.setText("$$$$$".substring(0, priceRating));
			priceOff.setText("$$$$$".substring(0, 5-priceRating));
			
			final ImageView imgPlace = (ImageView)findViewById(R.id.deal_list_image);

			String logoURL = mLocation.get("appHeaderImg").toString();
			// Kept hidden until the image arrives, so if the load fails the view stays invisible.
			imgPlace.setVisibility(View.INVISIBLE);
			
			ImageLoader.getInstance().loadImage(logoURL, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	imgPlace.setVisibility(View.VISIBLE);
			    	imgPlace.setImageBitmap(loadedImage);
			    }
			});
			
			ImageView imgModeQRCode = (ImageView)findViewById(R.id.imgModeQRCode);
			ImageView imgModeQRCode2 = (ImageView)findViewById(R.id.imgModeQRCode2);

			ImageView imgModeWireless = (ImageView)findViewById(R.id.imgModeWireless);
			ImageView imgModeWireless2 = (ImageView)findViewById(R.id.imgModeWireless2);

			// All four mode icons are hidden first, then only the pair that matches sitDown is
			// shown.
			imgModeQRCode.setVisibility(View.INVISIBLE);
			imgModeQRCode2.setVisibility(View.INVISIBLE);
			
			imgModeWireless.setVisibility(View.INVISIBLE);
			imgModeWireless2.setVisibility(View.INVISIBLE);
			
			if (mLocation.getInt("sitDown") == 1)
			{
				imgModeWireless.setVisibility(View.VISIBLE);
				imgModeWireless2.setVisibility(View.VISIBLE);
			}
			else
			{
				imgModeQRCode.setVisibility(View.VISIBLE);
				imgModeQRCode2.setVisibility(View.VISIBLE);
			}
			
		}
		catch(JSONException je){
			Log.d(TAG, "JSONException exception " + je.toString());
		}
		catch (Exception e1) {
			Log.d(TAG, "herotext exception caught");
		}

		// dynamically add rewards info blocks
		layoutRewards = (LinearLayout)findViewById(R.id.layoutRewards);
		try {
			// A missing rewards array throws to the outer catch, which skips the whole rewards
			// section.
			rewards = mLocation.getJSONArray("rewards");
			final int len = rewards.length();
			
			mapRewards = new TreeMap<Integer, JSONObject>();
			
			
			Log.d(TAG, rewards.toString());
		
			if (len > 0)
			{
				// Starts pointsLeft at the server's total; each confirmed redemption then
				// subtracts from it.
				final int pointsEarned = mLocation.getInt("pointsEarned");		// user's points
				pointsLeft = pointsEarned;
				int highest = 0;
				int pointsNextReward = 0;
				
				for (int x = 0; x < len; x++) {
			    
					try {
						JSONObject reward = rewards.getJSONObject(x);

						int preq = reward.getInt("pointsRequired");
						// Keyed by pointsRequired, then by position, so rewards come out in
						// ascending points order below and rewards needing the same points are
						// all kept, in their given order.
						mapRewards.put(preq * len + x, reward);

						if (highest < preq)
							highest = preq;
						
						// Finds the smallest requirement above the user's points, with 0 meaning
						// none. For example, with 60 points and rewards needing 50, 100 and 150,
						// this gives 100 and highest ends at 150.
						if (preq > pointsEarned)
						{
							if (pointsNextReward == 0 || pointsNextReward > preq)
							{
								pointsNextReward = preq;
							}
						}
					}
					catch (JSONException e1) {
						e1.printStackTrace();
						// A malformed reward ends the scan, but rewards read before it stay in
						// mapRewards and are shown.
						break;
					}
				}
				// Copied into a final local so the click listeners below can use it as the ring's
				// maximum.
				final int pointsHighestRequired = highest;
		
				pointsCircle.setPoints(pointsEarned, pointsHighestRequired);
				
				
				totalPoints = (TextView)findViewById(R.id.userPoints);
				totalPoints.setTypeface(Fonts.getHelveticaCondensedBold(this));
				totalPoints.setText(Integer.toString(pointsEarned));

				
				TextView textDollarMsg = (TextView)findViewById(R.id.textDollarMsg);
				textDollarMsg.setTypeface(Fonts.getHelveticaCondensedBold(this));

				TextView textPointsMsg = (TextView)findViewById(R.id.textPointsMsg);
				textPointsMsg.setTypeface(Fonts.getHelveticaCondensedBold(this));
				textPointsMsg.setVisibility(View.INVISIBLE);
				
				// Shown only when some reward is still out of reach; with the numbers above it
				// reads "40 pts until your next reward!".
				if (pointsNextReward > pointsEarned)
				{
					// display Xpts until your next reward message
					textPointsMsg.setVisibility(View.VISIBLE);
					textPointsMsg.setText(String.format("%d pts until your next reward!", pointsNextReward - pointsEarned));
				}
				
				layoutPointsStatus = findViewById(R.id.layoutPointsStatus);
				layoutPointsStatus.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.rewardMessage, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				
				try {

					// TreeMap iterates keys in ascending order, so rows are added from cheapest to
					// dearest.
					for (Iterator<Map.Entry<Integer, JSONObject>> it = mapRewards.entrySet().iterator(); it.hasNext();)
					{
						Map.Entry<Integer, JSONObject> entry = it.next();
						
						final int points = entry.getValue().getInt("pointsRequired");
						JSONObject reward = entry.getValue();

						String rewardName = reward.getString("rewardName");
						int rewardID = reward.getInt("rewardID");
						final RewardEntryView vwReward = new RewardEntryView(this);
						// A reward is enabled when the points from the server cover it; for
						// example, 50 needed with 60 earned is enabled, but 100 is not.
						boolean enable = (points <= pointsEarned);
						
						// Stores rewardID and points in the view, and the redeem click handler
						// reads them back from there.
						vwReward.setReward(rewardID, points, rewardName, enable);
						layoutRewards.addView(vwReward);
						
						Log.d(TAG, reward.get("rewardName").toString());
						
						if (enable)
						{
							vwReward.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									
									if (v instanceof RewardEntryView)
									{
										// Shadows the loop variable with the clicked view itself,
										// so the dialog works with the row that was actually
										// tapped.
										final RewardEntryView vwReward = (RewardEntryView)v;

									    AlertDialog.Builder builder = new AlertDialog.Builder(LocationDetailController.this)
									    .setTitle(R.string.redeemRewardTitle)
									    .setMessage(R.string.redeemRewardMessage)
									    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which)
									        {
												
												// Each redemption is checked against and subtracted
												// from what earlier ones left.
												if (pointsLeft >= vwReward.points)
												{
													// Example: with 60 points, redeeming a 50-point
													// reward sets pointsPending to 50 and pointsLeft to
													// 10, so a second tap on the same reward then fails
													// the check.
													pointsPending = vwReward.points;
													pointsLeft -= pointsPending;
													// The on-screen total and ring are reduced before
													// the server answers; onRedeemedReward gives the
													// points back if the redemption fails.
													totalPoints.setText(Integer.toString(pointsLeft));
													pointsCircle.setPoints(pointsLeft, pointsHighestRequired);
													
													m_dialogWait = new ProgressDialog(LocationDetailController.this);
										    		m_dialogWait.setMessage("Please wait");
										    		m_dialogWait.setCancelable(false);
										    		m_dialogWait.show();
													
													new LoginTask(LocationDetailController.this, w.getEmail(), w.getPassword(), new LoginTaskListener()
													{
														@Override
														public void onLoginResult(int status, int errorID, String errorMessage)
														{
															// The cache gets the reduced total before the server
															// is asked, and onRedeemedReward restores it on
															// failure.
															LocationsSingleton.get(getApplication()).updatePoints(locationID, pointsLeft);

															// Runs after any login result with the token w then
															// holds; isSitDown tells the task how the reward is
															// delivered, and the result arrives in
															// onRedeemedReward.
															new RedeemRewardTask(isSitDown(), w.getToken(), vwReward.rewardID, LocationDetailController.this, LocationDetailController.this).execute();
														}
													}).execute();
												}
												else
												{
													// Reached when earlier redemptions in this visit
													// have used up the points the row was enabled with.
													Toast.makeText(getApplication(), R.string.notEnoughPoints, Toast.LENGTH_SHORT).show();
												}
									    	}
									    })
									    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        }
									    })
									    .setIcon(R.drawable.ic_launcher);
									         
									    builder.show();
								    }
								}
							});
						}
						else
						{
							vwReward.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Toast toast = Toast.makeText(getApplicationContext(), R.string.notEnoughPoints, Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						}
					}
				} catch (Exception e1) {
		    		e1.printStackTrace();
		    	}
			}
			else
			{
				// With no rewards, the whole section is hidden, and totalPoints and
				// layoutPointsStatus are never set up.
				View rewardContainer = findViewById(R.id.rewardsContainer);
				rewardContainer.setVisibility(View.GONE);
			}

		} catch (Exception e1) {
    		e1.printStackTrace();
    	}

		try {
			desc = (TextView)findViewById(R.id.description);
			desc.setText(mLocation.getString("description"));

		} catch (Exception e1) {
			Log.d(TAG, "description exception caught");
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		
		// Home finishes this activity; every other item goes to the superclass, whose result is
		// returned.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}

		return returnValue;
	}
	
	/**
	 * True only when mLocation has an integer sitDown equal to 1. A missing, non-integer or other
	 * value, or a null mLocation, gives false.
	 */
	public boolean isSitDown(){
		boolean bResult = false;
		try {
			int num = mLocation.getInt("sitDown");
			if (num == 1)
				bResult = true;
			else
				bResult = false;
		} catch(Exception ee) {
			// do nothing
		}

		return bResult;
	}
	
	/**
	 * Builds and shows a full-screen translucent confirmation for a wireless use or reward; only
	 * its close button dismisses it, since touches outside are ignored.
	 */
	public void showWirelessConfirm()
	{
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.fragment_use_woblet_wireless);
		dialog.setCanceledOnTouchOutside(false);

		TextView lblTitle = (TextView)dialog.findViewById(R.id.lblTitle);
		lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblTitle.setTextSize(27);

		TextView lblMessage = (TextView)dialog.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblMessage.setTextSize(18);
		
		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 dialog.dismiss();
			 }
		 });
		
		dialog.show();		
	}
	
	
	/**
	 * Shows a full-screen dialog with an 800-pixel QR code of the user's email, the card code and
	 * savings text picked by user type. type 1 retitles it REWARDS, 2 retitles it DEALS, and any
	 * other value keeps the user-type title.
	 */
	public void showUseWobletQRCode(Integer type)
	{
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.fragment_use_woblet_qr);
		dialog.setCanceledOnTouchOutside(false);

		TextView lblTitle = (TextView)dialog.findViewById(R.id.lblTitle);
		lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblTitle.setTextSize(27);

		TextView lblMessage = (TextView)dialog.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblMessage.setTextSize(18);
		
		TextView acctTypeTxt = (TextView)dialog.findViewById(R.id.acctTypeTxt);
		acctTypeTxt.setTypeface(Fonts.getHelveticaCondensedBold(this));
		
		TextView acctSavingsTxt = (TextView)dialog.findViewById(R.id.acctSavingsTxt);
		acctSavingsTxt.setTypeface(Fonts.getHelveticaCondensedBold(this));
		
		TextView lblAccountNumber = (TextView)dialog.findViewById(R.id.lblAccountNumber);
		lblAccountNumber.setTypeface(Fonts.getHelveticaCondensedBold(this));
		
		TextView lblAccountNumberValue = (TextView)dialog.findViewById(R.id.lblAccountNumberValue);
		lblAccountNumberValue.setTypeface(Fonts.getHelveticaCondensedBold(this));
		
		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 dialog.dismiss();
			 }
		 });
		
		ImageView imgQRCode = (ImageView)dialog.findViewById(R.id.QRCode); 
		
		JSONObject body = new JSONObject();
		try{
			body.put("UserEmail", w.getEmail());
		} catch (Exception e){}
		// The QR payload is a JSON object holding only UserEmail; if the put fails, the code
		// encodes an empty object.
		String qrData = body.toString();
		
		// card code shown as XXX-XXX-XXX
		String deliveryCode = w.getCardCode();
		// Needs a card code of at least nine characters, and anything after the ninth is dropped.
		// For example, "123456789" becomes "123-456-789".
		String deliveryCode1 = deliveryCode.substring(0, 3);
		String deliveryCode2 = deliveryCode.substring(3, 6);
		String deliveryCode3 = deliveryCode.substring(6, 9);
		deliveryCode = deliveryCode1 + "-" + deliveryCode2 + "-" + deliveryCode3;

		lblAccountNumberValue.setText(deliveryCode);

		userType = w.getUserType();

		try {
			// User types "2" and "1" set their own title and savings text; any other type keeps
			// the layout's title and only changes the type label.
			if (userType.equals("2"))
			{
				acctTypeTxt.setText(R.string.userType2);
				lblTitle.setText("SCAN TO SAVE 15%");
				acctSavingsTxt.setText("15% OFF");
			}
			else if (userType.equals("1"))
			{
				acctTypeTxt.setText(R.string.userType1);
				lblTitle.setText("SCAN TO SAVE 5% - 15%");
				acctSavingsTxt.setText("5% - 15% OFF");
			}
			else
			{
				acctTypeTxt.setText(R.string.userTypeWhat);
			}
		} catch (Exception e1) {
    		e1.printStackTrace();
    	}
		
		// Applied after the user-type block so that a reward or deal title replaces the savings
		// title.
		if (type == 1)
			lblTitle.setText("REWARDS");
		else if (type == 2)
			lblTitle.setText("DEALS");
		
		
		int qrCodeDimension = 800;
		try
		{
			// Encodes the payload as a square 800-pixel QR bitmap; if encoding fails, the dialog
			// is shown without an image.
			Bitmap bitmap = new QRCodeEncoder(qrData, null, "TEXT_TYPE",
					BarcodeFormat.QR_CODE.toString(), qrCodeDimension).encodeAsBitmap();
			imgQRCode.setImageBitmap(bitmap);
		} catch (WriterException e1) {
			e1.printStackTrace();
		}		

		dialog.show();
	}
	

	@Override
	public void onRedeemedReward(int status) {

		// The wait dialog is cleared only if it is still showing. A status of 1 is treated as
		// success; any other gives the redemption's points back on screen and in the cache.
		if (this.m_dialogWait != null)
		{
			if (this.m_dialogWait.isShowing())
			{
				this.m_dialogWait.dismiss();
				this.m_dialogWait = null;
			}
		}
		
		// On success a wireless place gets the wireless confirmation, and any other place gets the
		// QR dialog titled REWARDS for scanning.
		if (status == 1)
		{
			if (isSitDown())
			{
				showWirelessConfirm();
			}
			else
			{
				showUseWobletQRCode(1);
			}
		}
		else
		{
			// Undoes the optimistic subtraction: if 50 was pending and 10 was left, the total
			// shown and cached goes back to 60.
			pointsLeft += pointsPending;
			totalPoints.setText(Integer.toString(pointsLeft));
			// Reuses the ring's current maximum, so only the earned part of the ring changes.
			pointsCircle.setPoints(pointsLeft, pointsCircle.m_pointsHighestRequired);
			LocationsSingleton.get(getApplication()).updatePoints(locationID, pointsLeft);
			Toast.makeText(this, getString(R.string.rewardRedemptionFailed), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void onUseWobleWirelessAddToQueue(int status)
	{
		// Closes the wait dialog opened by the use button before showing the outcome.
		if (this.m_dialogWait != null)
		{
			if (this.m_dialogWait.isShowing())
			{
				this.m_dialogWait.dismiss();
				this.m_dialogWait = null;
			}
		}
		
		// Only a status of 1 counts as joining the queue; any other value shows the failure toast.
		if (status == 1)
		{
			showWirelessConfirm();
		}
		else
		{
			Toast.makeText(this, getString(R.string.wirelessWobletFailed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * One row in the rewards list, holding the reward's ID, points, name and enabled flag as
	 * public fields for the activity's click handler.
	 */
	public static class RewardEntryView extends RelativeLayout
	{
		public int points, rewardID;
		public String name;
		public boolean enabled;
		
		private TextView textRewardPoints, textRewardName, textRedeem;
		private RelativeLayout btnRedeem;
		
		public RewardEntryView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			
			init();
		}
		
		public RewardEntryView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			init();
		}
		
		public RewardEntryView(Context context)
		{
			super(context);
			
			init();
		}
		
    	/**
    	 * Each constructor calls this to inflate the row layout into this view and find its text
    	 * views and button, so setReward must come after construction.
    	 */
    	private void init()
    	{
    		inflate(getContext(), R.layout.reward_entry_view, this);
    		
    		textRewardPoints = (TextView)findViewById(R.id.textRewardPoints);
    		textRewardName = (TextView)findViewById(R.id.textRewardName);
    		btnRedeem = (RelativeLayout)findViewById(R.id.btnRedeem);
    		textRedeem = (TextView)findViewById(R.id.textRedeem);
    		
    		textRewardPoints.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
    		textRewardName.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
    		textRedeem.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
    	}
    	
    	/**
    	 * Records the reward and colors the row: enabled rows get dark text and a blue redeem
    	 * button, while disabled ones are greyed with a dashed outline.
    	 */
    	public void setReward(int _rewardid, int _points, String _name, boolean _enable)
    	{
    		rewardID = _rewardid;
    		points = _points;
    		name = _name;
    		enabled = _enable;
    		
    		if (enabled)
    		{
        		textRewardPoints.setTextColor(Color.parseColor("#4A4A4A"));
        		textRewardName.setTextColor(Color.parseColor("#4A4A4A"));
        		textRedeem.setTextColor(Color.WHITE);
        		
        		btnRedeem.setBackgroundResource(R.drawable.rounded_rect_blue);
    		}
    		else
    		{
    			textRewardPoints.setTextColor(Color.parseColor("#C3C3C3"));
        		textRewardName.setTextColor(Color.parseColor("#C3C3C3"));
        		textRedeem.setTextColor(Color.parseColor("#C3C3C3"));
        		
        		btnRedeem.setBackgroundResource(R.drawable.rounded_rect_dashed);
    		}
    		
    		textRewardPoints.setText(String.format("%d pts - ", points));
    		textRewardName.setText(name);
    	}
	}

	/**
	 * Draws the points ring: a full background disc, a filled sector for earned over highest, then
	 * a white centre that leaves only a ring showing.
	 */
	public static class PointsCircleView extends View
	{
		/**
		 * Default values drawn until setPoints is called.
		 */
		int m_pointsEarned = 62, m_pointsHighestRequired = 100;
		
		Paint paint = null;
		
		public PointsCircleView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public PointsCircleView(Context context)
		{
			super(context);
		}
		
		/**
		 * Stores both numbers and calls invalidate so onDraw repaints with them.
		 */
		public void setPoints(int pointsEarned, int pointsHighestRequired)
		{
			this.m_pointsEarned = pointsEarned;
			this.m_pointsHighestRequired = pointsHighestRequired;
			
			invalidate();
		}
		
	    @Override
	    protected void onDraw(Canvas canvas)
	    {
	         super.onDraw(canvas);
	         float radWidth, radHeight;
	         
	         // The radius is half the width, and the centre is placed at (radius, radius), so the
	         // drawing expects a view as tall as it is wide.
	         radWidth = this.getWidth(); 
	         radWidth = radWidth * 0.5f;
	         
	         radHeight = radWidth;
	         
	         if (paint == null)
	         {
	        	 paint = new Paint();
	         }

	         paint.setStyle(Paint.Style.FILL);
	         paint.setColor(Color.WHITE);
	         // Fills the whole view with white before drawing the disc, clearing the previous
	         // frame.
	         canvas.drawPaint(paint);
	         
	         paint.setColor(Color.parseColor("#809B9B9B"));
	         canvas.drawCircle(radWidth, radHeight, radWidth, paint);
	         
	         float completionAngle = (float)0.0;
	         
	         // With a highest of 0 or less, the angle stays 0 and no progress is drawn. Otherwise,
	         // for example, 60 of 150 gives 360 × 60 / 150 = 144 degrees.
	         if (this.m_pointsHighestRequired > 0.0)
	        	 completionAngle = 360.0f * this.m_pointsEarned / this.m_pointsHighestRequired;
	         
	         RectF rcircle = new RectF(0, 0, radWidth * 2, radWidth * 2);
	         
	         // progress arc from the top, then a white inner circle turns it into a ring
	         paint.setColor(Color.parseColor("#FF42A5FF"));
	         // Starts at -90 degrees, the top, and sweeps clockwise; useCenter makes a filled
	         // wedge. A sweep of 360 or more, when earned is at least highest, fills the whole
	         // disc.
	         canvas.drawArc(rcircle, -90.0f, completionAngle, true, paint);

	         
	         paint.setColor(Color.WHITE);
	         // Covers the inner 82% of the radius, so the visible ring is 18% of the radius thick.
	         canvas.drawCircle(radWidth, radHeight, radWidth * 0.82f, paint);
	    }
	}

	/**
	 * Clears the favorite on the server while a non-cancelable wait dialog shows, then updates the
	 * cache and the star's listener on success.
	 */
	private class unfavorite extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(LocationDetailController.this);
	    
		protected void onPreExecute() {
	           dialog.setMessage("Please wait");
	           dialog.setCancelable(false);
	           dialog.show();
        }
		
	    /**
	     * Posts a JSON body with a fixed request ID, the token, the email and the location ID to
	     * the URL in R.string.url, and parses the reply's status as an integer.
	     */
	    protected Integer doInBackground(String... paramaters) {
	           try {
	
	        	   HttpClient httpclient = services.getNewHttpClient();
		           HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
		           
		           email = w.getEmail();
		           token = w.getToken();
		           locID = mLocation.getString("locationID");

		           JSONObject body = new JSONObject();
		           body.put("requestID", 257);
		           body.put("token", token);
		           body.put("username", email);
		           body.put("locationID", locID);
		           String params = body.toString();
	        	   StringEntity se = new StringEntity(params);
	
	               try {
	            	   httppost.setEntity(se);
	            	   HttpResponse response = httpclient.execute(httppost);
		               HttpEntity entity = response.getEntity();
		               InputStream is = entity.getContent();
		    	
		               String getResponse = services.inputStreamToString(is).toString();
		               JSONObject responseBody = new JSONObject(getResponse);
		               status = Integer.parseInt(responseBody.getString("status"));
		               
		               Log.d(TAG, getResponse);
		               Log.d(TAG, responseBody.toString());
	               	
	               } catch (Exception e)  {
	            	   Log.d(TAG, "Exception login1: " + e);
	            	   e.printStackTrace();
	               }
	
	           } catch (Exception e) {
	        	   Log.d(TAG, "Exception login2: " + e);
	        	   e.printStackTrace();
	           }
	
	           // If an exception comes before status is assigned, the field keeps the value from
	           // an earlier request, 0 at first, and that value is returned.
	           return status;
	    }
	    
	    protected void onPostExecute(Integer response){

            if (dialog.isShowing())
	           {
	            dialog.dismiss();
	           }
	    	
            // Only status 1 updates the cache and swaps the listener so the next tap favorites
            // again; on any other status the star keeps its flipped image and the old listener.
            if (response == 1) {
            LocationsSingleton.get(getApplication()).unfavoriteLocation(locationID);
            try {
           		favorite.setImageResource(R.drawable.favorite_grey);
           		Log.d(TAG, "not favorite");
           		favorite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						favorite.setImageResource(R.drawable.favorite);
						new favorite().execute();					
				    }
           		});
           		
           	} catch (Exception e) {
           		e.printStackTrace();
	        }
            };
	    }
	}
	
	/**
	 * Sets the favorite on the server the same way as unfavorite, with its own request ID, and on
	 * success installs a listener whose next tap unfavorites.
	 */
	private class favorite extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(LocationDetailController.this);
	    
		protected void onPreExecute() {
	           dialog.setMessage("Please wait");
	           dialog.setCancelable(false);
	           dialog.show();
        }
		
	    protected Integer doInBackground(String... paramaters) {
	           try {
	
	        	   HttpClient httpclient = services.getNewHttpClient();
		           HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
		           
		           email = w.getEmail();
		           token = w.getToken();
		           locID = mLocation.getString("locationID");

		           JSONObject body = new JSONObject();
		           body.put("requestID", 256);
		           body.put("username", email);
		           body.put("locationID", locID);
			       body.put("token", token);

		           String params = body.toString();
	        	   StringEntity se = new StringEntity(params);
	
	               try {
	            	   httppost.setEntity(se);
	            	   HttpResponse response = httpclient.execute(httppost); 
		               HttpEntity entity = response.getEntity();
		               InputStream is = entity.getContent();

		               String getResponse = services.inputStreamToString(is).toString();
	            	   Log.d(TAG, getResponse);
		               JSONObject responseBody = new JSONObject(getResponse);
		               status = Integer.parseInt(responseBody.getString("status"));
		                             		
		               Log.d(TAG, responseBody.toString());
		               
	               } catch (Exception e) {
	            	   Log.d(TAG, "Exception login1: " + e);
	            	   e.printStackTrace();
	               }
	
	           } catch (Exception e) {
	        	   Log.d(TAG, "Exception login2: " + e);
	        	   e.printStackTrace();
	           }

	           return status;
	    }
	    
	    protected void onPostExecute(Integer response){

            if (dialog.isShowing())
	           {
	            dialog.dismiss();
	           }
            // On status 1 the cache marks the place as a favorite; the star image was already
            // switched by the tap that started this task.
            if (response == 1) {
               LocationsSingleton.get(getApplication()).favoriteLocation(locationID);
               favorite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						favorite.setImageResource(R.drawable.favorite_grey);
						new unfavorite().execute();					
			      }
               });	
            };
	    }
	}
	
	
	
}
