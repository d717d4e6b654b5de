package com.pridelia.woblet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/**
 * Test rule: a fresh backend replacement for each test, stopped after it, and a wait for the app's
 * background calls, whose results reach the paused main looper.
 */
public class Backend extends ExternalResource {

	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		server = BackendServer.start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper until done holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
