package com.pridelia.woblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.woblet.R;
import com.pridelia.woblet.Woblet;
import com.pridelia.woblet.services;
import com.pridelia.woblet.util.GcmDeviceTokenUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts the stored token to the service URL in the background, copies the profile into the Woblet
 * singleton on success, then hands the parsed response fields to the listener on the UI thread.
 */
public class AutoLoginTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "AutoLoginTask";
	private Context m_context;
	private AutoLoginTaskListener m_listener;
	String m_token;
	int m_responseID;
	int m_status;
	int m_errorID;
	String m_errorMessage;

	private Woblet w = Woblet.getInstance();

	public AutoLoginTask(Context c, AutoLoginTaskListener listener, String token) {
		this.m_context = c;
		this.m_listener = listener;
		this.m_token = token;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... paramaters) {
		// Reset so that any failure before the status is parsed returns and reports 0.
		m_status = 0;
		
		try {
			Log.d(TAG, "autologin service call started");
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(
					m_context.getResources().getString(R.string.url));
			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 264);
			body.put("token", m_token);
			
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

				String loginResponse = services.inputStreamToString(is).toString();
				Log.d(TAG, services.forLog(loginResponse));
				JSONObject responseBody = new JSONObject(loginResponse);

				// extract the basic response data
				m_responseID = responseBody.getInt("responseID");
				// A missing key throws here, so the fields after it keep their default values. The
				// listener is still called.
				m_status = responseBody.getInt("status");
				m_errorID = responseBody.getInt("errorID");
				m_errorMessage = responseBody.getString("errorMessage");
				
				Log.d(TAG, services.forLog(responseBody.toString()));
				
				// if success
				if (m_status == 1) {
					responseBody = responseBody.getJSONObject("body");
					LoginTask.storeProfile(w, responseBody);
				}
				
				
				//Update the device again
				GcmDeviceTokenUtil.Update(m_context);//update the device in the backend
				
			

			} catch (Exception e) {
				Log.d(TAG, "Exception 332: " + e);

				e.printStackTrace();
			}
		} catch (Throwable t) {
			Log.i("Animation", "Thread  exception " + t);
		}

		// onPostExecute ignores this value and reads the fields instead.
		return m_status;
	}

	@Override
	protected void onPostExecute(Integer response) {
		if (m_listener != null) {			
			// Also called after a failed call. In that case status is 0 and errorMessage may be
			// null.
			m_listener.onAutoLoginResult(m_responseID, m_status, m_errorID, m_errorMessage);
		}
	}
}
