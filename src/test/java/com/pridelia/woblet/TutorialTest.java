/*
 * Walks the tutorial pages both as TutorialActivity and as TutorialOverlayDialog, each of which
 * shows one dialog whose content changes page by page. PAGES holds the expected titles in order.
 * assertPage checks that the dialog is showing and that its text starts with the title. click and
 * back press the Continue or Close button or send the back key. closes counts how many times the
 * overlay's listener is called.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	/**
	 * The page order while location is on. With location off, a location page comes before the
	 * welcome page.
	 */
	private static final int[] PAGES = { R.string.tutorialWelcomeTitle, R.string.tutorialPlacesTitle,
			R.string.tutorialPlaceDetailTitle, R.string.tutorialDealsTitle, R.string.tutorialEventsTitle,
			R.string.tutorialCharitiesTitle };

	/**
	 * JUnit makes a new instance for each test, so the count starts at zero in every test.
	 */
	private int closes;

	@Test
	public void activityWalksThePagesWithLocationOn() {
		setLocationEnabled(true);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		// Continue moves one page forward. Pressing it on the sixth page finishes the activity.
		for (int i = 0; i < PAGES.length; i++) {
			assertPage(PAGES[i], tutorial.m_dialog);
			click(tutorial.m_dialog, R.id.btnContinue);
		}
		assertTrue(tutorial.isFinishing());

		tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		click(tutorial.m_dialog, R.id.btnContinue);
		// Back from the second page returns to the welcome page. A second back on the welcome page
		// finishes the activity.
		back(tutorial.m_dialog);
		assertPage(R.string.tutorialWelcomeTitle, tutorial.m_dialog);
		assertFalse(tutorial.isFinishing());
		back(tutorial.m_dialog);
		assertTrue(tutorial.isFinishing());

		tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		Dialog page = tutorial.m_dialog;
		// Close dismisses the dialog and finishes the activity from the first page, without
		// walking through the rest.
		click(page, R.id.btnClose);
		assertFalse(page.isShowing());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void activityStartsWithLocationPageWhileLocationIsOff() {
		setLocationEnabled(false);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		assertPage(R.string.tutorialLocationTitle, tutorial.m_dialog);
		// With location off, an alert also asks to turn it on. Its positive button opens the
		// system location settings.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());

		click(tutorial.m_dialog, R.id.btnContinue);
		assertPage(R.string.tutorialWelcomeTitle, tutorial.m_dialog);
		back(tutorial.m_dialog);
		// Back from the welcome page returns to the location page here instead of finishing,
		// because that page came first.
		assertPage(R.string.tutorialLocationTitle, tutorial.m_dialog);
		assertFalse(tutorial.isFinishing());
	}

	@Test
	public void overlayWalksThePagesAndItsListenerHearsEveryClose() {
		// A plain Activity hosts the overlay, which shows that it works without TutorialActivity.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TutorialOverlayDialogListener listener = () -> closes++;

		TutorialOverlayDialog overlay = new TutorialOverlayDialog(screen, listener);
		for (int i = 0; i < PAGES.length; i++) {
			assertPage(PAGES[i], overlay.m_dialog);
			// The listener stays silent on every page until Continue is pressed on the last one.
			assertEquals(0, closes);
			click(overlay.m_dialog, R.id.btnContinue);
		}
		assertEquals(1, closes);

		overlay = new TutorialOverlayDialog(screen, listener);
		click(overlay.m_dialog, R.id.btnContinue);
		back(overlay.m_dialog);
		assertPage(R.string.tutorialWelcomeTitle, overlay.m_dialog);
		assertEquals(1, closes);
		// Back on the first page dismisses the overlay and counts as a close, taking the total to
		// 2.
		back(overlay.m_dialog);
		assertFalse(overlay.m_dialog.isShowing());
		assertEquals(2, closes);

		overlay = new TutorialOverlayDialog(screen, listener);
		click(overlay.m_dialog, R.id.btnClose);
		assertFalse(overlay.m_dialog.isShowing());
		assertEquals(3, closes);
	}

	private static void setLocationEnabled(boolean enabled) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
		// Confirms that Woblet.isLocationEnabled reads the same location-manager state the shadow
		// sets, so each test starts in the state it expects.
		assertEquals(enabled, Woblet.isLocationEnabled(context));
	}

	private static void assertPage(int title, Dialog page) {
		assertTrue(page.isShowing());
		// innerText joins the text of every view in the dialog, so the title must come first.
		// Trimming drops leading whitespace, and the text is passed as the failure message.
		String text = ShadowView.innerText(page.getWindow().getDecorView());
		assertTrue(text, text.trim().startsWith(page.getContext().getString(title)));
	}

	private static void click(Dialog page, int button) {
		page.findViewById(button).performClick();
	}

	private static void back(Dialog page) {
		// A Dialog acts on back only at the key-up that follows a tracked key-down, so both events
		// are sent.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
