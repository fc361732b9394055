/*
 * Checks one poll cycle end to end. MainActivity starts Service_ncax, and an order placed through
 * the screen is then assigned a taxi on DispatchServer. Running the service must carry the new
 * status, taxi number and info into OrderHistory and SQLite, open a CDialogInformacja, refresh the
 * open history list and vibrate. Destroying the service must stop its requests.
 */
package pl.pridatro.mojetaxi;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusPollTest extends OrderFlowTestBase {

	@Test
	public void pollBringsTheDispatchersStatusIntoListAndSqlite() throws Exception {
		launchPastSplash();
		Intent started = shadowOf(main).getNextStartedService();
		// The recorded intent is kept and passed to buildService, so the service runs with exactly
		// what MainActivity sent.
		assertEquals(Service_ncax.class.getName(), started.getComponent().getClassName());
		String uuid = placeOrder("Wały Chrobrego", "1", "Szczecin");
		dispatch.assignTaxi(uuid, "12", 53.4286, 14.5636);
		dispatch.setInfo(uuid, "srebrna skoda");

		main.findViewById(R.id.main_menu_historia).performClick();
		HistoryFragment history = (HistoryFragment) shownFragment();

		ServiceController<Service_ncax> service = Robolectric.buildService(Service_ncax.class, started).create()
				.startCommand(0, 1);
		assertEquals(1340, shadowOf(service.get()).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		service.startCommand(0, 2); // MainActivity starts it again with each onCreate: one timer stays

		waitFor(() -> OrderHistory.findOrderByUuid(uuid).status == DispatchServer.ASSIGNED);
		// The status is stored as column text: ASSIGNED, 10000, reads back as "10000".
		assertEquals("10000", storedColumn(uuid, "status"));
		assertEquals("12", storedColumn(uuid, "nc_taxi_nr"));
		assertEquals("srebrna skoda", storedColumn(uuid, "nc_info"));
		// the status message, shown as CDialogInformacja renders it
		CDialogInformacja message = Robolectric.buildActivity(CDialogInformacja.class, waitForStarted(CDialogInformacja.class))
				.setup().get();
		String details = ((TextView) message.findViewById(R.id.informacja_details)).getText().toString();
		// The details text must be rendered, so no raw <font markup of the status may remain in
		// it.
		assertTrue(details, details.contains(main.getString(R.string.zlecenie_status_oczekuje)) && !details.contains("<font"));
		assertTrue(details, details.contains(main.getString(R.string.historia_zlecenie_taxi_nr) + ": 12"));
		// SA_NOWE_STATUSY refreshes the open history list, with the alarm the settings allow
		waitFor(() -> ((IdNameList) history.getListAdapter().getItem(0)).getValue(2).contains(
				main.getString(R.string.zlecenie_status_oczekuje)));
		// The vibrator shadow keeps the duration of the last vibrate call, here 1500 ms.
		assertEquals(1500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		service.destroy();
		// The request count is read after destroy and again 2.5 s later; an unchanged count shows
		// that polling stopped with the service.
		int requests = dispatch.getRequestCount();
		Thread.sleep(2500);
		assertEquals(requests, dispatch.getRequestCount());
	}
}
