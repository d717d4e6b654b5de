package com.pridelia.woblet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pridelia.woblet.location.CurrentLocationManager;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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

	/** Gives the device a fix in lower Manhattan, near the data file's places, and lets the app's location manager take it. */
	public static void fixNearPlaces() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.0060);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
		// The app keeps one CurrentLocationManager per process; each test has a new Application.
		Field previous = CurrentLocationManager.class.getDeclaredField("mInstance");
		previous.setAccessible(true);
		previous.set(null, null);
		CurrentLocationManager.get(app).start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fails when a line of the device log shows one of the texts, such as the session token. */
	public static void assertLogHides(String... texts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			for (String text : texts)
				assertFalse(item.msg, String.valueOf(item.msg).contains(text));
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
