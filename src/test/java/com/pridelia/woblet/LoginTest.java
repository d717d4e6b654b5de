/*
 * Drives the login screen against the fake backend. A valid sign-in stores the token and user
 * type, registers the device token and opens the collection screen. Bad email, bad password and
 * password reset cases surface as toasts. The toast helper waits for the n-th toast, so each
 * failure must add exactly one.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public Backend backend = new Backend();

	static final String EMAIL = "known@example.com";

	/**
	 * JUnit makes a new test instance per test, so each test gets a freshly set-up login activity.
	 */
	LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();

	private void enter(String email, String password) {
		((EditText) login.findViewById(R.id.emailInput)).setText(email);
		((EditText) login.findViewById(R.id.passwordInput)).setText(password);
	}

	/**
	 * Waiting on the toast count, not just the latest text, tells apart two steps that show the
	 * same string, such as the two bad-login cases.
	 */
	private void toast(int count, int text) throws InterruptedException {
		Backend.waitFor(() -> ShadowToast.shownToastCount() == count);
		assertEquals(login.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logsInAndOpensCollection() throws Exception {
		// Sets a device fix near the test places, so the login's place fetch returns results.
		Backend.fixNearPlaces();
		// Emptying the cache first means the non-empty check below proves login itself loaded the
		// places.
		LocationsSingleton.get(login).setLocations(new ArrayList<JSONObject>());
		enter(EMAIL, "password1");
		login.findViewById(R.id.btnLogin).performClick();

		assertEquals(CollectionActivity.class.getName(), AccountTest.started(login).getComponent().getClassName());
		assertFalse(LocationsSingleton.get(login).getLocations().isEmpty());
		BackendServer.User user = backend.server.users.get(EMAIL);
		assertEquals(user.token, Woblet.getInstance().getToken());
		assertEquals("1", Woblet.getInstance().getUserType());
		// The device token stored on the server must match the one the messaging client registers.
		assertEquals(GoogleCloudMessaging.getInstance(login).register(), user.deviceToken);
		Backend.assertLogHides(user.token, "password1");
	}

	@Test
	public void failuresShowToasts() throws Exception {
		// "known@" fails the email format check before any request.
		enter("known@", "password1");
		login.findViewById(R.id.btnLogin).performClick();
		toast(1, R.string.invalidemail);

		enter(EMAIL, "short");
		login.findViewById(R.id.btnLogin).performClick();
		toast(2, R.string.badLoginData);
		// After the rejected login, no email is kept as the signed-in user.
		assertEquals("", Woblet.getInstance().getEmail());

		enter(EMAIL, "wrongpass");
		login.findViewById(R.id.btnLogin).performClick();
		toast(3, R.string.badLoginData);
		assertEquals(12, backend.server.users.get(EMAIL).loginCount);
		assertEquals("", Woblet.getInstance().getToken());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSendsReset() throws Exception {
		// Empty fields get their own message, and a malformed address is rejected before the
		// confirmation dialog appears.
		enter("", "");
		login.findViewById(R.id.forgotPasswordBtn).performClick();
		toast(1, R.string.forgotpasswordneeddata);
		enter("known", "");
		login.findViewById(R.id.forgotPasswordBtn).performClick();
		toast(2, R.string.invalidemail);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		enter(EMAIL, "");
		login.findViewById(R.id.forgotPasswordBtn).performClick();
		AccountTest.confirm();
		toast(3, R.string.resetPasswordConfirmation);
		// The server logs the reset request for the known address.
		assertEquals(EMAIL, backend.server.resetRequests.get(0));

		enter("nobody@example.com", "");
		login.findViewById(R.id.forgotPasswordBtn).performClick();
		AccountTest.confirm();
		toast(4, R.string.resetPasswordFailed);
		// The unknown address leads to the failure toast, and the server has recorded no second
		// reset.
		assertEquals(1, backend.server.resetRequests.size());
	}
}
