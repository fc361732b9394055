/*
 * Tests how the map gets an order's drive time. An order is placed and given a taxi, and a status
 * poll tells the history about it. The Service_direction requests the app starts are then run by
 * hand, and the JEST_NOWE_DIRECTION broadcast each run sends is read back. The same service object
 * can be reused to show that it keeps no place from one request to the next.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest extends OrderFlowTestBase {

	/** An order on its way whose taxi waits at Jasne Błonia, known to the list through a poll. */
	private String orderOnTheWay(String street, String house) throws Exception {
		launchPastSplash();
		String uuid = placeOrder(street, house, "Szczecin");
		// The taxi's position goes to the dispatch server, which reports it on the next poll.
		dispatch.assignTaxi(uuid, "12", 53.4447, 14.5309);
		dispatch.startOrder(uuid);
		// Polling directly brings the taxi and the started status into the history without waiting
		// for the app's timer.
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());
		return uuid;
	}

	/** The Service_direction the app started next. */
	private static Intent startedDirections() {
		Intent started;
		// Other services started on the way are skipped until a Service_direction intent is found.
		do
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!Service_direction.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/** Runs the Service_direction the app started, as Android would; returns its broadcast. */
	private static Intent runDirections(Intent started) {
		// A new service is created for each run, so it has no earlier request.
		return runDirections(Robolectric.buildIntentService(Service_direction.class).create().get(), started);
	}

	/** Runs it on a service that may have handled earlier requests, as Android does with queued ones. */
	private static Intent runDirections(Service_direction service, Intent started) {
		service.onHandleIntent(started);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("JEST_NOWE_DIRECTION", last.getAction());
		return last;
	}

	/** Opens the map of an order on its way, with the arrival time shown. */
	private String mapOfOrderOnTheWay(String street, String house) throws Exception {
		// The arrival-time preference must be on before the map opens, or it asks for no route.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(AppConfig.arrivalTimeKey, true).commit();
		String uuid = orderOnTheWay(street, house);
		// The storage permission is granted up front, so opening the map does not stop at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.main_menu_sledz).performClick();
		waitFor(() -> shownFragment() instanceof MapFragment);
		return uuid;
	}

	@Test
	public void mapShowsTheDriveTimeBetweenTwoKnownPlaces() throws Exception {
		String uuid = mapOfOrderOnTheWay("Wały Chrobrego", "1");

		Intent started = startedDirections();
		// the pickup and the target, as the order screen and the poll's 976/977 give them
		assertEquals("Wały Chrobrego 1", started.getStringExtra(ExtraKeys.keyPickupAddr));
		assertEquals("Szczecin", started.getStringExtra(ExtraKeys.keyPickupCity));
		assertEquals("Wały Chrobrego 1", started.getStringExtra(ExtraKeys.keyDropAddr));
		assertEquals("Szczecin", started.getStringExtra(ExtraKeys.keyDropCity));
		Service_direction directions = Robolectric.buildIntentService(Service_direction.class).create().get();
		Intent route = runDirections(directions, started);
		assertEquals(uuid, route.getStringExtra(ExtraKeys.keyUuid2));
		// keyDestY carries the pickup's latitude, and status 1 means the route was found.
		assertEquals(53.4286, route.getDoubleExtra(ExtraKeys.keyDestY, 0), 1e-6);
		assertEquals(1, route.getIntExtra(ExtraKeys.keyStatus2, 0));
		// The distance uses a decimal comma, as written for Polish.
		assertEquals("2,8 km", route.getStringExtra(ExtraKeys.keyDistance));
		assertEquals("6 min.", route.getStringExtra(ExtraKeys.keyDuration));
		idle();
		assertEquals("6 min.", ((TextView) shownFragment().getView().findViewById(R.id.textView_mapa_czas_dojazdu)).getText().toString());
		// the pickup's place is kept: the map, opened again, shows the client marker there
		Fragment first = shownFragment();
		main.findViewById(R.id.main_menu_sledz).performClick();
		waitFor(() -> shownFragment() instanceof MapFragment && shownFragment() != first);
		MapView map = shownFragment().getView().findViewById(R.id.mapa_widok);
		ItemizedIconOverlay<?> markers = (ItemizedIconOverlay<?>) map.getOverlays().get(0);
		// Item 0 is the taxi and item 1 is the client marker, placed at the kept pickup
		// coordinates.
		assertEquals(2, markers.size());
		assertEquals(53.4286, markers.getItem(1).getPoint().getLatitude(), 1e-6);
		assertEquals(14.5636, markers.getItem(1).getPoint().getLongitude(), 1e-6);
		// once the drive time is old, the map asks for a route alone; the same service answers it
		// with no place left from the request before
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.refreshSeconds + 1));
		Fragment second = shownFragment();
		main.findViewById(R.id.main_menu_sledz).performClick();
		waitFor(() -> shownFragment() instanceof MapFragment && shownFragment() != second);
		Intent routeOnly = startedDirections();
		// Function 2 asks for the route alone, with no address to look up.
		assertEquals(2, routeOnly.getIntExtra(ExtraKeys.keyFunction, 0));
		route = runDirections(directions, routeOnly);
		assertEquals(1, route.getIntExtra(ExtraKeys.keyStatus2, 0));
		// No keyDestY comes back, which shows the reused service did not keep the place from the
		// earlier run.
		assertFalse(route.hasExtra(ExtraKeys.keyDestY));
	}

	@Test
	public void unknownAddressGivesStatusZero() throws Exception {
		String uuid = orderOnTheWay("Nieznana", "5");
		// Asks for the route directly, since without the map no request has been started.
		OrderHistory.resolveRoute(uuid, true);
		Intent route = runDirections(startedDirections());
		// The default of -1 shows that status 0 was actually sent.
		assertEquals(0, route.getIntExtra(ExtraKeys.keyStatus2, -1));
		assertEquals("", route.getStringExtra(ExtraKeys.keyDuration));
		assertFalse(route.hasExtra(ExtraKeys.keyDestY));
	}

	@Test
	public void knownPlaceWithoutHouseNumberGetsItsDriveTime() throws Exception {
		// An empty house number still leads to a known place and a drive time.
		mapOfOrderOnTheWay("Brama Portowa", "");
		assertEquals(1, runDirections(startedDirections()).getIntExtra(ExtraKeys.keyStatus2, 0));
		idle();
		assertEquals("5 min.", ((TextView) shownFragment().getView().findViewById(R.id.textView_mapa_czas_dojazdu)).getText().toString());
	}
}
