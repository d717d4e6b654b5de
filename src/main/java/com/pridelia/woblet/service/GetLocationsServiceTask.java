/*
 * Sends the device's last known latitude and longitude with the user's email (requestID 249). When
 * the reply's status is 1, the objects in the reply body replace the locations held by
 * LocationsSingleton. The listener receives only the status and must read the locations from that
 * singleton. Failures are logged and swallowed; status stays 0 unless it was parsed before the
 * failure.
 */
package com.pridelia.woblet.service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.woblet.LocationsSingleton;
import com.pridelia.woblet.R;
import com.pridelia.woblet.Woblet;
import com.pridelia.woblet.location.CurrentLocationManager;
import com.pridelia.woblet.services;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsServiceTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "GetLocationsServiceTask";
	private Context m_context;
	private GetLocationsServiceTaskListener m_listener;
	private String m_email;
			
	Woblet woblet = Woblet.getInstance();
        
	public GetLocationsServiceTask(Context c, GetLocationsServiceTaskListener listener, String email) {
		this.m_context = c;
		this.m_listener = listener;
		this.m_email = email;
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Integer doInBackground(String... paramaters) {	
		
		Integer status = 0;
		
		// Read once, before the request is built; if it is null, reading the latitude throws and
		// the outer catch returns status 0.
		Location loc = CurrentLocationManager.get(m_context.getApplicationContext()).getLastLocation();
		
		try {
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));

			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 249);
			body.put("username", m_email);
			body.put("lat", loc.getLatitude());
			body.put("lon", loc.getLongitude());
			String params = body.toString();

			Log.d(TAG, services.forLog(params));

			StringEntity se = new StringEntity(params);

			try {

				// Set params
				httppost.setEntity(se);

				// Finally the web call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				String getLocationResponse = services.inputStreamToString(is)
						.toString();

				// The status field is read as text and parsed, so a non-numeric value throws
				// NumberFormatException, which the catch below handles, and status stays 0.
				JSONObject responseBody = new JSONObject(getLocationResponse);

				// extract the basic response data
				status 	=  Integer.parseInt(responseBody.getString("status"));
				
												
				// Only status 1 updates the stored locations; any other parsed value is returned
				// without touching them.
				if (status == 1)
				{
					//Get the array as a jsonarray;
					JSONArray locationArray = responseBody.getJSONArray("body");
					
					ArrayList<JSONObject> listdata = new ArrayList<JSONObject>();
					if (locationArray != null) { 
					   for (int i=0;i<locationArray.length();i++){ 
							 // Each element is cast to JSONObject, and setLocations runs only
							 // after the loop ends, so a non-object element throws and the
							 // singleton keeps its previous list.
							 listdata.add((JSONObject) locationArray.get(i));
					   } 
					}  
					
					Log.d(TAG, "locationArray" +  locationArray.toString());
					
					//Store the data in out location singleton
					LocationsSingleton.get(m_context.getApplicationContext()).setLocations(listdata);
					Log.d(TAG, "listdata" + listdata.toString());
				}
				
			 Log.d(TAG, getLocationResponse.toString());
			} catch (Exception e) {
				Log.d(TAG,"Exception login1: " + e);
	
				e.printStackTrace();
				
	
			}
		} catch (Exception e) {
			// Covers failures while building the request, including a null last location.
			Log.d(TAG,"Exception login2: " + e);

			e.printStackTrace();

		}
		
		return status;

	}

	@Override
	protected void onPostExecute(Integer status) {
		
		if (m_listener != null) {
			// Passes the status to the listener on the UI thread.
			m_listener.onGetLocationsService(status);
		}
	}
}
