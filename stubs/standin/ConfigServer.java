// Stand-in for the web server that hands out the app's remote config file (AppConfig.configUrl).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * Serves, at any path, the config text as RemoteConfig reads it: the CRLF lines Base64-encoded in
 * one piece (the app joins readLine's lines, so the file must not depend on its line ends).
 */
public class ConfigServer {
	/** The charset of the text inside the Base64. */
	public static final Charset TEXT = StandardCharsets.UTF_8;
	public static final String SAMPLE = "stubs/standin/sample-config.txt";

	private HttpServer server;
	private volatile byte[] body = new byte[0];
	private volatile int requestCount;

	public ConfigServer() {
	}

	/** Port 0 takes any free port. Returns the bound port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			byte[] b = body;
			requestCount++;
			exchange.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(b);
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

	/** The config text, lines ending in CRLF, served Base64-encoded. */
	public void setConfig(String crlfText) {
		body = Base64.getEncoder().encode(crlfText.getBytes(TEXT));
	}

	/** Serves this text as it is, not encoded (a malformed file, for instance). */
	public void setRawBody(String text) {
		body = text.getBytes(TEXT);
	}

	public int getRequestCount() {
		return requestCount;
	}

	/**
	 * The sample config (path relative to the project root) with ${PORT} filled and its '#' comment
	 * lines left out, the lines joined by CRLF.
	 */
	public static String sampleConfig(String path, int dispatchPort) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			if (!line.startsWith("#"))
				sb.append(line.replace("${PORT}", Integer.toString(dispatchPort))).append("\r\n");
		return sb.toString();
	}

	/** java standin.ConfigServer PORT DISPATCH_PORT [SAMPLE_PATH] */
	public static void main(String[] args) throws IOException {
		ConfigServer server = new ConfigServer();
		String path = args.length > 2 ? args[2] : SAMPLE;
		server.setConfig(sampleConfig(path, Integer.parseInt(args[1])));
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("config stand-in on http://127.0.0.1:" + port + "/ serving " + Path.of(path));
	}
}
