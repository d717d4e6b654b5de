/*
 * Collects a new user's name, email and password, checks them on the device, then asks the server
 * whether the email is already registered before moving on. The next button's click handler fills
 * the activity's string fields and starts checkUniqueEmail only if every check passes. That task
 * posts the email in the background and records the answer in the shared userExists field. Its
 * onPostExecute reads that field on the UI thread and either opens Signup2 with the values as
 * extras or shows a toast.
 */
package com.pridelia.woblet;

import com.pridelia.woblet.util.AndroidUtils;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridelia.woblet.util.Fonts;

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

public class Signup1 extends Activity {
  private EditText fNameInput;
  private EditText lNameInput;
  private EditText emailInput;
  private EditText passInput;
  private EditText passConfirmInput;
  private static final String TAG = "SignUp1";
  private Button nextBtn;
  
  /**
   * Intent extra keys. Signup2 declares the same strings, so a change here has to be made there
   * too or the values will not arrive.
   */
  static final String SCHOOL = "com.pridelia.woblet.SCHOOL";
  static final String EMAILADDR = "com.pridelia.woblet.EMAILADDR";
  static final String FNAME = "com.pridelia.woblet.FNAME";
  static final String LNAME = "com.pridelia.woblet.LNAME";
  static final String SCHOOLS = "com.pridelia.woblet.SCHOOLS";
  static final String PASS = "com.pridelia.woblet.PASS";
  
  JSONArray schools = new JSONArray();
  String[] collegesArray;
  Spinner schoolSpinner;
  
