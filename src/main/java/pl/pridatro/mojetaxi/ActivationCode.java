/*
 * Keeps one shared set of login and connection values in static fields, so every instance reads
 * and writes the same state, and each read or write of a changing field goes through one lock.
 * isValid and parse check their input in full before storing anything, so a refused code or file
 * never replaces the last good one. The server setters, getHost and setLastServer share the bounds
 * of the three-slot servers array. encode and decode both call xorBody, so applying either one
 * twice leaves a buffer as it was.
 */
package pl.pridatro.mojetaxi;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The access code, the remote config file, the dispatch server list and the wire codec. Every
 * field is static, so each {@code new ActivationCode()} sees what another one set. Saving to the
 * preferences is left to the callers: CDialogSplash saves the code and getCode()'s number,
 * MainActivity saves the on/off value (getDefaultValue) under AppConfig.appOnKey and restores it
 * with setValue.
 * <p>
 * Access code rule (isValid): the code is made of digits only, 13 to 17 of them: a phone number
 * of 11 to 15 digits (with its country code) followed by two check digits. Read as one decimal
 * number, the whole code leaves the remainder 1 when divided by 97 (the ISO 7064 MOD 97-10
 * check), computed digit by digit. A valid code hands its phone number to getCode().
 * <p>
 * Config file (parse): the downloaded text is the Base64 form of the config's CRLF text (UTF-8),
 * so it survives the line ends being dropped. It is a config when it decodes and every non-empty
 * line of the decoded text is a KEY=value line, KEY being upper-case letters, digits and '_'.
 * <p>
 * Wire codec: the header marker is "MTX1" at indices 0 to 3 and 'S' at index 10; encode and
 * decode XOR every byte from index 49 (past the header) with 0x2A, so each undoes the other.
 */
public class ActivationCode {

	/**
	 * Guards every changing static below, so a value one thread stores is seen by another thread's
	 * getter.
	 */
	private static final Object lock = new Object();
	private static final int MIN_PHONE_DIGITS = 11;
	private static final int MAX_PHONE_DIGITS = 15;
	/**
	 * Bytes 0 to 48 are never masked, which is why getHeaderChar's indices 0 to 3 and 10 can still
	 * be read on an encoded buffer.
	 */
	private static final int HEADER_LENGTH = 49;
	private static final int CODEC_MASK = 0x2A;
	private static final String HEADER_MARKER = "MTX1";
	private static final int REPLY_MARK_INDEX = 10;
	private static final char REPLY_MARK = 'S';

	private static String codePhone = "";
	private static String smsNumber = "";
	/**
	 * Starts at 1, so ordering counts as on until setValue stores another value.
	 */
	private static int appOnOff = 1;
	private static String content = "";
	/**
	 * The array reference is final but its slots change under lock; its length of 3 is the bound
	 * that setServerIp, getHost and setLastServer check.
	 */
	private static final String[] servers = { "", "", "" };
	private static int port = 0;
	private static int lastServer = 0;

	/**
	 * True when the code follows the rule in the class comment; the phone number it carries then
	 * becomes getCode(). A code that fails leaves getCode() as it was.
	 */
	public boolean isValid(String code) {
		if (code == null)
			return false;
		int len = code.length();
		// The length is checked before any digit, so 13 characters is the shortest accepted code
		// (an 11-digit phone number) and 17 the longest.
		if ((len < MIN_PHONE_DIGITS + 2) || (len > MAX_PHONE_DIGITS + 2))
			return false;
		int remainder = 0;
		for (int i = 0; i < len; i++) {
			char c = code.charAt(i);
			// Only ASCII '0' to '9' pass, so a sign, a space, a letter O or another script's
			// digits refuse the code at once.
			if ((c < '0') || (c > '9'))
				return false;
			// Horner's rule taken mod 97 keeps remainder below 97, so the int cannot overflow
			// however many digits there are. For "12": 1, then (1*10+2)%97 = 12.
			remainder = (remainder * 10 + (c - '0')) % 97;
		}
		if (remainder != 1)
			return false;
		synchronized (lock) {
			// Drops the two check digits, so a 13-digit code leaves an 11-digit phone number.
			codePhone = code.substring(0, len - 2);
		}
		return true;
	}

	/**
	 * The phone number carried by the last valid code, "" before any.
	 */
	public String getCode() {
		synchronized (lock) {
			return codePhone;
		}
	}

	/**
	 * The number that code requests are sent to by SMS.
	 */
	public String getSavedCode() {
		synchronized (lock) {
			return smsNumber;
		}
	}

	public void setPhone(String phone) {
		setSmsNumber(phone);
	}

