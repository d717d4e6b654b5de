/*
 * Fetches the list of schools from the service with a request that carries only requestID 250,
 * while a progress dialog that cannot be cancelled covers the screen. onPreExecute shows the
 * dialog on the UI thread, doInBackground posts the request and parses the reply off that thread,
 * and onPostExecute dismisses the dialog and hands the array to the listener. Failures are logged
 * and swallowed. The array is created empty and only ever replaced by another array, so the
 * listener never receives null, only an empty array when something went wrong.
 */
package com.pridelia.woblet.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.woblet.R;
import com.pridelia.woblet.services;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class FetchSchoolsTask extends AsyncTask<String, Integer, JSONArray> {
	private static final String TAG = "Login Activity";	
	private Context m_context;	
	private FetchSchoolsTaskListener m_listener;	
	/**
	 * Created in onPreExecute, which AsyncTask runs before doInBackground, so onPostExecute can
	 * rely on it once the task is started with execute().
	 */
	private ProgressDialog m_dialog;

	public FetchSchoolsTask(Context c, FetchSchoolsTaskListener listener) {
		this.m_context = c;
		this.m_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage("Please wait");
		// Cannot be cancelled, so the Back key does not close it; only onPostExecute dismisses it.
		m_dialog.setCancelable(false);
		m_dialog.show();
	}

	@Override
	protected JSONArray doInBackground(String... paramaters) {
		// Starts empty so a failed call or parse still returns a non-null array.
		JSONArray schools = new JSONArray();
		try {
			HttpClient httpclient = services.getNewHttpClient();
			
			HttpPost httppost = new HttpPost(m_context.getResources()
					.getString(R.string.url));

			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 250);
			String params = body.toString();

			
			Log.d(TAG, params);

			StringEntity se = new StringEntity(params);
			try {


				// Set params
				httppost.setEntity(se);

				// Finally the web call

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				Log.d(TAG,"is: "+is.toString());
				String serviceResponse = services.inputStreamToString(is).toString(); // response
																	// from
																	// service
				Log.d(TAG, "serviceResponse" + serviceResponse);

				// now turn the responses into a JSON objects
				JSONObject json = new JSONObject(serviceResponse);
				// The reply's body value is read as text and parsed as an array; a reply without a
				// body throws here, and schools stays empty.
				schools = new JSONArray(json.getString("body"));

				if (entity != null) {
					try {
						// Releases what is left of the response stream once the body has been
						// read.
						entity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Log.d(TAG, json.toString());
				
			} catch (ClientProtocolException e) {
				Log.d(TAG, "ClientProtocolException");

				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "IOException" + e);

				e.printStackTrace();
			}

		} catch (Throwable t) {

			// Catches what the inner handlers let through, such as a JSONException while parsing
			// the reply, and schools is then returned as it was.
			Log.i("Animation", "Thread  exception " + t);
		}
		return schools;
	}

	@Override
	protected void onPostExecute(JSONArray schools) {
		
		// hide the dialog
		if (m_dialog.isShowing())
		{			
			m_dialog.dismiss();
		}		

		// if we have a listener then return the schools to it
		if (m_listener != null) {
			// Runs on the UI thread after the dialog is gone, so the listener can update views
			// directly.
			m_listener.onFetchedSchools(schools);			
		}
	}
}
