// Stand-in for the osmdroid bonus pack's GeocoderNominatim (not served here): looks the address up in a small built-in list of places instead of asking a Nominatim server.
package org.osmdroid.bonuspack.location;

import android.location.Address;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds a place when the words of the query are those of one listed place: every word of the
 * place's name must be in the query, and every word of the query must be in the place's name or
 * city. Case, Polish diacritics, punctuation, house numbers (words starting with a digit) and the
 * words ul./ulica/al./aleja/pl./plac are ignored, so "Szczecin, ul. Wały Chrobrego 1" finds Wały
 * Chrobrego. An address not in the list gives an empty list.
 */
public class GeocoderNominatim {

	/** The place list: name, city, latitude, longitude (approximate, WGS84 degrees). */
	private static final Object[][] PLACES = {
		{ "Szczecin", "", 53.4285, 14.5528 },
		{ "Wały Chrobrego", "Szczecin", 53.4286, 14.5636 },
		{ "Plac Rodła", "Szczecin", 53.4326, 14.5487 },
		{ "Plac Grunwaldzki", "Szczecin", 53.4312, 14.5424 },
		{ "Brama Portowa", "Szczecin", 53.4247, 14.5495 },
		{ "Dworzec Główny", "Szczecin", 53.4194, 14.5506 },
		{ "Jasne Błonia", "Szczecin", 53.4447, 14.5309 },
		{ "Lotnisko Szczecin-Goleniów", "Goleniów", 53.5847, 14.9022 },
	};

	private static final Set<String> IGNORED = new HashSet<String>(
			Arrays.asList("ul", "ulica", "al", "aleja", "pl", "plac"));

	private final String userAgent;
	private boolean addressDetails = false;

	public GeocoderNominatim(String userAgent) {
		// In this stub the user agent is only kept, whereas the library sends it as the User-Agent
		// of its HTTP requests to Nominatim.
		this.userAgent = userAgent;
	}

	/** Kept for the caller; the list answers with the same fields either way. */
	public void setOptions(boolean addressDetails) {
		this.addressDetails = addressDetails;
	}

	/**
	 * Nothing here throws IOException, whereas the library throws it when the server cannot be
	 * reached or fails.
	 */
	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> found = new ArrayList<Address>();
		Set<String> query = words(locationName);
		if (query.isEmpty()) {
			return found;
		}
		for (Object[] place : PLACES) {
			if (found.size() >= maxResults) {
				break;
			}
			String name = (String) place[0];
			String city = (String) place[1];
			Set<String> nameWords = words(name);
			Set<String> allWords = words(name + " " + city);
			if (query.containsAll(nameWords) && allWords.containsAll(query)) {
				Address address = new Address(Locale.getDefault());
				address.setFeatureName(name);
				address.setLocality(city.length() > 0 ? city : name);
				address.setAddressLine(0, city.length() > 0 ? name + ", " + city : name);
				address.setLatitude((Double) place[2]);
				address.setLongitude((Double) place[3]);
				found.add(address);
			}
		}
		return found;
	}

	private static Set<String> words(String text) {
		Set<String> result = new HashSet<String>();
		if (text == null) {
			return result;
		}
		String plain = Normalizer.normalize(text.toLowerCase(Locale.ROOT).replace('ł', 'l'), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
		for (String word : plain.split("[^a-z0-9]+")) {
			if (word.length() > 0 && !Character.isDigit(word.charAt(0)) && !IGNORED.contains(word)) {
				result.add(word);
			}
		}
		return result;
	}
}
