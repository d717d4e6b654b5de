/*
 * Tests that StartupMenu signs in from a saved password or saved token against the test backend
 * and then moves on to CollectionActivity, and that a rejected login shows the autologinFailed
 * toast and stays put. resume gives the device a location fix, empties the shared places list and
 * starts the menu; opensCollection waits for the started intent, checks that places were loaded
 * and builds the collection screen from that intent.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	@Rule
	public Backend backend = new Backend();

	static final String EMAIL = "known@example.com";

	Woblet woblet = Woblet.getInstance();

	private StartupMenu resume() throws Exception {
		Backend.fixNearPlaces();
		// Emptying the list first means the later non-empty check shows that this login loaded the
		// places.
		LocationsSingleton.get(RuntimeEnvironment.getApplication()).setLocations(new ArrayList<JSONObject>());
		StartupMenu menu = Robolectric.buildActivity(StartupMenu.class).setup().get();
		// Advances the paused main looper's clock 100 ms, so that work the menu posts with up to
		// that delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return menu;
	}

	private void opensCollection(StartupMenu menu) throws InterruptedException {
		Backend.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(CollectionActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(LocationsSingleton.get(menu).getLocations().isEmpty());
		// Building the collection screen from the real intent checks that it starts with the
		// profile the login left behind.
		Robolectric.buildActivity(CollectionActivity.class, next).setup();
	}

	@Test
	public void savedPasswordLogsIn() throws Exception {
		woblet.setEmail(EMAIL);
		woblet.setPassword("password1");

		opensCollection(resume());
		BackendServer.User user = backend.server.users.get(EMAIL);
		assertEquals(user.token, woblet.getToken());
	}

	@Test
	public void savedTokenLogsIn() throws Exception {
		BackendServer.User user = backend.server.users.get(EMAIL);
		woblet.setEmail(EMAIL);
		woblet.setToken(user.token);

		opensCollection(resume());
		assertEquals(13, user.loginCount);
		assertEquals("0", woblet.getSchoolID());
		assertEquals(user.cardCode, woblet.getCardCode());
		// Neither the token nor the email may appear in any line of the device log.
		Backend.assertLogHides(user.token, EMAIL);
	}

	@Test
	public void badSavedPasswordOrTokenShowsToast() throws Exception {
		woblet.setEmail(EMAIL);
		woblet.setPassword("wrongpass");
		StartupMenu menu = resume();
		// A wrong saved password is the first failure; the second half clears the password and
		// saves a stale token, so the token path fails and shows a second toast.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.autologinFailed),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		woblet.setPassword("");
		woblet.setToken("stale");
		menu = resume();
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void tokenLoginFailingAfterResumeShowsToast() throws Exception {
		woblet.setEmail(EMAIL);
		woblet.setToken("stale");
		List<Runnable> tasks = new ArrayList<Runnable>();
		// The login task is held back until after a pause and a resume, and it must still show
		// exactly one toast.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<StartupMenu> menu = Robolectric.buildActivity(StartupMenu.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		menu.pause().resume();
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
