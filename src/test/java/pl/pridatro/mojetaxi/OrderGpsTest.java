/*
 * Covers the GPS path of the order screen. The GPS button first asks for fine location, and
 * granting it shows the GPS panel. Simulated fixes drive the status line, and an order sends
 * coordinates in fields 917 and 918 in place of city and street. The second test checks that a
 * missing, stale or coarse fix is refused before sending. Fixes go to MainActivity.locationManager
 * through its shadow, and the main looper clock is moved by hand to age them.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderGpsTest extends OrderScreenTestBase {

	/** The order screen, its looper clock moved on so that "no fix yet" reads as an old fix, as on a device. */
	private void orderScreen() throws Exception {
		launchPastSplash();
		// lastFixMillis is static in AppConfig, so it is reset to drop any fix kept from an
		// earlier test.
		AppConfig.lastFixMillis = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static void fix(double lat, double lon, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Both timestamps are taken at this moment, so the fix is fresh when it is delivered.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(MainActivity.locationManager).simulateLocation(location);
		// idle hands the simulated fix to the app's listener.
		idle();
	}

	/** As the server reads it: a dot, whatever the device's locale (the app's Polish gives a comma). */
	private static String coordinate(double value) {
		// Seven decimals with a dot, so 53.4285 gives "53.4285000".
		return String.format(Locale.US, "%.7f", value);
	}

	@Test
	public void gpsOrderSendsCoordinatesInsteadOfTheAddress() throws Exception {
		orderScreen();
		type(R.id.zamowienie_ulica_editText, "Wojska Polskiego");
		click(R.id.zamowienie_button_gps); // no permission yet: it is asked for
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, asked.requestedPermissions);
		// The GPS panel stays hidden until the permission is granted.
		assertEquals(View.GONE, view(R.id.zamowienie_gps_layout).getVisibility());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted first, so the app's check passes when the result is handed
		// back by calling the callback directly.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertEquals(View.VISIBLE, view(R.id.zamowienie_gps_layout).getVisibility());
		// Before any fix the status line reads zamowienie_gps_info_off.
		assertEquals(main.getString(R.string.zamowienie_gps_info_off), text(R.id.zamowienie_gps_textView));

		fix(53.4285, 14.5528, 5f);
		later(); // the status line's next tick
		assertEquals(main.getString(R.string.zamowienie_gps_info_ok), text(R.id.zamowienie_gps_textView));
		Map<Integer, String> request = order();
		// Field 910 becomes "1", and the city and street fields are left out of the request.
		assertEquals("1", request.get(910));
		assertNull(request.get(911));
		assertNull(request.get(912));
		// 917 and 918 carry AppConfig.gpsLat and gpsLng as MainActivity's listener fills them
		assertEquals(coordinate(AppConfig.gpsLat), request.get(917));
		assertEquals(coordinate(AppConfig.gpsLng), request.get(918));
		// Comparing as a set checks that both coordinates arrive, whichever of the two fields
		// holds latitude.
		assertEquals(new HashSet<>(Arrays.asList(coordinate(53.4285), coordinate(14.5528))),
				new HashSet<>(Arrays.asList(request.get(917), request.get(918))));
		waitForStarted(CDialogInformacja.class);
		IdNameList entry = OrderHistory.orders.get(0).toHistoryEntry();
		// For a GPS order the history entry's address row shows dane_gps.
		assertEquals(main.getString(R.string.dane_gps), entry.getValue(entry.indexOfId(20)));
	}

	@Test
	public void onlyAFreshAndAccurateFixIsAccepted() throws Exception {
		orderScreen();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		click(R.id.zamowienie_button_gps);
		click(R.id.zamowienie_button_zamow); // no fix at all
		assertEquals(main.getString(R.string.zamowienie_nie_mozna_przekazac) + main.getString(R.string.zamowienie_brak_gps),
				dialogMessage(dialog()));
		fix(53.4285, 14.5528, 5f);
		// Four seconds of looper time are enough for the fix to count as stale, and the line goes
		// back to off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the fix grows old
		assertEquals(main.getString(R.string.zamowienie_gps_info_off), text(R.id.zamowienie_gps_textView));
		click(R.id.zamowienie_button_zamow);
		assertEquals(main.getString(R.string.zamowienie_nie_mozna_przekazac) + main.getString(R.string.zamowienie_brak_gps),
				dialogMessage(dialog()));
		fix(53.4285, 14.5528, 50f); // fresh, but 50 m against the 12 m required
		later();
		assertEquals(main.getString(R.string.zamowienie_gps_info_err), text(R.id.zamowienie_gps_textView));
		click(R.id.zamowienie_button_zamow);
		// The message fills zamowienie_gps_wymagana_dokladnosc with the required accuracy 12 and
		// the measured 50.
		assertEquals(main.getString(R.string.zamowienie_nie_mozna_przekazac)
				+ String.format(main.getString(R.string.zamowienie_gps_wymagana_dokladnosc), 12, 50), dialogMessage(dialog()));
		later();
		// None of the three refusals sent a request.
		assertEquals(0, dispatch.getRequestCount());
	}
}
