/*
 * Drives the extra-options panel of the order screen through its views and checks two results: the
 * summary line it writes back, and the fields of the request that order() captures from dispatch.
 * Each test first waits for the remote config to deliver two vehicles and two service standards,
 * because the van-count and standard rows are built from them. It then types a street so that an
 * order can be sent.
 */
package pl.pridatro.mojetaxi;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OrderOptionsTest extends OrderScreenTestBase {

	/** The order screen with a street, once the remote config's CFG line gave its two vans and standards. */
	private void orderScreen() throws Exception {
		launchPastSplash();
		// The config arrives asynchronously after launch, so nothing is checked until both
		// AppConfig lists hold their two entries.
		waitFor(() -> AppConfig.vehicles.getSize() == 2 && AppConfig.serviceStandards.getSize() == 2);
		type(R.id.zamowienie_ulica_editText, "Wojska Polskiego");
		// The tests below expect the options panel to be showing when orderScreen returns.
		click(R.id.zamowienie_dodatkowe_opcje_layout);
	}

	/**
	 * Resolves the string against the running activity, so expected texts follow its current
	 * locale.
	 */
	private String s(int id) {
		return main.getString(id);
	}

	@Test
	public void toggledOptionsAndAVanCountReachTheRequest() throws Exception {
		orderScreen();
		// rows as ZAM_CHECKBOX_ON names them
		assertEquals(View.GONE, view(R.id.zamowienie_opcja_klimatyzacja).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.zamowienie_opcja_platnosc_karta).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.zamowienie_opcja_liczba_pasazerow).getVisibility());
		click(R.id.zamowienie_opcja_platnosc_karta);
		click(R.id.zamowienie_opcja_przewoz_zwierzat);
		// The second click turns the pet option off again, so it appears neither in the summary
		// nor in field 940.
		click(R.id.zamowienie_opcja_przewoz_zwierzat); // off again
		click(R.id.zamowienie_opcja_kombi);
		click(R.id.zamowienie_opcja_liczba_pasazerow);
		((SeekBar) view(R.id.zamowienie_opcja_liczba_pasazerow_seek)).setProgress(1); // the van for 8
		assertEquals(s(R.string.zamowienie_static_van) + " 8", text(R.id.zamowienie_opcja_liczba_pasazerow_opis));
		// The padding spaces show that notes are trimmed before they reach the summary and field
		// 930.
		type(R.id.zamowienie_uwagi_editText, " Duży bagaż ");
		click(R.id.zamowienie_button_opcje_ok);

		// The summary puts the notes first, then the van, then the ticked options, all joined by a
		// comma and a space.
		assertEquals("Duży bagaż, " + s(R.string.zamowienie_static_van) + " 8, " + s(R.string.zamowienie_static_karty_platnicze)
				+ ", " + s(R.string.zamowienie_static_kombi), text(R.id.zamowienie_dodatkowe_opcje_textview));
		Map<Integer, String> request = order();
		// Two toggled options give 0x1000 | 0x2000 = 0x3000, which is sent as the decimal string
		// 12288.
		assertEquals(Integer.toString(0x1000 | 0x2000), request.get(940));
		assertEquals("8", request.get(941));
		assertEquals("Duży bagaż", request.get(930));
		assertEquals("Wojska Polskiego", request.get(912));
	}

	@Test
	public void standardExcludesTheVanCountAndCancelClearsAll() throws Exception {
		orderScreen();
		click(R.id.zamowienie_opcja_liczba_pasazerow);
		click(R.id.zamowienie_opcja_standard_obslugi); // switches the van count off
		assertEquals(View.GONE, view(R.id.zamowienie_opcja_liczba_pasazerow_seek).getVisibility());
		((SeekBar) view(R.id.zamowienie_opcja_standard_obslugi_seek)).setProgress(1);
		click(R.id.zamowienie_button_opcje_ok);
		assertEquals(s(R.string.zamowienie_static_standard_obslugi) + " Komfort", text(R.id.zamowienie_dodatkowe_opcje_textview));
		Map<Integer, String> request = order();
		assertEquals(Integer.toString(0x200000), request.get(940)); // level 2 in bits 20-21
		// With the van count switched off by the standard, field 941 is left out of the request
		// altogether.
		assertNull(request.get(941));

		// Reopening the panel after a sent order shows that the confirmed standard outlives the
		// order.
		click(R.id.zamowienie_dodatkowe_opcje_layout);
		assertEquals(View.VISIBLE, view(R.id.zamowienie_opcja_standard_obslugi_seek).getVisibility()); // kept
		click(R.id.zamowienie_opcja_voucher);
		type(R.id.zamowienie_uwagi_editText, "Uwagi");
		// Cancel drops the voucher tick, the typed notes and the standard confirmed earlier, so
		// the summary shows the no-options text and field 940 becomes 0.
		click(R.id.zamowienie_button_anuluj);
		assertEquals(s(R.string.zamowienie_static_opcje_brak), text(R.id.zamowienie_dodatkowe_opcje_textview));
		request = order();
		assertEquals("0", request.get(940));
		// Empty notes are still sent, as an empty field 930, while the van count is dropped
		// entirely.
		assertEquals("", request.get(930));
		assertNull(request.get(941));
	}
}
