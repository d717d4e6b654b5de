/*
 * Runs the two-page signup against the server behind the Backend rule. next fills in page one and
 * presses Next. The first test carries the intent that Signup1 started into Signup2, fills in page
 * two, submits, and then checks the user the server stored and the token kept in Woblet. The
 * second test signs up with an email the server already holds.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	/**
	 * The rule gives each test a server whose users map can be read after the app has talked to
	 * it.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own Signup1, built
	 * inside Robolectric's environment.
	 */
	Signup1 signup1 = Robolectric.buildActivity(Signup1.class).setup().get();

	private void enter(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void next(String email) {
		enter(signup1, R.id.firstName, "Sam");
		enter(signup1, R.id.lastName, "Lee");
		enter(signup1, R.id.emailSignUp, email);
		enter(signup1, R.id.passwordSignUp, "secret12");
		enter(signup1, R.id.passwordConfirmSignUp, "secret12");
		signup1.findViewById(R.id.nextBtn).performClick();
	}

	@Test
	public void signsUpAndOpensCollection() throws Exception {
		// Places an empty list in LocationsSingleton and sets a location fix, so the later
		// non-empty check shows that signing up loaded the places.
		Backend.fixNearPlaces();
		LocationsSingleton.get(signup1).setLocations(new ArrayList<JSONObject>());
		next("sam@example.com");
		// Starts Signup2 with the intent Signup1 launched, so whatever page one passed along
		// reaches page two.
		Signup2 signup2 = Robolectric.buildActivity(Signup2.class, AccountTest.started(signup1)).setup().get();

		signup2.findViewById(R.id.textBirthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1990, 0, 5) is 5 January. It is shown as
		// "1-5-1990 " with a trailing space and sent to the server as "1990-1-5".
		picker.updateDate(1990, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1-5-1990 ", ((TextView) signup2.findViewById(R.id.textBirthday)).getText().toString());
		enter(signup2, R.id.zip, "10001");
		((RadioGroup) signup2.findViewById(R.id.radioSexGroup)).check(R.id.maleRadio);
		((CheckBox) signup2.findViewById(R.id.checkBox)).setChecked(true);
		signup2.findViewById(R.id.signupBtn).performClick();

		assertEquals(CollectionActivity.class.getName(), AccountTest.started(signup2).getComponent().getClassName());
		assertFalse(LocationsSingleton.get(signup2).getLocations().isEmpty());
		BackendServer.User user = backend.server.users.get("sam@example.com");
		assertEquals("secret12", user.password);
		assertEquals("Sam", user.firstName);
		assertEquals("1990-1-5", user.birthday);
		// Checking the male radio button is stored on the server as sex "1".
		assertEquals("1", user.sex);
		assertEquals("10001", user.zipCode);
		// The device token the server stores must equal what GoogleCloudMessaging's register()
		// returns in this environment.
		assertEquals(GoogleCloudMessaging.getInstance(signup2).register(), user.deviceToken);
		assertEquals(user.token, Woblet.getInstance().getToken());
	}

	@Test
	public void takenEmailIsRefused() throws Exception {
		next("known@example.com");
		// The email check happens in the background, so this waits for its single toast before
		// reading it.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(signup1.getString(R.string.emailExists), ShadowToast.getTextOfLatestToast());
		// A refused email leaves the user on page one.
		assertNull(shadowOf(signup1).getNextStartedActivity());
	}
}
