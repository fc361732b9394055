/*
 * Cancels orders placed through OrderFlowTestBase and checks both what the dispatch server
 * recorded and the message the app shows. The dispatch server's canned answer is set before each
 * confirmCancelOrder, and stopping it gives the no-answer case.
 */
package pl.pridatro.mojetaxi;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest extends OrderFlowTestBase {

	@Test
	public void cancelFromTheHistoryReachesTheDispatcher() throws Exception {
		launchPastSplash();
		// placeOrder returns the order's uuid, which the server's records are keyed by.
		String uuid = placeOrder("Plac Rodła", "8", "Szczecin");
		tapHistoryItem(0);
		chooseMenu(R.string.historia_menu_anuluj);
		assertEquals(main.getString(R.string.historia_czy_anulowac_zamowienie), dialogMessage(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.historia_zamowienie_zostalo_anulowane), waitForInformation());
		assertEquals(DispatchServer.CANCELLED, dispatch.getStatus(uuid));
		// Field 906 of the cancel request carries the order's uuid.
		assertEquals(uuid, dispatch.getLastRequest().get(906));
	}

	@Test
	public void eachAnswerShowsItsMessage() throws Exception {
		launchPastSplash();
		placeOrder("Plac Rodła", "8", "Szczecin");
		int[][] answers = { { DispatchServer.CANCEL_PASSED_ON, R.string.historia_prosba_o_anulowanie_przekazana },
				{ DispatchServer.BLOCKED, R.string.serwer_odp_usluga_zablokowana },
				{ DispatchServer.BAD_LOGIN, R.string.serwer_odp_kod_dostepu_bledny },
				{ DispatchServer.NOT_ENABLED, R.string.serwer_odp_usluga_nie_wlaczona },
				{ -1, R.string.serwer_odp_nie_odpowiedzial } };
		for (int[] answer : answers) {
			// -1 stops the server, and the app then reports that it did not answer.
			if (answer[0] < 0)
				dispatch.stop();
			else
				dispatch.setServiceAnswer(answer[0]);
			// Asks to cancel history item 0 again, since each answer leaves the order cancellable.
			main.confirmCancelOrder(0);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(main.getString(answer[1]), waitForInformation());
		}
	}

	@Test
	public void finishedOrderIsNotCancelled() throws Exception {
		finishedTrip();
		// The count before the attempt shows that a finished order sends no request.
		int requests = dispatch.getRequestCount();
		main.confirmCancelOrder(0);
		assertEquals(main.getString(R.string.historia_status_nie_pozwala_anulowac), dialogMessage(dialog()));
		assertEquals(requests, dispatch.getRequestCount());
		// CANCELLED and status 7 refuse a cancel, while STARTED allows one.
		assertTrue(!main.isCancellableStatus(DispatchServer.CANCELLED) && !main.isCancellableStatus(7)
				&& main.isCancellableStatus(DispatchServer.STARTED));
	}
}
