/*
 * Checks the main screen behind the splash. Each tab swaps the fragment in miejsce_na_fragment and
 * recolours the labels. Back asks before finishing, and a device with no id gets a dialog that
 * ends the activity. Dialog buttons are pressed through SplashTest.click. Every tab check inspects
 * all four tabs, so a highlight left on the wrong tab also fails.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen behind the splash: the four menu tabs, Back, and the no-SIM check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	@Test
	public void eachTabOpensItsScreenAndIsHighlighted() throws Exception {
		launchPastSplash();
		// the splash's OK opens a new order
		assertTab(OrderAddressFragment.class, R.id.main_menu_zamow);
		tab(R.id.main_menu_sledz, EmptyMapFragment.class);
		tab(R.id.main_menu_historia, EmptyHistoryFragment.class);
		tab(R.id.main_menu_ustawienia, SettingsFragment.class);
		// The sequence ends on zamow again, so switching back from another tab is checked as well
		// as the first display.
		tab(R.id.main_menu_zamow, OrderAddressFragment.class);
	}

	@Test
	public void backShowsExitQuestionAndYesShutsDown() throws Exception {
		launchPastSplash();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		android.support.v7.app.AlertDialog exit = dialog();
		assertEquals(main.getString(R.string.main_czy_zakonczyc_program), dialogMessage(exit));
		// The question alone must not start finishing the activity.
		assertFalse(main.isFinishing());
		SplashTest.click(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Yes also clears the static MainActivity.isAppStarted flag.
		assertFalse(MainActivity.isAppStarted);
	}

	@Test
	public void deviceWithoutIdShowsNoSimDialog() throws Exception {
		// The phone-state permission is granted before launch so that the device id is actually
		// read. The shadow then returns a null id, which is what brings up the no-SIM dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(null);
		launchPastSplash();
		android.support.v7.app.AlertDialog noSim = dialog();
		assertEquals(main.getString(R.string.main_brak_karty_sim), dialogMessage(noSim));
		SplashTest.click(noSim, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	private void tab(int tabId, Class<?> screen) {
		main.findViewById(tabId).performClick();
		// idle runs the pending fragment transaction before the check.
		idle();
		assertTab(screen, tabId);
	}

	private void assertTab(Class<?> screen, int tabId) {
		assertEquals(screen, main.getSupportFragmentManager().findFragmentById(R.id.miejsce_na_fragment).getClass());
		// Each pair is a tab view and its description label.
		int[][] tabs = { { R.id.main_menu_zamow, R.id.main_menu_zamow_opis }, { R.id.main_menu_sledz, R.id.main_menu_sledz_opis },
				{ R.id.main_menu_historia, R.id.main_menu_historia_opis }, { R.id.main_menu_ustawienia, R.id.main_menu_ustawienia_opis } };
		for (int[] t : tabs) {
			boolean active = t[0] == tabId;
			// The active tab's label is in color3 and the others in color2. The active tab is also
			// made unclickable, so tapping it again does nothing, while the other three stay
			// clickable.
			assertEquals(ContextCompat.getColor(main, active ? R.color.color3 : R.color.color2),
					((TextView) main.findViewById(t[1])).getCurrentTextColor());
			assertEquals(!active, main.findViewById(t[0]).isClickable());
		}
	}
}
