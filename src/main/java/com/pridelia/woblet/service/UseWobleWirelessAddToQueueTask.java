/*
 * Sends a token and location ID to the server off the UI thread and reports the resulting integer
 * status. doInBackground posts a JSON body with a fixed request ID to the url string resource and
 * parses the reply as JSON. onPostExecute runs on the UI thread, reads the status field and passes
 * it to UseWobleWirelessAddToQueueTaskListener.
 */
package com.pridelia.woblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.woblet.R;
import com.pridelia.woblet.services;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UseWobleWirelessAddToQueueTask extends AsyncTask <String, Integer, JSONObject> 
{
	private static final String TAG = "UseWobleWirelessAddToQueueTask";

	private String m_token;
	private String m_idLocation;
	private Context m_context;
	private UseWobleWirelessAddToQueueTaskListener m_listener;
	
	public UseWobleWirelessAddToQueueTask(String token, String idLocation, Context context, UseWobleWirelessAddToQueueTaskListener listener)
	{
		m_token = token;
		m_idLocation = idLocation;
		m_context = context;
		m_listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground (String... paramaters ) 
	{
		// Declared outside the inner try so the logging after that block can read the raw reply.
		String getResponse = null;
		JSONObject responseBody = null;
		try
		{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			body.put("requestID", 265);
			body.put("token", m_token);
			body.put("locationID", m_idLocation);
			// Only whether the token is null is logged; its value is masked.
			Log.d (TAG, "token sent is :" + (m_token == null ? "null" : "***"));
			Log.d (TAG, "location ID sent is :" + m_idLocation);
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
		        getResponse = services.inputStreamToString(is).toString();
		        responseBody = new JSONObject(getResponse);
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception login1: " + e);
				e.printStackTrace();
			}		
			Log.d(TAG, getResponse);
			Log.d(TAG, responseBody.toString());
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
		int status = 0;
		try
		{
			// A null response, a missing status key or non-numeric text each throw here and leave
			// status at 0. A reply of {"status":"2"} gives 2.
			status = Integer.parseInt(response.getString("status"));
		}
		catch(Exception e)
		{	
		}
		if (null != m_listener)
		{
			m_listener.onUseWobleWirelessAddToQueue(status);
		}
	}	
}
