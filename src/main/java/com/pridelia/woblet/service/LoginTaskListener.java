/*
 * Callback for the login status, error code and message, on the UI thread.
 */
package com.pridelia.woblet.service;

public interface LoginTaskListener {
	public void onLoginResult(int status, int errorId, String errorMessage);
}
