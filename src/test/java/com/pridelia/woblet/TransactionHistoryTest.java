/*
 * Seeds the signed-in user's transactions on the Backend rule's server, then opens
 * TransactionHistoryActivity. The test checks how rows are grouped under day headings, how amounts
 * and percentages are formatted, and that a swipe refresh fetches the list again. Static helpers
 * build transactions in the server's JSON shape and read the text of a row.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Field names match what the history screen reads: createDate as "yyyy-MM-dd HH:mm:ss",
	 * placeName, amount and spinPercent.
	 */
	static JSONObject transaction(String date, String place, double amount, double percent) throws Exception {
		return new JSONObject().put("createDate", date).put("placeName", place).put("amount", amount)
				.put("spinPercent", percent);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsAreGroupedByDayAndRefreshFetchesAgain() throws Exception {
		PlacesTest.signIn();
		List<JSONObject> stored = backend.server.users.get(PlacesTest.EMAIL).transactions;
		// Clears the list so that exactly the three transactions below are returned, newest first,
		// with two on the same day.
		stored.clear();
		stored.add(transaction("2024-03-05 18:30:00", "Bluebird Coffee", 4.5, 5));
		stored.add(transaction("2024-03-05 09:10:00", "Harbor Grill", 46.2, 15.9));
		stored.add(transaction("2024-02-28 12:00:00", "Greenleaf Salads", 1234.5, 5));

		TransactionHistoryActivity history = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
		ListView list = history.m_vwTransactions;
		// The fetch runs in the background, so this waits until the adapter holds all three rows.
		Backend.waitFor(() -> list.getAdapter().getCount() == 3);
		assertFalse(history.m_layoutSwipeRefresh.isRefreshing());
		Backend.assertLogHides(Woblet.getInstance().getToken(), PlacesTest.EMAIL);

		View first = list.getAdapter().getView(0, null, list);
		// The first row of each day shows the date heading. A later row on the same day hides it
		// with GONE.
		assertEquals(View.VISIBLE, first.findViewById(R.id.layoutDate).getVisibility());
		assertEquals("March 05, 2024", text(first, R.id.lblDate));
		assertEquals("Bluebird Coffee", text(first, R.id.lblLocation));
		// Amounts are padded after the dollar sign: 4.5 shows as "$  4.50", while 1234.5 fills the
		// space as "$1234.50".
		assertEquals("$  4.50", text(first, R.id.lblAmount));
		assertEquals("saved 5%", text(first, R.id.lblPercent));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, second.findViewById(R.id.layoutDate).getVisibility());
		// Percentages are cut down rather than rounded: 15.9 shows as "saved 15%".
		assertEquals("saved 15%", text(second, R.id.lblPercent));
		View third = list.getAdapter().getView(2, null, list);
		assertEquals("February 28, 2024", text(third, R.id.lblDate));
		assertEquals("$1234.50", text(third, R.id.lblAmount));

		// Adds a newer day at the front of the list, so after the refresh it should head the list
		// with its own heading.
		stored.add(0, transaction("2024-03-06 08:00:00", "Bluebird Coffee", 3, 10));
		PlacesTest.refresh(history.m_layoutSwipeRefresh);
		// The spinner is already showing right after the swipe, which proves the data is fetched
		// again rather than served at once.
		assertTrue(history.m_layoutSwipeRefresh.isRefreshing());
		Backend.waitFor(() -> !history.m_layoutSwipeRefresh.isRefreshing());
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("March 06, 2024", text(list.getAdapter().getView(0, null, list), R.id.lblDate));
		assertEquals("March 05, 2024", text(list.getAdapter().getView(1, null, list), R.id.lblDate));
	}
}
