/*
 * Runs the address path of the order screen from end to end. Fields are typed, then order() sends
 * to DispatchServer and returns the request's fields keyed by number. The result is then checked
 * on the server, in the information dialog and in the SQLite history. The other tests check that
 * an empty street is refused before sending, and that each failing server answer, and no answer at
 * all, gives its own message without saving the order.
 */
package pl.pridatro.mojetaxi;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderAddressTest extends OrderScreenTestBase {

	@Test
	public void addressOrderReachesDispatchAndLandsInHistory() throws Exception {
		// the last saved city and street are the screen's defaults
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AppConfig.cityKey, "Szczecin").putString(AppConfig.streetKey, "Wojska Polskiego").commit();
		// The preferences are written before launch because the screen takes its defaults from
		// them when it opens.
		launchPastSplash();
		assertEquals("Szczecin", text(R.id.zamowienie_miejscowosc_editText));
		assertEquals("Wojska Polskiego", text(R.id.zamowienie_ulica_editText));
		// The spaces around the house number are trimmed: " 12 " goes out as "12".
		type(R.id.zamowienie_adres_editText, " 12 ");

		Map<Integer, String> request = order();
		// Field 906 holds the uuid, which both the server and the history use as the order's key.
		String uuid = request.get(906);
		assertEquals("500100200", request.get(900));
		assertEquals("0", request.get(910));
		assertEquals("Szczecin", request.get(911));
		assertEquals("Wojska Polskiego", request.get(912));
		assertEquals("12", request.get(913));
		assertEquals(DispatchServer.SENT, dispatch.getStatus(uuid));

		Intent information = waitForStarted(CDialogInformacja.class);
		// Icon 1 with zamowienie_przekazane marks a passed order; the no-answer case below gets
		// icon 2 instead.
		assertEquals(1, information.getIntExtra(AppConfig.iconKey, 0));
		assertEquals(main.getString(R.string.zamowienie_przekazane), message(information));
		OrderHistory.loadOrders(); // read back from SQLite
		assertEquals(1, OrderHistory.orders.size());
		TaxiOrder stored = OrderHistory.orders.get(0);
		assertEquals(uuid, stored.uuid);
		// Right after sending and saving, the stored status is 20, before any poll.
		assertEquals(20, stored.status);
		IdNameList entry = stored.toHistoryEntry();
		// The history entry's row with id 20 holds the address as "city, street house".
		assertEquals("Szczecin, Wojska Polskiego 12", entry.getValue(entry.indexOfId(20)));
	}

	@Test
	public void emptyStreetIsRefusedBeforeAnythingIsSent() throws Exception {
		launchPastSplash();
		type(R.id.zamowienie_miejscowosc_editText, "Szczecin");
		type(R.id.zamowienie_ulica_editText, "  ");
		click(R.id.zamowienie_button_zamow);
		assertEquals(main.getString(R.string.zamowienie_nie_mozna_przekazac) + main.getString(R.string.zamowienie_brak_adresu),
				dialogMessage(dialog()));
		// Even after later() the server has counted no request, so the refusal happens before
		// anything is sent.
		later();
		assertEquals(0, dispatch.getRequestCount());
	}

	@Test
	public void answers51_52_53AndNoAnswerGiveTheirOwnMessages() throws Exception {
		launchPastSplash();
		type(R.id.zamowienie_ulica_editText, "Wojska Polskiego");
		// BLOCKED, NOT_ENABLED and a failed login each map to their own string resource, shown in
		// the information dialog.
		dispatch.setServiceAnswer(DispatchServer.BLOCKED);
		order();
		assertEquals(main.getString(R.string.serwer_odp_usluga_zablokowana), waitForInformation());
		dispatch.setServiceAnswer(DispatchServer.NOT_ENABLED);
		order();
		assertEquals(main.getString(R.string.serwer_odp_usluga_nie_wlaczona), waitForInformation());
		dispatch.setServiceAnswer(DispatchServer.OK);
		AppConfig.host = ""; // no login
		order();
		assertEquals(main.getString(R.string.serwer_odp_kod_dostepu_bledny), waitForInformation());
		dispatch.stop();
		// With the server stopped, order() returns null because no request arrives. The app then
		// shows icon 2 with zamowienie_nieprzekazane.
		assertNull(order());
		Intent information = waitForStarted(CDialogInformacja.class);
		assertEquals(2, information.getIntExtra(AppConfig.iconKey, 0));
		assertEquals(main.getString(R.string.zamowienie_nieprzekazane), message(information));
		// None of the four failed orders is saved to the history.
		assertTrue(OrderHistory.orders.isEmpty());
	}
}
