/*
 * Callback for the redeem reply's body as text, or "-1" when it could not be read.
 */
package com.pridelia.woblet.service;

public interface RedeemDealTaskListener {
	public void onRedeemDeal(String status);
}
