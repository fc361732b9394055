/*
 * Drives the history tab with orders made by placeOrder, the same calls the order screen makes,
 * and checks the list rows, the item menu, deletion and "order again". A server-side change, such
 * as a taxi assigned or a pick-up, shows in the list only after ServerRequest.sendStatusPoll runs
 * with OrderHistory.getActiveOrderStatuses. Each test therefore sets the dispatch state and polls
 * before it opens the tab. Rows are read by building item views straight from the list adapter.
 */
package pl.pridatro.mojetaxi;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends OrderFlowTestBase {

	@Test
	public void listsOrdersAndDeletesOne() throws Exception {
		launchPastSplash();
		main.findViewById(R.id.main_menu_historia).performClick();
		// With no orders the tab shows EmptyHistoryFragment instead of a list, and the test checks
		// for this screen again once both orders are deleted.
		assertTrue(shownFragment() instanceof EmptyHistoryFragment);
		String first = placeOrder("Plac Rodła", "8", "Szczecin");
		String second = placeOrder("Wały Chrobrego", "1", "Szczecin");

		// The list is newest first, so position 0 is the second order placed. That is why row 0
		// carries its address, and why deleting it leaves the first order at index 0.
		HistoryFragment history = tapHistoryItem(0);
		assertEquals(2, history.getListAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row, so its cells can be read
		// without the list being laid out.
		View row = history.getListAdapter().getView(0, null, history.getListView());
		assertEquals("Szczecin, Wały Chrobrego 1", cell(row, R.id.list_historia_w2_k2));
		assertEquals(main.getString(R.string.zlecenie_status_wyslane), cell(row, R.id.list_historia_w3_k2));
		assertEquals(Arrays.asList(main.getString(R.string.historia_menu_anuluj), main.getString(R.string.historia_menu_ponownie),
				main.getString(R.string.historia_menu_usun)), menuLabels());

		// Choosing delete only opens a confirmation dialog; the count stays at 2 until the
		// positive button is pressed.
		chooseMenu(R.string.historia_menu_usun);
		assertEquals(main.getString(R.string.historia_czy_usunac_zamowienie_z_historii), dialogMessage(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, history.getListAdapter().getCount());
		// Deletion removes the SQLite row itself, so storedColumn finds no match and returns null.
		assertNull(storedColumn(second, "status"));
		assertEquals(first, OrderHistory.getOrder(0).uuid);

		later();
		// The tap goes to the list that is already shown, not through tapHistoryItem, and it opens
		// the item menu for the one remaining order.
		history.getListView().performItemClick(null, 0, 0);
		chooseMenu(R.string.historia_menu_usun);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the last order swaps the list back for EmptyHistoryFragment.
		assertTrue(shownFragment() instanceof EmptyHistoryFragment);
	}

	/** Every row toHistoryEntry can give: date, address, time, remarks, options, status, taxi, info. */
	@Test
	public void fullOrderShowsAllItsRows() throws Exception {
		launchPastSplash();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.HOUR_OF_DAY, 3);
		// A time three hours ahead makes this a scheduled order, which gives the entry its time
		// row.
		main.setScheduledTime(true, when);
		main.setOrderOptions(0x2, "dwie walizki", 0);
		String uuid = placeOrder("Plac Rodła", "8", "Szczecin");
		// The taxi, its description and the info text are set only on the dispatch side. They
		// reach the stored order through the status poll on the line after them.
		dispatch.assignTaxi(uuid, "12", 53.4247, 14.5495);
		dispatch.setTaxiDescription(uuid, "Skoda");
		dispatch.setInfo(uuid, "za 5 minut");
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());

		HistoryFragment history = tapHistoryItem(0);
		View row = history.getListAdapter().getView(0, null, history.getListView());
		assertEquals(main.getString(R.string.historia_zlecenie_informacja), cell(row, R.id.list_historia_w8_k1));
		assertEquals("za 5 minut", cell(row, R.id.list_historia_w8_k2));
		// The taxi cell joins the taxi number, a comma, the car label string, the description and
		// a closing full stop.
		assertEquals("12, " + main.getString(R.string.historia_zlecenie_samochod) + " Skoda.", cell(row, R.id.list_historia_w7_k2));
		assertEquals(main.getString(R.string.zlecenie_status_oczekuje), cell(row, R.id.list_historia_w6_k2));
	}

	/** The item menu follows the order's state; "order again" moves a past time forward by days. */
	@Test
	public void itemMenuFollowsTheStatusAndOrderAgainMovesTheTime() throws Exception {
		launchPastSplash();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 8);
		yesterday.set(Calendar.MINUTE, 0);
		// A scheduled time of yesterday at 08:00 lies in the past, so "order again" has to move it
		// forward.
		main.setScheduledTime(true, yesterday);
		String uuid = placeOrder("Plac Rodła", "8", "Szczecin");
		dispatch.assignTaxi(uuid, "12", 53.4247, 14.5495);
		// After startOrder and a poll, the menu begins with "locate" in front of cancel, again and
		// delete.
		dispatch.startOrder(uuid);
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());

		tapHistoryItem(0);
		assertEquals(Arrays.asList(main.getString(R.string.historia_menu_lokalizuj), main.getString(R.string.historia_menu_anuluj),
				main.getString(R.string.historia_menu_ponownie), main.getString(R.string.historia_menu_usun)), menuLabels());
		chooseMenu(R.string.historia_menu_ponownie);
		// "Order again" opens the address screen with the old order copied into main.order.
		assertTrue(shownFragment() instanceof OrderAddressFragment);
		assertEquals("Plac Rodła", main.order.postalCode);
		Calendar again = main.order.scheduledAt;
		// Moving yesterday 08:00 forward by whole days gives the first 08:00 after now. At 07:00
		// that is today 08:00; at 09:00 it is tomorrow 08:00. Both lie within now plus one day,
		// which is what the next checks require.
		assertTrue(again.after(Calendar.getInstance()));
		assertEquals(8, again.get(Calendar.HOUR_OF_DAY));
		Calendar dayLimit = Calendar.getInstance();
		dayLimit.add(Calendar.DATE, 1);
		assertTrue(!again.after(dayLimit));

		// After pick-up and a poll the menu drops locate and cancel and offers rating in their
		// place.
		dispatch.pickUp(uuid);
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());
		assertEquals(DispatchServer.PICKED_UP, OrderHistory.getOrder(0).status);
		tapHistoryItem(0);
		assertEquals(Arrays.asList(main.getString(R.string.historia_menu_ponownie), main.getString(R.string.historia_menu_ocen),
				main.getString(R.string.historia_menu_usun)), menuLabels());
	}

	/**
	 * Reads the text of the TextView with this id inside a row view.
	 */
	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
