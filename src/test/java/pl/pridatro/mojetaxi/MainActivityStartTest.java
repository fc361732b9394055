/*
 * Launches MainActivity once and checks two things: the splash is started for a result straight
 * away, and the four menu descriptions show their string resources.
 */
package pl.pridatro.mojetaxi;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

	@Test
	public void startsWithMenuAndOpensSplash() {
		// Plain launch does not pass the splash, so its request is still the next started activity
		// recorded on the shadow.
		launch();
		assertEquals(CDialogSplash.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(main.getString(R.string.main_menu_zamow), text(R.id.main_menu_zamow_opis));
		assertEquals(main.getString(R.string.main_menu_sledz), text(R.id.main_menu_sledz_opis));
		assertEquals(main.getString(R.string.main_menu_historia), text(R.id.main_menu_historia_opis));
		assertEquals(main.getString(R.string.main_menu_ustawienia), text(R.id.main_menu_ustawienia_opis));
	}

	/**
	 * Reads the text of the main screen's TextView with this id.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
