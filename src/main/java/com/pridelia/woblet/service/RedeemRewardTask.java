/*
 * Posts a reward redemption to the server off the UI thread and reports the result to a listener
 * as an integer status. The constructor captures the request values. doInBackground builds a JSON
 * body holding a request ID chosen by the sitdown flag, the token and the reward ID. It posts that
 * body to the URL held in the app's url string resource and parses the reply as JSON.
 * onPostExecute then runs on the UI thread, reads the status field and hands it to
 * RedeemRewardTaskListener.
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

public class RedeemRewardTask extends AsyncTask <String, Integer, JSONObject> 
{
	private static final String TAG = "RedeemRewardTask";

	private boolean m_sitdown;
	private String m_token;
	private int m_idReward;
	private Context m_context;
	private RedeemRewardTaskListener m_listener;
	
	public RedeemRewardTask(boolean sitdown, String token, int idReward,  Context context, RedeemRewardTaskListener listener)
	{
		m_sitdown = sitdown;
		m_token = token;
		m_idReward = idReward;
		m_context = context;
		m_listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground (String... paramaters ) 
	{
		JSONObject responseBody = null;
		// The outer try covers building the body and entity, and the inner one covers the network
		// call and parsing. A failure in either leaves responseBody null, which onPostExecute
		// turns into status 0.
		try
		{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			// The sitdown flag only selects which request ID the server receives; the rest of the
			// body is the same either way.
			if (m_sitdown)
				body.put("requestID", 267);
			else
				body.put("requestID", 251);
			body.put("token", m_token);
			body.put("rewardID", m_idReward);
			// Only whether the token is null is logged; its value is masked.
			Log.d (TAG, "token sent is :" + (m_token == null ? "null" : "***"));
			Log.d (TAG, "rewardID is :" + m_idReward);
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
		        responseBody = new JSONObject(getResponse);
				Log.d(TAG, getResponse);
				Log.d(TAG, responseBody.toString());
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception RedeemRewardTask 1: " + e);
				e.printStackTrace();
			}		
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception RedeemRewardTask 2: " + e);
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
			// A null response, a missing status key or a non-numeric value each throw here and
			// leave status at 0, so 0 covers both failure and a server status of 0. A reply of
			// {"status":"1"} gives 1.
			status = Integer.parseInt(response.getString("status"));
		}
		catch(Exception e)
		{	
		}
		if (null != m_listener)
		{
			m_listener.onRedeemedReward(status);
		}
	}
}
