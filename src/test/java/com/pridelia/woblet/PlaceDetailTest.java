/*
 * Tests the place detail screen for a QR-code place and a sit-down place. It covers the place
 * text, the points circle, the reward rows and the favourite star. It also covers redeeming
 * rewards and using the service, then checks results on screen, on the server and in the cached
 * place. open() needs a sign-in first, because it reads the place from the cache that sign-in
 * fills.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelia.woblet.LocationDetailController.RewardEntryView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Looks up the place by id in the cache filled by signIn. Its JSON is then passed as the extra
	 * the detail screen reads.
	 */
	LocationDetailController open(String locationID) throws Exception {
		PlacesTest.signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationDetailController.class)
				.putExtra(LocationDetailController.EXTRA_LOCATION,
						LocationsSingleton.get(RuntimeEnvironment.getApplication()).getLocation(locationID).toString());
		return Robolectric.buildActivity(LocationDetailController.class, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the view's drawable was created from, which tells which star or
	 * overlay image is showing.
	 */
	static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Taps the reward row at that index and confirms the alert. It then idles the looper so the
	 * redemption request gets started.
	 */
	static void redeem(LocationDetailController place, int reward) {
		((LinearLayout) place.findViewById(R.id.layoutRewards)).getChildAt(reward).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPlaceAndPointsAndTogglesFavourite() throws Exception {
		LocationDetailController place = open("1");
		BackendServer.User user = backend.server.users.get(PlacesTest.EMAIL);

		assertEquals("Bluebird Coffee", text(place, R.id.location_name));
		assertEquals("101 Chambers St", text(place, R.id.address1));
		assertEquals("New York, NY", text(place, R.id.address2));
		assertEquals("0.1 mi, New York", text(place, R.id.location_distance));
		assertEquals("$", text(place, R.id.priceOn));
		assertEquals(View.VISIBLE, place.findViewById(R.id.imgModeQRCode2).getVisibility());
		assertTrue(text(place, R.id.description).startsWith("Small roaster"));
		// At 120 points against a highest requirement of 200, the message shows 200 - 120 = 80.
		// Reward 1 is affordable at this balance, but reward 2 is not.
		assertEquals("120", text(place, R.id.userPoints));
		assertEquals(120, place.pointsCircle.m_pointsEarned);
		assertEquals(200, place.pointsCircle.m_pointsHighestRequired);
		assertEquals("80 pts until your next reward!", text(place, R.id.textPointsMsg));
		LinearLayout rewards = (LinearLayout) place.findViewById(R.id.layoutRewards);
		assertEquals(3, rewards.getChildCount());
		assertTrue(((RewardEntryView) rewards.getChildAt(1)).enabled);
		assertFalse(((RewardEntryView) rewards.getChildAt(2)).enabled);

		ImageButton star = (ImageButton) place.findViewById(R.id.favorite);
		assertEquals(R.drawable.favorite_grey, image(star));
		star.performClick();
		// The star click is asynchronous, so the test waits until the cached place's flag changes
		// before checking the server and the icon.
		Backend.waitFor(() -> "1".equals(LocationsSingleton.get(place).getLocation("1").optString("isFavorite")));
		assertTrue(user.favorites.contains("1"));
		assertEquals(R.drawable.favorite, image(star));
		star.performClick();
		Backend.waitFor(() -> "0".equals(LocationsSingleton.get(place).getLocation("1").optString("isFavorite")));
		assertFalse(user.favorites.contains("1"));
		assertEquals(R.drawable.favorite_grey, image(star));
	}

	@Test
	public void redeemsRewardsWhilePointsLastAndShowsQRCode() throws Exception {
		LocationDetailController place = open("1");
		BackendServer.User user = backend.server.users.get(PlacesTest.EMAIL);

		// At a QR place, the service button shows the account code dialog straight away, and its
		// close button dismisses it.
		place.findViewById(R.id.useWoblet).performClick();
		Dialog code = ShadowDialog.getLatestDialog();
		assertEquals("482-915-736", text(code, R.id.lblAccountNumberValue));
		assertEquals("SCAN TO SAVE 5% - 15%", text(code, R.id.lblTitle));
		code.findViewById(R.id.btnClose).performClick();
		assertFalse(code.isShowing());

		((LinearLayout) place.findViewById(R.id.layoutRewards)).getChildAt(2).performClick();
		assertEquals(place.getString(R.string.notEnoughPoints), ShadowToast.getTextOfLatestToast());

		// Reward 0 costs 50 points: 120 becomes 70, then 20. Each time the screen, the server and
		// the cache agree.
		redeem(place, 0);
		assertEquals("70", text(place, R.id.userPoints));
		Backend.waitFor(() -> place.m_dialogWait == null);
		assertEquals(70, (int) user.points.get("1"));
		assertEquals(70, LocationsSingleton.get(place).getLocation("1").getInt("pointsEarned"));
		assertEquals("REWARDS", text(ShadowDialog.getLatestDialog(), R.id.lblTitle));

		redeem(place, 0);
		Backend.waitFor(() -> place.m_dialogWait == null);
		assertEquals("20", text(place, R.id.userPoints));
		assertEquals(20, (int) user.points.get("1"));
		assertEquals(20, LocationsSingleton.get(place).getLocation("1").getInt("pointsEarned"));

		redeem(place, 1);
		// At 20 points reward 1 is refused locally: no wait dialog is opened, and the shortage
		// toast shows.
		assertNull(place.m_dialogWait);
		assertEquals(place.getString(R.string.notEnoughPoints), ShadowToast.getTextOfLatestToast());
		Backend.assertLogHides(user.token);
	}

	@Test
	public void sitDownPlaceJoinsQueueAndRedeemsWirelessly() throws Exception {
		// Place 2 is already a favourite and uses wireless mode, and its reward rows carry their
		// names.
		LocationDetailController place = open("2");
		BackendServer.User user = backend.server.users.get(PlacesTest.EMAIL);
		assertEquals(R.drawable.favorite, image((ImageView) place.findViewById(R.id.favorite)));
		assertEquals(View.VISIBLE, place.findViewById(R.id.imgModeWireless2).getVisibility());
		LinearLayout rewards = (LinearLayout) place.findViewById(R.id.layoutRewards);
		assertEquals("Free appetizer", ((RewardEntryView) rewards.getChildAt(0)).name);
		assertEquals("Free soft drink", ((RewardEntryView) rewards.getChildAt(1)).name);

		// The service button at a sit-down place adds the user's email to that place's server
		// queue, then shows the wireless dialog.
		place.findViewById(R.id.useWoblet).performClick();
		Backend.waitFor(() -> place.m_dialogWait == null);
		assertEquals("[" + PlacesTest.EMAIL + "]", String.valueOf(backend.server.queues.get("2")));
		assertEquals(place.getString(R.string.wirelessTitle),
				text(ShadowDialog.getLatestDialog(), R.id.lblTitle));
		ShadowDialog.getLatestDialog().dismiss();

		redeem(place, 0);
		Backend.waitFor(() -> place.m_dialogWait == null);
		// Redeeming there sets the user's points at place 2 to 5 on the server, and the wireless
		// dialog shows again.
		assertEquals(5, (int) user.points.get("2"));
		assertEquals(place.getString(R.string.wirelessTitle),
				text(ShadowDialog.getLatestDialog(), R.id.lblTitle));

		place.vwActionBar.findViewById(R.id.imgHelp).performClick();
		ImageView overlay = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgOverlay);
		assertEquals(R.drawable.help_overlay_location_detail_wireless, image(overlay));
		Backend.assertLogHides(user.token);
	}
}
