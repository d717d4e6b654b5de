/*
 * The launch intent reaches StartupMenu, and the main looper then runs one simulated second of
 * work before the first picture is taken. If an email is given, the run carries on through
 * LoginController, copying each started intent into the next activity it builds. It then saves
 * either the login screen, with the latest toast printed, or CollectionActivity. Each picture is
 * written by save as target/start/<name>.png.
 */
package com.pridelia.woblet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The start command (see README): launches the app as the launcher would, under Robolectric,
 * with the backend replacement running and the device holding a fix near its places, and saves
 * a picture of the screen. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Backend.fixNearPlaces();
		Context context = RuntimeEnvironment.getApplication();

		// Uses the package manager's launch intent, so StartupMenu receives the same intent a
		// launcher would send.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		StartupMenu menu = Robolectric.buildActivity(StartupMenu.class, launcher).setup().get();
		// Runs one simulated second of posted and delayed main-looper work so the screen has
		// settled before it is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		save(menu, "startup_menu");

		// With -Demail=... -Dpassword=..., logs in through the login screen as a person would.
		String email = System.getProperty("email");
		if (email != null) {
			menu.findViewById(R.id.btnLogin).performClick();
			Activity login = Robolectric.buildActivity(LoginController.class, shadowOf(menu).getNextStartedActivity()).setup().get();
			((EditText) login.findViewById(R.id.emailInput)).setText(email);
			((EditText) login.findViewById(R.id.passwordInput)).setText(System.getProperty("password", ""));
			login.findViewById(R.id.btnLogin).performClick();
			Intent next = null;
			// Polls for up to 500 × 20 ms, about ten seconds. The sleep gives background requests
			// real time to finish, and the idle runs the callbacks they post to the main looper.
			for (int i = 0; i < 500 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(login).getNextStartedActivity();
			}
			// No screen was started in time, so the latest toast is printed and the login screen
			// is saved as it stands.
			if (next == null) {
				System.out.println("Login gave no next screen: " + ShadowToast.getTextOfLatestToast());
				save(login, "login");
			} else {
				Activity collection = Robolectric.buildActivity(CollectionActivity.class, next).setup().get();
				// Three simulated seconds let the collection screen's posted loading and drawing
				// work run before the picture is taken.
				shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
				save(collection, "collection");
			}
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view. createBitmap throws if either size is zero, for
		// example when the view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		// Creates the folder relative to the working directory, since the output stream below does
		// not create missing folders.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
