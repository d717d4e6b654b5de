/*
 * Checks that StartupMenu's login and register buttons exist and that each one starts its own
 * screen, LoginController and Signup1.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupMenuTest {

	@Test
	public void buttonsOpenLoginAndSignUp() {
		StartupMenu menu = Robolectric.buildActivity(StartupMenu.class).setup().get();

		Button login = (Button) menu.findViewById(R.id.btnLogin);
		Button register = (Button) menu.findViewById(R.id.btnRegister);
		assertNotNull(login);
		assertNotNull(register);

		login.performClick();
		// The intent is popped from the queue, so the next lookup sees only what the register
		// button started.
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginController.class.getName(), opened.getComponent().getClassName());

		register.performClick();
		opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(Signup1.class.getName(), opened.getComponent().getClassName());
	}
}
