/*
 * Collects the current and new passwords, checks only the new pair locally and posts the change
 * from an AsyncTask. The click handler stores the entries in fields that the task then reads on
 * its background thread. The task writes status and jsonResponse, and onPostExecute reads them
 * back on the UI thread. A server status of 1 leads to the success toast and the collection
 * screen; any other outcome shows the failure toast.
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
import android.view.LayoutInflater;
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
 * Changes the password. The two new entries must match and the new password must have at least
 * six characters. Request 244 is then sent with the account email and token, and the user returns
 * to the collection on success.
 */
public class ChangePassword extends Activity{

    private static final String TAG = "Change Password Activity";
    /**
     * Reply from the last request, reset to null before each post so that a failed call returns
     * null.
     */
    JSONObject jsonResponse;
    Woblet w = Woblet.getInstance();
    /**
     * 1 means the password was changed. It is reset to 0 before each post, so 0 also covers a
     * request with no usable reply.
     */
    int status;
    JSONObject responseBody;
    EditText oldPass;
    EditText newPass;
    EditText newPassConfirm;

    /**
     * Filled at each Save click; nPass is what the request sends as the new password.
     */
    String oPass;
    String nPass;
    String nPassC;
    String comment;

    /**
     * Set to true at each click and cleared by any failed check, which keeps the request from
     * starting.
     */
    boolean goodData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // The current password gets no local check; only the server judges it.
        oldPass = (EditText)findViewById(R.id.curPass);
        newPass = (EditText)findViewById(R.id.newPass);
        newPassConfirm = (EditText)findViewById(R.id.newPassConfirm);

        /** Create ActionBar **/
        ActionBar actionBar = getActionBar();

        // The Save button exists only inside the custom action bar view, so without an action bar
        // nothing can be submitted.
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
            textTitle.setText(getString(R.string.passMessage));
            textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
            textTitle.setTextSize(21);

            if (vwActionBar != null) {
                TextView textRightButton = (TextView)vwActionBar.findViewById(R.id.textRightButton);
                textRightButton.setText("Save");

                textRightButton.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {

                        // Reset on every click so that an earlier failed attempt does not block a
                        // corrected one.
                        goodData=true;
                        oPass =oldPass.getText().toString();
                        nPass = newPass.getText().toString();
                        nPassC = newPassConfirm.getText().toString();
                        // Case-sensitive exact match. Both checks always run, so a short,
                        // mismatched pair shows two toasts.
                        if(!nPass.equals(nPassC)){
                            goodData=false;
                            Log.d(TAG, "1");
                            Toast.makeText(getApplicationContext(), R.string.passwordsdontmatch, Toast.LENGTH_SHORT).show();
                        }

                        // Counts characters: "abcde" (5) is rejected and "abcdef" (6) passes. The
                        // old password has no length rule.
                        if(nPass.length()<6){
                            goodData=false;
                            Log.d(TAG, "6");
                            Toast.makeText(getApplicationContext(), R.string.passwordatleast, Toast.LENGTH_SHORT).show();
                        }

                        // Only input that passed both checks starts the request.
                        if(goodData){
                            new changePassword().execute();
                        }
                    }
                });

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /** AsyncTask to change the password and return to collection */
    private class changePassword extends
            AsyncTask<String, Integer, JSONObject> {

        /**
         * Built from the activity when the task object is created, shown before the post and
         * dismissed in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(ChangePassword.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... paramaters) {

            // Cleared so that a failed request reports no reply and status 0, not an earlier one.
            jsonResponse = null;
            status = 0;

            /** Send User Info */
            try {

                HttpClient httpclient = services.getNewHttpClient();
                HttpPost httppost = new HttpPost(ChangePassword.this.getResources().getString(
                        R.string.url));

                JSONObject body = new JSONObject();
                // Request 244 identifies the account by the stored email and the session token,
                // and carries both the old and the new password.
                body.put("requestID", 244);
                body.put("username", w.getEmail());

                // Read from the field on the background thread at send time rather than from
                // oPass, so it holds whatever the field contains when the task runs.
                body.put("oldPassword", oldPass.getText().toString());
                body.put("newPassword", nPass);
                body.put("token", w.getToken());

                String params = body.toString();
                StringEntity se = new StringEntity(params);

                try {
                    httppost.setEntity(se);

                    /** Execute HTTP Post Request */
                    HttpResponse response = httpclient.execute(httppost);

                    final HttpEntity entity = response.getEntity();

                    InputStream is = entity.getContent();

                    String serviceResponse = services.inputStreamToString(is).toString();

                    Log.d(TAG, serviceResponse);

                    try{
                        // A reply that is not JSON leaves jsonResponse null. The next line then
                        // throws into the outer catch and status stays 0.
                        jsonResponse = new JSONObject(serviceResponse);
                    }
                    catch(Exception e){
                        Log.d(TAG, "Exception response creation : " + e);
                        e.printStackTrace();
                        Log.d(TAG, serviceResponse);
                    }

                    Log.d(TAG, jsonResponse.toString());
                    // A missing or non-numeric status throws into the catch below and leaves
                    // status at 0.
                    status = Integer.parseInt(jsonResponse.getString("status"));

                } catch (Exception e) {
                    Log.d(TAG, "Exception : " + e);
                    e.printStackTrace();

                }

            } catch (Throwable t) {
                // Failures while building the body or the entity are only logged, and the method
                // returns the null reply set above.
                Log.i("Animation", "Thread  exception " + t);
            }

            return jsonResponse;
        }

        protected void onPostExecute(JSONObject response) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // If this parse throws, status keeps the value set in doInBackground, 0 if no reply was
            // parsed there.
            try {
                status = Integer.parseInt(response.getString("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Status 1 is the only success value. An unparsed reply keeps 0 and shows
            // passChangeFailed.
            if(status==1){
                /** success status 1 */
                Toast.makeText(getApplicationContext(), R.string.passExit, Toast.LENGTH_SHORT).show();
                //go to activity
                Intent intent = new Intent(ChangePassword.this, CollectionActivity.class);
                // Opens the collection screen without finishing this activity, so it stays on the
                // back stack.
                startActivity(intent);
            } else {
                //unsuccessful update pass, give toast
                Toast.makeText(getApplicationContext(), R.string.passChangeFailed, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
