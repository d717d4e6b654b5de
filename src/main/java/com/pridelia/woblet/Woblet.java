package com.pridelia.woblet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pridelia.woblet.location.CurrentLocationManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass that holds the signed-in user's state. Only email, token and the tutorial
 * flag are written to the default SharedPreferences; the password and the other profile fields live
 * in memory and are lost when the process ends.
 */
public class Woblet extends Application {

	private static Woblet instance = null;
	SharedPreferences m_prefs = null;
	DisplayImageOptions displayOptions;
    private String email;
    private String password;
    private String token;

    private String firstName;
    private String lastName;
    private String totalSavings;
    private String totalDonations;
    private String loginCount;
    private String defaultTipPercent;
    private String userType;
    private String hasPhoto;
    private String zipCode;
    private String schoolID;
    private String regionID;
    private String cardCode;
    private JSONArray Locations;
	
	/**
	 * Android builds the Application once per process, so after this runs getInstance returns the
	 * framework's object.
	 */
	public Woblet() {
		instance = this;
	}
	
	@Override
	public void onCreate() {
	  super.onCreate();
	   
	  // Called before the image loader and location setup, so failures in them are reported.
	  Fabric.with(this, new Crashlytics());
	  
	  // Setup Universal Image Loader
	  
	  displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.build();
	 
	  ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    .defaultDisplayImageOptions(displayOptions)
	    .build();
	 
	  // Must run before any ImageLoader display call; the loader is set up once per process here.
	  ImageLoader.getInstance().init(config); 
	  
	  // Init CurrentLocationManager and get high accuracy location updates
	  CurrentLocationManager.get(this).start();
	  // If Play services is not connected yet, location updates start from onConnected instead.
	  CurrentLocationManager.get(this).requestHighAccuracyLocation();
	}
	
	/**
	 * Loaded lazily and then reused for every later read and write.
	 */
	SharedPreferences getPrefs()
	{
		if (m_prefs == null)
		{
			m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return m_prefs;
	}
	
    public static synchronized Woblet getInstance(){

    	if(instance == null){
    		instance = new Woblet();
    	}
    	
        return instance;
    }

	public String getEmail() {
		
		// An empty value counts as not loaded and is read again from preferences; returns "" if
		// nothing was ever stored.
		if (email == null || email.isEmpty()) 
			email = getPrefs().getString("email", "");
		
		return email;
	}

	public void setEmail(String email) {
		
		// Loads the saved email first, so that after a restart the check below sees the last user.
		getEmail();
		// Save email to Devices SharedPreferences
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString("email", email);
		edit.apply();

		// A different user logs in: reset the tutorial flag so the tutorial is shown again.
		if (email!= null && !email.isEmpty() && !email.equals(this.email)) {
			setShowedTutorial(false);
		}
		
		// Assigned only after the comparison above, which needs the previous value.
		this.email = email;
	}
	
	public String getPassword() {
		if (password == null || password.isEmpty()) 
			password = getPrefs().getString("password", "");
		
		return password;
	}

	public void setPassword(String password) {
		
		// Kept in memory only; a copy an earlier version saved in preferences is removed. After a
		// restart the saved token logs in.
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.remove("password");		
		edit.apply();
		
		this.password = password;
	}

	/**
	 * Unlike email and password, only null triggers a reload. After signOut the stored key is
	 * removed, because putString with null acts as remove, so this returns "".
	 */
	public String getToken() {
		if (token == null) {
			token = getPrefs().getString("token", "");
		}
		return token;
	}

	public void setToken(String token) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString("token", token);
		edit.apply();
		
		this.token = token;
	}
	
	public boolean getShowedTutorial() {
		return getPrefs().getBoolean("ShowedTutorial", false);
	}
	
	public void setShowedTutorial(boolean value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean("ShowedTutorial", value);		
		edit.apply();
	}
	
