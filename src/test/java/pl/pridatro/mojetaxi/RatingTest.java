/*
 * Covers rating a finished trip from the history list. It checks the values that reach the
 * dispatch server and the local Zlecenia table, refusal when one star rating is missing, the
 * message shown for each error answer, and the Back-key prompt for an old unrated trip.
 * finishedTrip() leaves one completed order, and its uuid is used to look up what was sent and
 * stored.
 */
package pl.pridatro.mojetaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RatingTest extends OrderFlowTestBase {

	/** Rates the first history order through its item menu and the rating dialog. */
	private void rate(int driver, int car, String comment) {
		tapHistoryItem(0);
		// The menu item is picked by whether the order already has a driver rating, so rate()
		// works on rated and unrated trips alike.
		chooseMenu(OrderHistory.getOrder(0).driverRating < 1 ? R.string.historia_menu_ocen : R.string.historia_menu_zmien_ocene);
		Dialog d = latestDialog();
		((RatingBar) d.findViewById(R.id.ratingBar_ocena_kierowca)).setRating(driver);
		((RatingBar) d.findViewById(R.id.ratingBar_ocena_pojazd)).setRating(car);
		((EditText) d.findViewById(R.id.editText_ocena_komentarz)).setText(comment);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void ratingIsStoredAndReachesTheDispatcher() throws Exception {
		String uuid = finishedTrip();
		rate(4, 5, " miły kierowca ");
		assertEquals(main.getString(R.string.historia_ocena_zamowienia_zapisana), waitForInformation());
		Map<Integer, String> sent = dispatch.getRating(uuid);
		assertEquals("4", sent.get(960));
		assertEquals("5", sent.get(961));
		// The comment is trimmed both at the dispatch server and in the table.
		assertEquals("miły kierowca", sent.get(962));
		assertEquals("4", storedColumn(uuid, "ocena_kierowca"));
		assertEquals("5", storedColumn(uuid, "ocena_pojazd"));
		assertEquals("miły kierowca", storedColumn(uuid, "ocena_komentarz"));
	}

	@Test
	public void ratingWithoutBothStarsIsRefused() throws Exception {
		String uuid = finishedTrip();
		int requests = dispatch.getRequestCount();
		rate(4, 0, "brak oceny auta");
		assertEquals(main.getString(R.string.ocena_wymagane_oceny), dialogMessage(dialog()));
		// An unchanged request count shows nothing was sent, and the stored driver rating stays 0
		// although 4 stars were set.
		assertEquals(requests, dispatch.getRequestCount());
		assertEquals("0", storedColumn(uuid, "ocena_kierowca"));
		assertNull(dispatch.getRating(uuid));
	}

	@Test
	public void eachAnswerShowsItsMessage() throws Exception {
		finishedTrip();
		int[][] answers = { { DispatchServer.NOT_FOUND, R.string.historia_ocena_zamowienia_zlecenie_nie_znalezione },
				{ DispatchServer.TOO_LATE_TO_RATE, R.string.historia_ocena_zamowienia_time_out },
				{ DispatchServer.BLOCKED, R.string.serwer_odp_usluga_zablokowana },
				{ DispatchServer.BAD_LOGIN, R.string.serwer_odp_kod_dostepu_bledny },
				{ DispatchServer.NOT_ENABLED, R.string.serwer_odp_usluga_nie_wlaczona } };
		for (int[] answer : answers) {
			// Each pass sets the next error code the server answers with and rates again; rate()
			// chooses its menu item either way, so the loop does not depend on whether an earlier
			// pass stored a rating.
			dispatch.setServiceAnswer(answer[0]);
			rate(3, 3, "");
			assertEquals(main.getString(answer[1]), waitForInformation());
		}
	}

	@Test
	public void backOffersToRateAnUnratedTripOlderThanThreeDays() throws Exception {
		String uuid = finishedTrip();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A fresh trip gets some other dialog on Back, not the rating prompt.
		assertTrue(!dialogMessage(dialog()).equals(main.getString(R.string.ocen_przejazd_opis)));
		// Dismissing it keeps it from being taken for the prompt checked further down.
		latestDialog().dismiss();

		SQLiteDatabase db = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, 0, null);
		// Moving every order's date four days back makes the trip older than three days;
		// loadOrders() then reloads the in-memory history, which still holds the old date.
		db.execSQL("UPDATE Zlecenia SET data_zlecenia = datetime('now', '-4 days')");
		db.close();
		OrderHistory.loadOrders();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.ocen_przejazd_opis), dialogMessage(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Yes switches to the history tab and opens that trip's rating dialog straight away.
		assertTrue(shownFragment() instanceof HistoryFragment);
		// the rating dialog of that trip is open
		Dialog d = latestDialog();
		((RatingBar) d.findViewById(R.id.ratingBar_ocena_kierowca)).setRating(5);
		((RatingBar) d.findViewById(R.id.ratingBar_ocena_pojazd)).setRating(4);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.historia_ocena_zamowienia_zapisana), waitForInformation());
		assertEquals("5", dispatch.getRating(uuid).get(960));
	}
}
