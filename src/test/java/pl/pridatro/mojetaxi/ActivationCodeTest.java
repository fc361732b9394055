/*
 * Checks only that ActivationCode refuses: isValid on wrong lengths, wrong check values and
 * non-digits, and parse on text that is not a Base64 CRLF config. Each test also checks that a
 * refusal leaves the shared static value as it was.
 */
package pl.pridatro.mojetaxi;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ActivationCode's refusals. No code that passes isValid is built here: every code below is made
 * up and refused.
 */
public class ActivationCodeTest {

	@Test
	public void isValidRefusesMalformedCodesAndWrongCheckValues() {
		ActivationCode code = new ActivationCode();
		// "" fails the length check, while "+5001002001" and "500 100 200" are refused by the
		// digit test only if their length passes first.
		String[] refused = {
				null, "", "5001002001", // too short (10 digits)
				"123456789012345678", // too long (18 digits)
				"50010020012", "12345678901", "1234567890123456", // digits, but a wrong check value
				"+5001002001", "500 100 200", "5001002OO12", "Kod_MT=50010020012", "٥٠٠١٠٠٢٠٠١٢" // not only ASCII digits
		};
		for (String c : refused)
			assertFalse(c, code.isValid(c));
		// a refused code hands on no phone number
		assertEquals("", code.getCode());
	}

	@Test
	public void parseRefusesTextThatIsNotAConfigFile() {
		ActivationCode code = new ActivationCode();
		String config = "IP=127.0.0.1\r\nPORT=5000\r\n";
		// One accepted file is stored first, so the final check can show that the refusals kept
		// it.
		assertTrue(code.parse(base64(config)));
		assertEquals(config, code.getContent());
		String[] refused = {
				null, "", "IP=127.0.0.1PORT=5000", // the file's lines, not encoded
				"%%%not base64%%%", base64("<html><body>404</body></html>"), base64("IP=127.0.0.1\r\nhello"),
				base64("\r\n"), Base64.getEncoder().encodeToString(new byte[] { (byte) 0xC3, (byte) 0x28, '=' }) // not UTF-8
		};
		for (String text : refused)
			assertFalse(text, code.parse(text));
		// a refused file leaves the last accepted content
		assertEquals(config, code.getContent());
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
