/*
 * Thin helpers that route every view lookup and click through the main looper, so a test reads
 * views only after posted work has run. order() sends the current order and returns what the
 * dispatch server recorded for it.
 */
package pl.pridatro.mojetaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertNotNull;

/** Issue-5 helpers: the order screen driven through its views and dialogs. */
public abstract class OrderScreenTestBase extends AppTestBase {

	protected View view(int id) {
		idle();
		View v = main.findViewById(id);
		assertNotNull(v);
		return v;
	}

	protected void click(int id) {
		// The click is bracketed by later() and idle(), so work the click posts has run before the
		// caller reads the screen.
		later();
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * The order button, then Yes in the confirm dialog; waits until the sending is over (its wait
	 * dialog closed) and returns the request the stand-in got, or null.
	 */
	protected Map<Integer, String> order() throws InterruptedException {
		// Counting requests before the click tells a new request apart from the previous order's;
		// if no new request arrives the method returns null.
		int before = dispatch.getRequestCount();
		click(R.id.zamowienie_button_zamow);
		press(DialogInterface.BUTTON_POSITIVE);
		Dialog wait = dialog();
		// The wait dialog closing marks the end of sending, whatever answer came back.
		waitFor(() -> !wait.isShowing());
		return dispatch.getRequestCount() > before ? dispatch.getLastRequest() : null;
	}

	protected static String message(Intent information) {
		return String.valueOf(information.getCharSequenceExtra(AppConfig.messageKey));
	}
}
