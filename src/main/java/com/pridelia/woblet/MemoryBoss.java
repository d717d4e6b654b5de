package com.pridelia.woblet;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Tells its listener when the app's whole UI is hidden, which is when the app went to the
 * background.
 */
public class MemoryBoss implements ComponentCallbacks2 {

	MemoryBossListener m_listener;

	public MemoryBoss(MemoryBossListener listener) {
		m_listener = listener;
	}

	@Override
	public void onTrimMemory(int level) {
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			m_listener.onApplicationWentToBackground();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}
}
