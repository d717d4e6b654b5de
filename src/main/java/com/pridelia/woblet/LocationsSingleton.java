/*
 * Keeps one shared list of location JSON objects and answers lookups and edits on it. get creates
 * the instance on its first call and returns that same instance afterward, ignoring any later
 * context. Each lookup scans the list in order to the first object whose locationID equals the id.
 * The edit methods change that object in place, so every holder of the list sees the change.
 */
package com.pridelia.woblet;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationsSingleton {
private static LocationsSingleton singleton;

private Context mAppContext;

private static final String TAG = "Locations Singleton";

private ArrayList<JSONObject> locations;



private LocationsSingleton(Context appContext){
	this.mAppContext = appContext;
	locations = new ArrayList<JSONObject>();
}

public static LocationsSingleton get(Context c){
	if(singleton == null){
		singleton = new LocationsSingleton(c);
	}
	return singleton;
}

/**
 * Returns the live list, not a copy, so changes made by callers alter the shared state.
 */
public ArrayList<JSONObject> getLocations(){
	return locations;
}

public void setLocations(ArrayList<JSONObject> locations){
	this.locations = locations;
}

public JSONObject getLocation(String id){
	JSONObject location = null;
	for(JSONObject locationObject : locations){
		try{
			// getString coerces a numeric ID to text, so 5 matches "5"; an object with no
			// locationID throws, is logged and skipped.
			String locationID = locationObject.getString("locationID");
			if(locationID == null){
				continue;
			} else if(locationID.equals(id)){
				location = locationObject;
				break;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
	}
	return location;
}

public JSONObject favoriteLocation(String id){
	JSONObject favoriteLocation = null;
	for(JSONObject location : locations){
		try{
			// Unlike getLocation, this compares the raw value, so a numeric locationID 5 never
			// equals the string "5".
			if(location.get("locationID").equals(id)){
				location.put("isFavorite","1");
				favoriteLocation = location;
				break;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	return favoriteLocation;

}

public JSONObject updatePoints(String id, Integer points){
	JSONObject updatedLocation = null;
	for(JSONObject location : locations){
		try{
			if(location.get("locationID").equals(id)){
				location.put("pointsEarned",points);
				updatedLocation = location;
				break;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	return updatedLocation;
	
}

public JSONObject unfavoriteLocation(String id){
	JSONObject unfavoriteLocation = null;
	for(JSONObject location : locations){
		try{
			if(location.get("locationID").equals(id)){
				location.put("isFavorite","0");
				unfavoriteLocation = location;
				break;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	return unfavoriteLocation;

}



/**
 * Returns true at the first location with a non-empty deals array; entries lacking one are logged
 * and skipped.
 */
public boolean isDealsExist(){
	
	for(JSONObject location : locations){
		try {
			JSONArray preDeals = location.getJSONArray("deals");
			int len = preDeals.length();
			if(len > 0)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	return false;
}

public ArrayList<JSONObject> getDeals(){
	ArrayList<JSONObject> deals = new ArrayList<JSONObject>();
	for(JSONObject location: locations){
		try {
			JSONArray preDeals = location.getJSONArray("deals");
			int len = preDeals.length();
			if(len <= 0)
				continue;
			
			// If any of these four keys is missing, the exception goes to the outer catch and that
			// location's deals are all dropped.
			String imgURL = location.get("appHeaderImg").toString();
			String dist = location.get("distance").toString();
			String locationID = location.get("locationID").toString();
			String placeName = location.get("placeName").toString();
			for(int i=0; i<len;i++){
				try{
					JSONObject preDeal = preDeals.getJSONObject(i);
					// Writes into the stored deal objects themselves, so the location's own deals
					// array gains these keys too.
					preDeal.put("logo", imgURL);
					preDeal.put("distance", dist);
					preDeal.put("locationID", locationID);
					preDeal.put("placeName", placeName);
					Log.d(TAG,preDeal.toString());
					deals.add(preDeal);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return deals;
}

}
