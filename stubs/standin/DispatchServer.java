// Stand-in for the taxi dispatch server: the TCP requests TaxiClient/ServerRequest send, answered on 127.0.0.1.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps orders by their uuid (field 906) and answers the five requests ServerRequest sends. A
 * status changes only when a caller (a test, or a line on stdin in main) says so.
 *
 * Wire format: a 49-byte header ("MTX1", six hex digits of the whole length, 'S' at byte 10, the
 * request type as four hex digits at bytes 37..40), then the body, XORed with 0x2A byte by byte
 * from byte 49 on, as windows-1250 text. Request fields are "id|len|value"; reply fields are text
 * "id|len|value", number "id|value|" and list "id|count|" followed by count "len|value" items.
 */
public class DispatchServer {
	public static final Charset TEXT = Charset.forName("windows-1250");
	public static final int HEADER = 49;
	public static final int XOR = 0x2A;

	public static final int ZAMOW_TAXI = 20000;
	public static final int ANULUJ_ZAMOWIENIE = 20010;
	public static final int POZYCJA_TAXI = 20020;
	public static final int ZAPAMIETAJ_OCENE = 20030;
	public static final int STATUS_POLL = 20090;

	// answer codes (field 60) as the app reads them
	public static final int OK = 0;
	public static final int BLOCKED = 51;
	public static final int BAD_LOGIN = 52;
	public static final int NOT_ENABLED = 53;
	public static final int CANCEL_PASSED_ON = 56;
	public static final int NOT_FOUND = 57;
	public static final int TOO_LATE_TO_RATE = 58;

	// order statuses as TaxiOrder.getStatusName names them
	public static final int SENT = 20;
	public static final int CANCELLED = 2;
	public static final int ASSIGNED = 10000;
	public static final int STARTED = 10050;
	public static final int PICKED_UP = 10100;
	public static final int REVOKED = 10200;

	/** One order as the server knows it. */
	public static class Order {
		public final Map<Integer, String> fields;
		public int status = SENT;
		public String taxi = "";
		public String taxiDescription = "";
		public String info = "";
		public double lat, lon;
		public boolean hasPosition;
		public Map<Integer, String> rating;
		/** The 980..989 fields last sent for this order, by pozycja_taxi or a poll. */
		String trackedSent;

		Order(Map<Integer, String> fields) {
			this.fields = fields;
		}
	}

	private final Map<String, Order> orders = new LinkedHashMap<>();
	private ServerSocket serverSocket;
	private Thread acceptor;
	private Map<Integer, String> lastRequest;
	private int lastRequestType;
	private int requestCount;
	private int serviceAnswer = OK;
	private int truncateNext;
	PrintStream log;

	public DispatchServer() {
	}

	/** Starts listening on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
	public synchronized int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket listening = serverSocket;
		acceptor = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket socket = listening.accept();
					Thread worker = new Thread(() -> serve(socket), "dispatch-standin-conn");
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "dispatch-standin");
		acceptor.setDaemon(true);
		acceptor.start();
		return listening.getLocalPort();
	}

	public synchronized int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
			// the listening socket is gone for good once its accept() has returned: later
			// connections are refused, none slips in right after stop()
			if (acceptor != null)
				acceptor.join(2000);
		} catch (IOException | InterruptedException e) {
		}
	}

	// ---- what was received, for tests ----

	public synchronized Map<Integer, String> getLastRequest() {
		return lastRequest == null ? null : new LinkedHashMap<>(lastRequest);
	}

	public synchronized int getLastRequestType() {
		return lastRequestType;
	}

	public synchronized int getRequestCount() {
		return requestCount;
	}

	/** Waits until a request of this type arrives (or has arrived last); returns its fields or null. */
	public synchronized Map<Integer, String> waitForRequest(int type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (lastRequestType != type) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return getLastRequest();
	}

	public synchronized List<String> getOrderIds() {
		return new ArrayList<>(orders.keySet());
	}

	public synchronized Map<Integer, String> getOrderFields(String uuid) {
		Order o = orders.get(uuid);
		return o == null ? null : new LinkedHashMap<>(o.fields);
	}

	/** The order's status, or -1 for an unknown uuid. */
	public synchronized int getStatus(String uuid) {
		Order o = orders.get(uuid);
		return o == null ? -1 : o.status;
	}

