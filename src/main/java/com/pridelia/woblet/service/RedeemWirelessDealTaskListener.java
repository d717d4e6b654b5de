/*
 * Receives the reply's body text from a deal redemption, or "-1" when the request or parsing
 * failed.
 */
package com.pridelia.woblet.service;

public interface RedeemWirelessDealTaskListener
{
	public void onRedeemWirelessDeal (String status);
}
