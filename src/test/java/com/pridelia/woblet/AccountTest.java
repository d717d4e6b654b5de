/*
 * Robolectric tests of the email, password, issue-report and sign-out actions against a
 * BackendServer that the Backend rule starts fresh for each test. A test stores a signed-in
 * profile in the Woblet singleton, opens a screen, fills its fields and presses the action bar's
 * right button. It then polls the main looper for the expected toast or started activity, and
 * checks both the stored profile and the server's records. Sign-out goes through
 * CollectionActivity.SelectItem and its confirm dialog.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public Backend backend = new Backend();

	static final String EMAIL = "known@example.com";

	/** The profile a login leaves behind, with the tutorial already seen. */
	static void signIn(BackendServer server, String userType) {
		Woblet w = Woblet.getInstance();
		w.setEmail(EMAIL);
		w.setPassword("password1");
		w.setToken(server.users.get(EMAIL).token);
		w.setSchoolID("0");
		w.setUserType(userType);
		w.setShowedTutorial(true);
	}

	static CollectionActivity collection() {
		return Robolectric.buildActivity(CollectionActivity.class).setup().get();
	}

	/**
	 * Idling after the click lets the work the positive button posts run before the test reads its
	 * effects.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next screen is only started once a background call's result reaches the main looper, so
	 * this polls instead of reading it at once.
	 */
	static Intent started(Activity activity) throws InterruptedException {
		Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private <T extends Activity> T open(Class<T> screen) {
		signIn(backend.server, "1");
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * ids and texts are paired by index, so texts needs at least as many entries as ids.
	 */
	private void save(Activity activity, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++)
			((EditText) activity.findViewById(ids[i])).setText(texts[i]);
		activity.getActionBar().getCustomView().findViewById(R.id.textRightButton).performClick();
	}

	/**
	 * count is the running total of toasts in the test, so each later call passes the next number:
	 * 1, then 2, then 3.
	 */
	private void toast(Activity activity, int count, int text) throws InterruptedException {
		Backend.waitFor(() -> ShadowToast.shownToastCount() == count);
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changesEmail() throws Exception {
		ChangeEmail screen = open(ChangeEmail.class);
		int[] fields = { R.id.email, R.id.emailConfirm };
		// Submitting the address that is already signed in gets the server's email-taken answer.
		save(screen, fields, EMAIL, EMAIL);
		toast(screen, 1, R.string.emailExists);

		save(screen, fields, "alex@example.com", "alex@example.com");
		toast(screen, 2, R.string.emailExit);
		assertEquals(CollectionActivity.class.getName(), started(screen).getComponent().getClassName());
		assertEquals("alex@example.com", Woblet.getInstance().getEmail());
		// The server record is now found under the new address and still holds the user's first
		// name.
		assertEquals("Alex", backend.server.users.get("alex@example.com").firstName);
	}

	@Test
	public void emailChangeThatFailsAfterFreeCheckIsNotSaved() throws Exception {
		ChangeEmail screen = open(ChangeEmail.class);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are queued instead of run, so the test runs them one at a time: the
		// free-address check first, then the change itself after the server is stopped.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		save(screen, new int[] { R.id.email, R.id.emailConfirm }, "alex@example.com", "alex@example.com");
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		backend.server.stop();
		tasks.remove(0).run();
		toast(screen, 1, R.string.emailChangeFailed);
		// The failed change leaves the stored email as it was.
		assertEquals(EMAIL, Woblet.getInstance().getEmail());
	}

	@Test
	public void changesPassword() throws Exception {
		ChangePassword screen = open(ChangePassword.class);
		int[] fields = { R.id.curPass, R.id.newPass, R.id.newPassConfirm };
		save(screen, fields, "password1", "abc", "abc");
		// A three-letter new password is refused before any call is made.
		toast(screen, 1, R.string.passwordatleast);

		save(screen, fields, "wrongpass", "newpass12", "newpass12");
		// A wrong current password fails on the server and leaves the stored password unchanged.
		toast(screen, 2, R.string.passChangeFailed);
		assertEquals("password1", backend.server.users.get(EMAIL).password);

		save(screen, fields, "password1", "newpass12", "newpass12");
		toast(screen, 3, R.string.passExit);
		assertEquals(CollectionActivity.class.getName(), started(screen).getComponent().getClassName());
		assertEquals("newpass12", backend.server.users.get(EMAIL).password);
	}

	@Test
	public void reportsIssue() throws Exception {
		ReportIssue screen = open(ReportIssue.class);
		save(screen, new int[] { R.id.comment }, "The map does not load");
		assertEquals(CollectionActivity.class.getName(), started(screen).getComponent().getClassName());
		assertEquals(EMAIL, backend.server.issues.get(0).getString("username"));
		assertEquals("The map does not load", backend.server.issues.get(0).getString("comment"));

		// With the server stopped the second report fails, shows a toast and starts no screen.
		backend.server.stop();
		save(screen, new int[] { R.id.comment }, "The map does not load");
		toast(screen, 1, R.string.reportIssueFailed);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void signsOut() throws Exception {
		signIn(backend.server, "1");
		CollectionActivity activity = collection();
		// Position 9 is the Sign out row in the settings list.
		activity.SelectItem(9);
		confirm();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginController.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Signing out clears the token and password but keeps the email for the next login.
		assertEquals("", Woblet.getInstance().getToken());
		assertEquals("", Woblet.getInstance().getPassword());
		assertEquals(EMAIL, Woblet.getInstance().getEmail());
	}
}