	/** The stored rating fields (960 driver, 961 car, 962 comment), or null. */
	public synchronized Map<Integer, String> getRating(String uuid) {
		Order o = orders.get(uuid);
		return (o == null || o.rating == null) ? null : new LinkedHashMap<>(o.rating);
	}

	// ---- what the dispatcher does ----

	/** A taxi takes the order: its number and position are known, status 10000. */
	public synchronized void assignTaxi(String uuid, String taxiNumber, double lat, double lon) {
		Order o = order(uuid);
		o.taxi = taxiNumber;
		o.lat = lat;
		o.lon = lon;
		o.hasPosition = true;
		o.status = ASSIGNED;
	}

	/** The taxi is on its way: status 10050. */
	public synchronized void startOrder(String uuid) {
		order(uuid).status = STARTED;
	}

	public synchronized void moveTaxi(String uuid, double lat, double lon) {
		Order o = order(uuid);
		o.lat = lat;
		o.lon = lon;
		o.hasPosition = true;
	}

	public synchronized void pickUp(String uuid) {
		order(uuid).status = PICKED_UP;
	}

	/** Cancelled by the dispatcher: status 10200. */
	public synchronized void cancelOrder(String uuid) {
		order(uuid).status = REVOKED;
	}

	public synchronized void setStatus(String uuid, int status) {
		order(uuid).status = status;
	}

	public synchronized void setInfo(String uuid, String info) {
		order(uuid).info = info;
	}

	public synchronized void setTaxiDescription(String uuid, String description) {
		order(uuid).taxiDescription = description;
	}

	/**
	 * 0 serves normally; any other code answers every request with it: 51 (blocked), 52 (bad
	 * login), 53 (not enabled), or one a single request knows, such as 56 (cancel passed on to
	 * the dispatcher) or 58 (too late to rate).
	 */
	public synchronized void setServiceAnswer(int code) {
		serviceAnswer = code;
	}

	/** The next reply is sent without its last bytes (its header still tells the full length). */
	public synchronized void truncateNextReply(int bytes) {
		truncateNext = bytes;
	}

	private Order order(String uuid) {
		Order o = orders.get(uuid);
		if (o == null)
			throw new IllegalArgumentException("unknown order " + uuid);
		return o;
	}

