/*
 * Asks the server to redeem a deal off the UI thread, sending the deal ID with the signed-in
 * user's email and token from the Woblet singleton. doInBackground posts the JSON body to the url
 * string resource and parses the reply. onPostExecute runs on the UI thread and passes the reply's
 * body field, as a string, to RedeemWirelessDealTaskListener.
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

public class RedeemWirelessDealTask extends AsyncTask <String, Integer, JSONObject> 
{
	private static final String TAG = "RedeemDealTask";
	
	/**
	 * The singleton is captured when the task is built, but its email and token are read only when
	 * doInBackground runs, so they reflect the values at that moment.
	 */
	Woblet woblet = Woblet.getInstance();
	
	private Context m_context;
	private String m_dealID;
	private RedeemWirelessDealTaskListener m_listener;
	
	public RedeemWirelessDealTask(RedeemWirelessDealTaskListener listener, Context context, String dealID)
	{
		m_listener = listener;
		m_context = context;
		m_dealID = dealID;
	}
	
	@Override
	protected JSONObject doInBackground (String... paramaters ) 
	{
		JSONObject responseBody = null;
		// Any exception, whether from building the body or from the network call and parsing,
		// leaves responseBody null.
		try
		{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			body.put("requestID", 266);
			body.put("username", woblet.getEmail());
			body.put("dealID", m_dealID);
			body.put("token", woblet.getToken());
			String params = body.toString();
			Log.d(TAG, services.forLog(params));
			StringEntity se;
			se = new StringEntity(params);
			try 
			{
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
		        String getResponse = services.inputStreamToString(is).toString();
		        Log.d (TAG, getResponse);
		        responseBody = new JSONObject(getResponse);
				Log.d(TAG, getResponse);
				Log.d(TAG, responseBody.toString());
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception login1: " + e);
				e.printStackTrace();
			}		
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception login2: " + e);
			e.printStackTrace();
		}
		return responseBody;
	}


	@Override
	protected void onPostExecute (final JSONObject response)
	{
		if (null != m_listener)
		{
			try
			{
				// This reads the body field, not status. A null response or a reply without body
				// throws, and the listener gets "-1" instead; a reply of {"body":"OK"} passes
				// "OK".
				String status = response.getString("body");
				m_listener.onRedeemWirelessDeal(status);
			}
			catch(Exception e)
			{	
				e.printStackTrace();
				m_listener.onRedeemWirelessDeal("-1");// that means ERROR 
			}
		}
	}
}
