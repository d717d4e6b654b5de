/*
 * Robolectric tests of CollectionActivity's five-page pager: tabs, pages and title kept in step,
 * the empty events and charities pages, the search bar and its per-page filter, the help dialog,
 * the first-run tutorial, the location-services dialog, the Back key, the return from background,
 * and a places overlay that shows only when there is no recent transaction. setUp stores a profile
 * that skips the tutorial; tests move time forward by idling the paused main looper, and use
 * Backend.waitFor or runTimers for results from other threads.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.compat.Compatibility;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

	/**
	 * Both arrays are indexed by pager position, from 0 for places to 4 for settings.
	 */
	static final String[] TITLES = { "PLACES", "DEALS", "EVENTS", "CHARITIES", "SETTINGS" };
	static final int[] TABS = { R.id.radioPlaces, R.id.radioDeals, R.id.radioEvents, R.id.radioCharities, R.id.radioSettings };

	ActivityController<CollectionActivity> controller;
	CollectionActivity activity;

	@Before
	public void setUp() {
		// The app targets SDK 25, where an activity's component callbacks are registered on the
		// Application; Robolectric enables the newer per-activity registration regardless.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(193247900L)));
		Woblet.getInstance().setSchoolID("0");
		Woblet.getInstance().setShowedTutorial(true);
	}

	@After
	public void tearDown() {
		// Clearing the overrides keeps them from carrying into later tests in the same process.
		Compatibility.clearOverrides();
	}

	void start() {
		controller = Robolectric.buildActivity(CollectionActivity.class).setup();
		activity = controller.get();
	}

	void idle() {
		// Runs every message due within the next second of looper time, so short delayed posts are
		// covered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	String title() {
		return activity.textTitle.getText().toString();
	}

	View overlay() {
		return activity.findViewById(R.id.vwOverlay);
	}

	void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Only a down event at view-local 10,10 is sent; the assertions after each tap show that
		// it dismisses the places overlay.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	void waitForOverlay() throws InterruptedException {
		Backend.waitFor(() -> overlay() != null);
	}

	@Test
	public void tabsAndPagerFollowEachOtherAndSetTheTitle() {
		start();
		assertEquals("PLACES", title());
		assertTrue(((RadioButton) activity.findViewById(R.id.radioPlaces)).isChecked());

		// The orders jump between pages that are not next to each other, in both directions.
		for (int page : new int[] { 3, 1, 4, 2, 0 }) {
			activity.findViewById(TABS[page]).performClick();
			assertEquals(page, activity.m_vwPager.getCurrentItem());
			assertEquals(TITLES[page], title());
		}
		for (int page : new int[] { 4, 2, 1, 3, 0 }) {
			activity.m_vwPager.setCurrentItem(page);
			assertTrue(((RadioButton) activity.findViewById(TABS[page])).isChecked());
			assertEquals(TITLES[page], title());
			// Search and help show only on pages 0 and 1, places and deals, and on the other pages
			// they are invisible rather than gone.
			int buttons = page < 2 ? View.VISIBLE : View.INVISIBLE;
			assertEquals(buttons, activity.m_btnSearch.getVisibility());
			assertEquals(buttons, activity.m_btnHelp.getVisibility());
		}
	}

	@Test
	public void eventsAndCharitiesPagesSayThereIsNothingYet() {
		start();
		activity.findViewById(R.id.radioEvents).performClick();
		idle();
		assertEquals(activity.getString(R.string.noEvents), ((TextView) activity.m_pagerAdapter.getItem(2).getView()).getText().toString());
		activity.findViewById(R.id.radioCharities).performClick();
		idle();
		assertEquals(activity.getString(R.string.noCharities), ((TextView) activity.m_pagerAdapter.getItem(3).getView()).getText().toString());
	}

	@Test
	public void searchBarFiltersTheCurrentPage() {
		start();
		LocationListFragment places = (LocationListFragment) activity.m_pagerAdapter.getItem(0);
		DealListFragment deals = (DealListFragment) activity.m_pagerAdapter.getItem(1);
		View bar = activity.findViewById(R.id.layoutSearch);
		TextView text = (TextView) activity.findViewById(R.id.editSearchText);
		View placeholder = activity.findViewById(R.id.layoutPlaceholder);

		activity.m_btnSearch.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		text.setText("Café");
		// The filter is lower-cased with its accents removed: "Café" becomes "cafe", and later
		// "BÄR" becomes "bar".
		assertEquals("cafe", places.m_strFilter);
		assertEquals(View.INVISIBLE, placeholder.getVisibility());

		// A second press hides the bar and clears the filter.
		activity.m_btnSearch.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("", places.m_strFilter);
		assertEquals(View.VISIBLE, placeholder.getVisibility());

		activity.m_btnSearch.performClick();
		text.setText("Pizza");
		// Changing page closes the bar and clears the filter of the page that was left.
		activity.findViewById(R.id.radioDeals).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("", places.m_strFilter);
		activity.m_btnSearch.performClick();
		text.setText("BÄR");
		assertEquals("bar", deals.m_strFilter);
		assertEquals("", places.m_strFilter);
	}

	@Test
	public void helpButtonShowsThePagesHelpOverlay() {
		start();
		activity.m_btnHelp.performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		ImageView image = (ImageView) help.findViewById(R.id.imgOverlay);
		assertEquals(R.drawable.help_overlay_homepage, shadowOf(image.getDrawable()).getCreatedFromResId());
		help.findViewById(R.id.layoutHelpOverlay).performClick();
		assertFalse(help.isShowing());

		activity.findViewById(R.id.radioDeals).performClick();
		activity.m_btnHelp.performClick();
		help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		image = (ImageView) help.findViewById(R.id.imgOverlay);
		int shown = shadowOf(image.getDrawable()).getCreatedFromResId();
		// Which deals overlay is shown depends on whether any deals are listed.
		assertTrue(shown == R.drawable.help_overlay_deals_empty || shown == R.drawable.help_overlay_deals_some);

		// After recreation the homepage overlay shows again, although deals was the current page
		// before.
		controller.recreate();
		activity = controller.get();
		activity.m_btnHelp.performClick();
		image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgOverlay);
		assertEquals(R.drawable.help_overlay_homepage, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstRunShowsTheTutorialOnce() {
		Woblet.getInstance().setShowedTutorial(false);
		start();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(Woblet.getInstance().getShowedTutorial());

		// The flag was saved on the first start, so the second start opens no tutorial.
		start();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Spends 2.5 s of real time idling the looper every 20 ms, so checks driven by timers off the
	 * main thread can post their results.
	 */
	void runTimers() throws InterruptedException {
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void locationDialogShowsWhileLocationIsOff() throws InterruptedException {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLocationEnabled(false);
		start();
		Dialog first = activity.m_alertLocationServices;
		assertTrue(first.isShowing());

		shadowOf(locations).setLocationEnabled(true);
		// A pause and resume with location back on dismisses the first dialog.
		controller.pause().resume();
		assertFalse(first.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of looper time later the dialog field has been cleared.
		assertNull(activity.m_alertLocationServices);

		shadowOf(locations).setLocationEnabled(false);
		// Turning location off while the screen runs brings up a new dialog without a pause and
		// resume, so the test polls for it.
		Backend.waitFor(() -> activity.m_alertLocationServices != null);
		Dialog second = activity.m_alertLocationServices;
		assertTrue(second.isShowing());

		shadowOf(locations).setLocationEnabled(true);
		runTimers();
		assertFalse(second.isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After destroy, turning location off no longer shows a dialog.
		controller.pause().stop().destroy();
		shadowOf(locations).setLocationEnabled(false);
		runTimers();
		assertNull(activity.m_alertLocationServices);
	}

	@Test
	public void backDoesNothing() {
		start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void comingBackFromBackgroundShowsFirstPageAndFetchesAgain() throws InterruptedException {
		start();
		waitForOverlay();
		tap(activity.m_vwPlacesOverlayParent);
		idle();
		assertNull(overlay());

		activity.findViewById(R.id.radioCharities).performClick();
		controller.pause().resume();
		idle();
		assertEquals(3, activity.m_vwPager.getCurrentItem());
		assertNull(overlay());

		controller.pause();
		// Trimming at TRIM_MEMORY_UI_HIDDEN is the level MemoryBoss reports as going to the
		// background; on resume the pager returns to page 0 and the overlay comes back after a
		// fresh fetch.
		RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		controller.resume();
		assertEquals(0, activity.m_vwPager.getCurrentItem());
		assertEquals("PLACES", title());
		waitForOverlay();
	}

	/**
	 * Feeds one transaction per date to onFetchedTransactions and reports whether the overlay
	 * appeared, dismissing it so that the next call starts with no overlay.
	 */
	boolean overlaidAfter(String... dates) throws Exception {
		ArrayList<JSONObject> transactions = new ArrayList<JSONObject>();
		for (String date : dates) {
			transactions.add(new JSONObject().put("createDate", date));
		}
		activity.onFetchedTransactions(transactions);
		boolean shown = overlay() != null;
		if (shown) {
			tap(activity.m_vwPlacesOverlayParent);
			idle();
			assertNull(overlay());
		}
		return shown;
	}

	String daysAgo(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, -days);
		// The same pattern as the transactions' createDate, keeping the current time of day.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
	}

	@Test
	public void overlayShowsOnlyWithoutATransactionInTheLast30Days() throws Exception {
		start();
		waitForOverlay();
		// The overlay is added to the content layout.
		assertEquals(activity.findViewById(R.id.layoutContent), activity.m_vwPlacesOverlayParent.getParent());
		tap(activity.m_vwPlacesOverlayParent);
		idle();
		assertNull(overlay());

		// One recent date among an old one and the unparsable "yesterday" is enough to hide the
		// overlay; a date exactly 30 days ago still counts as recent, 32 days ago does not, and an
		// empty list shows the overlay.
		assertFalse(overlaidAfter(daysAgo(40), daysAgo(0), "yesterday"));
		assertFalse(overlaidAfter(daysAgo(30)));
		assertTrue(overlaidAfter(daysAgo(32)));
		assertTrue(overlaidAfter());
	}
}