	public void setSmsNumber(String number) {
		synchronized (lock) {
			// Null is stored as "", so getSavedCode never returns null.
			smsNumber = (number == null) ? "" : number;
		}
	}

	/**
	 * Ordering on (1, the default) or off (0 or less).
	 */
	public void setAppOnOff(int value) {
		setValue(value);
	}

	public void setValue(int value) {
		synchronized (lock) {
			appOnOff = value;
		}
	}

	public int getDefaultValue() {
		return getStatus();
	}

	public int getStatus() {
		synchronized (lock) {
			return appOnOff;
		}
	}

	/**
	 * Decodes a downloaded config file; false, with getContent() left as it was, when the text is
	 * not one (see the class comment).
	 */
	public boolean parse(String text) {
		if (text == null)
			return false;
		String decoded;
		try {
			// trim drops whitespace around the text. The basic decoder throws
			// IllegalArgumentException on any character outside the Base64 alphabet, so unencoded
			// lines or HTML are refused here.
			byte[] raw = Base64.getDecoder().decode(text.trim());
			// REPORT makes bad bytes throw CharacterCodingException instead of being replaced, so
			// text that is not UTF-8 is refused rather than stored with replacement characters.
			decoded = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(raw)).toString();
		} catch (IllegalArgumentException e) {
			return false;
		} catch (CharacterCodingException e) {
			return false;
		}
		boolean hasLine = false;
		// split drops trailing empty strings, and the check below skips inner empty lines. A bare
		// LF stays inside one line and then fails the match, because '.' does not match a line
		// end.
		for (String line : decoded.split("\r\n")) {
			if (line.length() == 0)
				continue;
			// "PORT=5000" matches, but "hello" or a lower-case key fails and refuses the whole
			// file.
			if (!line.matches("[A-Z][A-Z0-9_]*=.*"))
				return false;
			hasLine = true;
		}
		// Text made only of CRLFs, or empty text, has no line and is refused.
		if (!hasLine)
			return false;
		synchronized (lock) {
			// The decoded text is stored with its CRLFs, exactly as decoded.
			content = decoded;
		}
		return true;
	}

	/**
	 * The CRLF text of the last config file parse accepted.
	 */
	public String getContent() {
		synchronized (lock) {
			return content;
		}
	}

	public void setAddress(int index, int a, int b, int c, int d) {
		// The four parts are joined with dots and are not range-checked.
		setServerIp(index, a + "." + b + "." + c + "." + d);
	}

	/**
	 * Sets server slot 0, 1 or 2; other indices are ignored.
	 */
	public void setServerIp(int index, String ip) {
		if ((index < 0) || (index >= servers.length))
			return;
		synchronized (lock) {
			servers[index] = (ip == null) ? "" : ip;
		}
	}

	/**
	 * The server in slot index, "" when unset or out of range.
	 */
	public String getHost(int index) {
		if ((index < 0) || (index >= servers.length))
			return "";
		synchronized (lock) {
			return servers[index];
		}
	}

	public void setPort(int value) {
		synchronized (lock) {
			port = value;
		}
	}

	public int getPort() {
		synchronized (lock) {
			return port;
		}
	}

	public int getLastServer() {
		synchronized (lock) {
			return lastServer;
		}
	}

	/**
	 * Remembers the slot that answered last; other indices are ignored.
	 */
	public void setLastServer(int index) {
		if ((index < 0) || (index >= servers.length))
			return;
		synchronized (lock) {
			lastServer = index;
		}
	}

	/**
	 * The header's marker characters: indices 0 to 3 and 10.
	 */
	public char getHeaderChar(int index) {
		// Indices 0 to 3 give the marker's characters and 10 gives 'S'; every other index throws.
		if ((index >= 0) && (index < HEADER_MARKER.length()))
			return HEADER_MARKER.charAt(index);
		if (index == REPLY_MARK_INDEX)
			return REPLY_MARK;
		throw new IllegalArgumentException("no header marker at " + index);
	}

	/**
	 * Encodes bytes 49 to len - 1 in place; the header stays readable.
	 */
	public void encode(byte[] buf, int len) {
		xorBody(buf, len);
	}

	/**
	 * Undoes encode on bytes 49 to len - 1 in place.
	 */
	public void decode(byte[] buf, int len) {
		xorBody(buf, len);
	}

	private static void xorBody(byte[] buf, int len) {
		// Capping at buf.length stops a len past the array from overflowing it, and a len of 49 or
		// less changes nothing. Example: 0x41 ^ 0x2A = 0x6B, and 0x6B ^ 0x2A = 0x41 again.
		int end = Math.min(len, buf.length);
		for (int i = HEADER_LENGTH; i < end; i++)
			buf[i] = (byte) (buf[i] ^ CODEC_MASK);
	}
}
