/*
 * Drives the rating prompt through MainActivity's Back key. The tests fill the static
 * OrderHistory.orders directly and read AppConfig's rateAppKey and rateAppTimeKey preferences
 * after each button. back() shows which dialog Back opened, so each step checks whether the prompt
 * or the exit question came up.
 */
package pl.pridatro.mojetaxi;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app-rating prompt that Back shows (MainActivity.showRatingDialog). */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest extends AppTestBase {

	@Test
	public void promptShowsAfterThreePickedUpOrdersAndNeverStopsIt() throws Exception {
		launchPastSplash();
		addOrder(10100);
		addOrder(10100);
		// Status 2 is not counted, so only two orders qualify and Back asks to exit instead.
		addOrder(2);
		assertEquals(R.string.main_czy_zakonczyc_program, back());
		addOrder(10100);
		assertEquals(R.string.ocen_aplikacje_opis, back());
		// The neutral button stores 3, after which Back only ever asks to exit.
		dialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(3, AppConfig.getIntPref(AppConfig.rateAppKey, 0));
		assertEquals(R.string.main_czy_zakonczyc_program, back());
	}

	@Test
	public void laterWaitsTwentyOneDaysAndOkRatesAndOpensTheStore() throws Exception {
		launchPastSplash();
		for (int i = 0; i < 3; i++)
			addOrder(10100);
		assertEquals(R.string.ocen_aplikacje_opis, back());
		dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, AppConfig.getIntPref(AppConfig.rateAppKey, 0));
		long remindAt = AppConfig.getLongPref(AppConfig.rateAppTimeKey, 0);
		// Allows a minute of slack for the time between the click and this read.
		assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(21), remindAt, 60000);
		assertEquals(R.string.main_czy_zakonczyc_program, back());

		// the 21 days have passed
		AppConfig.setLongPref(AppConfig.rateAppTimeKey, System.currentTimeMillis() - 1000);
		assertEquals(R.string.ocen_aplikacje_opis, back());
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, AppConfig.getIntPref(AppConfig.rateAppKey, 0));
		// The positive button stores 1 and starts a VIEW intent for the app's store page.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
		assertEquals(R.string.main_czy_zakonczyc_program, back());
	}

	private static void addOrder(int status) {
		TaxiOrder order = new TaxiOrder();
		order.status = status;
		// Orders go straight into the static list, with no server involved.
		OrderHistory.orders.add(order);
	}

	/** Presses Back and tells which question the dialog it opened asks (its message's string id). */
	private int back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString();
		// The message text is compared with both strings, because the dialog gives no id of its
		// own.
		for (int id : new int[] {R.string.main_czy_zakonczyc_program, R.string.ocen_aplikacje_opis})
			if (main.getString(id).equals(message))
				return id;
		// 0 means the dialog asked neither question.
		return 0;
	}
}
