/*
 * Tests the Woblet application under Robolectric: its profile accessors against the default shared
 * preferences, what signOut keeps and drops, the ensureMinimumBounds helper, and
 * isLocationEnabled.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WobletTest {

	/**
	 * The cast holds only while the app's declared application class is Woblet.
	 */
	private final Woblet woblet = (Woblet) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(woblet);

	@Test
	public void profileIsKeptInPreferencesAndNewEmailResetsTutorial() {
		// Writing the keys straight into the preferences checks that the getters read those same
		// keys.
		prefs.edit().putString("email", "known@example.com").putString("password", "password1")
				.putString("token", "t1").commit();
		assertEquals("known@example.com", woblet.getEmail());
		assertEquals("password1", woblet.getPassword());
		assertEquals("t1", woblet.getToken());

		woblet.setShowedTutorial(true);
		woblet.setEmail("known@example.com");
		assertTrue(woblet.getShowedTutorial());
		// Setting the same email again keeps the tutorial flag; only a different email clears it.
		woblet.setEmail("new@example.com");
		assertFalse(woblet.getShowedTutorial());
		woblet.setPassword("secret9");
		woblet.setToken("t2");
		assertEquals("new@example.com", prefs.getString("email", null));
		assertEquals("secret9", woblet.getPassword());
		// The password still reads back through getPassword, yet the plain "password" key is
		// expected to be absent.
		assertFalse(prefs.contains("password"));
		assertEquals("t2", prefs.getString("token", null));
	}

	@Test
	public void signOutClearsSessionButKeepsEmailAndTutorialFlag() {
		woblet.setEmail("known@example.com");
		woblet.setPassword("password1");
		woblet.setToken("t1");
		woblet.setShowedTutorial(true);
		woblet.setUserType("2");
		woblet.setLocations(new JSONArray());

		// Sign-out blanks token and password (empty through getters, keys removed) and nulls user
		// type and locations, while email and tutorial flag survive.
		woblet.signOut();
		assertEquals("", woblet.getToken());
		assertEquals("", woblet.getPassword());
		assertFalse(prefs.contains("token"));
		assertFalse(prefs.contains("password"));
		assertEquals("known@example.com", woblet.getEmail());
		assertTrue(woblet.getShowedTutorial());
		assertNull(woblet.getUserType());
		assertNull(woblet.getLocations());
	}

	@Test
	public void ensureMinimumBoundsWidensOnlyNarrowSides() {
		LatLng point = new LatLng(40.7128, -74.0060);
		// A single point has zero span, so each side moves out by half of 0.04: 40.7128 becomes
		// 40.6928 and 40.7328.
		LatLngBounds bounds = Woblet.ensureMinimumBounds(new LatLngBounds(point, point), 0.04);
		assertBounds(40.6928, -74.0260, 40.7328, -73.9860, bounds);

		bounds = Woblet.ensureMinimumBounds(new LatLngBounds(new LatLng(40, -74), new LatLng(41, -73.99)), 0.04);
		assertBounds(40, -74.01, 41, -73.98, bounds);

		// Both spans are one degree, above 0.04, so the bounds come back unchanged.
		bounds = Woblet.ensureMinimumBounds(new LatLngBounds(new LatLng(40, -75), new LatLng(41, -74)), 0.04);
		assertBounds(40, -75, 41, -74, bounds);
	}

	@Test
	public void locationIsEnabledUnlessLocationModeIsOff() {
		Settings.Secure.putInt(woblet.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		assertFalse(Woblet.isLocationEnabled(woblet));
		Settings.Secure.putInt(woblet.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		assertTrue(Woblet.isLocationEnabled(woblet));
	}

	private static void assertBounds(double south, double west, double north, double east, LatLngBounds bounds) {
		// The tolerance absorbs double rounding, since 40.7128 - 0.02 is not exactly 40.6928.
		assertEquals(south, bounds.southwest.latitude, 1e-9);
		assertEquals(west, bounds.southwest.longitude, 1e-9);
		assertEquals(north, bounds.northeast.latitude, 1e-9);
		assertEquals(east, bounds.northeast.longitude, 1e-9);
	}
}
