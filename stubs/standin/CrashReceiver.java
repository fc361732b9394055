// Stand-in for the crash report host: receives CrashReportSender's form POST to /nc/crash_log.php.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the decoded form fields of every report it receives. */
public class CrashReceiver {
	public static final String PATH = "/nc/crash_log.php";

	private HttpServer server;
	private final List<Map<String, String>> reports = new ArrayList<>();

	public CrashReceiver() {
	}

	/** Port 0 takes any free port. Returns the bound port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(PATH, exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields = new LinkedHashMap<>();
			for (String pair : form.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
			synchronized (CrashReceiver.this) {
				reports.add(fields);
				CrashReceiver.this.notifyAll();
			}
			byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, ok.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(ok);
			}
		});
		server.start();
		return getPort();
	}

	public synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
	}

	public synchronized List<Map<String, String>> getReports() {
		return new ArrayList<>(reports);
	}

	/** Waits until at least one report has come; returns the last one, or null on timeout. */
	public synchronized Map<String, String> waitForReport(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (reports.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return reports.get(reports.size() - 1);
	}
}
