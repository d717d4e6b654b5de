/*
 * Runs the startup screen: on each resume it checks for Google Play Services and, if they are
 * present, tries to sign in again with the credentials held by the shared Woblet object. A stored
 * email and password go to LoginTask; failing that, a stored token goes to AutoLoginTask. Either
 * success callback starts GetLocationsServiceTask, whose callback opens CollectionActivity. A
 * failure dismisses the progress dialog and shows a toast. The Login and Register buttons open
 * their screens, but only when the last check found Play Services; otherwise they show the Play
 * Services error dialog again.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.woblet.service.AutoLoginTask;
import com.pridelia.woblet.service.AutoLoginTaskListener;
import com.pridelia.woblet.service.FetchSchoolsTaskListener;
import com.pridelia.woblet.service.GetLocationsServiceTask;
import com.pridelia.woblet.service.GetLocationsServiceTaskListener;
import com.pridelia.woblet.service.LoginTask;
import com.pridelia.woblet.service.LoginTaskListener;
import com.pridelia.woblet.util.Fonts;

import org.json.JSONArray;

public class StartupMenu extends Activity implements FetchSchoolsTaskListener, GetLocationsServiceTaskListener, AutoLoginTaskListener, LoginTaskListener {
	/**
	 * Shared state holding the saved email, password and token read in onResume and the email
	 * passed to the locations task.
	 */
	Woblet woblet = Woblet.getInstance();

    Button m_btnLogin;
    Button m_btnRegister;

    /**
     * Request code given to every Play Services error dialog this screen shows, so a result from
     * that dialog can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "StartupMenu Activity";
    private GoogleCloudMessaging m_gcm;

    private String provider;
    private double lat;
    private double lon;

    /**
     * Created when a login starts; the failure callbacks clear it, and on success it stays up
     * until onResume dismisses it when the user comes back to this screen.
     */
    ProgressDialog m_dialogProgress = null;

    /**
     * Both are set by each onResume; the buttons read them to decide between navigating and
     * showing the error dialog again for the stored result code.
     */
    boolean m_bGotPlayServices = false;
    int m_resultCode_GooglePlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // get rid of the status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // set the content view based on our xml layout file
		setContentView(R.layout.activity_startup_menu);

        m_btnLogin = (Button)findViewById(R.id.btnLogin);
        m_btnLogin.setTypeface(Fonts.getHelveticaCondensedBold(this));
        m_btnRegister = (Button)findViewById(R.id.btnRegister);
        m_btnRegister.setTypeface(Fonts.getHelveticaCondensedBold(this));
	}

	@Override
    protected void onResume() {
        super.onResume();

        // A spinner left over from a successful login that moved on to CollectionActivity is still
        // showing when the user returns here, so it is closed before any new attempt.
        if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
            m_dialogProgress.dismiss();
            m_dialogProgress = null;
        }

        // Check device for Play Services APK. If check succeeds, try to log in automatically.
        if (checkPlayServices()) {
            m_bGotPlayServices = true;

            // Posted on the main thread with a 100 ms delay, so the login attempt and its dialog
            // begin after onResume has returned.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String email = woblet.getEmail();
                    String password = woblet.getPassword();
                    String token = woblet.getToken();
                    // Email and password take priority over the token. If either is missing and
                    // the token is empty or "0", nothing starts and the user is left with the two
                    // buttons.
                    if (email == null  || email.isEmpty() || password == null || password.isEmpty()) {
                        if (token.isEmpty() || token.equals("0")) {
                        } else {
                            Log.d(TAG, "we got data, lets try to autologin with token: ***");
                            woblet.setToken(token);
                            m_dialogProgress = new ProgressDialog(StartupMenu.this);
                            m_dialogProgress.setMessage("Please wait");
                            m_dialogProgress.setCancelable(false);
                            m_dialogProgress.show();
                            new AutoLoginTask(StartupMenu.this, StartupMenu.this, token).execute();
                        }
                    } else {
                        m_dialogProgress = new ProgressDialog(StartupMenu.this);
                        m_dialogProgress.setMessage("Please wait");
                        m_dialogProgress.setCancelable(false);
                        m_dialogProgress.show();
                        new LoginTask(StartupMenu.this, email, password, StartupMenu.this).execute();
                    }
                }
            }, 100);
        } else {
            m_bGotPlayServices = false;
        }
    }

	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // The result code is kept in a field so the buttons can rebuild the same error dialog
        // later without checking again.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        m_resultCode_GooglePlay = resultCode;
        // Returns false for both recoverable and unrecoverable errors; only a recoverable one gets
        // a dialog, the other is just logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }



    /**
     * While Play Services were unavailable at the last resume, a tap shows the error dialog again
     * instead of opening Signup1.
     */
    public void pressedRegister(View vw) {
        if (m_bGotPlayServices==false) {
            GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Intent i = new Intent(StartupMenu.this, Signup1.class);
            startActivityForResult(i, 0);
        }
    }

    public void pressedLogin(View vw) {
        if (m_bGotPlayServices==false) {
            GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Intent i = new Intent(StartupMenu.this, LoginController.class);
            startActivityForResult(i, 0);
        }
    }

    // interface implementation methods to know when a background async task responded
	@Override
	public void onFetchedSchools(JSONArray schools) {
		Intent i = new Intent(this, Signup1.class);
        i.putExtra( "com.pridelia.woblet.SCHOOLS", schools.toString());
        startActivityForResult(i, 0);
	}

	@Override
	public void onLoginResult(int status, int errorID, String errorMessage) {
        if (status == 1) {
            GetLocationsServiceTask task = new GetLocationsServiceTask(StartupMenu.this, this, woblet.getEmail());
            task.execute();
        } else {
            if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
                m_dialogProgress.dismiss();
                m_dialogProgress = null;
            }
            Log.d(TAG, "autoLogin Failed");
            Toast.makeText(StartupMenu.this, R.string.autologinFailed, Toast.LENGTH_LONG).show();
        }

	}

	@Override
	public void onAutoLoginResult(int responseID, int status, int errorID, String errorMessage) {
        if (status == 1) {
			Log.d(TAG, "autoLogin worked");
			GetLocationsServiceTask task = new GetLocationsServiceTask(StartupMenu.this, this, woblet.getEmail());
            task.execute();
		} else {
            if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
                m_dialogProgress.dismiss();
                m_dialogProgress = null;
            }
			Log.d(TAG, "autoLogin Failed");
			Toast.makeText(StartupMenu.this, R.string.autologinFailed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetLocationsService(Integer status) {
		// The locations singleton is expected to have been filled by the task that just finished;
		// an empty list means no place was found for the user.
		LocationsSingleton locationSingleton = LocationsSingleton.get(getApplicationContext());

		if (locationSingleton.getLocations().isEmpty()) {
			// The alert does not block: CollectionActivity is started right after it, whether or
			// not the list is empty.
			new AlertDialog.Builder(StartupMenu.this)
					.setTitle(R.string.sorry)
					.setMessage(R.string.noWobletAtYourLocation)
					.setCancelable(false)
					.setPositiveButton(R.string.bummer, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// just take them to the collection page
						}
					})
					.setIcon(R.drawable.ic_launcher)
					.show();
		}

		Intent i = new Intent(this, CollectionActivity.class);
		startActivityForResult(i, 0);
	}
}