	// ---- wire ----

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			byte[] head = readFully(in, 10);
			if (head == null || !new String(head, 0, 4, TEXT).equals("MTX1"))
				return;
			int total = Integer.parseInt(new String(head, 4, 6, TEXT), 16);
			if (total < HEADER || total > 1048576)
				return;
			byte[] rest = readFully(in, total - 10);
			if (rest == null)
				return;
			byte[] msg = new byte[total];
			System.arraycopy(head, 0, msg, 0, 10);
			System.arraycopy(rest, 0, msg, 10, rest.length);
			if (msg[10] != 'S')
				return;
			int type = Integer.parseInt(new String(msg, 37, 4, TEXT), 16);
			xor(msg);
			Map<Integer, String> fields = parseFields(new String(msg, HEADER, total - HEADER, TEXT));
			int cut;
			byte[] reply;
			synchronized (this) {
				String body = answer(type, fields);
				if (log != null)
					log.println("request " + type + " " + fields + " -> " + body);
				lastRequest = fields;
				lastRequestType = type;
				requestCount++;
				notifyAll();
				if (body == null)
					return;
				reply = encode(type, body);
				cut = Math.min(truncateNext, reply.length - HEADER);
				truncateNext = 0;
			}
			s.getOutputStream().write(reply, 0, reply.length - cut);
			s.getOutputStream().flush();
		} catch (IOException | RuntimeException e) {
			if (log != null)
				log.println("connection: " + e);
		}
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int i = 0;
		while (i < n) {
			int r = in.read(b, i, n - i);
			if (r < 0)
				return null;
			i += r;
		}
		return b;
	}

	static void xor(byte[] msg) {
		for (int i = HEADER; i < msg.length; i++)
			msg[i] ^= XOR;
	}

	/** A whole reply: the header, then the XORed body. */
	static byte[] encode(int type, String body) {
		byte[] b = body.getBytes(TEXT);
		String header = "MTX1" + String.format("%06x", b.length + HEADER) + "S" + "00" + "0000" + "0000"
				+ "        " + "00000000" + String.format("%04x", type) + "00000000";
		byte[] msg = new byte[HEADER + b.length];
		System.arraycopy(header.getBytes(TEXT), 0, msg, 0, HEADER);
		System.arraycopy(b, 0, msg, HEADER, b.length);
		xor(msg);
		return msg;
	}

	/** "id|len|value" fields; a later field of the same id replaces an earlier one. */
	static Map<Integer, String> parseFields(String body) {
		Map<Integer, String> fields = new LinkedHashMap<>();
		int pos = 0;
		while (pos < body.length()) {
			int bar1 = body.indexOf('|', pos);
			int bar2 = bar1 < 0 ? -1 : body.indexOf('|', bar1 + 1);
			if (bar2 < 0)
				break;
			try {
				int id = Integer.parseInt(body.substring(pos, bar1));
				int len = Integer.parseInt(body.substring(bar1 + 1, bar2));
				int end = Math.min(body.length(), bar2 + 1 + len);
				fields.put(id, body.substring(bar2 + 1, end));
				pos = end;
			} catch (NumberFormatException e) {
				break;
			}
		}
		return fields;
	}

	static String text(int id, String value) {
		return id + "|" + value.length() + "|" + value;
	}

	static String number(int id, long value) {
		return id + "|" + value + "|";
	}

	static String list(int id, List<String> items) {
		StringBuilder sb = new StringBuilder(id + "|" + items.size() + "|");
		for (String item : items)
			sb.append(item.length()).append('|').append(item);
		return sb.toString();
	}

	/** The reply body for a request, or null for a request type this server does not know. */
	private String answer(int type, Map<Integer, String> f) {
		if (type != ZAMOW_TAXI && type != ANULUJ_ZAMOWIENIE && type != POZYCJA_TAXI && type != ZAPAMIETAJ_OCENE
				&& type != STATUS_POLL)
			return null;
		String login = f.get(900);
		if (login == null || login.isEmpty())
			return number(60, BAD_LOGIN);
		if (serviceAnswer != OK)
			return number(60, serviceAnswer);
		String uuid = f.getOrDefault(906, "");
		Order o = orders.get(uuid);
		switch (type) {
		case ZAMOW_TAXI:
			Map<Integer, String> orderFields = new LinkedHashMap<>(f);
			orderFields.remove(900);
			orderFields.remove(902);
			orderFields.remove(905);
			orders.put(uuid, new Order(orderFields));
			return number(60, OK);
		case ANULUJ_ZAMOWIENIE:
			// as MainActivity.isCancellableStatus: finished or already cancelled orders are not
			if (o == null || o.status >= PICKED_UP || o.status == 7 || o.status == CANCELLED)
				return number(60, NOT_FOUND);
			o.status = CANCELLED;
			return number(60, OK);
		case POZYCJA_TAXI:
			o = orders.get(f.getOrDefault(980, ""));
			if (o == null)
				return number(60, NOT_FOUND);
			// whatever its status: MapFragment shows a finished, cancelled or changed one in a dialog
			return number(60, OK) + (o.trackedSent = tracked(f.get(980), o));
		case ZAPAMIETAJ_OCENE:
			if (o == null)
				return number(60, NOT_FOUND);
			o.rating = new LinkedHashMap<>();
			for (int id : new int[] { 960, 961, 962 })
				if (f.containsKey(id))
					o.rating.put(id, f.get(id));
			return number(60, OK);
		default:
			return number(60, OK) + poll(f);
		}
	}

	/**
	 * Fields 980..989 as ServerRequest.applyResponseDetails reads them, for the tracked order: 981
	 * the taxi number as text (MapFragment shows its leading number; its presence also brings the
	 * position 985/986), 982 the number, 983 the taxi description, 984 the status, 989 the info.
	 */
	private static String tracked(String uuid, Order o) {
		int taxi = 0;
		try {
			taxi = Integer.parseInt(o.taxi.trim());
		} catch (NumberFormatException e) {
		}
		return text(980, uuid) + number(984, o.status) + number(982, taxi) + text(981, o.taxi) + text(989, o.info)
				+ text(983, o.taxiDescription)
				+ number(985, o.hasPosition ? Math.round(o.lat * 1e7) : 0)
				+ number(986, o.hasPosition ? Math.round(o.lon * 1e7) : 0);
	}

	/**
	 * The status poll: 970 holds the asked uuids and 971 the statuses the app knows, each ending in
	 * '|'. The lists 970..978 carry every asked order whose status here differs, as
	 * OrderHistory.syncOrderStatuses reads them: 970 uuid, 971 status, 972 taxi number, 978 side
	 * number, 973 taxi description, 974 info, 975 taxi position (two items each, latitude and
	 * longitude times 1e7), 976 the pickup street and house number (912 and 913), 977 its city
	 * (911). A tracked order (980, sent while the map is open) gets its 980..989 fields too, but
	 * only when they differ from those last sent for it, so a change arrives once.
	 */
	private String poll(Map<Integer, String> f) {
		String[] uuids = f.getOrDefault(970, "").split("\\|");
		String[] known = f.getOrDefault(971, "").split("\\|");
		List<String> l970 = new ArrayList<>(), l971 = new ArrayList<>(), l972 = new ArrayList<>(),
				l973 = new ArrayList<>(), l974 = new ArrayList<>(), l975 = new ArrayList<>(), l976 = new ArrayList<>(),
				l977 = new ArrayList<>(), l978 = new ArrayList<>();
		for (int i = 0; i < uuids.length; i++) {
			Order o = orders.get(uuids[i]);
			if (o == null || (i < known.length && known[i].equals(Integer.toString(o.status))))
				continue;
			l970.add(uuids[i]);
			l971.add(Integer.toString(o.status));
			l972.add(o.taxi);
			l978.add("");
			l973.add(o.taxiDescription);
			l974.add(o.info);
			l975.add(Long.toString(o.hasPosition ? Math.round(o.lat * 1e7) : 0));
			l975.add(Long.toString(o.hasPosition ? Math.round(o.lon * 1e7) : 0));
			l976.add((o.fields.getOrDefault(912, "") + " " + o.fields.getOrDefault(913, "")).trim());
			l977.add(o.fields.getOrDefault(911, ""));
		}
		StringBuilder sb = new StringBuilder();
		sb.append(list(970, l970)).append(list(971, l971)).append(list(972, l972)).append(list(973, l973))
				.append(list(974, l974)).append(list(975, l975)).append(list(976, l976)).append(list(977, l977))
				.append(list(978, l978));
		String trackedUuid = f.get(980);
		Order t = orders.get(trackedUuid);
		String details = t == null ? null : tracked(trackedUuid, t);
		if (details != null && !details.equals(t.trackedSent))
			sb.append(t.trackedSent = details);
		return sb.toString();
	}

	/**
	 * java standin.DispatchServer PORT, then lines on stdin: assign UUID TAXI LAT LON | start UUID |
	 * move UUID LAT LON | pickup UUID | cancel UUID | status UUID CODE | info UUID TEXT |
	 * car UUID TEXT | service CODE | list | quit
	 */
	public static void main(String[] args) throws IOException {
		DispatchServer server = new DispatchServer();
		server.log = System.out;
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("dispatch stand-in on 127.0.0.1:" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				switch (w[0]) {
				case "assign": {
					String[] p = line.trim().split("\\s+");
					server.assignTaxi(p[1], p[2], Double.parseDouble(p[3]), Double.parseDouble(p[4]));
					break;
				}
				case "start": server.startOrder(w[1]); break;
				case "move": {
					String[] p = line.trim().split("\\s+");
					server.moveTaxi(p[1], Double.parseDouble(p[2]), Double.parseDouble(p[3]));
					break;
				}
				case "pickup": server.pickUp(w[1]); break;
				case "cancel": server.cancelOrder(w[1]); break;
				case "status": server.setStatus(w[1], Integer.parseInt(w[2])); break;
				case "info": server.setInfo(w[1], w.length > 2 ? w[2] : ""); break;
				case "car": server.setTaxiDescription(w[1], w.length > 2 ? w[2] : ""); break;
				case "service": server.setServiceAnswer(Integer.parseInt(w[1])); break;
				case "list":
					for (String uuid : server.getOrderIds())
						System.out.println(uuid + " status " + server.getStatus(uuid) + " " + server.getOrderFields(uuid));
					break;
				case "quit": server.stop(); return;
				case "": break;
				default: System.out.println("unknown command: " + w[0]);
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		server.stop();
	}
}
