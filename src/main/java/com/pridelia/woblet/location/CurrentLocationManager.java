/*
 * Wraps a Google Play services client to find the device's location: once connected, it reads the
 * fused provider's last known fix and asks for one high-accuracy fix, then stops. Each new fix is
 * kept in memory, saved as latitude and longitude floats in the default SharedPreferences, and
 * passed to every registered listener. getLastLocation answers from the live client, then memory,
 * then preferences, then a fixed default, so it never returns null. Nothing connects the client
 * until start or requestHighAccuracyLocation is called.
 */
package com.pridelia.woblet.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class CurrentLocationManager implements ResultCallback<Status>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
   
    private static final String TAG = CurrentLocationManager.class.getName();
    private static String PREF_KEY_LAT = "pref_lat";
    private static String PREF_KEY_LNG = "pref_lng";
    private static CurrentLocationManager mInstance;
    private Context mContext;
    private GoogleApiClient mApiClient;
    /**
     * Set when a high-accuracy request arrives before the client has connected.
     */
    private boolean mRequestHighAccuracyLocationOnConnect;
    private List<LocationListener> mListeners = new ArrayList<LocationListener>();
    private Location mLastLocation;
   
    private CurrentLocationManager(Context context) {
        mContext = context;
        mApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
   
    /**
     * Builds the shared instance with the first Context passed in; the Context of any later call
     * is ignored.
     */
    public static CurrentLocationManager get(Context context) {
        if (mInstance == null) {
            mInstance = new CurrentLocationManager(context);
        }
        return mInstance;
    }
   
    public void start() {
        // connect is skipped while a connection is up or pending, so repeated calls start at most
        // one connection attempt.
        if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }
    }
   
    public void addListener(LocationListener listener) {
        // Duplicates are ignored, so a listener is called at most once per fix.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
   
    public void removeListener(LocationListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }
   
    public void requestHighAccuracyLocation() {
        start();
        if (mApiClient.isConnected()) {
            startLocationUpdates();
        }
        else {
            mRequestHighAccuracyLocationOnConnect = true;
        }
    }
   
    @Override
    public void onResult(Status status) {
        Log.i(TAG, "Location result: " + status.toString());
    }
 
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Play services connected");
        // The cached fix may be null, in which case setLastLocation changes nothing and notifies
        // no one. Updates are started on every connect, including reconnects.
        setLastLocation(LocationServices.FusedLocationApi.getLastLocation(mApiClient));
        startLocationUpdates();
    }
 
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Play services connection suspended: " + i);
    }
 
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Play services connection failed: " + (connectionResult == null ? "" : connectionResult.toString()));
    }
 
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "Received high accuracy location");
        setLastLocation(location);
        // Updates stop after the first fix, so each request gives a single callback.
        stopLocationUpdates();
    }
 
    private void startLocationUpdates() {
        Log.i(TAG, "Starting location updates");
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        // Fixes are requested every 5000 ms, and the request ends after 8000 ms even if no fix
        // came.
        mLocationRequest.setExpirationDuration(8000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mLocationRequest, this);
    }
 
    private void stopLocationUpdates() {
        Log.i(TAG, "Stopping location updates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);
    }
    
    public Location getLastLocation() {
        if (mApiClient.isConnected()) {
            // While connected, the in-memory value is replaced by the fused result. If that result
            // is null, the earlier in-memory fix is dropped and the preferences copy is used
            // instead.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
            if (mLastLocation != null) {
         	   storeInPreferences(mLastLocation);
	           }
        }
        if (mLastLocation == null)
        	{ 
        	mLastLocation =getLastLocationFromPreferences();
         }
        
        if (mLastLocation == null)
        {
        	mLastLocation = getLastLocationDefault();
        }

     return mLastLocation;
 
    }
   
    private void setLastLocation(Location lastLocation) {
        if (lastLocation != null) {
        	mLastLocation = lastLocation;
	 		 // Store as last know location
       	   storeInPreferences(mLastLocation);
            // Notify all listeners
            for (LocationListener listener : mListeners) {
                // Listeners are called in registration order, inside this call.
                listener.onLocationChanged(mLastLocation);
            }
        }
    }
    
	 // Store a location into Android Preferences so we can retrieve it later
		private void storeInPreferences(Location location)
		{
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		// Floats keep about seven significant digits, so a restored fix can differ slightly from
		// the original. commit writes synchronously before returning.
		editor.putFloat(PREF_KEY_LAT, (float) location.getLatitude());
		editor.putFloat(PREF_KEY_LNG, (float) location.getLongitude());
		editor.commit();
		}
		/**
		 * Returns null when nothing is stored.
		 */
		public Location getLastLocationFromPreferences()
		{
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	// Only the latitude key is checked because storeInPreferences always writes both keys
	// together.
	if (!pref.contains(PREF_KEY_LAT))
		return null;
	float lat = pref.getFloat(PREF_KEY_LAT, (float) 0.0);
	float lng = pref.getFloat(PREF_KEY_LNG, (float) 0.0);
	Location location = new Location("prefs");
		location.setLatitude(lat);
		location.setLongitude(lng);
				return location;
	}
		
	/**
	 * Fixed coordinates, used only when neither the client nor the preferences has a location.
	 */
	private Location getLastLocationDefault() {
		Location location = new Location("default");
			location.setLatitude(40.716114);
			location.setLongitude(-73.996130);
		return location;
	}
		
}
