/*
 * Callback for the first page of transactions, which may be empty.
 */
package com.pridelia.woblet.service;

import java.util.ArrayList;

import org.json.JSONObject;

public interface FetchTransactionsTaskListener {
	 public void onFetchedTransactions(ArrayList<JSONObject> transactions);
}
