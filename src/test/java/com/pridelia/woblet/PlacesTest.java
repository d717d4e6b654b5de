/*
 * Signs in through the real tasks against the fake backend, then tests the places page of the
 * collection screen. It checks nearest-first order, row text, live filtering, the empty message
 * and pull-to-refresh. It also checks that taps and map markers open the detail screen, while a
 * student-only place shows a dialog instead. The static helpers are also used by the deals and
 * place detail tests.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pridelia.woblet.service.GetLocationsServiceTask;
import com.pridelia.woblet.service.LoginTask;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * The same account as in the login tests, which the fake backend knows with password1.
	 */
	static final String EMAIL = "known@example.com";

	/** Signs in as the known user with a fix in lower Manhattan and fetches the places, as the login screen does. */
	static void signIn() throws Exception {
		Backend.fixNearPlaces();
		Context app = RuntimeEnvironment.getApplication();
		// One flag per task, held in an array so the callbacks can set them. Each task must finish
		// before the next starts, because the place fetch uses the email the login stored.
		boolean[] done = new boolean[2];
		new LoginTask(app, EMAIL, "password1", (status, errorId, message) -> done[0] = true).execute();
		Backend.waitFor(() -> done[0]);
		new GetLocationsServiceTask(app, status -> done[1] = true, Woblet.getInstance().getEmail()).execute();
		Backend.waitFor(() -> done[1]);
		// Marked as shown before any activity is built by these tests.
		Woblet.getInstance().setShowedTutorial(true);
	}

	/**
	 * Idles the main looper after setup, so work posted during creation has run before the test
	 * looks at the screen.
	 */
	static CollectionActivity collection() {
		CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The map arrives through a callback posted to the main looper, so the looper is idled before
	 * the captured map is returned.
	 */
	static GoogleMap map(MapView view) {
		GoogleMap[] map = new GoogleMap[1];
		view.getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/**
	 * Calls the private listener directly, as a swipe would. The spinner state checked afterwards
	 * is set by that listener, not by this helper.
	 */
	static void refresh(SwipeRefreshLayout layout) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/**
	 * Passes the position as the row id as well.
	 */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Joins each place name with a trailing ";", so an empty adapter gives an empty string.
	 */
	static String names(ListAdapter adapter) throws Exception {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			names.append(((JSONObject) adapter.getItem(i)).getString("placeName")).append(';');
		return names.toString();
	}

	@Test
	public void listShowsNearestFirstFiltersAndRefreshes() throws Exception {
		signIn();
		CollectionActivity activity = collection();
		LocationListFragment places = (LocationListFragment) activity.m_pagerAdapter.getItem(0);
		ListView list = places.getListView();

		// Places come nearest first, matching the fix set during sign-in.
		assertEquals("Bluebird Coffee;Harbor Grill;Greenleaf Salads;Campus Slice;Ferry Terminal Tacos;",
				names(list.getAdapter()));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("HARBOR GRILL", ((TextView) row.findViewById(R.id.location_name)).getText().toString());
		// In a place row, the expiry view holds the distance and city instead.
		assertEquals("0.4 mi, New York", ((TextView) row.findViewById(R.id.deal_list_exp)).getText().toString());
		assertEquals("$$$", ((TextView) row.findViewById(R.id.priceOn)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgModeWireless).getVisibility());

		TextView search = (TextView) activity.findViewById(R.id.editSearchText);
		// "PIZZA" matches Campus Slice even though it is not in the name. So the filter ignores
		// case and looks beyond the name.
		search.setText("PIZZA");
		assertEquals("Campus Slice;", names(list.getAdapter()));
		// The empty message is INVISIBLE while there are matches and VISIBLE when none are left.
		assertEquals(View.INVISIBLE, places.m_vwEmptyMessage.getVisibility());
		search.setText("sushi");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, places.m_vwEmptyMessage.getVisibility());
		search.setText("");
		assertEquals(5, list.getAdapter().getCount());

		// A favourite added only on the server must show up in the cache after the refresh.
		backend.server.users.get(EMAIL).favorites.add("4");
		refresh(places.m_layoutSwipeRefresh);
		assertTrue(places.m_layoutSwipeRefresh.isRefreshing());
		Backend.waitFor(() -> !places.m_layoutSwipeRefresh.isRefreshing());
		assertEquals("1", LocationsSingleton.get(activity).getLocation("4").getString("isFavorite"));
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void tapsAndMapMarkersOpenPlacesButStudentOnlyForNonStudents() throws Exception {
		signIn();
		CollectionActivity activity = collection();
		LocationListFragment places = (LocationListFragment) activity.m_pagerAdapter.getItem(0);
		ListView list = places.getListView();

		// Row 3 is student-only for this account, so a dialog opens instead of the detail screen.
		// The wait skips the progress dialog shown first.
		click(list, 3);
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog studentsOnly = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.collegeOnlyTitle), shadowOf(studentsOnly).getTitle().toString());
		assertTrue(studentsOnly.isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		click(list, 0);
		Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationDetailController.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", new JSONObject(detail.getStringExtra(LocationDetailController.EXTRA_LOCATION)).getString("locationID"));

		// The map is captured before the toggle. The toggle flips to the map, hides the help and
		// shows one marker per place.
		GoogleMap map = map((MapView) activity.findViewById(R.id.mapViewLocations));
		places.m_toggleMap.performClick();
		assertEquals(1, places.m_viewFlipper.getDisplayedChild());
		assertFalse(places.isHelpVisible());
		assertEquals(5, map.getMarkers().size());
		((TextView) activity.findViewById(R.id.editSearchText)).setText("hoboken");
		// The search filter narrows the map markers as well, leaving only the Hoboken place, whose
		// info window opens place 5.
		assertEquals(1, map.getMarkers().size());
		Marker tacos = map.getMarkers().get(0);
		assertEquals("Ferry Terminal Tacos", tacos.getTitle());
		map.getOnInfoWindowClickListener().onInfoWindowClick(tacos);
		detail = shadowOf(activity).getNextStartedActivity();
		assertEquals("5", new JSONObject(detail.getStringExtra(LocationDetailController.EXTRA_LOCATION)).getString("locationID"));

		// A second toggle flips back to the list.
		places.m_toggleMap.performClick();
		assertEquals(0, places.m_viewFlipper.getDisplayedChild());
	}
}