  String school;
  String firstName;
  String lastName;
  String emailAddr;
  String pass;
  String passConfirm;
  /**
   * Written by checkUniqueEmail on its worker thread and read in onPostExecute on the UI thread; 0
   * means the server reported the address as free.
   */
  int userExists;
  /**
   * Reset to true on every click. Any failed check below clears it, so the request is sent only
   * when all checks pass.
   */
  boolean goodData;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate(Bundle) called");
    setContentView(R.layout.activity_signup1);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(true);
    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));
    getActionBar().setTitle("");
    getActionBar().hide();
    
    fNameInput = (EditText) findViewById(R.id.firstName);
    lNameInput = (EditText) findViewById(R.id.lastName);
    emailInput = (EditText) findViewById(R.id.emailSignUp);
    passInput = (EditText) findViewById(R.id.passwordSignUp);
    passConfirmInput = (EditText) findViewById(R.id.passwordConfirmSignUp);
    
    // Extras are optional; with none, collegesArray stays null.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      school = extras.getString(SCHOOLS);
      Log.d(TAG, "extra response: " + schools);
      
      try {
        // The SCHOOLS extra is read as the text of a JSON array. A null or malformed value throws
        // and is only printed, leaving collegesArray as far as it got.
        JSONArray jsonArray = new JSONArray(school);
        collegesArray = new String[jsonArray.length()];
        for (int i=0; i < jsonArray.length(); i++) {
            collegesArray[i] = jsonArray.getString(i);
        }
      } catch (Exception e) {e.printStackTrace();}
    } 
    
    nextBtn = (Button)findViewById(R.id.nextBtn);
    nextBtn.setTypeface(Fonts.getHelveticaCondensedBold(this));
    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goodData = true;
        firstName = fNameInput.getText().toString();
        lastName = lNameInput.getText().toString();
        emailAddr = emailInput.getText().toString();
        // Only the passwords are trimmed, so spaces around the names or the email count toward
        // their lengths and checks.
        pass = passInput.getText().toString().trim();
        passConfirm = passConfirmInput.getText().toString().trim();
        // Overwritten with "none" on each click, so that is the school value Signup2 receives,
        // whatever the SCHOOLS extra held.
        school = "none";
        
        // Every check runs even after one fails, so one click can queue several toasts.
        if (!pass.equals(passConfirm)) {
          goodData = false;
          Log.d(TAG, "1");
          Toast.makeText(getApplicationContext(), R.string.passwordsdontmatch,
              Toast.LENGTH_SHORT).show();
        }
        // Length is taken after trimming: "abc12 " becomes "abc12", which is 5 characters and
        // fails.
        if (pass.length() < 6) {
          goodData = false;
          Log.d(TAG, "6");
          Toast.makeText(getApplicationContext(), R.string.passwordatleast,
              Toast.LENGTH_SHORT).show();
        }
        // Each name needs at least two characters: "Al" passes, "A" fails.
        if (firstName.length() < 2 || lastName.length() < 2) {
          goodData = false;
          Log.d(TAG, "2");
          Toast.makeText(getApplicationContext(), R.string.namelength,
              Toast.LENGTH_SHORT).show();
        }
        
        if (!AndroidUtils.isValidEmail(emailAddr)) {
          goodData = false;
          Log.d(TAG, "4");
          Toast.makeText(getApplicationContext(), R.string.invalidemail,
              Toast.LENGTH_SHORT).show();
        }
        
        if (goodData) {
          // CHECK THAT EMAIL IS UNIQUE
          new checkUniqueEmail().execute();
        }
        
      }});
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
   * Runs the uniqueness check off the UI thread. Its parameters and returned array are not used;
   * the answer travels through userExists.
   */
  private class checkUniqueEmail extends AsyncTask<String, Integer, JSONArray> {
    private ProgressDialog dialog = new ProgressDialog(Signup1.this);

    @Override
    protected void onPreExecute() {
      dialog.setMessage("Please wait");
      dialog.show();
    }

    @Override
    protected JSONArray doInBackground(String... paramaters) {
      // Until a reply is read the email counts as taken, so a failed check does not open Signup2.
      userExists = 1;
      
      try {
        HttpClient httpclient = services.getNewHttpClient();
        HttpPost httppost = new HttpPost(getResources().getString(R.string.url));

        JSONObject body = new JSONObject();
        // The JSON body carries request ID 245 and the email as username, and is posted to the URL
        // in R.string.url.
        body.put("requestID", 245);
        body.put("username", emailAddr);
        String params = body.toString();
        Log.d(TAG, params);

        StringEntity se = new StringEntity(params);

        try {
          httppost.setEntity(se);
          HttpResponse response = httpclient.execute(httppost);
          HttpEntity entity = response.getEntity();

          InputStream is = entity.getContent();
          String serviceResponse = services.inputStreamToString(is).toString();
          Log.d(TAG, serviceResponse);
          JSONObject jsonResponse = new JSONObject(serviceResponse);
          // Reset before the status is read. If the request or parsing throws before this point,
          // userExists keeps the 1 set above.
          userExists = 0;
          // A status of 0 marks the address as taken. Any other value leaves userExists at 0,
          // which lets sign-up continue.
          if (jsonResponse.getInt("status") == 0) {
            userExists = 1;
          }
          Log.d(TAG, jsonResponse.toString());

          if (entity != null) {
            try {
              entity.consumeContent();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } catch (ClientProtocolException e) {
          Log.d(TAG, "ClientProtocolException");
          e.printStackTrace();
        } catch (IOException e) {
          Log.d(TAG, "IOException" + e);
          e.printStackTrace();
        }
      } catch (Throwable t) {
        // Catches failures the inner handlers miss, such as a JSONException while building the
        // body or parsing the reply; it only logs.
        Log.i("Animation", "Thread  exception " + t);
      }

      return null;
    }

    /**
     * Runs on the UI thread after doInBackground. The dialog is dismissed first so it does not
     * stay over the next screen or the toast.
     */
    protected void onPostExecute(JSONArray schools) {
      
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      
      if (userExists == 0) {
        Intent i = new Intent(Signup1.this, Signup2.class);
        i.putExtra(SCHOOL, school);
        i.putExtra(FNAME, firstName);
        i.putExtra(LNAME, lastName);
        i.putExtra(EMAILADDR, emailAddr);
        i.putExtra(PASS, pass);
        // Started for a result, so this screen stays in the back stack beneath Signup2.
        startActivityForResult(i, 0);
      } else {
        Toast.makeText(getApplicationContext(), R.string.emailExists, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
