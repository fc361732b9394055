/*
 * Covers the track tab and the history list's locate item for an order whose taxi is on its way.
 * MapFragment must show the taxi's number, info and position from DispatchServer. Status polls by
 * Service_ncax must bring the order's end to the map as a dialog, shown only once. Without such an
 * order the tab opens EmptyMapFragment, and a blocked or not-enabled service shows its message
 * instead of the map.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends OrderFlowTestBase {

	/** An order whose taxi is on its way, known to the list through a status poll. */
	private String orderOnTheWay() throws Exception {
		launchPastSplash();
		// Robolectric treats every permission as denied until it is granted, so storage access is
		// granted before any screen asks for it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String uuid = placeOrder("Plac Rodła", "8", "Szczecin");
		dispatch.assignTaxi(uuid, "12", 53.4247, 14.5495);
		dispatch.setInfo(uuid, "srebrna skoda");
		dispatch.startOrder(uuid);
		// The poll is sent here directly, not by the service, so OrderHistory already holds the
		// STARTED status when it returns.
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());
		assertEquals(DispatchServer.STARTED, OrderHistory.findOrderByUuid(uuid).status);
		assertEquals(uuid, waitForStarted(CDialogInformacja.class).getStringExtra(ExtraKeys.keyUuid));
		return uuid;
	}

	@Test
	public void trackTabOpensTheMapAndFollowsThePoll() throws Exception {
		String uuid = orderOnTheWay();
		main.findViewById(R.id.main_menu_sledz).performClick();
		waitFor(() -> shownFragment() instanceof MapFragment);
		// Opening the tab asks DispatchServer about this order: field 980 of the last request is
		// its uuid.
		assertEquals(uuid, dispatch.getLastRequest().get(980));
		MapFragment map = (MapFragment) shownFragment();
		assertEquals(main.getString(R.string.mapa_taxi) + " 12", text(map, R.id.textView_mapa_taxi_numer));
		assertEquals("srebrna skoda", text(map, R.id.textView_mapa_taxi_info));
		MapView mapView = map.getView().findViewById(R.id.mapa_widok);
		// The first overlay's first item is the taxi, placed at the position given to assignTaxi.
		OverlayItem taxi = ((ItemizedIconOverlay<?>) mapView.getOverlays().get(0)).getItem(0);
		assertEquals(53.4247, taxi.getPoint().getLatitude(), 1e-6);
		assertEquals(14.5495, taxi.getPoint().getLongitude(), 1e-6);

		// the poll, with the map open, brings the pick-up: the map closes with its dialog
		dispatch.pickUp(uuid);
		ServiceController<Service_ncax> service = Robolectric.buildService(Service_ncax.class).create().startCommand(0, 1);
		try {
			// First a status poll for this order must reach the server; only then must
			// trackedStatus become PICKED_UP with its dialog showing.
			waitFor(() -> dispatch.getLastRequestType() == DispatchServer.STATUS_POLL
					&& uuid.equals(dispatch.getLastRequest().get(980)));
			waitFor(() -> AppConfig.trackedStatus == DispatchServer.PICKED_UP && latestDialog().isShowing());
		} finally {
			// The service is destroyed in finally, so its polling cannot outlive a failed wait and
			// run into the next test.
			service.destroy();
		}
		Dialog finished = latestDialog();
		assertTrue(dialogMessage(finished).startsWith(main.getString(R.string.mapa_obsluga_zakonczona)));
		((android.support.v7.app.AlertDialog) finished).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(shownFragment() instanceof HistoryFragment);
	}

	@Test
	public void historyLocateOpensTheMapWhoseCancelButtonCancels() throws Exception {
		String uuid = orderOnTheWay();
		tapHistoryItem(0);
		chooseMenu(R.string.historia_menu_lokalizuj);
		waitFor(() -> shownFragment() instanceof MapFragment);
		later();
		shownFragment().getView().findViewById(R.id.mapa_button_anuluj).performClick();
		assertEquals(main.getString(R.string.historia_czy_anulowac_zamowienie), dialogMessage(dialog()));
		press(Dialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.historia_zamowienie_zostalo_anulowane), waitForInformation());
		assertEquals(DispatchServer.CANCELLED, dispatch.getStatus(uuid));

		// the polls that follow, kept going by another active order, bring the cancel to the map once
		placeOrder("Brama Portowa", "1", "Szczecin");
		String changed = main.getString(R.string.mapa_status_zlecenia_ulegl_zmianie_koniec)
				+ new TaxiOrder().getStatusName(DispatchServer.CANCELLED);
		ServiceController<Service_ncax> service = Robolectric.buildService(Service_ncax.class).create().startCommand(0, 1);
		try {
			// The service keeps polling. Three more requests after the dialog appeared, followed
			// by idle(), give later polls the chance to show the cancel again, which must not
			// happen.
			waitFor(() -> shownDialogs(changed) == 1);
			int requests = dispatch.getRequestCount();
			waitFor(() -> dispatch.getRequestCount() >= requests + 3);
		} finally {
			service.destroy();
		}
		idle();
		assertEquals(1, shownDialogs(changed));
	}

	/**
	 * Only dialogs that have the alert message view are compared, so dialogMessage is never called
	 * on one without it.
	 */
	private static long shownDialogs(String message) {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.alert_dialog_message) != null && message.equals(dialogMessage(d))).count();
	}

	@Test
	public void noOrderOnTheWayShowsTheEmptyMap() throws Exception {
		launchPastSplash();
		main.findViewById(R.id.main_menu_sledz).performClick();
		assertTrue(shownFragment() instanceof EmptyMapFragment);
	}

	@Test
	public void otherAnswersShowTheirMessageAndAnEndedOrderItsDialog() throws Exception {
		String uuid = orderOnTheWay();
		int[] codes = { DispatchServer.BLOCKED, DispatchServer.NOT_ENABLED };
		int[] messages = { R.string.serwer_odp_usluga_zablokowana, R.string.serwer_odp_usluga_nie_wlaczona };
		for (int i = 0; i < codes.length; i++) {
			dispatch.setServiceAnswer(codes[i]);
			main.findViewById(R.id.main_menu_sledz).performClick();
			assertEquals(main.getString(messages[i]), waitForInformation());
			// Each tap waits until main.busy is false, so the next answer code is fetched by a
			// fresh request.
			waitFor(() -> !main.busy.get());
		}
		// Neither refusal opened the map.
		assertTrue(!(shownFragment() instanceof MapFragment));

		// missed meanwhile: the map opens and closes with its dialog
		dispatch.setServiceAnswer(DispatchServer.OK);
		// Status 10300 is set while no poll runs, so the track tab is the first to see it. The map
		// still opens, shows the end dialog naming that status and leaves the taxi number empty.
		dispatch.setStatus(uuid, 10300);
		main.findViewById(R.id.main_menu_sledz).performClick();
		waitFor(() -> shownFragment() instanceof MapFragment);
		assertEquals(main.getString(R.string.mapa_obsluga_zakonczona) + main.getString(R.string.zlecenie_status_mina),
				dialogMessage(dialog()));
		assertEquals("", text((MapFragment) shownFragment(), R.id.textView_mapa_taxi_numer));
	}

	private static String text(MapFragment map, int id) {
		return ((TextView) map.getView().findViewById(id)).getText().toString();
	}
}
