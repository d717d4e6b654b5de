/*
 * Registers the device with Google Cloud Messaging and sends the resulting device token to the
 * server at the url string resource. The request also carries the user's email and token from the
 * Woblet singleton. Update runs the whole exchange synchronously on the calling thread, and it
 * parses and logs the reply but does not return it. Every failure is logged and swallowed.
 */
package com.pridelia.woblet.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.woblet.R;
import com.pridelia.woblet.Woblet;
import com.pridelia.woblet.services;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class GcmDeviceTokenUtil 
{
	private static final String TAG = "GcmDeviceTokenUtil";
	
	public static void Update (Context context)
	{
		Woblet woblet = Woblet.getInstance();
		try
		{
        	String SENDER_ID = "YOUR_GCM_SENDER_ID";
		    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context); 
		    // register blocks while it contacts the messaging service, so Update must not run on
		    // the UI thread.
		    String device_token = gcm.register(SENDER_ID);
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			body.put("requestID", 268);
			body.put("username", woblet.getEmail());
			body.put("token", woblet.getToken());
			body.put("deviceToken", device_token);
			String params = body.toString();
			Log.d(TAG, services.forLog(params));
			StringEntity se;
			se = new StringEntity(params);
			// Network and parse failures here are logged like registration failures, so callers
			// never see an exception or any result.
			try 
			{
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
		        String getResponse = services.inputStreamToString(is).toString();
				Log.d(TAG, getResponse);
		        JSONObject responseBody = new JSONObject(getResponse);
				Log.d(TAG, getResponse);
				Log.d(TAG, responseBody.toString());
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception GcmDeviceTokenUtil: " + e);
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception GcmDeviceTokenUtil: " + e);
			e.printStackTrace();
		}
	}
}
