/*
 * Checks that a push broadcast reaches GcmIntentService and that only a message carrying an
 * "alert" becomes a notification. The receive helper sends each message, checks that the broadcast
 * started the service, and then runs the service on the test thread. Two messages are ignored
 * before one with text is accepted. The test then reads the posted notification's text and the
 * activity its tap would open.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pridelia.woblet.util.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * Robolectric gives each test a fresh application, so the shadow notification manager starts
	 * out empty for every test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void messageWithAlertBecomesNotificationOpeningStartupMenu() {
		// A payload without an "alert" key posts nothing, and neither does a broadcast whose
		// "data" extra is null.
		receive("{\"type\": 2}");
		receive(null);
		assertEquals(0, notifications.size());

		receive("{\"alert\": \"Free coffee today\", \"type\": 2}");
		assertEquals(1, notifications.size());
		// Looks the notification up by the service's fixed id, so a second alert would replace
		// this one rather than add a new one.
		Notification notification = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Free coffee today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent unwraps the PendingIntent to the Intent it was built from.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StartupMenu.class.getName(), opened.getComponent().getClassName());
	}

	private void receive(String data) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName())
				.putExtra("data", data);
		// The broadcast is queued on the main looper, so the idle that follows is what runs the
		// receiver and lets it start the service.
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes the intent from the queue, so each receive call checks the
		// service start made by its own broadcast.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run an IntentService by itself, so this builds the service from the
		// captured intent and calls handleIntent synchronously.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}
}
