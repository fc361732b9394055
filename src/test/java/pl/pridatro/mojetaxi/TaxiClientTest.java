/*
 * Tests TaxiClient alone against the inherited DispatchServer. It covers the request layout that
 * appendField and buildRequest produce and how parseValues and fillFirstValue read replies. It
 * also covers how sendWithFallback moves through the three server slots set through
 * ActivationCode: it returns above 0 when a server answered, 0 for a rejected reply and -2 when no
 * server is reachable.
 */
package pl.pridatro.mojetaxi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TaxiClient's wire format and server fallback against the dispatch stand-in (no screen). */
@RunWith(RobolectricTestRunner.class)
public class TaxiClientTest extends AppTestBase {
	private final ActivationCode codec = new ActivationCode();

	@Before
	public void servers() {
		for (int i = 0; i < 3; i++)
			codec.setServerIp(i, "127.0.0.1");
		codec.setPort(dispatch.getPort());
		codec.setLastServer(0);
	}

	private static TaxiClient order(String uuid, String street) {
		TaxiClient client = new TaxiClient();
		client.appendField(900, "500100200");
		client.appendField(906, uuid);
		client.appendField(911, street);
		client.buildRequest(20000);
		return client;
	}

	@Test
	public void requestAndReplyFormat() throws Exception {
		TaxiClient order = order("u-1", "Łódź");
		// Each field is code|length|value, with nothing between fields. Lengths 9, 3 and 4 give 15
		// + 9 + 10 = 34 characters, so messageLength is 49 + 34 = 83.
		String body = "900|9|500100200906|3|u-1911|4|Łódź"; // windows-1250: one byte a character
		assertEquals(49 + body.length(), order.messageLength);
		String header = new String(order.buffer, 0, 49, "windows-1250");
		assertEquals("MTX1", header.substring(0, 4));
		// The header holds MTX1, then the total length as six hex digits ("000053" for 83), then S
		// at index 10, then the request code as four hex digits from index 37 (20000 is "4e20").
		assertEquals(String.format("%06x", 49 + body.length()), header.substring(4, 10));
		assertEquals('S', header.charAt(10));
		assertEquals(String.format("%04x", 20000), header.substring(37, 41));
		assertEquals(body, new String(order.buffer, 49, body.length(), "windows-1250"));
		assertTrue(order.sendWithFallback(false) > 0);
		assertEquals("Łódź", dispatch.getOrderFields("u-1").get(911));
		StringBuffer value = new StringBuffer();
		assertTrue(order.fillFirstValue(60, value));
		assertEquals("0", value.toString());

		// a poll's lists: the orders whose status changed, two position items for each
		dispatch.assignTaxi("u-1", "17", 53.43, 14.55);
		TaxiClient poll = new TaxiClient();
		poll.appendField(900, "500100200");
		// 970 and 971 are parallel lists, each item ended by |. The reply keeps only u-1, whose
		// status changed, and drops the uuid the server does not know.
		poll.appendField(970, "u-1|u-unknown|");
		poll.appendField(971, "20|20|");
		poll.buildRequest(20090);
		assertTrue(poll.sendWithFallback(false) > 0);
		poll.parseValues(970);
		assertEquals(Arrays.asList("u-1"), poll.values);
		poll.parseValues(971);
		assertEquals(Arrays.asList("10000"), poll.values);
		poll.parseValues(972);
		assertEquals(Arrays.asList("17"), poll.values);
		poll.parseValues(975);
		// Positions come as degrees times 10^7: 53.43 gives "534300000".
		assertEquals(Arrays.asList("534300000", "145500000"), poll.values);
		// A missing field gives false and empties the buffer, which still held "0" from the call
		// before.
		assertFalse(poll.fillFirstValue(61, value));
		assertEquals("", value.toString());
	}

	@Test
	public void aTruncatedReplyIsRejected() {
		dispatch.truncateNextReply(3);
		TaxiClient order = order("u-2", "Jasna"); // about 10 s: TaxiClient waits for the missing bytes
		// All three slots reach the same server, so a retry after the cut reply would raise the
		// count above 1. A rejected reply therefore returns 0 without trying the next slot.
		assertEquals(0, order.sendWithFallback(false));
		assertEquals("", order.content);
		assertEquals(1, dispatch.getRequestCount()); // it was received, only the reply was cut
	}

	@Test
	public void fallsBackToTheNextServerWhenOneIsDown() {
		String down = "[down]"; // a server that cannot be reached (fails before anything is sent)
		codec.setServerIp(0, down);
		assertTrue(order("u-3", "Jasna").sendWithFallback(false) > 0);
		assertEquals(1, codec.getLastServer()); // the one that answered is tried first next time
		assertTrue(order("u-4", "Jasna").sendWithFallback(false) > 0);
		assertEquals(1, codec.getLastServer());

		codec.setServerIp(0, "127.0.0.1");
		codec.setServerIp(2, down);
		codec.setLastServer(2);
		assertTrue(order("u-5", "Jasna").sendWithFallback(false) > 0); // 2, then round to 0
		assertEquals(0, codec.getLastServer());
		// Only u-3, u-4 and u-5 arrived, because the unreachable slot took no order.
		assertEquals(3, dispatch.getOrderIds().size());

		dispatch.stop(); // none left
		assertEquals(-2, order("u-6", "Jasna").sendWithFallback(false));
	}
}
