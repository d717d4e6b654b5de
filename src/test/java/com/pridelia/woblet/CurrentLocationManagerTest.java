/*
 * Checks how the location manager picks its fix. A high-accuracy request keeps the first device
 * fix and then stops listening. A fresh manager with GPS off falls back to the fix saved in the
 * default shared preferences. With those preferences cleared, it uses a built-in default. Each
 * step builds a new manager, so only saved state carries between them.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pridelia.woblet.location.CurrentLocationManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationManagerTest {

	/**
	 * Robolectric's application and its shadowed location service, used to switch providers on and
	 * off and to feed fake fixes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager device =
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	@Test
	public void deviceFixIsKeptAndStoredElseStoredFixElseDefault() throws Exception {
		// GPS must be enabled before the request, or there would be no provider to register a
		// listener with.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CurrentLocationManager manager = freshManager();
		manager.requestHighAccuracyLocation();
		// Idling the main looper runs the posted registration, so the listener is in place before
		// the fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.0060);
		fix.setTime(System.currentTimeMillis());
		device.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty listener list shows the manager unregisters itself after its first fix rather
		// than tracking further updates.
		assertTrue(device.getLocationUpdateListeners().isEmpty());
		assertAt(40.7128, -74.0060, manager.getLastLocation());

		// With GPS off, the new manager's start() can receive no live fix, so the coordinates it
		// reports must come from storage.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		manager = freshManager();
		manager.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertAt(40.7128, -74.0060, manager.getLastLocation());

		// Clearing the default preferences removes the saved fix, which leaves only the default
		// for a manager built afterwards.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		assertAt(40.716114, -73.996130, freshManager().getLastLocation());
	}

	/**
	 * Setting the static mInstance to null makes get() build a new manager instead of returning
	 * the cached one.
	 */
	private CurrentLocationManager freshManager() throws Exception {
		Field instance = CurrentLocationManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return CurrentLocationManager.get(app);
	}

	/**
	 * The tolerance of 1e-5 degrees absorbs rounding when the fix is stored as text or floats and
	 * read back.
	 */
	private static void assertAt(double latitude, double longitude, Location location) {
		assertEquals(latitude, location.getLatitude(), 1e-5);
		assertEquals(longitude, location.getLongitude(), 1e-5);
	}
}
