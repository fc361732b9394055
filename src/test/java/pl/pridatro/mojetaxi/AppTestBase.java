/*
 * Base class for the app tests: each test gets fresh dispatch and config servers on free ports,
 * and MainActivity is launched through Robolectric's controller. launchPastSplash answers the
 * splash, sets the login fields and waits on the shared ActivationCode statics until the
 * downloaded config has filled in server 0 and the port. waitFor drives the main looper while
 * polling, since results from background threads reach the UI only when it runs.
 */
package pl.pridatro.mojetaxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import standin.ConfigServer;
import standin.DispatchServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the dispatch and config stand-ins on 127.0.0.1, points the config address at them and
 * launches MainActivity as Android would. {@link #passSplash()} begins behind the access check:
 * Robolectric hands MainActivity the splash's RESULT_OK. Each test class runs in its own JVM
 * (surefire reuseForks=false), so static state only carries between methods of one class.
 */
public abstract class AppTestBase {
	protected DispatchServer dispatch;
	protected ConfigServer config;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void startStandIns() throws Exception {
		dispatch = new DispatchServer();
		config = new ConfigServer();
		// start(0) takes a free port, and the config the server serves names the dispatch server's
		// port.
		config.setConfig(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.start(0)));
		// The app fetches its config from this base URL, so it reaches the local config server.
		AppConfig.baseUrl = "http://127.0.0.1:" + config.start(0);
		// The flag is static and carries between test methods of one class, so it is reset to make
		// each launch a first start.
		MainActivity.isAppStarted = false;
	}

	@After
	public void stopStandIns() {
		// The controller is null when a test never launched the activity.
		if (controller != null)
			controller.pause().stop().destroy();
		config.stop();
		dispatch.stop();
	}

	/** Launches MainActivity; the splash it starts for its result is left waiting. */
	protected MainActivity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start and resume, as a launcher start would.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		return main;
	}

	/** Launches MainActivity, answers its splash with RESULT_OK and waits for the remote config. */
	protected MainActivity launchPastSplash() throws Exception {
		launch();
		ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		// RESULT_OK stands for a splash that accepted the access code.
		shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
		// the login that a valid access code would have set (the code itself stays unmade)
		AppConfig.host = "500100200";
		AppConfig.sessionToken = "token";
		// The config arrives on another thread, so this waits until it has set server 0 and the
		// dispatch port.
		waitFor(() -> "127.0.0.1".equals(new ActivationCode().getHost(0)) && new ActivationCode().getPort() == dispatch.getPort());
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 seconds; idling inside the loop lets posted UI work run.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more, so a test fails with this message instead of going
		// on.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Moves the looper clock on a second, past the screens' 750 ms double-tap guards. */
	protected static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static Dialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	protected static AlertDialog dialog() {
		idle();
		// Idling first lets a dialog posted to the looper be shown before the lookup.
		return (AlertDialog) latestDialog();
	}

	/** The message line of an AlertDialogHelper dialog. */
	protected static String dialogMessage(Dialog d) {
		return ((TextView) d.findViewById(R.id.alert_dialog_message)).getText().toString();
	}

	/** Presses a button of the AlertDialog shown last. */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Waits until the app starts an activity of this class (others on the way are skipped). */
	protected static Intent waitForStarted(Class<?> activity) throws InterruptedException {
		// A one-slot array gives the lambda a result it can write.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Each started intent read here is taken off the queue, so the ones that are skipped
			// are gone for later checks.
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for the app to start a CDialogInformacja and returns its message. */
	protected static String waitForInformation() throws InterruptedException {
		return String.valueOf(waitForStarted(CDialogInformacja.class).getCharSequenceExtra(AppConfig.messageKey));
	}
}
