/*
 * Callback for the reply status, which is 0 when the call failed.
 */
package com.pridelia.woblet.service;

public interface GetLocationsServiceTaskListener {
	public void onGetLocationsService(Integer status);
}
