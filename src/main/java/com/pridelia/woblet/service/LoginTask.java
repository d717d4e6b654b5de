/*
 * Logs in with an email and password (requestID 255, empty deviceID). When the reply's status is
 * 1, storeProfile copies the returned profile into the Woblet singleton and
 * GcmDeviceTokenUtil.Update runs next. The constructor writes the email and password into Woblet
 * before any request is sent, and storeProfile later replaces that email with the username the
 * server returns. onPostExecute gives status, errorID and errorMessage to the listener on the UI
 * thread. storeProfile is public and static, and AutoLoginTask uses it to apply the same profile
 * fields from its own reply.
 */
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
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "LoginTask";
	private Context m_context;
	private LoginTaskListener m_listener;
	private String m_email;
	private String m_password;
	private int m_status;
	private int m_errorID;
	private String m_errorMessage;
        
        
	private Woblet w = Woblet.getInstance();
        
	/**
	 * Email and password go into Woblet as soon as the task is built, whether or not the login
	 * later succeeds.
	 */
	public LoginTask(Context c, String email, String password, LoginTaskListener listener) {
		this.m_context = c;
		this.m_listener = listener;
		this.m_email = email;
		this.m_password = password;

		w.setEmail(email);
		w.setPassword(password);
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Integer doInBackground(String... paramaters) {
		
		try {
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(
					m_context.getResources().getString(R.string.url));
			// Of the tasks here, only the login request sets an explicit JSON Content-Type header.
			httppost.setHeader("Content-Type", "application/json");

			// Add your data
			JSONObject body = new JSONObject();
			body.put("requestID", 255);
			body.put("username", m_email);
			body.put("password", m_password);
			// The device is not sent with the login; GcmDeviceTokenUtil.Update handles it after a
			// successful login.
			body.put("deviceID", "");

			String params = body.toString();

			StringEntity se = new StringEntity(params);

			try {

				// Set params
				httppost.setEntity(se);

				// Finally the web call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				Log.d(TAG,is.toString());


				String loginResponse = services.inputStreamToString(is)
						.toString();

				Log.d(TAG, "response: " + services.forLog(loginResponse));

				JSONObject responseBody = new JSONObject(loginResponse);

				// extract the basic response data
				m_status = responseBody.getInt("status");
				// Status is read first, so if errorID or errorMessage is missing the listener
				// still gets the parsed status, with the error fields left at 0 or null.
				m_errorID = responseBody.getInt("errorID");
				m_errorMessage = responseBody.getString("errorMessage");
				Log.d(TAG, services.forLog(responseBody.toString()));
				// if success
				if (m_status == 1) {
					responseBody = responseBody.getJSONObject("body");
					// Runs before the device update, so a profile key missing from the body throws
					// and skips GcmDeviceTokenUtil.Update.
					storeProfile(w, responseBody);
					
					// AutoLoginTask calls this whatever the status; here it happens only after a
					// successful login.
					GcmDeviceTokenUtil.Update(m_context);//update the device in the backend

				}

			 // After a success responseBody points to the inner body, so this logs the profile
			 // instead of the whole reply.
			 Log.d(TAG,"256" + services.forLog(responseBody.toString()));
			} catch (Exception e) {
				Log.d(TAG,"Exception Line 262: " + e);

				e.printStackTrace();

			}
		} catch (Throwable t) {
			Log.i("Animation", "Thread  exception " + t);
		}
		// Stays 0 unless the reply's status was parsed.
		return m_status;

	}

	/**
	 * Copies the profile in a successful login answer's body into the Woblet singleton.
	 */
	public static void storeProfile(Woblet w, JSONObject responseBody) throws JSONException {
		// Each getString throws JSONException on a missing key, so the fields set before it have
		// already changed and later ones have not; for example, with no zipCode the token through
		// hasPhoto are updated and zipCode onward keep their old values. Every value, including
		// the token taken from UUID, is stored as a string.
		w.setToken(responseBody.getString("UUID"));
		w.setTotalSavings(responseBody.getString("totalSavings"));
		w.setTotalDonations(responseBody
				.getString("totalDonations"));
		w.setLoginCount(responseBody.getString("loginCount"));
		w.setDefaultTipPercent(responseBody
				.getString("defaultTipPercent"));
		w.setUserType(responseBody.getString("userType"));
		w.setHasPhoto(responseBody.getString("hasPhoto"));
		w.setZipCode(responseBody.getString("zipCode"));
		w.setSchoolID(responseBody.getString("schoolID"));
		w.setRegionID(responseBody.getString("regionID"));
		w.setCardCode(responseBody.getString("cardCode"));
		w.setFirstName(responseBody.getString("firstName"));
		w.setLastName(responseBody.getString("lastName"));
		// Replaces the email the constructor stored with the username from the reply.
		w.setEmail(responseBody.getString("username"));
	}

	@Override
	protected void onPostExecute(Integer response) {
		if (m_listener != null) {

			// Passes the stored fields, not the Integer from doInBackground; errorMessage is null
			// if the call failed before the reply was parsed.
			m_listener.onLoginResult(m_status, m_errorID, m_errorMessage);

		}
	}
}
