/*
 * Covers the card form in CreditCard, an upgrade from the collection screen, and a downgrade, all
 * against the Backend rule's server. fill selects the card type, month and year and then enters
 * the name and number fields for that type's layout. submit presses Next and then calls
 * AccountTest.confirm. Each test sets server.billing to decide whether the charge is accepted, and
 * reads the user type both from Woblet and from the server's record.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Idling after the spinner changes lets the type listener switch layouts before fields are
	 * filled in. fields needs one value per id: five for type 3 and six for the others.
	 */
	private void fill(CreditCard card, int type, String... fields) {
		((Spinner) card.findViewById(R.id.ccTypeSpinner)).setSelection(type);
		((Spinner) card.findViewById(R.id.ccMon)).setSelection(1);
		((Spinner) card.findViewById(R.id.ccYear)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Type 3 uses the three-part number layout. For example "3782", "822463" and "10005" are
		// sent as "378282246310005".
		int[] ids = type == 3 ? new int[] { R.id.fname, R.id.lname, R.id.amexcc1, R.id.amexcc2, R.id.amexcc3 }
				: new int[] { R.id.fname, R.id.lname, R.id.cc1, R.id.cc2, R.id.cc3, R.id.cc4 };
		for (int i = 0; i < ids.length; i++)
			((EditText) card.findViewById(ids[i])).setText(fields[i]);
	}

	private void submit(CreditCard card) {
		card.findViewById(R.id.ccNextBtn).performClick();
		AccountTest.confirm();
	}

	@Test
	public void unpaidCardIsRefused() throws Exception {
		AccountTest.signIn(backend.server, "1");
		List<JSONObject> cards = new ArrayList<JSONObject>();
		// Records every card the app sends to billing and refuses it, so the test can check
		// exactly what the form submitted.
		backend.server.billing = card -> {
			cards.add(card);
			return false;
		};
		CreditCard card = Robolectric.buildActivity(CreditCard.class).setup().get();
		submit(card);
		// Submitting the empty form shows four validation toasts, among them one asking for a card
		// type and one about name length, and sends nothing.
		assertEquals(4, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(card.getString(R.string.selectType)));
		assertTrue(ShadowToast.showedToast(card.getString(R.string.namelength)));

		fill(card, 3, "Alex", "Rivera", "3782", "822463", "10005");
		assertEquals(View.VISIBLE, card.findViewById(R.id.amexcc).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.cc).getVisibility());
		EditText code = (EditText) card.findViewById(R.id.ccSecCode);
		code.setText("12345");
		// The security code field keeps at most four characters, so "12345" becomes "1234".
		assertEquals("1234", code.getText().toString());
		submit(card);
		// The refused charge adds a fifth toast, addccfailed. Waiting for that count keeps the
		// four earlier toasts from being mistaken for it.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 5);
		assertEquals(card.getString(R.string.addccfailed), ShadowToast.getTextOfLatestToast());
		assertEquals("378282246310005", cards.get(0).getString("cardNumber"));
		assertEquals("AmEx", cards.get(0).getString("cardType"));
		// Month index 1 and year index 1 on the spinners produce "2026-01" as the expiration date.
		assertEquals("2026-01", cards.get(0).getString("expirationDate"));
		// After a refused charge the user type stays "1" and no screen opens.
		assertEquals("1", Woblet.getInstance().getUserType());
		assertNull(shadowOf(card).getNextStartedActivity());
	}

	@Test
	public void paidCardUpgrades() throws Exception {
		AccountTest.signIn(backend.server, "1");
		CollectionActivity collection = AccountTest.collection();
		// For a basic user, item 3 on the collection screen starts UpgradeActivity. Its Next
		// button then starts CreditCard.
		collection.SelectItem(3);
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
				shadowOf(collection).getNextStartedActivity()).setup().get();
		upgrade.findViewById(R.id.nextBtn).performClick();
		CreditCard card = Robolectric.buildActivity(CreditCard.class,
				shadowOf(upgrade).getNextStartedActivity()).setup().get();

		backend.server.billing = c -> true;
		fill(card, 1, "Alex", "Rivera", "4111", "1111", "1111", "1111");
		// Type 1 keeps the three-part layout hidden, so the four-part number fields are the ones
		// filled in.
		assertFalse(card.findViewById(R.id.amexcc).isShown());
		submit(card);
		assertEquals(CollectionActivity.class.getName(), AccountTest.started(card).getComponent().getClassName());
		// After an accepted charge the user type becomes "2" both locally and on the server.
		assertEquals("2", Woblet.getInstance().getUserType());
		assertEquals("2", backend.server.users.get(AccountTest.EMAIL).userType);
	}

	@Test
	public void settingsDowngrades() throws Exception {
		AccountTest.signIn(backend.server, "2");
		BackendServer.User user = backend.server.users.get(AccountTest.EMAIL);
		// Sets the server record to premium as well, so the assertion below shows that the
		// downgrade really changed it back to "1".
		user.userType = "2";
		CollectionActivity collection = AccountTest.collection();
		// For a premium user, item 3 asks for confirmation instead of opening a screen. After
		// confirming, the test waits until the change reaches Woblet.
		collection.SelectItem(3);
		AccountTest.confirm();
		Backend.waitFor(() -> "1".equals(Woblet.getInstance().getUserType()));
		assertEquals("1", user.userType);
	}
}
