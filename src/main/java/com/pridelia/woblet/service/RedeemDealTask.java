/*
 * Redeems one deal for the logged-in user. The request (requestID 252) carries the deal ID given
 * to the constructor plus the email and token read from the Woblet singleton, so a login must have
 * stored them first. doInBackground returns the whole parsed reply, or null when the call or
 * parsing fails. onPostExecute reads the body value as text and passes it to the listener. Any
 * failure in that step, including a null reply, makes the listener receive "-1" instead.
 */
package com.pridelia.woblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class RedeemDealTask extends AsyncTask<String, Integer, JSONObject> {
	private static final String TAG = "RedeemDealTask";
	private Context m_context;
	private String m_dealID;
	private RedeemDealTaskListener m_listener;
		
	Woblet woblet = Woblet.getInstance();
        
	public RedeemDealTask(RedeemDealTaskListener listener, Context c, String dealID) {
		this.m_listener = listener;
		this.m_context = c;
		this.m_dealID = dealID;
	}

	
	@Override
	protected JSONObject doInBackground(String... paramaters) {	
	
		// Stays null unless the reply parses, and onPostExecute then reports "-1".
		JSONObject responseBody = null;

		
		try {
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(
					m_context.getResources().getString(R.string.url));

			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 252);
			// Read when the task runs, so these are the values stored by the most recent login or
			// auto-login.
			body.put("username", woblet.getEmail());
			body.put("token", woblet.getToken());
			body.put("dealID", m_dealID);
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

				String getResponse = services.inputStreamToString(is)
						.toString();
				Log.d(TAG, getResponse);
				// The reply is returned whole; its status and error fields are not checked here.
				responseBody = new JSONObject(getResponse);				
				
			 Log.d(TAG, getResponse);
			 Log.d(TAG,responseBody.toString());
			} catch (Exception e) {
				Log.d(TAG,"Exception login1: " + e);
	
				e.printStackTrace();
				
	
			}
		} catch (Exception e) {
			Log.d(TAG,"Exception login2: " + e);

			e.printStackTrace();

		}
		
		return responseBody;

	}

	@Override
	protected void onPostExecute(JSONObject response) {
		
		if (m_listener != null) {
			try
			{
				// A null reply throws NullPointerException and a missing body throws
				// JSONException, and both land in the catch.
				String status = response.getString("body");
				m_listener.onRedeemDeal(status);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Tells the listener that no body value could be read.
				m_listener.onRedeemDeal("-1");
			}
			
		}
	}
}
