/*
 * Callback for the school list, which is an empty array when the fetch failed.
 */
package com.pridelia.woblet.service;

import org.json.JSONArray;

public interface FetchSchoolsTaskListener {
	 public void onFetchedSchools(JSONArray schools);
}
