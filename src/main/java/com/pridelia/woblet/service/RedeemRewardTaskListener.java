/*
 * Receives the parsed status of a reward redemption, or 0 when the request or parsing failed.
 */
package com.pridelia.woblet.service;

public interface RedeemRewardTaskListener 
{
	public void onRedeemedReward (int status);
}
