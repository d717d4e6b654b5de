/*
 * Checks Signup2's birthday field: a tap opens a DatePickerDialog whose latest selectable date is
 * five years before today, and picking a date writes it into the field as month-day-year with a
 * trailing space. The second test recreates the activity while the dialog is open and checks that
 * the pick still reaches the new screen's field and passes the sign-up check for a birthday.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BirthdayDatePickerTest {

	@Test
	public void pickedDateReachesListenerAndLatestDateIsFiveYearsBack() {
		Signup2 signup = Robolectric.buildActivity(Signup2.class).setup().get();
		TextView birthday = (TextView) signup.findViewById(R.id.textBirthday);
		birthday.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar latest = Calendar.getInstance();
		latest.setTimeInMillis(dialog.getDatePicker().getMaxDate());
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) - 5, latest.get(Calendar.YEAR));
		// The delta of 1 allows for leap years, where the same calendar day can fall one day apart
		// in day of year: March 1 is day 61 in a leap year and day 60 otherwise.
		assertEquals(today.get(Calendar.DAY_OF_YEAR), latest.get(Calendar.DAY_OF_YEAR), 1);

		// Months are zero-based here, so 4 is May and shows as 5 in "5-17-1990 ".
		dialog.getDatePicker().updateDate(1990, 4, 17);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5-17-1990 ", birthday.getText().toString());
	}

	@Test
	public void pickAfterRotationReachesNewScreen() {
		// The address extra is supplied just as Signup1 would pass it.
		Intent from = new Intent().putExtra(Signup1.EMAILADDR, "sam@example.com");
		ActivityController<Signup2> screen = Robolectric.buildActivity(Signup2.class, from).setup();
		screen.get().findViewById(R.id.textBirthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getDatePicker().updateDate(1990, 4, 17);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5-17-1990 ", ((TextView) screen.get().findViewById(R.id.textBirthday)).getText().toString());
		screen.get().findViewById(R.id.signupBtn).performClick();
		// The missing selectbirthday toast shows that the recreated screen took the picked date.
		assertFalse(ShadowToast.showedToast(screen.get().getString(R.string.selectbirthday)));
	}
}
