/*
 * Exercises saved places. It covers the screen that edits them, reached from the order screen's
 * home icon or from settings, and how an edit is stored in the shared preferences and AppConfig.
 * It also checks how a set place fills the order's town and street. shown() returns whichever
 * fragment is in the main container, and menuPanel() gives the visibility of the bottom menu,
 * which the places screen hides.
 */
package pl.pridatro.mojetaxi;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest extends OrderScreenTestBase {

	private Fragment shown() {
		// Idling first applies a fragment transaction that was just committed.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.miejsce_na_fragment);
	}

	private int menuPanel() {
		// The parent of the order menu item is the whole menu panel.
		return ((View) view(R.id.main_menu_zamow).getParent()).getVisibility();
	}

	/** Taps a row of the places screen and answers its dialog: the two texts, then the button. */
	private void edit(int row, String place, String address, int button) {
		click(row);
		// A null place leaves the dialog's texts as they are, for buttons such as removal that
		// need none.
		if (place != null) {
			((EditText) dialog().findViewById(R.id.alert_dialog_get_text)).setText(place);
			((EditText) dialog().findViewById(R.id.alert_dialog_get_text_w2)).setText(address);
		}
		press(button);
	}

	@Test
	public void aSavedPlaceFillsTheOrderFields() throws Exception {
		launchPastSplash();
		click(R.id.zamowienie_imageView_dom); // not set yet: the places screen opens
		assertTrue(shown() instanceof CDialogTwojeMiejsca);
		assertEquals(View.GONE, menuPanel());
		assertEquals(main.getString(R.string.twoje_miejsca_nieustalone), text(R.id.twoje_miejsce_dom_miejscowosc));
		// The town is trimmed before it is shown.
		edit(R.id.twoje_miejsca_dom, " Szczecin ", "Jasna 5", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Szczecin", text(R.id.twoje_miejsce_dom_miejscowosc));
		assertEquals("Jasna 5", text(R.id.twoje_miejsce_dom_ulica));

		click(R.id.button_wyjscie);
		assertTrue(shown() instanceof OrderAddressFragment);
		assertEquals(View.VISIBLE, menuPanel());
		// Once the home place is set, the same icon fills the fields instead of opening the places
		// screen.
		click(R.id.zamowienie_imageView_dom);
		assertEquals("Szczecin", text(R.id.zamowienie_miejscowosc_editText));
		assertEquals("Jasna 5", text(R.id.zamowienie_ulica_editText));
		// The filled street is what the order sends in field 912.
		assertEquals("Jasna 5", order().get(912));
	}

	@Test
	public void placesAreChangedRemovedAndKeptFromSettings() throws Exception {
		launchPastSplash();
		click(R.id.main_menu_ustawienia);
		((PreferenceFragmentCompat) shown()).findPreference(main.getString(R.string.prefs_key_twoje_miejsca)).performClick();
		assertTrue(shown() instanceof CDialogTwojeMiejsca);
		edit(R.id.twoje_miejsca_praca, "Police", "Fabryczna 1", DialogInterface.BUTTON_POSITIVE);
		// Editing a place that is already set replaces both of its texts.
		edit(R.id.twoje_miejsca_praca, "Szczecin", "Dworcowa 2", DialogInterface.BUTTON_POSITIVE); // changed
		assertEquals("Dworcowa 2", text(R.id.twoje_miejsce_praca_ulica));
		SavedPlace stored = new SavedPlace();
		// Index 2 is the slot behind the work row, as the KEY_TWOJE_MIEJSCE_ON_2 check below also
		// shows.
		stored.setIndex(2); // read back from the shared preferences
		assertTrue(stored.enabled);
		assertEquals("Szczecin", stored.place);
		assertEquals("Dworcowa 2", stored.address);

		edit(R.id.twoje_miejsca_praca, null, null, DialogInterface.BUTTON_NEUTRAL); // removed
		assertEquals(main.getString(R.string.twoje_miejsca_nieustalone), text(R.id.twoje_miejsce_praca_miejscowosc));
		// The default true makes this check fail unless removal really wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("KEY_TWOJE_MIEJSCE_ON_2", true));
		edit(R.id.twoje_miejsca_ulubione, " ", "", DialogInterface.BUTTON_POSITIVE); // blank: stays unset
		assertFalse(AppConfig.slotThree.enabled);
		click(R.id.twoje_miejsca_praca); // an unset place offers no removal
		// The removal button is hidden once the slot holds no place.
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		press(DialogInterface.BUTTON_NEGATIVE);

		click(R.id.button_wyjscie); // back where it was opened from
		assertTrue(shown() instanceof SettingsFragment);
	}
}
