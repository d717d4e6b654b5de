/*
 * Takes the values passed from Signup1, adds zip code, birthday, sex and a terms checkbox,
 * validates them, and posts the full registration. signUpServiceCall fills the Woblet singleton
 * from a successful reply and sets the status field. Its onPostExecute then starts
 * getLocationsServiceCall, which sends the last known location, stores any returned locations in
 * LocationsSingleton and opens CollectionActivity. The birthday lives in mYear, mMonth and mDay,
 * set either through onDatePicked or through mDateSetListener. Both tasks share jsonResponse,
 * status and responseBody with the activity.
 */
package com.pridelia.woblet;

import com.pridelia.woblet.util.AndroidUtils;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.woblet.location.CurrentLocationManager;
import com.pridelia.woblet.util.Fonts;
import com.pridelia.woblet.util.GcmDeviceTokenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Signup2 extends Activity implements BirthdayDatePickerListener {
  private EditText zip;
  /**
   * The id for which onCreateDialog builds a DatePickerDialog.
   */
  static final int DATE_DIALOG_ID = 0;
  private RadioGroup radioSexGroup;
  private RadioButton radioSexButton;
  private Button signUp;
  private String sex;
  private String zipCode;
  private String bday;
  /**
   * The month is zero-based as in Calendar, so the displayed text and the request string both add
   * 1.
   */
  private int mYear;
  private int mMonth;
  private int mDay;
  private static final String TAG = "SignUp Activity";
  private TextView terms;
  
  private String school;
  private String firstName;
  private String lastName;
  private String emailAddr;
  private String pass;
  private String provider;
  JSONObject jsonResponse;
  /**
   * Set by signUpServiceCall on its worker thread and read by its onPostExecute on the UI thread;
   * only 1 moves sign-up forward.
   */
  int status;
  /**
   * Filled from the reply's body object on success and returned by both tasks.
   * getLocationsServiceCall parses into a local of the same name, so it returns whatever
   * signUpServiceCall stored here.
   */
  JSONObject responseBody;
  
  static final String SCHOOL = "com.pridelia.woblet.SCHOOL";
  static final String EMAILADDR = "com.pridelia.woblet.EMAILADDR";
  static final String FNAME = "com.pridelia.woblet.FNAME";
  static final String LNAME = "com.pridelia.woblet.LNAME";
  static final String PASS = "com.pridelia.woblet.PASS";
  
  /**
   * Process-wide singleton that holds the signed-up user's credentials and profile for later
   * screens.
   */
  Woblet w = Woblet.getInstance();
  
  TextView textBirthday;
  /**
   * Set when the birthday text is tapped or a date is picked. The sign-up check refuses to proceed
   * while it is false.
   */
  boolean m_bSelectedBirthday = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup2);
    
    zip = (EditText) findViewById(R.id.zip);
    radioSexGroup = (RadioGroup) findViewById(R.id.radioSexGroup);
    terms = (TextView) findViewById(R.id.terms);
    // Female is checked by default, so a button is checked before the user touches the group.
    radioSexGroup.check(R.id.femaleRadio);
    final Calendar c = Calendar.getInstance();
    // With current year Y, the default of Y-5 is greater than Y-6 and is refused by the check in
    // the click handler. A year of Y-6 or earlier passes.
    mYear = c.get(Calendar.YEAR) - 5;
    mMonth = c.get(Calendar.MONTH);
    mDay = c.get(Calendar.DAY_OF_MONTH);
    
    textBirthday = (TextView) findViewById(R.id.textBirthday);
    textBirthday.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        m_bSelectedBirthday = true;
        // The picker opens on the current mYear, mMonth and mDay and reports back through
        // onDatePicked on this activity.
        DialogFragment dateFragment = new BirthdayDatePicker(Signup2.this, mYear, mMonth, mDay);
        dateFragment.show(getFragmentManager(), "datePicker");
      }
    });
    
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(true);
    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));
    getActionBar().setTitle("");
    getActionBar().hide();
    
    // With no extras, the five values from Signup1 stay null.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      firstName = extras.getString(FNAME);
      lastName = extras.getString(LNAME);
      emailAddr = extras.getString(EMAILADDR);
      pass = extras.getString(PASS);
      school = extras.getString(SCHOOL);
    }
    
    services.addLink(terms, getString(R.string.terms), getString(R.string.termsLink));

    signUp = (Button) findViewById(R.id.signupBtn);
    signUp.setTypeface(Fonts.getHelveticaCondensedBold(this));
    signUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        zipCode = zip.getText().toString();
        // Built as year-month-day with a 1-based month and no zero padding: month index 0 and day
        // 7 give a string ending in "-1-7".
        bday = mYear + "-" + (mMonth+1) + "-" + mDay;
        int selectedId = radioSexGroup.getCheckedRadioButtonId();
        radioSexButton = (RadioButton) findViewById(selectedId);
        // The sex value comes from the checked button's hint text in the layout, not from its
        // label.
        sex = (String) radioSexButton.getHint();
        boolean goodData = true;
        // This local CheckBox hides the terms TextView field inside the handler.
        CheckBox terms = (CheckBox) findViewById(R.id.checkBox);
        
        // Refused when the birthday was never touched, or when the year is later than six years
        // before the year read at creation.
        if (!m_bSelectedBirthday || mYear > c.get(Calendar.YEAR) - 6) {
          goodData = false;
          Log.d(TAG, "2");
          Toast.makeText(getApplicationContext(), R.string.selectbirthday,
              Toast.LENGTH_SHORT).show();
        }
        // Must be exactly five characters, all digits: "02139" passes, while "2139" and "0213a"
        // fail.
        if (!(zipCode.length() == 5 && zipCode.matches("[0-9]+"))) {
          goodData = false;
          Log.d(TAG, "3");
          Toast.makeText(getApplicationContext(), R.string.incorrectzip,
              Toast.LENGTH_SHORT).show();
        }
        // The email from Signup1 is validated again here with AndroidUtils.isValidEmail before it is
        // sent.
        if (!AndroidUtils.isValidEmail(emailAddr)) {
          goodData = false;
          Log.d(TAG, "4");
          Toast.makeText(getApplicationContext(), R.string.invalidemail,
              Toast.LENGTH_SHORT).show();
        }
        // The hint may contain only the digits 1 to 3; a hint such as "2" passes, and one with any
        // other character fails.
        if (!sex.matches("[1-3]+")) {
          Log.d(TAG, "5");
          goodData = false;
          Toast.makeText(getApplicationContext(), R.string.invalidsex,
              Toast.LENGTH_SHORT).show();
        }
        // Every check runs and shows its own toast, and the request starts only if none of them
        // failed.
        if (!terms.isChecked()) {
          Log.d(TAG, "6");
          goodData = false;
          Toast.makeText(getApplicationContext(), R.string.agreetoterms,
              Toast.LENGTH_SHORT).show();
        }
        if (goodData) {
          new signUpServiceCall().execute();
        }

      }
    });
    
    updateBirthday();
  }
  
  /**
   * Shows the date as month-day-year with a 1-based month and a trailing space. Called at startup
   * to show the default date and after each pick.
   */
  private void updateBirthday() {
    textBirthday.setText((mMonth + 1) + "-" + mDay + "-" + mYear + " ");
  }

  /**
   * Activity dialog callback: for DATE_DIALOG_ID it builds a date picker wired to
   * mDateSetListener; any other id gets null.
   */
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DATE_DIALOG_ID:
      DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
      return dialog;
    }
    return null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Runs after a successful sign-up. When status is 1, the JSON array under "body" becomes the
   * stored list of locations.
   */
  private class getLocationsServiceCall extends AsyncTask<String, Integer, JSONObject> {
    private ProgressDialog dialog = new ProgressDialog(Signup2.this);

    @Override
    protected void onPreExecute() {     
      dialog.setMessage("Please wait");
      dialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... paramaters) {
      // If loc is null, the lat and lon puts throw into the outer catch, and CollectionActivity
      // still opens afterwards.
      Location loc = CurrentLocationManager.get(getApplicationContext()).getLastLocation();
      
      try {
        HttpClient httpclient = services.getNewHttpClient();
        HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
        
        JSONObject body = new JSONObject();
        body.put("requestID", 249);
        body.put("username", emailAddr);
        body.put("lat", loc.getLatitude());
        body.put("lon", loc.getLongitude());
        String params = body.toString();
        Log.d(TAG, params);

        StringEntity se = new StringEntity(params);

        try {
          httppost.setEntity(se);
          HttpResponse response = httpclient.execute(httppost);
          HttpEntity entity = response.getEntity();
          
          InputStream is = entity.getContent();
          String getLocationResponse = services.inputStreamToString(is).toString();
          
          JSONObject responseBody = new JSONObject(getLocationResponse);
          // getString returns a numeric status as text, so both 1 and "1" parse to 1.
          int status = Integer.parseInt(responseBody.getString("status"));
          
          if (status == 1) {
            JSONArray locationArray = responseBody.getJSONArray("body");
            ArrayList<JSONObject> listdata = new ArrayList<JSONObject>();
            if (locationArray != null) { 
               for (int i=0;i<locationArray.length();i++){ 
                   // Each element is cast to JSONObject. A non-object element throws a
                   // ClassCastException into the catch below, and no locations are stored.
                   listdata.add((JSONObject) locationArray.get(i));
               } 
            } 
            LocationsSingleton.get(getApplicationContext()).setLocations(listdata);
          }
          
          Log.d(TAG, getLocationResponse.toString());
         
          if (entity != null) {
            try {
              entity.consumeContent();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } catch (Exception e) {
          Log.d(TAG, "Exception login1: " + e);
          e.printStackTrace();
        } 
      } catch (Exception e) {
        Log.d(TAG, "Exception login2: " + e);
        e.printStackTrace();
      }
      
      return responseBody;
    }
    
    /**
     * Opens CollectionActivity whether or not the location request succeeded.
     */
    protected void onPostExecute(JSONObject response) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      
      Intent i = new Intent(Signup2.this, CollectionActivity.class);
      startActivityForResult(i, 0);
      
    }
  }
  
  /**
   * Updates the date fields and the display just as onDatePicked does, but does not set
   * m_bSelectedBirthday.
   */
  private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      mYear = year;
      mMonth = monthOfYear;
      mDay = dayOfMonth;
      updateBirthday();
    }
};
  
  /**
   * Sends the full registration; its outcome reaches onPostExecute through the status field.
   */
  private class signUpServiceCall extends AsyncTask<String, Integer, JSONObject> {
    private ProgressDialog dialog = new ProgressDialog(Signup2.this);

    @Override
    protected void onPreExecute() {     
      dialog.setMessage("Please wait");
      dialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... paramaters) {
      // Cleared so that a failed retry reports status 0, not the earlier reply.
      jsonResponse = null;
      status = 0;
      
      try {
        HttpClient httpclient = services.getNewHttpClient();
        HttpPost httppost = new HttpPost(getResources().getString(R.string.url));

        JSONObject body = new JSONObject();
        // Request ID 246 carries all collected fields. deviceID is sent as 0, and the school is
        // whatever Signup1 passed, which its click handler sets to "none".
        body.put("requestID", 246);
        body.put("email", emailAddr);
        body.put("password", pass);
        body.put("deviceID", 0);
        body.put("firstName", firstName);
        body.put("lastName", lastName);
        body.put("zip", zipCode);
        body.put("birthday", bday);
        body.put("sex", sex);
        body.put("schoolName", school);
        // Email and password go into the Woblet singleton before the request is sent, so they are
        // stored even when sign-up fails.
        w.setEmail(emailAddr);
        w.setPassword(pass);
        
        String params = body.toString();

        StringEntity se = new StringEntity(params);

        try {
          httppost.setEntity(se);
          Log.d(TAG, "got here 1");
          HttpResponse response = httpclient.execute(httppost);
          Log.d(TAG, "got here 2");
          HttpEntity entity = response.getEntity();
          Log.d(TAG, "got here 3");

          InputStream is = entity.getContent();
          Log.d(TAG, "got here 4");
          String serviceResponse = services.inputStreamToString(is).toString();
          Log.d(TAG, serviceResponse);
          try {
            // On a parse failure jsonResponse stays null. The toString below then throws into the
            // outer catch, leaving status 0.
            jsonResponse = new JSONObject(serviceResponse);
          } catch (Exception e) {
            Log.d(TAG, "Exception response creation : " + e);
            e.printStackTrace();
            Log.d(TAG, serviceResponse);
          }
          Log.d(TAG, jsonResponse.toString());
          
          status = 0;
          if (jsonResponse != null) {
            // Status is recorded before the body is copied, so if a key is missing below, the
            // throw lands in the catch with status already 1.
            status = Integer.parseInt(jsonResponse.getString("status"));
            if (status == 1) {
              
              responseBody = jsonResponse.getJSONObject("body");
              
              // STORE WOBLET SINGLETON
              w.setToken(responseBody.getString("UUID"));
              w.setTotalSavings(responseBody.getString("totalSavings"));
              w.setTotalDonations(responseBody.getString("totalDonations"));
              w.setLoginCount(responseBody.getString("loginCount"));
              w.setDefaultTipPercent(responseBody.getString("defaultTipPercent"));
              w.setUserType(responseBody.getString("userType"));
              w.setHasPhoto(responseBody.getString("hasPhoto"));
              w.setZipCode(responseBody.getString("zipCode"));
              w.setSchoolID(responseBody.getString("schoolID"));
              w.setRegionID(responseBody.getString("regionID"));
              w.setCardCode(responseBody.getString("cardCode"));
              w.setFirstName(responseBody.getString("firstName"));
              w.setLastName(responseBody.getString("lastName"));
              
              
              if (entity != null) {
                try {
                  entity.consumeContent();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          // Reached after any reply that parsed and whose handling above did not throw, whatever
          // its status.
          GcmDeviceTokenUtil.Update(Signup2.this);
        } catch (Exception e) {
          Log.d(TAG, "Exception : " + e);
          e.printStackTrace();
        } 
      } catch (Throwable t) {
        Log.i("Animation", "Thread  exception " + t);
      }
      
      return responseBody;
    }
    
    /**
     * Runs on the UI thread. Status 1 chains to the location request; any other value shows the
     * failure toast and leaves the user on this screen.
     */
    protected void onPostExecute(JSONObject response) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      
      if (status == 1) {
        new getLocationsServiceCall().execute();

      } else {
        Toast.makeText(Signup2.this, R.string.createUserFailed, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onDatePicked(int year, int monthOfYear, int dayOfMonth) {
    // A pick counts, also on a screen rebuilt by a rotation while the picker was open.
    m_bSelectedBirthday = true;
    mYear = year;
    mMonth = monthOfYear;
    mDay = dayOfMonth;
    updateBirthday();
  }
}
