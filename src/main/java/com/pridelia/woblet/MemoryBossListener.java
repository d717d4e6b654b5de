/*
 * Single-method callback for reacting when the application goes to the background.
 */
package com.pridelia.woblet;

public interface MemoryBossListener {
	public void onApplicationWentToBackground();
}
