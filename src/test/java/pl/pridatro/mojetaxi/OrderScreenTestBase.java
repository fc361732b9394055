package pl.pridatro.mojetaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue-5 helpers: the order screen driven through its views and dialogs. */
public abstract class OrderScreenTestBase extends AppTestBase {

	/** Moves the looper clock on a second, past the screens' 750 ms double-tap guards. */
	protected static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected View view(int id) {
		idle();
		View v = main.findViewById(id);
		assertNotNull(v);
		return v;
	}

	protected void click(int id) {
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

	protected static AlertDialog dialog() {
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	/** The message line of the latest AlertDialogHelper dialog. */
	protected static String dialogMessage() {
		return ((TextView) dialog().findViewById(R.id.alert_dialog_message)).getText().toString();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * The order button, then Yes in the confirm dialog; waits until the sending is over (its wait
	 * dialog closed) and returns the request the stand-in got, or null.
	 */
	protected Map<Integer, String> order() throws InterruptedException {
		int before = dispatch.getRequestCount();
		click(R.id.zamowienie_button_zamow);
		press(DialogInterface.BUTTON_POSITIVE);
		Dialog wait = dialog();
		waitFor(() -> !wait.isShowing());
		return dispatch.getRequestCount() > before ? dispatch.getLastRequest() : null;
	}

	/** Waits for the next CDialogInformacja the app starts (other started activities are skipped). */
	protected static Intent information() throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> { // (waitFor asks once more at its end: found stays found)
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && CDialogInformacja.class.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	protected static String message(Intent information) {
		return String.valueOf(information.getCharSequenceExtra(AppConfig.messageKey));
	}
}
