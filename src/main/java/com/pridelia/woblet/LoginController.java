/*
 * Drives the login screen: after the email and password pass local checks it shows a progress
 * dialog and runs LoginTask, whose result returns through onLoginResult. On success it loads
 * locations with GetLocationsServiceTask for the same email, and onGetLocationsService then opens
 * CollectionActivity; on failure it closes the dialog and shows a toast. A separate path confirms
 * a password reset and posts it with the inner resetPassword task. The email field is shared by
 * these paths and carries the address between them.
 */
package com.pridelia.woblet;

import com.pridelia.woblet.util.AndroidUtils;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.woblet.service.FetchSchoolsTaskListener;
import com.pridelia.woblet.service.GetLocationsServiceTask;
import com.pridelia.woblet.service.GetLocationsServiceTaskListener;
import com.pridelia.woblet.service.LoginTask;
import com.pridelia.woblet.service.LoginTaskListener;
import com.pridelia.woblet.util.Fonts;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginController extends Activity implements FetchSchoolsTaskListener, GetLocationsServiceTaskListener, LoginTaskListener {
	
	private static final String TAG = "Login Activity";
	/**
	 * Shared app object; its stored email pre-fills the field.
	 */
	Woblet w = Woblet.getInstance();
	private EditText emailET;
	private EditText passwordET;
	private Button loginBtn;
	private TextView forgotPasswordBtn;
	private TextView signUpBtn;
	private SharedPreferences prefs;
	JSONObject responseBody;
	int status;
	/**
	 * Set from the field on each login tap and reused when the location request starts, so it
	 * names the account that just logged in.
	 */
	private String email;
	private String password;
	/**
	 * Intent extra key under which the schools array is passed to Signup1 as JSON text.
	 */
	static final String SCHOOLS = "com.pridelia.woblet.SCHOOLS";	
	
	/**
	 * Non-null only from a login tap until it is dismissed on a failed login or in onResume.
	 */
	ProgressDialog m_dialogProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");
		
		getActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.activity_login);
		
		emailET = (EditText)findViewById(R.id.emailInput);
		passwordET = (EditText)findViewById(R.id.passwordInput);
		
		email = w.getEmail();
		if(email != null && !email.isEmpty()){
			emailET.setText(email);
			// With a remembered email the cursor goes to the password and the keyboard is shown at
			// once.
			if (passwordET.requestFocus()) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}		
		}

		loginBtn = (Button)findViewById(R.id.btnLogin);
		loginBtn.setTypeface(Fonts.getHelveticaCondensedBold(this));
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				email = emailET.getText().toString();
				password = passwordET.getText().toString();
				
				// Email format is checked first, then length: a 5-character password such as
				// "abc12" is rejected here without any network call.
				if(!AndroidUtils.isValidEmail(email)){
					Toast.makeText(LoginController.this, R.string.invalidemail, Toast.LENGTH_SHORT).show();
					
				} else if(password.length() < 6) {
					Toast.makeText(LoginController.this, R.string.badLoginData, Toast.LENGTH_SHORT).show();
				} else {
					
					m_dialogProgress = new ProgressDialog(LoginController.this);
					m_dialogProgress.setMessage("Please wait");
					m_dialogProgress.setCancelable(false);
					m_dialogProgress.show();				
				// Passes this activity as both context and listener, so the result arrives at
				// onLoginResult.
				new LoginTask(LoginController.this, email, password, LoginController.this)
				.execute();
				}
			}
		});

		forgotPasswordBtn = (TextView)findViewById(R.id.forgotPasswordBtn);
		forgotPasswordBtn.setTypeface(Fonts.getHelveticaCondensedBold(this));
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean goodData = true;
				
				// An empty field is tested before the format so it gets its own message; the reset
				// runs only after both checks pass.
				if (emailET.getText().toString().length() < 1) {
					goodData = false;
					Log.d(TAG, "5");
					Toast.makeText(LoginController.this.getApplicationContext(), R.string.forgotpasswordneeddata, Toast.LENGTH_SHORT).show();

				} else if(!AndroidUtils.isValidEmail(emailET.getText().toString())){
					goodData = false;
					Log.d(TAG, "4");
					Toast.makeText(LoginController.this.getApplicationContext(), R.string.invalidemail, Toast.LENGTH_SHORT).show();			
				}
				
				if(goodData) 
					forgotPassword();
			}
		});

		// Keep the focused field visible when the soft keyboard opens
		final View vwRoot = this.getWindow().getDecorView().getRootView();
		vwRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				vwRoot.getWindowVisibleDisplayFrame(r);
				int screenHeight = vwRoot.getHeight(); // height of root view
				int keypadHeight = screenHeight - r.bottom; // height currently hidden keypad
				// The 15 percent margin ignores small gaps such as a navigation bar; with a
				// 1920-pixel root and r.bottom at 1100, 820 pixels are hidden, above 288, so the
				// focused view is scrolled into view.
				if (keypadHeight > screenHeight * 0.15) {
					View vwFocus = LoginController.this.getWindow().getCurrentFocus();
					Rect rect = new Rect();
					rect.set(0, 0, vwFocus.getWidth(), vwFocus.getHeight());
					vwFocus.requestRectangleOnScreen(rect);
				}
			}
		});					

	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.d(TAG,"onPause called");
	}

	@Override
	protected void onResume(){
		super.onResume();
        // Closes the login dialog when the user comes back, since a successful login leaves it
        // showing while the next screen opens.
        if ((m_dialogProgress != null) && (m_dialogProgress.isShowing())) {  
            m_dialogProgress.dismiss();  
            m_dialogProgress = null;
        }
	}

	/**
	 * Asks for confirmation first; only the positive button starts the request, and Cancel just
	 * closes the dialog.
	 */
	public void forgotPassword(){
		new AlertDialog.Builder(LoginController.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.forgotPasswordConfirmationTitle))
		.setMessage(getString(R.string.forgotPasswordConfirmationText))

		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {	
				new resetPassword().execute();
			}

		})
		.setNegativeButton(getString(R.string.cancel), null )
		.show();

	}
		
	/**
	 * Posts requestID 262 with the typed email as username and returns the parsed JSON reply to
	 * onPostExecute.
	 */
	private class resetPassword extends AsyncTask<String, Integer, JSONObject>{	
		private ProgressDialog dialog = new ProgressDialog(LoginController.this);

		@Override
		protected void onPreExecute(){
		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {	

			// Re-read from the field so the reset uses the address shown now, replacing the value
			// kept for login.
			email = emailET.getText().toString();  
			responseBody = null;

			try{
				HttpClient httpclient = services.getNewHttpClient();
				// The endpoint comes from the url string resource, the same one ReportIssue posts
				// to.
				HttpPost httppost = new HttpPost(getResources().getString(R.string.url));

				JSONObject body = new JSONObject();
				body.put("requestID", 262); 
				body.put("username", email);

				Log.d(TAG, "email is :" + email);

				String params = body.toString();
				Log.d(TAG,params);

				StringEntity se = new StringEntity(params); 

				try{
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					InputStream is;
					is = entity.getContent();

					String callResponse = services.inputStreamToString(is).toString();
					responseBody = new JSONObject(callResponse);
					Log.d(TAG,callResponse);

				} catch(Exception e){
					Log.d(TAG,"Exception login1: " + e);
					e.printStackTrace();

				}
			} catch(Exception e){
				Log.d(TAG,"Exception login2: " + e);
				e.printStackTrace();
			} 
			// responseBody was cleared above, so on failure it is null.
			return responseBody;
		}

		@Override
		protected void onPostExecute(JSONObject response){
			try {			
				// Status arrives as text; "1" means the reset was accepted. A null reply or a
				// missing status throws and ends in the failure toast.
				status = Integer.parseInt(response.getString("status"));
				if(status == 1){ 
					Toast.makeText(LoginController.this, R.string.resetPasswordConfirmation, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LoginController.this, R.string.resetPasswordFailed, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(LoginController.this, R.string.resetPasswordFailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onFetchedSchools(JSONArray schools) {
		Intent i = new Intent(this, Signup1.class);
		i.putExtra(SCHOOLS, schools.toString());
		startActivityForResult(i,0);
	}

	@Override
	public void onGetLocationsService(Integer status) {
		// The status argument is not read; the decision rests only on whether the shared location
		// list is empty.
		LocationsSingleton locationSingleton = LocationsSingleton.get(getApplicationContext());
		
		if(locationSingleton.getLocations().isEmpty()){
			new AlertDialog.Builder(this)
			.setTitle(R.string.sorry)
			.setMessage(R.string.noWobletAtYourLocation)
			.setCancelable(false)
			.setPositiveButton(R.string.bummer, new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int whichButton) {}
	
			})
			.setIcon(R.drawable.ic_launcher)
			.show();			
		}
		
		// CollectionActivity is started whether or not the notice above was shown; the notice's
		// button only closes it.
		Intent i = new Intent(this, CollectionActivity.class);
		startActivityForResult(i,0);	
	}

	@Override
	public void onLoginResult(int status, int errorID, String errorMessage) {

		if (status == 1){		
			// The progress dialog stays up while locations load and is next closed by onResume.
			new GetLocationsServiceTask(this, this, email)
			.execute();
		} else {
			if ((m_dialogProgress != null) && (m_dialogProgress.isShowing())) {  
				m_dialogProgress.dismiss();  
				m_dialogProgress = null;
			}

			Log.d(TAG,"autoLogin Failed");
			Toast.makeText(this, R.string.badLoginData, Toast.LENGTH_LONG).show();
		}

	}

	
}
