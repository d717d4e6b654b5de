/*
 * Tests the process-wide place cache directly, feeding it hand-built JSON. Lookups, favourite
 * flags and points updates all match the "locationID" string. Deals are flattened from each
 * place's "deals" array, and the place's fields are copied onto each deal. Each test replaces the
 * whole list with setLocations.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationsSingletonTest {

	/**
	 * get() returns one shared instance, so whatever a test stores stays visible to later tests
	 * unless it is reset.
	 */
	private final LocationsSingleton locations = LocationsSingleton.get(RuntimeEnvironment.getApplication());

	/**
	 * Replaces the cached list with an empty one after each test, because the singleton outlives
	 * the test instance.
	 */
	@After
	public void emptyTheProcessWideList() {
		locations.setLocations(new ArrayList<JSONObject>());
	}

	@Test
	public void lookupsFavouritesAndPointsGoByStringId() throws Exception {
		// A place without "locationID" sits first in the list; the lookups must step over it
		// without failing.
		JSONObject unnamed = new JSONObject("{\"placeName\": \"No id\"}");
		JSONObject coffee = new JSONObject("{\"locationID\": \"1\", \"isFavorite\": \"0\"}");
		JSONObject grill = new JSONObject("{\"locationID\": \"2\", \"isFavorite\": \"0\", \"pointsEarned\": 10}");
		locations.setLocations(new ArrayList<JSONObject>(Arrays.asList(unnamed, coffee, grill)));

		assertSame(grill, locations.getLocation("2"));
		assertNull(locations.getLocation("9"));
		// favoriteLocation sets "isFavorite" to the string "1" on the matching place and returns
		// that same object. Other places keep their flag, and an unknown id returns null.
		assertSame(grill, locations.favoriteLocation("2"));
		assertEquals("1", locations.getLocation("2").getString("isFavorite"));
		assertEquals("0", coffee.getString("isFavorite"));
		assertSame(grill, locations.unfavoriteLocation("2"));
		assertEquals("0", grill.getString("isFavorite"));
		assertNull(locations.favoriteLocation("9"));
		// updatePoints overwrites "pointsEarned" on the matched place and returns it.
		assertSame(grill, locations.updatePoints("2", 35));
		assertEquals(35, locations.getLocation("2").getInt("pointsEarned"));
	}

	@Test
	public void dealsAreFlattenedSkippingPlacesWithoutDealsOrWithMissingField() throws Exception {
		JSONObject noDeals = new JSONObject("{\"locationID\": \"1\", \"deals\": []}");
		JSONObject noDealsKey = new JSONObject("{\"locationID\": \"2\"}");
		locations.setLocations(new ArrayList<JSONObject>(Arrays.asList(noDeals, noDealsKey)));
		// An empty "deals" array and a missing "deals" key both count as having no deals.
		assertFalse(locations.isDealsExist());
		assertTrue(locations.getDeals().isEmpty());

		JSONObject grill = new JSONObject("{\"locationID\": \"3\", \"placeName\": \"Harbor Grill\", \"distance\": 0.4,"
				+ " \"appHeaderImg\": \"http://img/3.png\", \"deals\": [{\"dealID\": 2001}, {\"dealID\": 2002}]}");
		// This place has deals but no "distance". All of its deals are skipped, which is why only
		// Harbor Grill's two deals remain.
		JSONObject noDistance = new JSONObject("{\"locationID\": \"4\", \"placeName\": \"Tacos\","
				+ " \"appHeaderImg\": \"http://img/4.png\", \"deals\": [{\"dealID\": 4001}]}");
		locations.setLocations(new ArrayList<JSONObject>(Arrays.asList(noDeals, noDistance, grill)));
		assertTrue(locations.isDealsExist());
		List<JSONObject> deals = locations.getDeals();
		assertEquals(2, deals.size());
		assertEquals(2001, deals.get(0).getInt("dealID"));
		assertEquals(2002, deals.get(1).getInt("dealID"));
		// Each flattened deal gets the place's header image as "logo", along with its distance, id
		// and name; the distance reads back as the string "0.4".
		assertEquals("http://img/3.png", deals.get(0).getString("logo"));
		assertEquals("0.4", deals.get(0).getString("distance"));
		assertEquals("3", deals.get(0).getString("locationID"));
		assertEquals("Harbor Grill", deals.get(1).getString("placeName"));
	}
}
