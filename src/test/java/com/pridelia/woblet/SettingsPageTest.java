/*
 * Drives the settings list shown on the fifth pager page of CollectionActivity. setUp puts the
 * shared Woblet singleton into a signed-in state before each test. openSettings builds the
 * activity and switches to the settings page. The list, row, text and tap helpers render or click
 * rows by position, and opened pops the next activity the screen started. Changes to the user type
 * only show once the activity is paused and resumed, so the tests do that after each call to
 * setUserType.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

	Woblet woblet;
	ActivityController<CollectionActivity> controller;
	CollectionActivity activity;

	/**
	 * Woblet is a singleton that outlives each test, so every field the tests read is reset here.
	 * User type "1" shows as a basic account and "2" as premium.
	 */
	@Before
	public void setUp() {
		woblet = Woblet.getInstance();
		woblet.setSchoolID("0");
		woblet.setUserType("1");
		woblet.setTotalSavings("12.50");
		woblet.setEmail("known@example.com");
		woblet.setPassword("password1");
		woblet.setToken("token1");
		woblet.setShowedTutorial(true);
	}

	void openSettings() {
		// setup() runs create, start and resume, so the pager and its fragments exist before the
		// settings button is clicked.
		controller = Robolectric.buildActivity(CollectionActivity.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.radioSettings).performClick();
		// Work posted by the click runs only once the main looper idles, and the list is read
		// after that.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list() {
		// Assumes the settings fragment sits at pager position 4. Any other item there makes this
		// cast throw.
		return ((SettingsListFragment) activity.m_pagerAdapter.getItem(4)).getListView();
	}

	View row(int position) {
		// Passing a null convertView makes the adapter build a new row each time, so every read
		// shows the adapter's current state.
		return list().getAdapter().getView(position, null, list());
	}

	String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	void tap(int position) {
		// Passes the position as the row id too, so click handlers that use either value see the
		// same number.
		list().performItemClick(row(position), position, position);
	}

	Intent opened() {
		// Each call takes one intent off the activity's queue and returns null once the queue is
		// empty. A null result therefore proves that nothing else was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	String openedClass() {
		return opened().getComponent().getClassName();
	}

	@Test
	public void rowsShowTheAccountAndTotalSavedOpensHistory() {
		openSettings();
		// The rows by position are: 0 account type, 1 total saved, 3 upgrade or downgrade, 4 rate
		// the app, 5 to 8 email, password, report issue and terms, and 9 sign out.
		assertEquals(10, list().getCount());
		assertEquals("BASIC ACCOUNT", text(0, R.id.accountType));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.accountTypeLayout).getVisibility());
		// The stored total "12.50" is shown with a label and a dollar sign, as "Total saved:
		// $12.50".
		assertEquals("Total saved: $12.50", text(1, R.id.totalSaved));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.totalSavedLayout).getVisibility());
		assertEquals("Upgrade", text(3, R.id.itemTitle));
		assertEquals("Sign out", text(9, R.id.itemTitle));

		tap(1);
		assertEquals(TransactionHistoryActivity.class.getName(), openedClass());
		tap(0);
		tap(2);
		// The history screen was already popped, so null here shows that rows 0 and 2 start
		// nothing.
		assertNull(opened());

		woblet.setUserType("2");
		controller.pause().resume();
		assertEquals("PREMIUM ACCOUNT", text(0, R.id.accountType));
		assertEquals("Downgrade", text(3, R.id.itemTitle));
	}

	@Test
	public void upgradeOpensForBasicAndDowngradeAsksForPremium() throws InterruptedException {
		openSettings();
		tap(3);
		assertEquals(UpgradeActivity.class.getName(), openedClass());

		woblet.setUserType("2");
		controller.pause().resume();
		tap(3);
		// A premium user gets a confirmation dialog from row 3 instead of a new screen.
		assertNull(opened());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.downgradeTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button sends the downgrade in the background. Here it ends in the
		// upgradeFailed toast and leaves the user type at "2". The wait polls until a toast
		// appears.
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.upgradeFailed), ShadowToast.getTextOfLatestToast());
		assertEquals("2", woblet.getUserType());

		// With no user type set, row 3 neither opens a screen nor asks anything.
		woblet.setUserType(null);
		controller.pause().resume();
		tap(3);
		assertNull(opened());
	}

	@Test
	public void rateTheAppOpensTheStoreOrItsWebPage() {
		openSettings();
		// With activity checking off, the market: intent counts as started even though nothing
		// handles it.
		tap(4);
		Intent market = opened();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.pridelia.woblet"), market.getData());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent.
		// From here on the market: link fails, and only the browser registered below handles http,
		// so the row falls back to the store web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		tap(4);
		Intent page = opened();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.pridelia.woblet"), page.getData());
	}

	@Test
	public void accountRowsOpenTheirScreens() {
		openSettings();
		tap(5);
		assertEquals(ChangeEmail.class.getName(), openedClass());
		tap(6);
		assertEquals(ChangePassword.class.getName(), openedClass());
		tap(7);
		assertEquals(ReportIssue.class.getName(), openedClass());
		tap(8);
		Intent terms = opened();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.termsLink)), terms.getData());
	}

	@Test
	public void signOutAsksThenClearsTheSessionAndOpensLogin() {
		openSettings();
		tap(9);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.signout_title), shadowOf(dialog).getTitle().toString());
		// Cancelling the sign-out dialog keeps the session token and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("token1", woblet.getToken());
		assertNull(opened());

		tap(9);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the looper one simulated second, so delayed work from the positive button runs and
		// the dialog is dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		// Signing out blanks the token and password, clears the user type to null and keeps the
		// email.
		assertEquals("", woblet.getToken());
		assertEquals("", woblet.getPassword());
		assertNull(woblet.getUserType());
		assertEquals("known@example.com", woblet.getEmail());
		Intent login = opened();
		assertEquals(LoginController.class.getName(), login.getComponent().getClassName());
		// Both flags are needed: CLEAR_TOP removes the screens above the login screen, and
		// NEW_TASK is set as well.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
