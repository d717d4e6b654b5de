/*
 * Runs the deals screens end to end against the fake backend, after signing in near the test
 * places. It covers the deals list with its filters and refresh, redeeming from map markers, and
 * the deal detail screen. The helpers click through the UI and then idle the main looper or poll
 * the backend. This makes dialogs, toasts and server state observable before the assertions run.
 * The static helpers are package-visible for reuse elsewhere.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	/**
	 * The rule runs the fake server for each test; its users map exposes redeemed deals, points
	 * and tokens for the assertions.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * Clicking the deals radio button moves the pager to page 1. The fragment is then fetched from
	 * the adapter at that same index.
	 */
	static DealListFragment dealsPage(CollectionActivity activity) {
		activity.radioDeals.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.m_vwPager.getCurrentItem());
		return (DealListFragment) activity.m_pagerAdapter.getItem(1);
	}

	/**
	 * Passing a null convertView makes the adapter inflate a fresh row, so the text read reflects
	 * the current data for that position.
	 */
	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Confirms the most recent alert dialog and idles the main looper, so the work started by the
	 * positive button gets posted.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsDaysLeftFiltersRefreshesAndEmptyViews() throws Exception {
		PlacesTest.signIn();
		CollectionActivity activity = PlacesTest.collection();
		DealListFragment deals = dealsPage(activity);
		ListView list = deals.getListView();

		// every deal within reach but Muffin Monday, which has ended
		assertEquals(4, list.getAdapter().getCount());
		// Row 1 is Harbor Grill: the place name is shown upper-cased and the distance is joined
		// with the city.
		assertEquals("HARBOR GRILL", row(list, 1, R.id.location_name));
		assertEquals("20% OFF DINNER", row(list, 1, R.id.textDealName));
		assertEquals("0.4 mi, New York", row(list, 1, R.id.deal_location));
		assertEquals("$$$", row(list, 1, R.id.priceOn));
		ZonedDateTime now = ZonedDateTime.now();
		// Whole days from now to 30 June 2099. If the code runs on 1 Jan at 09:00, the count falls
		// short of the full days because the end time is the current clock time on that date.
		long days = Duration.between(now, now.withYear(2099).withMonth(6).withDayOfMonth(30)).toDays();
		// the row counts whole days from a clock time read a moment before its own "now"
		String daysLeft = row(list, 1, R.id.deal_list_exp);
		assertTrue(daysLeft, daysLeft.equals(days + activity.getString(R.string.days))
				|| daysLeft.equals((days - 1) + activity.getString(R.string.days)));
		((JSONObject) list.getAdapter().getItem(0)).put("endDate", LocalDate.now() + " 23:59:59");
		// An end date of today at 23:59:59 makes the row show the last-day text instead of a
		// count.
		assertEquals(activity.getString(R.string.lastDay), row(list, 0, R.id.deal_list_exp));

		TextView search = (TextView) activity.findViewById(R.id.editSearchText);
		// The search box filters the list live; "Hoboken" matches a place's city rather than a
		// deal name.
		search.setText("Hoboken");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("TACO TUESDAY", row(list, 0, R.id.textDealName));
		search.setText("muffin");
		assertEquals(0, list.getAdapter().getCount());
		// A filter with no matches shows the empty message. The no-deals view is kept for when
		// there are no deals at all.
		assertEquals(View.VISIBLE, deals.m_vwEmptyMessage.getVisibility());
		assertEquals(View.GONE, deals.m_vwNoDeals.getVisibility());
		search.setText("");
		assertEquals(4, list.getAdapter().getCount());

		// The current list object is kept so the test can later check that a refresh replaced it.
		ArrayList<JSONObject> before = LocationsSingleton.get(activity).getLocations();
		Context app = RuntimeEnvironment.getApplication();
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(51.5074);
		far.setLongitude(-0.1278);
		// The timestamp is a second ahead, so this fix counts as newer than the one set at
		// sign-in.
		far.setTime(System.currentTimeMillis() + 1000);
		// A fix in London puts every test place out of reach, so the refreshed data should hold no
		// deals.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
		PlacesTest.refresh(deals.m_layoutSwipeRefresh);
		assertTrue(deals.m_layoutSwipeRefresh.isRefreshing());
		Backend.waitFor(() -> !deals.m_layoutSwipeRefresh.isRefreshing());
		// assertNotSame shows the refresh replaced the cached list with a new one rather than
		// editing it in place.
		assertNotSame(before, LocationsSingleton.get(activity).getLocations());
		assertEquals(0, list.getAdapter().getCount());
		// With no deals at all, the no-deals view shows and the search-empty message hides, which
		// is the reverse of the filter case.
		assertEquals(View.VISIBLE, deals.m_vwNoDeals.getVisibility());
		assertEquals(View.GONE, deals.m_vwEmptyMessage.getVisibility());
	}

	@Test
	public void mapRedeemsDealsAndTapOpensDetail() throws Exception {
		PlacesTest.signIn();
		CollectionActivity activity = PlacesTest.collection();
		DealListFragment deals = dealsPage(activity);
		// The server-side user record lets the test check redemptions directly, without going
		// through the UI.
		BackendServer.User user = backend.server.users.get(PlacesTest.EMAIL);

		// The map is fetched through its async callback before the toggle, so its markers can be
		// read once the flipper shows it.
		GoogleMap map = PlacesTest.map((MapView) activity.findViewById(R.id.mapViewDeals));
		deals.m_toggleMap.performClick();
		assertEquals(1, deals.m_viewFlipper.getDisplayedChild());
		assertEquals(4, map.getMarkers().size());
		Marker grill = map.getMarkers().get(1);
		assertEquals("Harbor Grill", grill.getTitle());
		// Tapping the Harbor Grill info window and confirming redeems deal 2001 wirelessly.
		// Success shows only a toast, with no code dialog.
		map.getOnInfoWindowClickListener().onInfoWindowClick(grill);
		yes();
		Backend.waitFor(() -> user.redeemedDeals.contains("2001"));
		Backend.waitFor(() -> activity.getString(R.string.wirelessDealRedemptionSuccess).equals(ShadowToast.getTextOfLatestToast()));

		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
		yes();
		// Waits until a dialog newer than the confirmation alert is showing, which is the QR code
		// dialog for deal 1001.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(user.redeemedDeals.contains("1001"));
		Dialog code = ShadowDialog.getLatestDialog();
		assertEquals("482-915-736", ((TextView) code.findViewById(R.id.lblAccountNumberValue)).getText().toString());
		code.dismiss();

		deals.m_toggleMap.performClick();
		ListView list = deals.getListView();
		// Back on the list, tapping row 2 uses the position as the row id too. It starts the
		// detail screen with that deal's JSON.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DealDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3001, new JSONObject(detail.getStringExtra("woblet.DEAL")).getInt("dealID"));
	}

	/**
	 * Builds the detail screen the way the list does. It serialises the cached deal at the given
	 * index into the "woblet.DEAL" extra.
	 */
	static DealDetailActivity detail(int position) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DealDetailActivity.class)
				.putExtra("woblet.DEAL", LocationsSingleton.get(app).getDeals().get(position).toString());
		return Robolectric.buildActivity(DealDetailActivity.class, intent).setup().get();
	}

	/**
	 * Opens the help overlay and returns the drawable resource its image was created from. The
	 * result tells which redemption mode the screen chose.
	 */
	static int overlay(DealDetailActivity deal) {
		deal.vwActionBar.findViewById(R.id.imgHelp).performClick();
		ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgOverlay);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailRedeemsByQRCodeOnceOrWirelesslyAtSitDownPlace() throws Exception {
		PlacesTest.signIn();
		BackendServer.User user = backend.server.users.get(PlacesTest.EMAIL);
		DealDetailActivity deal = detail(0);

		assertEquals("Bluebird Coffee", ((TextView) deal.findViewById(R.id.location_name)).getText().toString());
		assertEquals("Two for one lattes", deal.textDealName.getText().toString());
		assertEquals("Buy a latte, get one free", deal.textShortDesc.getText().toString());
		assertEquals("New York, NY", ((TextView) deal.findViewById(R.id.address2)).getText().toString());
		// Deal 0's place uses QR codes, so the QR mode icon shows and the help overlay is the QR
		// version.
		assertEquals(View.VISIBLE, deal.findViewById(R.id.imgModeQRCode2).getVisibility());
		assertEquals(R.drawable.help_overlay_deal_qrcode, overlay(deal));
		ShadowDialog.getLatestDialog().dismiss();

		deal.findViewById(R.id.useWoblet).performClick();
		yes();
		// The QR result dialog is recognised by its bottom message view, and its message repeats
		// the deal's long description.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lblBottomMessage) != null);
		assertTrue(user.redeemedDeals.contains("1001"));
		assertEquals(deal.textLongDesc.getText().toString(),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		deal.findViewById(R.id.useWoblet).performClick();
		yes();
		// A second redemption of the same deal is refused by the server, and the refusal text is
		// shown as a toast.
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You already redeemed this deal", ShadowToast.getTextOfLatestToast());

		DealDetailActivity sitDown = detail(1);
		assertEquals("20% off dinner", sitDown.textDealName.getText().toString());
		assertEquals(R.drawable.help_overlay_deal_wireless, overlay(sitDown));
		ShadowDialog.getLatestDialog().dismiss();
		sitDown.findViewById(R.id.useWoblet).performClick();
		yes();
		Backend.waitFor(() -> user.redeemedDeals.contains("2001"));
		// The wireless result dialog has a message but no bottom message. This is what tells it
		// apart from the QR dialog.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lblBottomMessage) == null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage) != null);
		assertEquals(sitDown.getString(R.string.dealWirelessTitle),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblTitle)).getText().toString());
		// Neither the user's token nor their email may appear in the log output.
		Backend.assertLogHides(user.token, PlacesTest.EMAIL);

		// a deal whose place is no longer cached, as when the app's process was started again
		Intent intent = new Intent(sitDown, DealDetailActivity.class)
				.putExtra("woblet.DEAL", LocationsSingleton.get(sitDown).getDeals().get(2).toString());
		// Clearing the cached places after the intent is built leaves the deal in the extra but
		// its place unknown. The map must then stay empty instead of failing.
		LocationsSingleton.get(sitDown).getLocations().clear();
		DealDetailActivity uncached = Robolectric.buildActivity(DealDetailActivity.class, intent).setup().get();
		assertTrue(((SupportMapFragment) uncached.getSupportFragmentManager().findFragmentById(R.id.locationMap))
				.getMap().getMarkers().isEmpty());
	}
}
