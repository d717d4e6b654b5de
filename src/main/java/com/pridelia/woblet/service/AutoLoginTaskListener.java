/*
 * Callback that gets the auto-login reply's response ID, status, error code and message on the UI
 * thread.
 */
package com.pridelia.woblet.service;

public interface AutoLoginTaskListener {
	public void onAutoLoginResult(int responseID, int status, int errorID, String errorMessage);
}
