/*
 * Requests the first page of a user's transactions (requestID 254, page "0") with the email and
 * token given to the constructor. doInBackground stores the reply's responseID, status, errorID
 * and errorMessage, then copies each element of the body array into m_arrTransactions.
 * onPostExecute hands only that list to the listener on the UI thread. Errors are logged and
 * swallowed, so the listener receives whatever was collected before the failure, which is an empty
 * list when the call fails before the loop.
 */
package com.pridelia.woblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.woblet.R;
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

public class FetchTransactionsTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "AutoLoginTask";
	private Context m_context;
	private FetchTransactionsTaskListener m_listener;
	/**
	 * Filled on the background thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground has returned.
	 */
	ArrayList<JSONObject> m_arrTransactions = new ArrayList<JSONObject>();
	String m_email;
	String m_token;
	/**
	 * Copied from the reply's header fields; they keep their defaults, 0 or null, if the call
	 * fails before the reply is parsed.
	 */
	int m_responseID;
	int m_status;
	int m_errorID;
	String m_errorMessage;

	public FetchTransactionsTask(Context c, FetchTransactionsTaskListener listener, String email, String token) {
		this.m_context = c;
		this.m_listener = listener;
		this.m_email = email;
		this.m_token = token;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... paramaters) {
		
		m_status = 0;
		
		try {
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(
					m_context.getResources().getString(R.string.url));
			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 254);
			body.put("token", m_token);
			body.put("username", m_email);
			// The page index is sent as a string, and this task always asks for page "0".
			body.put("page", "0"); // first page only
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

				String strResponse = services.inputStreamToString(is).toString();
				Log.d(TAG, strResponse);
				JSONObject jsonResponse = new JSONObject(strResponse);

				// extract the basic response data
				m_responseID = jsonResponse.getInt("responseID");
				m_status = jsonResponse.getInt("status");
				m_errorID = jsonResponse.getInt("errorID");
				// A missing errorMessage throws here and skips the transaction loop, but the
				// header fields already read keep their values.
				m_errorMessage = jsonResponse.getString("errorMessage");
			
				//extract the array of transactions
				JSONArray transactions = jsonResponse.getJSONArray("body");
			
				if(transactions != null) 
				{ 
				   // Each element is cast to JSONObject; a non-object element throws and is caught
				   // below, so for a body of two objects then a number the list keeps the two
				   // objects.
				   for (int i=0;i<transactions.length();i++){ 
				    m_arrTransactions.add((JSONObject) transactions.get(i));
				   } 
				} 
				
			} catch (Exception e) {
				Log.d(TAG, "Exception 332: " + e);

				e.printStackTrace();
			}
		} catch (Throwable t) {
			// Catches failures outside the inner block, such as a JSONException while building the
			// request body.
			Log.i("Animation", "Thread  exception " + t);
		}

		// The status comes back to onPostExecute as its response argument, but the listener gets
		// only the list.
		return m_status;
	}

	@Override
	protected void onPostExecute(Integer response) {
		if (m_listener != null) {	
			m_listener.onFetchedTransactions(m_arrTransactions);
			
		}
	}
}
