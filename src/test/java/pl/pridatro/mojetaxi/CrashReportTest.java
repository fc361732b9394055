/*
 * Checks that an uncaught exception is uploaded before being handed on to the default handler that
 * was set before MainActivity installed CrashReporter. A URL handler factory, installable only
 * once per JVM, sends every https connection to the local receiver while recording the requested
 * URL and the thread that opened it. Static fields carry the port and records into that handler
 * across test methods.
 */
package pl.pridatro.mojetaxi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CrashReceiver;

import static org.junit.Assert.*;

/**
 * CrashReporter as MainActivity installs it. The report keeps the URL the code builds: an https
 * handler set here (once per JVM) carries that URL's path to standin.CrashReceiver on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTestBase {
	/**
	 * Static and volatile because the factory's handler, made once per JVM, reads the port of each
	 * test's receiver.
	 */
	private static volatile int receiverPort;
	private static final List<URL> asked = new CopyOnWriteArrayList<>();
	private static volatile Thread senderThread;

	private final CrashReceiver receiver = new CrashReceiver();
	/** The handler that was there before MainActivity installed CrashReporter. */
	private final List<Throwable> earlier = new CopyOnWriteArrayList<>();
	/** How many reports the receiver held when the crash was passed on to that handler. */
	private volatile int reportsWhenPassedOn = -1;

	@Before
	public void routeCrashHost() throws IOException {
		receiverPort = receiver.start(0);
		// URL.setURLStreamHandlerFactory throws an Error when called a second time in a JVM, so a
		// system property marks it as done.
		if (!"routed".equals(System.getProperty("crashTestRouted"))) {
			System.setProperty("crashTestRouted", "routed");
			// Returning null for other protocols keeps their default handlers.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					senderThread = Thread.currentThread();
					asked.add(url);
					// getFile keeps the path and query, so the request reaches the receiver as the
					// app built it.
					return new URL("http", "127.0.0.1", receiverPort, url.getFile()).openConnection();
				}
			});
		}
		// Set before the launch, so CrashReporter finds this handler as the earlier one and passes
		// crashes on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			reportsWhenPassedOn = receiver.getReports().size();
			earlier.add(e);
		});
	}

	@After
	public void stopReceiver() {
		receiver.stop();
	}

	@Test
	public void uncaughtExceptionReachesTheReceiverAndTheEarlierHandler() throws Exception {
		launchPastSplash();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof CrashReporter);
		IllegalStateException crash = new IllegalStateException("crash for the report");
		installed.uncaughtException(Thread.currentThread(), crash);

		assertEquals(List.of(crash), earlier);
		// the earlier handler may end the process, so the report is sent before it runs
		assertEquals(1, reportsWhenPassedOn);
		Map<String, String> report = receiver.waitForReport(15000);
		assertNotNull("no report arrived", report);
		assertEquals("https://www.crashhost.example/nc/crash_log.php", asked.get(asked.size() - 1).toString());
		assertTrue(report.get("raport"), report.get("raport").startsWith("java.lang.IllegalStateException: crash for the report"));
		assertTrue(report.get("raport").contains("at " + CrashReportTest.class.getName() + ".uncaughtExceptionReaches"));
		assertEquals(AppConfig.appName, report.get("licencja"));
		assertEquals(AppConfig.appVersion, report.get("wersja"));
		assertEquals("" + android.os.Build.VERSION.SDK_INT, report.get("api"));
		assertEquals(AppConfig.screenWidth + "x" + AppConfig.screenHeight, report.get("ekran_x") + "x" + report.get("ekran_y"));
	}

	@Test
	public void failedUploadIsDroppedAndTheEarlierHandlerStillRuns() throws Exception {
		launchPastSplash();
		// The socket closes at once, leaving a port with nothing listening, so the upload fails.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			receiverPort = closed.getLocalPort();
		}
		int before = asked.size();
		RuntimeException crash = new RuntimeException("no receiver");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// Waits until the upload thread has asked for its URL, which sets senderThread.
		waitFor(() -> asked.size() > before);
		// Joining proves the upload thread ends after the failure instead of hanging.
		senderThread.join(15000);
		assertFalse(senderThread.isAlive());
		// the failed upload is dropped quietly: no second crash reaches the handlers
		assertEquals(List.of(crash), earlier);
		assertTrue(receiver.getReports().isEmpty());
	}
}
