/*
 * Checks what the config file served at start changes: operator phones, the dispatch hosts, port
 * and SMS number held by ActivationCode, the shown order options, vehicles and service standards,
 * and the app on/off switch. A file that fails to parse must leave every earlier value alone.
 * AppConfig and the values behind ActivationCode outlive a test method, so @Before first resets
 * them to known values.
 */
package pl.pridatro.mojetaxi;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The remote config that MainActivity downloads from the config stand-in at start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends AppTestBase {

	@Before
	public void clearEarlierConfig() {
		// static state carries between the methods of this class
		AppConfig.configXml.setLength(0);
		ActivationCode code = new ActivationCode();
		code.setServerIp(2, "");
		code.setPort(0);
		code.setValue(1);
	}

	@Test
	public void servedFileChangesPhonesServersOptionsAndVans() throws Exception {
		launchPastSplash();
		// Two vehicles show that the config has been applied; the assertions below wait for that.
		waitFor(() -> AppConfig.vehicles.getSize() == 2);
		assertEquals(Arrays.asList("operator|Stacjonarny|+48 100 200 301", "operator|Komórkowy|+48 500 200 302",
				"operator|Stacjonarny|+48 100 200 303"), AppConfig.operatorPhones);
		ActivationCode code = new ActivationCode();
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1", "127.0.0.1"),
				Arrays.asList(code.getHost(0), code.getHost(1), code.getHost(2)));
		// The port must be the one the dispatch server listens on, which sampleConfig wrote into
		// the file.
		assertEquals(dispatch.getPort(), code.getPort());
		assertEquals("+48500200399", code.getSavedCode());
		assertEquals(4, AppConfig.vehicles.getMaxPassengers(0));
		assertEquals(8, AppConfig.vehicles.getMaxPassengers(1));
		assertEquals("Van do 8 osób", AppConfig.vehicles.getVehicle(1).getName("pl"));
		assertEquals(2, AppConfig.serviceStandards.getSize());
		// the options screen shows the served options, the van and standard rows and extra_a's title
		main.showOrderOptions();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.zamowienie_opcja_klimatyzacja).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.zamowienie_opcja_platnosc_karta).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.zamowienie_opcja_liczba_pasazerow).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.zamowienie_opcja_standard_obslugi).getVisibility());
		assertEquals("Samochód 6-cio osobowy", ((TextView) main.findViewById(R.id.zamowienie_opcja_extra_a_opis)).getText().toString());
	}

	@Test
	public void malformedFileChangesNothing() throws Exception {
		// the right lines, but not in the file's encoding
		config.setRawBody(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.getPort()).replace("APP_ON_OFF=1", "APP_ON_OFF=0"));
		launch();
		waitFor(() -> config.getRequestCount() >= 1);
		main.serverSession.fetchRemoteConfig(); // the same download, run to its end here
		ActivationCode code = new ActivationCode();
		assertEquals(4, AppConfig.operatorPhones.size());
		assertNotEquals("127.0.0.1", code.getHost(0));
		assertEquals("", code.getHost(2));
		assertEquals(0, code.getPort());
		assertNotEquals("+48500200399", code.getSavedCode());
		// APP_ON_OFF was set to 0 in the file, so a status still at 1 shows that line was ignored
		// too.
		assertEquals(1, code.getStatus());
		// The shown options keep their full default list, extra_a included.
		assertEquals("karty|psy|kombi|bagaznik|fotelik|voucher|extra_a", AppConfig.shownOptions.toString());
		assertEquals(0, AppConfig.vehicles.getSize());
	}

	@Test
	public void appOffStopsAnOrderWithMainAppOff() throws Exception {
		config.setConfig(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.getPort()).replace("APP_ON_OFF=1", "APP_ON_OFF=0"));
		launchPastSplash();
		// Status 0 is how the off switch shows up in ActivationCode; idling one more second lets
		// work posted after it run before the click.
		waitFor(() -> new ActivationCode().getStatus() == 0);
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int requests = dispatch.getRequestCount();
		main.findViewById(R.id.zamowienie_button_zamow).performClick();
		assertEquals(main.getString(R.string.main_app_off), dialogMessage(dialog()));
		// The order is stopped in the app, so the dispatch server's request count stays the same.
		assertEquals(requests, dispatch.getRequestCount());
	}
}
