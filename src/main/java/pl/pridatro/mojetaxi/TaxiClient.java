/*
 * Builds a text request, sends it to one of up to three servers and reads one framed reply.
 * Callers add fields with appendField, appendIntField or appendText, then buildRequest frames the
 * body behind a 49-byte header. sendWithFallback encodes the buffer and picks servers, and
 * fetchFromServer does the socket exchange and stores the reply text in content. parseValues and
 * fillFirstValue then pull one field id's values out of content; these steps share the instance
 * fields, so they run in this order.
 */
package pl.pridatro.mojetaxi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class TaxiClient {

	int messageLength;
	/**
	 * Reply wait in seconds: fetchFromServer polls twice a second for waitCycles * 2 rounds, so 10
	 * allows up to 10 s.
	 */
	int waitCycles = 10;
	List<String> values = new ArrayList<String>();
	String body = "";
	byte[] response = null;
	byte[] buffer = new byte[1000];
	String content = "";

	TaxiClient() {
		waitCycles = AppConfig.defaultWaitCycles;
		response = null;
	}

	/**
	 * Returns -2 when no connection is made, and -1 when allowAbort is set and the pending
	 * countdown runs out. It returns 0 for a missing, malformed, oversized or incomplete reply or
	 * an I/O error. Otherwise it returns the positive count from the final read.
	 */
	public int fetchFromServer(int server, boolean allowAbort) {
		int readBytes = -1;
		int counter = 0;
		Socket socket = null;
		ActivationCode codec = new ActivationCode();
		String hostName;
		synchronized (AppConfig.stateLock) {
			hostName = codec.getHost(server);
		}

		try {
			// brak polaczenia - mozna probowac nastepny serwer
			try {
				InetAddress host = InetAddress.getByName(hostName);
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, codec.getPort()), 10000);
			} catch (IOException e) {
				return (-2);
			}
			OutputStream outStream = socket.getOutputStream();
			InputStream inStream = socket.getInputStream();
			outStream.write(buffer, 0, messageLength);
			outStream.flush();
			int count = 0;
			// Waits in 500 ms steps for the first reply byte, ticking the pending countdown at
			// each step when allowAbort is set; an interrupt ends the wait early.
			while ((count < waitCycles * 2) && (inStream.available() <= 0)) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
				if ((allowAbort) && AppConfig.tickPending())
					return (-1);
				count++;
			}

			// zbieramy naglowek
			byte[] header = new byte[13];
			// The 13-byte header is read only from bytes already available, so a header still in
			// transit leaves i below 13 and the reply counts as 0.
			int i = 0;
			while ((inStream.available() > 0) && (i < 13))
				i = i + inStream.read(header, i, 13 - i);

			// wyciagamy z naglowka dlugosc
			int total = 0;
			int replyLen = 0;
			// The first four bytes must match the codec's header characters and byte 10 a fixed
			// marker. Bytes 4 to 9 carry the total reply length, header included, as six hex
			// digits; for example, 000064 means 100 bytes. On a mismatch i is reset to 0 so the
			// next check rejects the reply.
			if (i >= 13)
				if ((header[0] == codec.getHeaderChar(0)) && (header[1] == codec.getHeaderChar(1))
						&& (header[2] == codec.getHeaderChar(2))
						&& (header[3] == codec.getHeaderChar(3)) && (header[10] == 0x53)) {
					String temp = "";
					try {
						temp = new String(header, 4, 6, "windows-1250");
					} catch (UnsupportedEncodingException e) {
						temp = "";
					}
					Scanner scanner = new Scanner(temp);
					if (scanner.hasNextInt(16))
						total = scanner.nextInt(16);
					scanner.close();
					replyLen = total;
				} else {
					i = 0;
				}

			if ((i < 13) || (replyLen > 1048576) || (replyLen < 49)) {
				return (0);
			}

			// przepisujemy naglowek
			response = new byte[total];
			System.arraycopy(header, 0, response, 0, header.length);
			replyLen = replyLen - i;
			counter = i;
			int idleCount = 0;
			while (true) {
				try {
					if (inStream.available() > 0) {
						counter = inStream.read(response, i, replyLen);
						replyLen = replyLen - counter;
						i = i + counter;
						idleCount = 0;
					} else {
						Thread.sleep(200);
						idleCount++;
					}
				} catch (InterruptedException e) {
					break;
				}
				// Reading ends when the reply is complete, the stream ends, or 50 empty 200 ms
				// polls pass in a row (about 10 s of silence); any data resets that count.
				if ((replyLen <= 0) || (counter == -1) || (idleCount >= 50))
					break;
			}

			if (socket != null)
				if (!socket.isClosed())
					try {
						socket.close();
					} catch (IOException e) {
					}

			// odpowiedz niekompletna
			if (replyLen > 0)
				return (0);

			codec.decode(response, total);

			readBytes = counter;

			// tresc od bajtu 49
			try {
				// The text starts after the 49-byte header and is read as windows-1250, a
				// single-byte charset, so byte and character counts match.
				content = new String(response, 49, total - 49, "windows-1250");
			} catch (UnsupportedEncodingException e) {
				content = "";
			}

		} catch (UnknownHostException e) {
			// A reply cut off by an error is incomplete, so it counts as 0.
			readBytes = 0;
		} catch (IOException e) {
			readBytes = 0;
		}

		finally {
			if (socket != null) {
				try {
					if (socket != null)
						if (!socket.isClosed())
							socket.close();
				} catch (IOException e) {
				}
			}
		}
		AppConfig.clearPending();
		return (readBytes);
	}

	/**
	 * Encodes the request once, then tries the last server that answered and, if it cannot be
	 * reached, up to two more, cycling through indexes 0, 1 and 2; for example, last server 2
	 * gives the order 2, 0, 1. Any result other than -2 means the server was reached, so that
	 * result is returned at once and the index remembered. -2 comes back when every attempt fails
	 * or no host is set.
	 */
	public int sendWithFallback(boolean allowAbort) {
		int readBytes = -2;
		int firstServer = 0;

		ActivationCode codec = new ActivationCode();
		codec.encode(buffer, messageLength);
		firstServer = codec.getLastServer();
		String primaryHost = codec.getHost(firstServer);
		if (primaryHost.length() > 0) {
			readBytes = fetchFromServer(firstServer, allowAbort);
			if (readBytes != -2) {
				codec.setLastServer(firstServer);
				return readBytes;
			}
		}

		int fallback = firstServer + 1;
		if (fallback > 2)
			fallback = 0;
		String fallbackHost = codec.getHost(fallback);
		// A fallback whose host is empty or equal to an earlier host is skipped, so one host is
		// not tried twice.
		if ((fallbackHost.length() > 0) && (!fallbackHost.equals(primaryHost))) {
			readBytes = fetchFromServer(fallback, allowAbort);
			if (readBytes != -2) {
				codec.setLastServer(fallback);
				return readBytes;
			}
		}

		fallback = (fallback + 1 <= 2) ? (fallback + 1) : (0);
		String thirdHost = codec.getHost(fallback);
		if ((thirdHost.length() > 0) && (!thirdHost.equals(primaryHost))
				&& (!thirdHost.equals(fallbackHost))) {
			readBytes = fetchFromServer(fallback, allowAbort);
			if (readBytes != -2) {
				codec.setLastServer(fallback);
			}
		}

		return (readBytes);
	}

	public String getBody() {
		return (body);
	}

	void setWaitCycles(int cycles) {
		waitCycles = cycles;
	}

	public void appendIntField(int fieldId, int value) {
		appendField(fieldId, Integer.toString(value));
	}

	/**
	 * Appends id|length|value with no trailing separator, the layout parseValues reads for text
	 * fields. For example, appendField(5, "abc") adds 5|3|abc and appendIntField(7, 42) adds
	 * 7|2|42.
	 */
	public void appendField(int fieldId, String value) {
		body = body + Integer.toString(fieldId) + "|"
				+ Integer.toString(value.length()) + "|" + value;
	}

	public void appendText(String value) {
		body = body + value;
	}

	void removeFirstToken(StringBuffer data) {
		int index = data.indexOf("|");
		if (index >= 0)
			data.delete(0, index + 1);
		else
			data.setLength(0);
	}

	/**
	 * data is cleared first, so it is empty when false is returned; on true it holds the first
	 * value found for fieldId.
	 */
	boolean fillFirstValue(int fieldId, StringBuffer data) {
		boolean found = false;
		data.setLength(0);
		parseValues(fieldId);
		if (values.size() > 0) {
			data.append(values.get(0));
			found = true;
		}
		return found;
	}

	/**
	 * Reads leading digits only: "123|x" gives 123, no leading digit gives 0, and a digit run too
	 * large for int gives Integer.MAX_VALUE. The buffer itself is not changed.
	 */
	int parseLeadingInt(StringBuffer data) {
		int count = 0;
		for (int index = 0; index < data.length(); index++) {
			if (!Character.isDigit(data.charAt(index)))
				break;
			count++;
		}
		int value = 0;
		if (count > 0) {
			try {
				value = Integer.parseInt(data.substring(0, count));
			} catch (NumberFormatException e) {
				value = Integer.MAX_VALUE;
			}
		}
		return (value);
	}

	/**
	 * Builds a 49-character header: four codec header characters, the total length as six hex
	 * digits, the codec character for slot 10, zero fields, eight spaces, the request type as four
	 * hex digits and eight more zeros. With a 51-character body the length field reads 000064,
	 * that is 100.
	 */
	public void buildRequest(int requestType) {
		ActivationCode codec = new ActivationCode();
		StringBuffer temp = new StringBuffer();
		temp.append("" + codec.getHeaderChar(0) + codec.getHeaderChar(1) + codec.getHeaderChar(2) + codec.getHeaderChar(3));
		temp.append(String.format("%06x", body.length() + 49));
		temp.append("" + codec.getHeaderChar(10));
		temp.append(String.format("%02x", 0));
		temp.append(String.format("%04x", 0));
		temp.append(String.format("%04x", 0));
		temp.append(String.format("%8s", ""));
		temp.append(String.format("%08x", 0));
		temp.append(String.format("%04x", requestType));
		temp.append(String.format("%08x", 0));
		temp.append(body);
		try {
			buffer = temp.toString().getBytes("windows-1250");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		messageLength = buffer.length;
	}

	/**
	 * Walks content field by field and fills values for the first occurrence of targetId only.
	 * Text fields are id|len|text, integer fields id|value|, and list fields id|count| followed by
	 * count len|text entries. Example: "60|7|61|3|abc" with target 61 skips 60 and its value, then
	 * adds "abc". An id outside these groups, including the 0 that a non-digit gives, stops the
	 * walk.
	 */
	void parseValues(int targetId) {
		StringBuffer data = new StringBuffer(content);
		values.clear();
		while (data.length() > 0) {
			int fieldId = parseLeadingInt(data);
			removeFirstToken(data);
			// On a match the value or list is taken and the walk stops, so later occurrences of
			// the same id are ignored.
			if (fieldId == targetId) {
				switch (fieldId) {
				case 61:
				case 980:
				case 981:
				case 983:
				case 989:
				case 995:
				case 996:
				case 997:
				case 998:
				case 999: {
					int length = parseLeadingInt(data);
					removeFirstToken(data);
					values.add(data.substring(0, Math.min(length, data.length())));
					break;
				}
				case 60:
				case 982:
				case 984:
				case 985:
				case 986:
				case 987:
				case 988:
				case 990:
				case 991:
				case 992:
				case 993:
				case 994:
					values.add(Integer.toString(parseLeadingInt(data)));
					break;
				case 970:
				case 971:
				case 972:
				case 973:
				case 974:
				case 975:
				case 976:
				case 977:
				case 978:
				case 979: {
					int count = parseLeadingInt(data);
					removeFirstToken(data);
					for (; (count > 0) && (data.length() > 0); count--) {
						int length = parseLeadingInt(data);
						removeFirstToken(data);
						values.add(data.substring(0, Math.min(length, data.length())));
						data.delete(0, length);
					}
					break;
				}
				}
				break;
			}
			// Non-matching fields are skipped using the same layouts, which keeps the walk aligned
			// on the next id.
			switch (fieldId) {
			case 61:
			case 980:
			case 981:
			case 983:
			case 989:
			case 995:
			case 996:
			case 997:
			case 998:
			case 999: {
				int length = parseLeadingInt(data);
				removeFirstToken(data);
				data.delete(0, length);
				break;
			}
			case 60:
			case 982:
			case 984:
			case 985:
			case 986:
			case 987:
			case 988:
			case 990:
			case 991:
			case 992:
			case 993:
			case 994:
				removeFirstToken(data);
				break;
			case 970:
			case 971:
			case 972:
			case 973:
			case 974:
			case 975:
			case 976:
			case 977:
			case 978:
			case 979: {
				int count = parseLeadingInt(data);
				removeFirstToken(data);
				for (; (count > 0) && (data.length() > 0); count--) {
					int length = parseLeadingInt(data);
					removeFirstToken(data);
					data.delete(0, length);
				}
				break;
			}
			default:
				// nieznane pole - konczymy
				return;
			}
		}
	}

}
