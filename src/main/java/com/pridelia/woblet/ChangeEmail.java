/*
 * Lets a signed-in user replace the account email in two server round trips. The Save button in
 * the custom action bar reads both entries and checks that they match and form a valid address.
 * Only then does it start a uniqueness check, and when that reply has status 1 a second task sends
 * the change with the session token. The tasks share the activity's email, status and jsonResponse
 * fields, so each task resets status and jsonResponse before posting. On success the email stored
 * in the Woblet singleton is updated and the collection screen is opened.
 */
package com.pridelia.woblet;

import com.pridelia.woblet.util.AndroidUtils;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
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
import org.json.JSONObject;

public class ChangeEmail extends Activity{

    private static final String TAG = "Email Activity";
    /**
     * Last parsed server reply, written by whichever task ran most recently and reset to null at
     * the start of each request.
     */
    JSONObject jsonResponse;
    Woblet w = Woblet.getInstance();
    /**
     * Status code from the last reply. 1 means success for both requests, and each task sets it to
     * 0 before posting, so 0 also covers a request that produced no usable reply.
     */
    int status;
    JSONObject responseBody;
    EditText emailText;
    EditText emailConfirmText;
    ImageButton next;
    /**
     * Set to true at each Save click and cleared by any failed check, so one click can show
     * several toasts but then starts no request.
     */
    boolean goodData;