	/**
	 * Email, first and last name and the tutorial flag are kept. Token and password are cleared in
	 * memory and in preferences.
	 */
	public void signOut() {
		// clears the session and the profile data
		setToken(null);
		setPassword(null);
		totalSavings = null;
		totalDonations = null;
		loginCount = null;
		defaultTipPercent = null;
		userType = null;
		hasPhoto = null;
		zipCode = null;
		schoolID = null;
		regionID = null;
		cardCode = null;
		Locations = null;
		
	}
	
	public String getTotalSavings() {
		return totalSavings;
	}

	public void setTotalSavings(String totalSavings) {
		this.totalSavings = totalSavings;
	}

	public String getTotalDonations() {
		return totalDonations;
	}

	public void setTotalDonations(String totalDonations) {
		this.totalDonations = totalDonations;
	}

	public String getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(String loginCount) {
		this.loginCount = loginCount;
	}

	public String getDefaultTipPercent() {
		return defaultTipPercent;
	}

	public void setDefaultTipPercent(String defaultTipPercent) {
		this.defaultTipPercent = defaultTipPercent;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(String hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getSchoolID() {
		return schoolID;
	}

	public void setSchoolID(String schoolID) {
		this.schoolID = schoolID;
	}

	public String getRegionID() {
		return regionID;
	}

	public void setRegionID(String regionID) {
		this.regionID = regionID;
	}

	public String getCardCode() {
		return cardCode;
	}

	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}

	public JSONArray getLocations() {
		return Locations;
	}

	public void setLocations(JSONArray locations) {
		Locations = locations;
	}
	
	/**
	 * setLocations must be called first; after signOut Locations is null.
	 */
	public void addLocation(JSONObject location) {
		Locations.put(location);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	

	// Kept so that other components can refresh the collection activity's action bar
	private CollectionActivity collectionActivity;
	public void setCollectionActivity(CollectionActivity ca) {
		this.collectionActivity = ca;
	}
	/**
	 * setCollectionActivity must have been called first.
	 */
	public void updateActionBarButtons() {
		collectionActivity.updateActionBarButtons();
	}
	
	public static boolean isLocationEnabled(Context context) {
		boolean enabled = true;

		// From API 19 the location mode setting is read, and a missing setting counts as off.
		// Older versions check the allowed providers list, where null or empty means none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    try {
		        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
		            enabled = false;
		        }
		    } 
		    catch (Settings.SettingNotFoundException e) {
		        e.printStackTrace();
		        enabled = false;
		    }
		}
		else {
		    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    if (TextUtils.isEmpty(locationProviders)) {
		        enabled = false;
		    }
		}

		return enabled;
	}
    
    // Widens the bounds so that each side spans at least half of minSize degrees
    public static LatLngBounds ensureMinimumBounds(LatLngBounds bounds, double minSize) {

        double minSpan = minSize*0.5;

    	LatLng northeast = bounds.northeast;
    	LatLng southwest = bounds.southwest;
    	
    	double w = Math.abs(northeast.longitude-southwest.longitude);
    	if (w < minSpan) {
    		// Each side is pushed out by the shortfall, so the new width is 2*minSpan - w. For
    		// example, minSize 0.02 and w 0.004 give a width of 0.016.
    		LatLng ne = new LatLng(northeast.latitude, northeast.longitude+(minSpan-w));
    		LatLng sw = new LatLng(southwest.latitude, southwest.longitude-(minSpan-w));
    		bounds = bounds.including(ne).including(sw);
    	}
    	
    	// Uses the original corners. The width step changed only longitudes, so these latitudes
    	// still match the bounds.
    	double h = Math.abs(northeast.latitude-southwest.latitude);
    	if (h < minSpan) {
    		LatLng ne = new LatLng(northeast.latitude+(minSpan-h), northeast.longitude);
    		LatLng sw = new LatLng(southwest.latitude-(minSpan-h), southwest.longitude);
    		bounds = bounds.including(ne).including(sw);
    	}
    	
    	return bounds;
    }
	
}
