/*
 * Receives the parsed status of the queue request, or 0 when the request or parsing failed.
 */
package com.pridelia.woblet.service;

public interface UseWobleWirelessAddToQueueTaskListener {
	public void onUseWobleWirelessAddToQueue (int status);
}
