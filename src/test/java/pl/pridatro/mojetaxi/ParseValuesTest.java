/*
 * Feeds hand-built reply strings to TaxiClient.parseValues and checks the list it leaves in values
 * for one field. A list field is its number, a count, then each item as a length followed by that
 * many characters, so an item may itself hold '|'.
 */
package pl.pridatro.mojetaxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** TaxiClient.parseValues on the list fields of a status poll reply. */
@RunWith(RobolectricTestRunner.class)
public class ParseValuesTest {

	/**
	 * A fresh client for each call keeps values from an earlier parse out of the result.
	 */
	private static List<String> parse(String content, int field) {
		TaxiClient client = new TaxiClient();
		client.content = content;
		client.parseValues(field);
		return client.values;
	}

	@Test
	public void listsAreReadAndSkippedByTheirItemLengths() {
		// a number, a text, then lists with an empty item, an item holding '|' and digits
		String reply = "60|0|61|3|a|b970|2|3|u-10|972|2|3|1|20|978|0|975|2|9|5344470009|145309000";
		// Field 970 has 2 items: length 3 takes "u-1", then length 0 gives an empty item, and 972
		// starts right after.
		assertEquals(Arrays.asList("u-1", ""), parse(reply, 970));
		assertEquals(Arrays.asList("1|2", ""), parse(reply, 972));
		assertEquals(Collections.emptyList(), parse(reply, 978));
		// Length 9 takes 534447000, and the 9 right after it is the second item's length.
		assertEquals(Arrays.asList("534447000", "145309000"), parse(reply, 975));
		// A field absent from the reply gives an empty list.
		assertEquals(Collections.emptyList(), parse(reply, 976));
	}

	@Test
	public void truncatedOrUnknownFieldsEndTheScan() {
		// Three items are announced, but the second, of length 3, has only "d" left; it is kept as
		// it is and the scan stops.
		assertEquals(Arrays.asList("abc", "d"), parse("970|3|3|abc3|d", 970));
		// Unknown field 123 ends the scan before 970 is reached.
		assertEquals(Collections.emptyList(), parse("60|0|123|1|x970|1|1|a", 970));
	}
}