    /**
     * Captured at the Save click and read later by both background tasks, so edits made while a
     * request runs are not sent until the next click.
     */
    String email;
    String emailConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);


        // Shows the address currently held by the Woblet singleton, which is the one sent as
        // username in request 243.
        TextView textCurrentEmail = (TextView)findViewById(R.id.textCurrentEmail);
        textCurrentEmail.setText(w.getEmail());

        emailText = (EditText)findViewById(R.id.email);
        emailConfirmText = (EditText)findViewById(R.id.emailConfirm);


        next = (ImageButton)findViewById(R.id.nextBtn);

        /** Create ActionBar **/
        ActionBar actionBar = getActionBar();

        // The Save button exists only inside the custom action bar view, so without an action bar
        // this screen has no way to submit.
        if (actionBar!=null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wobletBlue)));

            LayoutInflater inflator = (LayoutInflater)getLayoutInflater();

            View vwActionBar = inflator.inflate(R.layout.fragment_modal_actionbar, null);

            actionBar.setCustomView(vwActionBar);

            actionBar.setDisplayShowCustomEnabled(true);

            TextView textTitle = (TextView)vwActionBar.findViewById(R.id.textTitle);
            textTitle.setText(getString(R.string.emailMessage));
            textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
            textTitle.setTextSize(21);

            if (vwActionBar != null) {
                TextView textRightButton = (TextView)vwActionBar.findViewById(R.id.textRightButton);
                textRightButton.setText("Save");

                textRightButton.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {

                        goodData=true;

                        email = emailText.getText().toString();
                        emailConfirm = emailConfirmText.getText().toString();
                        if(!email.equals(emailConfirm)){
                            goodData=false;
                            Log.d(TAG, "1");
                            Toast.makeText(getApplicationContext(), R.string.emailsdontmatch, Toast.LENGTH_SHORT).show();
                        }

                        // This check runs even when the entries differ, so a mismatched and
                        // invalid pair shows both toasts.
                        if(!AndroidUtils.isValidEmail(email)){
                            goodData=false;
                            Log.d(TAG, "4");
                            Toast.makeText(getApplicationContext(), R.string.invalidemail, Toast.LENGTH_SHORT).show();
                        }
                        // Only a pair that passed both checks reaches the server, and the
                        // uniqueness task then decides whether the change request is sent.
                        if(goodData){
                            new checkUniqueEmail().execute();
                        }
                    }
                });

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is hidden by the setup in onCreate; this case closes the screen if the
        // home item is delivered anyway.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /** AsyncTask to change the email and return to collection */
    private class changeEmail extends
            AsyncTask<String, Integer, JSONObject> {

        /**
         * Built from the activity when the task object is created, shown before the request and
         * dismissed in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(ChangeEmail.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... paramaters) {

            // Cleared so that a failed request reports no reply and status 0, not the uniqueness
            // check's.
            jsonResponse = null;
            status = 0;

            /** Send User Info */
            try {

                HttpClient httpclient = services.getNewHttpClient();
                // Both tasks post JSON to the same endpoint from the url string resource and are
                // told apart by requestID.
                HttpPost httppost = new HttpPost(ChangeEmail.this.getResources().getString(
                        R.string.url));

                JSONObject body = new JSONObject();
                // Request 243 is the change itself. It identifies the account by the currently
                // stored email and the session token, and carries the new address as newUsername.
                body.put("requestID", 243);
                body.put("token", w.getToken());
                body.put("username", w.getEmail());
                body.put("newUsername", email);

                String params = body.toString();
                StringEntity se = new StringEntity(params);

                try {
                    httppost.setEntity(se);

                    /** Execute HTTP Post Request */
                    HttpResponse response = httpclient.execute(httppost);

                    final HttpEntity entity = response.getEntity();

                    InputStream is = entity.getContent();

                    // The whole reply body is read into one string before any parsing.
                    String serviceResponse = services.inputStreamToString(is).toString();

                    Log.d(TAG, serviceResponse);

                    try{
                        // If this parse fails, jsonResponse stays null and the next line throws
                        // into the catch below.
                        jsonResponse = new JSONObject(serviceResponse);
                    }
                    catch(Exception e){
                        Log.d(TAG, "Exception response creation : " + e);
                        e.printStackTrace();
                        Log.d(TAG, serviceResponse);
                    }

                    Log.d(TAG, jsonResponse.toString());
                    // The outer catch handles a missing "status" key or a non-numeric one, and
                    // status then stays 0.
                    status = Integer.parseInt(jsonResponse.getString("status"));

                } catch (Exception e) {
                    Log.d(TAG, "Exception : " + e);
                    e.printStackTrace();

                }

            } catch (Throwable t) {
                // Anything thrown outside the inner try, such as a JSON put or an entity encoding
                // failure, is only logged, and the method still returns the null reply set above.
                Log.i("Animation", "Thread  exception " + t);
            }

            return jsonResponse;
        }

        protected void onPostExecute(JSONObject response) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // If this parse throws, status keeps the value set in doInBackground, 0 when no reply
            // was read.
            try {
                status = Integer.parseInt(response.getString("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Status 1 is the only success value. Any other number, or the 0 left by a failed
            // request, shows the failure toast.
            if(status==1){
                Toast.makeText(getApplicationContext(), R.string.emailExit, Toast.LENGTH_SHORT).show();
                // The stored address changes only after the server has confirmed, so later
                // requests send the new email as username.
                w.setEmail(email);
                // Opens the collection screen on top; this activity is not finished here.
                Intent intent = new Intent(ChangeEmail.this, CollectionActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.emailChangeFailed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /** AsyncTask to check that the new email is not already in use */
    private class checkUniqueEmail extends
            AsyncTask<String, Integer, JSONObject> {

        /**
         * Same progress dialog pattern as in changeEmail: shown in onPreExecute and dismissed when
         * the reply is handled.
         */
        private ProgressDialog dialog = new ProgressDialog(ChangeEmail.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... paramaters) {

            // Cleared so that a failed request is not read as an earlier reply.
            jsonResponse = null;
            status = 0;

            /** Send the new email to the server */
            try {

                HttpClient httpclient = services.getNewHttpClient();
                HttpPost httppost = new HttpPost(ChangeEmail.this.getResources().getString(
                        R.string.url));

                JSONObject body = new JSONObject();
                // Request 245 carries only the candidate address and no token, and the reply's
                // status says whether the address is free.
                body.put("requestID", 245);
                body.put("username", email);

                String params = body.toString();
                Log.d(TAG, params);
                StringEntity se = new StringEntity(params);

                try {
                    httppost.setEntity(se);

                    /** Execute HTTP Post Request */
                    HttpResponse response = httpclient.execute(httppost);

                    final HttpEntity entity = response.getEntity();

                    InputStream is = entity.getContent();

                    String serviceResponse = services.inputStreamToString(is).toString();

                    Log.d(TAG, serviceResponse);

                    // Unlike in changeEmail, this parse has no local catch. A non-JSON reply
                    // throws a JSONException that neither inner catch matches, so the outer
                    // Throwable catch handles it, leaving jsonResponse null and status 0.
                    jsonResponse = new JSONObject(serviceResponse);

                    Log.d(TAG, jsonResponse.toString());

                    // consumeContent releases the rest of the reply stream; an IOException from it
                    // is only logged and does not change the parsed reply.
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
                Log.i("Animation", "Thread  exception " + t);
            }

            return jsonResponse;
        }

        protected void onPostExecute(JSONObject response) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                // If this throws, status keeps the 0 set in doInBackground, which shows
                // emailExists.
                status = Integer.parseInt(response.getString("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null response, a missing status or any value other than 1 all fall into the else
            // branch, so the change request is sent only after an explicit status 1.
            if(status==1){
                //if email does not already exist - status 1
                new changeEmail().execute();
            } else {
                Toast.makeText(getApplicationContext(), R.string.emailExists, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
