/*
 * Exercises the arrival-time panel: choosing today or tomorrow and a time relative to now, refusal
 * of a time too close, wrap-around of hour and minute, and filtering of typed digits. It also
 * checks how a scheduled time reaches the summary and fields 920 to 924 of the sent request. Times
 * come from the real clock on every run, so pick() chooses the day button from the computed time
 * rather than assuming it is still today.
 */
package pl.pridatro.mojetaxi;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderTimeTest extends OrderScreenTestBase {

	private void timeScreen() throws Exception {
		launchPastSplash();
		type(R.id.zamowienie_ulica_editText, "Wojska Polskiego");
		click(R.id.zamowienie_termin_przyjazdu_layout);
	}

	private static boolean isToday(Calendar at) {
		// Only the day of the year is compared, against the clock at the moment of the call.
		return at.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/** The order screen's day word for that time. */
	private String day(Calendar at) {
		return main.getString(isToday(at) ? R.string.zamowienie_static_termin_przyjazdu_taksowki_dzis
				: R.string.zamowienie_static_termin_przyjazdu_taksowki_jutro);
	}

	/** Sets today or tomorrow, the hour and the minute of now + minutes; returns that time. */
	private Calendar pick(int minutes) {
		Calendar at = Calendar.getInstance();
		// Adding minutes may cross midnight, which is why the day button is chosen from the
		// shifted time; for example 23:55 + 20 gives 00:15 and the tomorrow button.
		at.add(Calendar.MINUTE, minutes);
		click(isToday(at) ? R.id.zamowienie_button_dzis : R.id.zamowienie_button_jutro);
		// Zero padding to two digits gives the form the fields show, for example 7 becomes "07".
		type(R.id.termin_godzina_editText, String.format("%02d", at.get(Calendar.HOUR_OF_DAY)));
		type(R.id.termin_minuta_editText, String.format("%02d", at.get(Calendar.MINUTE)));
		return at;
	}

	@Test
	public void tenMinutesAheadIsRefusedAndTwentyIsKept() throws Exception {
		timeScreen();
		pick(10);
		click(R.id.zamowienie_button_termin_ok);
		// Ten minutes ahead is below the 15 minutes the refusal message is formatted with, and the
		// order stays unscheduled.
		assertEquals(String.format(main.getString(R.string.zamowienie_termin_przyjazdu_taksowki_zbyt_bliski), 15), dialogMessage(dialog()));
		assertFalse(main.getOrder().scheduled);
		press(DialogInterface.BUTTON_POSITIVE);

		Calendar at = pick(20);
		click(R.id.zamowienie_button_termin_ok);
		// The format has no seconds, so the assertion holds whenever within the minute the test
		// runs.
		assertEquals(day(at) + new SimpleDateFormat(" (dd-MM-yyyy), HH:mm").format(at.getTime()), text(R.id.zamowienie_termin_przyjazdu_textview));
		Map<Integer, String> request = order();
		assertEquals(Integer.toString(at.get(Calendar.YEAR)), request.get(920));
		// Calendar months count from 0, so the request's month field is one higher; January is
		// sent as 1.
		assertEquals(Integer.toString(at.get(Calendar.MONTH) + 1), request.get(921));
		assertEquals(Integer.toString(at.get(Calendar.DAY_OF_MONTH)), request.get(922));
		assertEquals(Integer.toString(at.get(Calendar.HOUR_OF_DAY)), request.get(923));
		assertEquals(Integer.toString(at.get(Calendar.MINUTE)), request.get(924));
	}

	@Test
	public void plusMinusAndTypedDigitsStayInRangeAndCancelClears() throws Exception {
		timeScreen();
		// Hour 23 plus one wraps to 00 and back again, and minute 00 minus one wraps to 59, so the
		// buttons stay within 0-23 and 0-59.
		type(R.id.termin_godzina_editText, "23");
		click(R.id.termin_godzina_plus_layout);
		assertEquals("00", text(R.id.termin_godzina_editText));
		click(R.id.termin_godzina_minus_layout);
		assertEquals("23", text(R.id.termin_godzina_editText));
		type(R.id.termin_minuta_editText, "00");
		click(R.id.termin_minuta_minus_layout);
		assertEquals("59", text(R.id.termin_minuta_editText));
		click(R.id.termin_minuta_plus_layout);
		assertEquals("00", text(R.id.termin_minuta_editText));
		EditText hour = (EditText) view(R.id.termin_godzina_editText);
		hour.setText("2");
		hour.append("5"); // 25: refused
		assertEquals("2", text(R.id.termin_godzina_editText));
		// Appending 1 gives 21, which is kept; "5" alone would be a valid digit, so the filter
		// judges the whole resulting value.
		hour.append("1");
		assertEquals("21", text(R.id.termin_godzina_editText));

		Calendar at = pick(30);
		click(R.id.zamowienie_button_termin_ok);
		assertTrue(main.getOrder().scheduled);
		assertTrue(text(R.id.zamowienie_termin_przyjazdu_textview).startsWith(day(at)));
		click(R.id.zamowienie_termin_przyjazdu_layout);
		assertTrue(text(R.id.termin_opis_textView).startsWith(day(at))); // reopened on the same day
		// Cancel drops the scheduled time, so the summary goes back to the now text and the
		// request carries no field 920.
		click(R.id.zamowienie_termin_button_anuluj);
		assertEquals(main.getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_teraz), text(R.id.zamowienie_termin_przyjazdu_textview));
		Map<Integer, String> request = order();
		assertNull(request.get(920));
		assertEquals(main.getString(R.string.zamowienie_przekazane), waitForInformation()); // and it lands in history
		// The newest history entry holds the uuid the order sent in field 906.
		assertEquals(request.get(906), OrderHistory.orders.get(0).uuid);
	}
}
