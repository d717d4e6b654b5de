/*
 * Shows a comment box under a custom blue action bar whose Send label starts
 * reportIssueServiceCall. That task builds and sends the JSON request off the main thread, with
 * the stored email as username, and saves the server's status in a field of the activity.
 * onPostExecute reads that field rather than the task's return value to choose between moving on
 * and a failure toast.
 */
package com.pridelia.woblet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.woblet.util.Fonts;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts a user comment with requestID 261, then opens CollectionActivity once the server accepts it.
 */
public class ReportIssue extends Activity {
	/**
	 * Source of the email sent as username with each report.
	 */
	Woblet w = Woblet.getInstance();
	EditText commentField;
	/**
	 * Written by the background task and read in onPostExecute; 1 means the server accepted the
	 * report.
	 */
	int status;
	JSONObject jsonResponse, responseBody;
	private static final String TAG = "SignUp Activity";
	String comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_issue);

		commentField = (EditText)findViewById(R.id.comment);
		
		ActionBar actionBar = getActionBar();
		// The custom bar, and with it the Send button, is set up only when the activity has an
		// action bar.
		if(actionBar != null){
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));
			
			// Inflated with no parent, then installed as the action bar's custom view.
			View vwActionBar = getLayoutInflater().inflate(R.layout.fragment_modal_actionbar, null);
			actionBar.setCustomView(vwActionBar);
			actionBar.setDisplayShowCustomEnabled(true);
			
			TextView textTitle = (TextView)vwActionBar.findViewById(R.id.textTitle);
			textTitle.setText(getString(R.string.reportIssueMessage));
			textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
			textTitle.setTextSize(21);
			
			if(vwActionBar != null){
				TextView textRightButton = (TextView) vwActionBar.findViewById(R.id.textRightButton);
				textRightButton.setText("Send");
				textRightButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Each tap starts a new task, so a second tap sends the comment again.
						new reportIssueServiceCall().execute();
					}
				});
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()){
			// The home item closes this screen; any other item goes to the default handling.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	private class reportIssueServiceCall extends AsyncTask<String, Integer, JSONObject>{	
		
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, bracketing the request.
		 */
		private ProgressDialog dialog = new ProgressDialog(ReportIssue.this);

		@Override
		protected void onPreExecute(){
			dialog.setMessage("Please wait");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {	
			// Cleared for each send, so a failed request or an unreadable answer is not taken for
			// an earlier send's answer.
			status = 0;
			jsonResponse = null;
			try {
				comment = commentField.getText().toString();
			
			
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
				JSONObject body = new JSONObject();
	
				// Alongside the request id the body carries the comment text and the stored email
				// as username.
				body.put("requestID", 261);
				body.put("comment", comment);
				body.put("username", w.getEmail());
	
				String params = body.toString();
				Log.d(TAG,params);
				StringEntity se = new StringEntity(params); 
	
				try{
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					InputStream is;
					is = entity.getContent();
					String serviceResponse = services.inputStreamToString(is).toString();
					Log.d(TAG,serviceResponse);
					
					// Parse errors are caught here so the raw reply is logged; status is then
					// never set and stays 0.
					try{
						jsonResponse = new JSONObject(serviceResponse);
					} catch(Exception e){
						Log.d(TAG,"Exception response creation : " + e);
						e.printStackTrace();
						Log.d(TAG,serviceResponse);
					}
					
					Log.d(TAG,jsonResponse.toString());
									
					// Status arrives as text; "1" becomes 1, while a missing or non-numeric value
					// throws and leaves status at 0.
					status = Integer.parseInt(jsonResponse.getString("status"));
									
				} catch(Exception e){
					Log.d(TAG,"Exception : " + e);
					e.printStackTrace();
		
				}
			} catch(Throwable t) {
				Log.i("Animation", "Thread  exception " + t);
			}
			return responseBody;

		}

		@Override
		protected void onPostExecute(JSONObject response){
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Opens CollectionActivity only when the server accepted the report; otherwise the user
			// stays here to send again. This screen is not finished and stays on the back stack.
			if (status == 1) {
				Intent i = new Intent(ReportIssue.this, CollectionActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(getApplicationContext(), R.string.reportIssueFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}


	
}
