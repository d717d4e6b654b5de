/*
 * Shows the signed-in user's transaction history as a list that can be refreshed by pulling down.
 * refreshTransactions turns the spinner on and starts FetchTransactionsTask with the stored email
 * and token. onFetchedTransactions then cuts each createDate down to its date part and blanks
 * every repeat of the previous date, before it replaces the adapter's contents. The adapter hides
 * the date row when createDate is blank, so a date header shows only where the date changes.
 */
package com.pridelia.woblet;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelia.woblet.service.FetchTransactionsTask;
import com.pridelia.woblet.service.FetchTransactionsTaskListener;
import com.pridelia.woblet.util.Fonts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TransactionHistoryActivity extends Activity implements FetchTransactionsTaskListener {
	Woblet woblet = Woblet.getInstance();

	ListView m_vwTransactions;
	SwipeRefreshLayout m_layoutSwipeRefresh;

	/**
	 * Holds the raw JSON transactions. getView inflates list_item_transaction itself, so rows
	 * never use the layout passed to super.
	 */
	private class TransactionsAdapter extends ArrayAdapter<JSONObject> {
		public TransactionsAdapter() {
			super(TransactionHistoryActivity.this, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_transaction, null);
			}
			final JSONObject transaction = getItem(position);

			View layoutDate = convertView.findViewById(R.id.layoutDate);

			TextView lblDate = (TextView)convertView.findViewById(R.id.lblDate);
			TextView lblLocation = (TextView)convertView.findViewById(R.id.lblLocation);
			TextView lblAmount = (TextView)convertView.findViewById(R.id.lblAmount);
			TextView lblPercent = (TextView)convertView.findViewById(R.id.lblPercent);
			// Recycled rows keep their old text, and an exception partway through skips the
			// remaining fields, so every label is blanked first to avoid showing another row's
			// values.
			lblDate.setText("");
			lblLocation.setText("");
			lblAmount.setText("");
			lblPercent.setText("");
			try {
				String strDate = transaction.getString("createDate");
				// An empty createDate is the marker set by onFetchedTransactions for "same date as
				// the row above".
				if (strDate != null && strDate.length() != 0) {
					layoutDate.setVisibility(View.VISIBLE);
					// Only the yyyy-MM-dd date part remains by this point; it is printed as full
					// month name, two-digit day and year in English.
					SimpleDateFormat formatParse = new SimpleDateFormat("yyyy-MM-dd");
					Date date = formatParse.parse(strDate);
					SimpleDateFormat formatOutput = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
					lblDate.setText(formatOutput.format(date));
				} else {
					layoutDate.setVisibility(View.GONE);
				}

				String placeName = transaction.getString("placeName");
				lblLocation.setText(placeName);

				double amount = transaction.getDouble("amount");
				// Padded to a width of 6, so 3.5 shows as "$  3.50" and 1234.5 as "$1234.50".
				lblAmount.setText(String.format("$%6.2f", amount));

				double percent = transaction.getDouble("spinPercent");
				// The percent is cut to a whole number, not rounded, so 12.9 shows as "saved 12%".
				lblPercent.setText(String.format("saved %d%%", (int)percent));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}
	TransactionsAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_history);

	    ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
	        actionBar.setDisplayShowHomeEnabled(false);
	        actionBar.setDisplayShowTitleEnabled(false);
	        actionBar.setDisplayHomeAsUpEnabled(false);
	        actionBar.setHomeButtonEnabled(false);
	        actionBar.setDisplayShowTitleEnabled(false);
	        actionBar.setBackgroundDrawable(
	                new ColorDrawable(getResources().getColor(R.color.wobletBlue)) );
	        View vwActionBar = getLayoutInflater().inflate(R.layout.fragment_modal_actionbar, null);
	        actionBar.setCustomView(vwActionBar);
	        actionBar.setDisplayShowCustomEnabled(true);
	        TextView textTitle = (TextView)vwActionBar.findViewById(R.id.textTitle);
	        textTitle.setText(getString(R.string.historyTitle));
	        textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
	        textTitle.setTextSize(21.0f);

	        if (vwActionBar != null) {
	        	TextView btn = (TextView)vwActionBar.findViewById(R.id.textRightButton);
	        	btn.setVisibility(View.INVISIBLE);
	        }
		}

        m_vwTransactions = (ListView)findViewById(R.id.listTransactions);
        m_vwTransactions.setDivider(null);
        m_vwTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
        });

        m_layoutSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.layoutSwipeRefresh);
        m_layoutSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshTransactions();
			}
        });

		// The adapter starts empty; the first data arrives through the refresh started just below.
		m_adapter = new TransactionsAdapter();
		m_vwTransactions.setAdapter(m_adapter);

        refreshTransactions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	public void refreshTransactions() {
		// The spinner stays on until onFetchedTransactions turns it off.
		m_layoutSwipeRefresh.setRefreshing(true);
		new FetchTransactionsTask(this, this, woblet.getEmail(), woblet.getToken()).execute();
	}

	private void updateTransactions(ArrayList<JSONObject> transactions) {
		// Automatic notification is turned off so that clear and addAll cause a single
		// notifyDataSetChanged instead of one each.
		m_adapter.setNotifyOnChange(false);
		m_adapter.clear();
		m_adapter.addAll(transactions);
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onFetchedTransactions(ArrayList<JSONObject> transactions) {
		m_layoutSwipeRefresh.setRefreshing(false);

		// only show the date when it changes
		String strDateLast = null;
		for (JSONObject transaction : transactions) {
			try {
				String strCreateDate = transaction.getString("createDate");
				// Expects the date and time separated by a space, for example "yyyy-MM-dd
				// HH:mm:ss", and keeps only the date. Without a space the whole string is kept.
				String[] parts = strCreateDate.split(" ");
				if (parts.length >= 1) {
					String strDate = parts[0]; // just the date, not the time

					// Only adjacent repeats are blanked, so the list must already be grouped by
					// date. strDateLast is updated even for blanked rows, so a run of three rows
					// with the same date shows one header.
					if (strDateLast != null && strDate.equalsIgnoreCase(strDateLast)) {
						transaction.put("createDate", "");
					} else {
						transaction.put("createDate", strDate);
					}
					strDateLast = strDate;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        updateTransactions(transactions);
	}
}
