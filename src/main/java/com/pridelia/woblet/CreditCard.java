/*
 * Collects a cardholder's name, card number, expiry and card type, then registers the card and
 * upgrades the account through two chained background HTTP requests. The positive button of a
 * confirmation dialog copies the form into the string fields and validates them. If every check
 * passes, addCC posts the card details. Only when its reply has status 1 does its onPostExecute
 * start upgrade, and upgrade's own status 1 records the new user type on the Woblet singleton and
 * opens CollectionActivity. Both tasks share the jsonResponse and status fields, so the two run
 * one after the other rather than in parallel.
 */
package com.pridelia.woblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CreditCard extends Activity {

	/**
	 * Shared singleton that supplies the token and email for each request and receives the new
	 * user type after a successful upgrade.
	 */
	Woblet w = Woblet.getInstance();
	
	/**
	 * Two alternative number-entry groups; the card type spinner keeps exactly one of them
	 * visible.
	 */
	private View cc;
	private View amexcc;
	private ImageButton signUp;

	private EditText fname, lname;
	private EditText cc1, cc2, cc3, cc4;
	private EditText amexcc1, amexcc2, amexcc3;
	private EditText ccSecCode;
	ImageButton nextBtn;

	private Spinner ccType, ccMonth, ccYear;

	/**
	 * Shared by both tasks and replaced only when a reply parses, so if a reply does not parse, a
	 * task returns whatever value the earlier request left, or null if there was none.
	 */
	JSONObject jsonResponse;

	private static final String TAG = "CreditCard Activity";

	/**
	 * Filled on the UI thread by the confirmation handler so that addCC's background thread can
	 * read first, last and ccnum later; ccnum is the entry fields joined with no separators.
	 */
	private String ccSecCodeNum, type, ccnum, ccnum1, ccnum2, ccnum3, ccnum4,
			month, year, first, last;

	/**
	 * Holds the status parsed from whichever task's reply was read most recently.
	 */
	int status;

	JSONObject responseBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_creditcard);
		
		cc = findViewById(R.id.cc);
		amexcc = findViewById(R.id.amexcc);

		// The four-field group shows first, until the type spinner reports position 3.
		amexcc.setVisibility(View.GONE);

		fname = (EditText) findViewById(R.id.fname);
		lname = (EditText) findViewById(R.id.lname);

		cc1 = (EditText) findViewById(R.id.cc1);
		cc2 = (EditText) findViewById(R.id.cc2);
		cc3 = (EditText) findViewById(R.id.cc3);
		cc4 = (EditText) findViewById(R.id.cc4);

		amexcc1 = (EditText) findViewById(R.id.amexcc1);
		amexcc2 = (EditText) findViewById(R.id.amexcc2);
		amexcc3 = (EditText) findViewById(R.id.amexcc3);

		ccSecCode = (EditText) findViewById(R.id.ccSecCode);

		ccType = (Spinner) findViewById(R.id.ccTypeSpinner);
		ccMonth = (Spinner) findViewById(R.id.ccMon);
		ccYear = (Spinner) findViewById(R.id.ccYear);

		// Set up spinner dropdowns

		// Credit Card Type
		ArrayAdapter<CharSequence> ccTypeAdapter = ArrayAdapter
				.createFromResource(this, R.array.ccTypes,
						android.R.layout.simple_spinner_item);
		ccTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ccType.setAdapter(ccTypeAdapter);

		// Months
		ArrayAdapter<CharSequence> ccMonthAdapter = ArrayAdapter
				.createFromResource(this, R.array.months,
						android.R.layout.simple_spinner_item);
		ccMonthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ccMonth.setAdapter(ccMonthAdapter);

		// Years
		ArrayAdapter<CharSequence> ccYearAdapter = ArrayAdapter
				.createFromResource(this, R.array.years,
						android.R.layout.simple_spinner_item);
		ccYearAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ccYear.setAdapter(ccYearAdapter);

		// Set change listener for Credit Card type spinner

		ccType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				// Position 3 switches to the three-field group with a four-character security
				// code; every other position, the prompt entry included, uses four fields and
				// three characters. setFilters replaces the previous filter array rather than
				// adding to it.
				if (position == 3) {

					// choose AmEx
					int maxLength = 4;
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					ccSecCode.setFilters(FilterArray);

					cc.setVisibility(View.GONE);
					amexcc.setVisibility(View.VISIBLE);

				} else {
					// standard choice
					int maxLength = 3;
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					ccSecCode.setFilters(FilterArray);

					cc.setVisibility(View.VISIBLE);
					amexcc.setVisibility(View.GONE);
				}

			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// Enables the up arrow, which onOptionsItemSelected handles by finishing the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.wobletBlue)));
		getActionBar().setTitle("");

		nextBtn = (ImageButton) findViewById(R.id.ccNextBtn);

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(CreditCard.this)
						.setTitle(R.string.confirmationTitle)
						.setMessage(R.string.confirmationMessage)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// Snapshot the form here because the background task reads
										// these fields after this handler returns.
										first = fname.getText().toString();
										last = lname.getText().toString();
										ccSecCodeNum = ccSecCode.getText()
												.toString();

										type = ccType.getSelectedItem().toString();

										month = ccMonth.getSelectedItem()
												.toString();
										year = ccYear.getSelectedItem()
												.toString();

										// Repeats the spinner listener's position test so the
										// number comes from the group that is visible, for example
										// "1111", "222222" and "33333" give ccnum
										// "111122222233333".
										if (ccType.getSelectedItemPosition() == 3) {
											ccnum1 = amexcc1.getText()
													.toString();
											ccnum2 = amexcc2.getText()
													.toString();
											ccnum3 = amexcc3.getText()
													.toString();
											ccnum = amexcc1.getText().toString()
													+ amexcc2.getText().toString()
													+ amexcc3.getText().toString();

										} else {
											ccnum1 = cc1.getText().toString();
											ccnum2 = cc2.getText().toString();
											ccnum3 = cc3.getText().toString();
											ccnum4 = cc4.getText().toString();
											ccnum = cc1.getText().toString()
													+ cc2.getText().toString()
													+ cc3.getText().toString()
													+ cc4.getText().toString();

										}

										// Every check runs with no early exit, so each failing
										// check shows its own toast and the request starts only
										// when none failed. The card number and security code are
										// not checked here.
										boolean good = true;

										String selectCC = getString(R.string.selectCC);
										String selectMonth = getString(R.string.selectMonth);
										String selectYear = getString(R.string.selectYear);

										// A spinner left on its prompt entry has selected text
										// equal to the prompt string resource, which is what each
										// of these comparisons detects.
										if (type.equals(selectCC)) {
											good = false;
											Log.d(TAG, "7");
											Toast.makeText(
													getApplicationContext(),
													R.string.selectType,
													Toast.LENGTH_SHORT).show();
										}

										if (month.equals(selectMonth)) {
											good = false;
											Log.d(TAG, "8");
											Toast.makeText(
													getApplicationContext(),
													R.string.selectMonth,
													Toast.LENGTH_SHORT).show();
										}

										if (year.equals(selectYear)) {
											good = false;
											Log.d(TAG, "9");
											Toast.makeText(
													getApplicationContext(),
													R.string.selectYear,
													Toast.LENGTH_SHORT).show();
										}

										// Each name needs at least two characters: "Al" passes,
										// "A" fails.
										if (first.length() < 2
												|| last.length() < 2) {
											good = false;
											Log.d(TAG, "2");
											Toast.makeText(
													getApplicationContext(),
													R.string.namelength,
													Toast.LENGTH_SHORT).show();
										}

										if (good)
											new addCC().execute();

									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing
									}
								}).setIcon(R.drawable.ic_launcher).show();

			}

		});

	}

	/**
	 * The home or up action closes this activity and returns to the previous screen.
	 */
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
	 * Second request in the chain, started only from addCC.onPostExecute after a status of 1. It
	 * sends the token, the email and a userTypeTo of 2.
	 */
	private class upgrade extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Created together with the task, so each execution shows and dismisses its own progress
		 * dialog.
		 */
		ProgressDialog dialog = new ProgressDialog(CreditCard.this);

		protected void onPreExecute() {
			dialog.setMessage("Please wait");
			dialog.show();

		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {

			// Any failure in building or sending the request is logged and caught here, and the
			// method then returns the current jsonResponse.
			try {
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(
						R.string.url));

				JSONObject body = new JSONObject();

				body.put("requestID", 258);
				body.put("token", w.getToken());
				body.put("username", w.getEmail());
				body.put("userTypeTo", 2);

				String params = body.toString();

				StringEntity se = new StringEntity(params);

				try {

					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);

					// Get Response
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();

					// The raw body is logged before parsing so that a reply that is not JSON can
					// still be seen in the log.
					String str = services.inputStreamToString(is).toString();
					Log.d(TAG, str);

					try {
						jsonResponse = new JSONObject(str);
					} catch (Exception e) {
						Log.d(TAG, "Exception response creation : " + e);
						e.printStackTrace();
						Log.d(TAG, str);
					}

					Log.d(TAG, jsonResponse.toString());

				} catch (Exception e) {
					Log.d(TAG, "Exception : " + e);
					e.printStackTrace();
				}

			} catch (Throwable t) {
				Log.i("Animation", "Thread  exception " + t);
			}

			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject results) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			try {
				// A null result, a missing "status" key or a non-numeric value throws, and the
				// catch below shows the same failure toast as a status other than 1.
				status = Integer.parseInt(results.getString("status"));

				if (status == 1) {
					// Records user type "2" on the singleton before opening CollectionActivity.
					// This activity is not finished, so it stays on the back stack.
					w.setUserType("2");

					Intent i = new Intent(CreditCard.this,
							CollectionActivity.class);
					startActivity(i);

				}

				else {
					Toast.makeText(getApplicationContext(),
							R.string.upgradeFailed, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.upgradeFailed,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * First request in the chain, started by the confirmation handler only after validation
	 * passes.
	 */
	private class addCC extends AsyncTask<String, Integer, JSONObject> {

		ProgressDialog dialog = new ProgressDialog(CreditCard.this);

		protected void onPreExecute() {
			dialog.setMessage("Please wait");
			dialog.show();

		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {

			try {
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(
						R.string.url));

				JSONObject body = new JSONObject();

				body.put("requestID", 247);
				body.put("token", w.getToken());
				body.put("username", w.getEmail());
				body.put("firstName", first);
				body.put("lastName", last);
				// The expiry is the year spinner's text, a hyphen, then the month spinner's text,
				// in that order.
				body.put("expirationDate", ccYear.getSelectedItem().toString()
						+ "-" + ccMonth.getSelectedItem().toString());
				body.put("cardNumber", ccnum);
				body.put("cardType", ccType.getSelectedItem().toString());

				String params = body.toString();

				StringEntity se = new StringEntity(params);

				try {

					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);

					// Get Response
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();

					String str = services.inputStreamToString(is).toString();
					Log.d(TAG, str);

					try {
						jsonResponse = new JSONObject(str);
					} catch (Exception e) {
						Log.d(TAG, "Exception response creation : " + e);
						e.printStackTrace();
						Log.d(TAG, str);
					}

					Log.d(TAG, jsonResponse.toString());

				} catch (Exception e) {
					Log.d(TAG, "Exception : " + e);
					e.printStackTrace();
				}

			} catch (Throwable t) {
				Log.i("Animation", "Thread  exception " + t);
			}

			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject results) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Read the add-card result before deciding to upgrade
			try {
				// The status is read apart from the branch, and any failure to read it counts as
				// 0, which leads to the add-card failure toast.
				status = Integer.parseInt(results.getString("status"));
			} catch (Exception e) {
				status = 0;
			}

			if (status == 1) {
				// The upgrade starts only after the card was added. This task's dialog is already
				// dismissed, and upgrade shows its own.
				new upgrade().execute();
			} else {
				Toast.makeText(getApplicationContext(), R.string.addccfailed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
