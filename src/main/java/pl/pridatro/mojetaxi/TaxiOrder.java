/*
 * Holds one taxi order and turns it into the forms other code needs. toRequestString and
 * toRatingRequest build text bodies with TaxiClient, while getStatusName and toHistoryEntry turn
 * status codes and service flags into display text from string resources. The fields are
 * package-private, so classes in the same package can set them directly. The status field drives
 * both the shown text and isArchivable, which canBeRated reuses. The display methods read
 * AppConfig.appContext, so that context must be set before they are called.
 */
package pl.pridatro.mojetaxi;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class TaxiOrder implements Cloneable {
	
	int id = 0;
	/**
	 * Set at construction; isArchivable falls back to it when the order is not scheduled.
	 */
	Calendar createdAt = Calendar.getInstance();

	/**
	 * A new order starts at 20, which both status methods map to the zlecenie_status_wyslane text.
	 */
	int status = 20;
	String phone = "";
	String reference = "";
	String imei = "";

	String uuid = "";

	/**
	 * Chooses the address form: false sends street, postal code and city, while true sends
	 * latitude and longitude instead.
	 */
	boolean usesGps = false;

	String street = "";
	String postalCode = "";
	String city = "";
	String latitude = "";
	String longitude = "";
	
	/**
	 * When true, scheduledAt is sent in five fields, listed in the history, and used by
	 * isArchivable in place of createdAt.
	 */
	boolean scheduled = false;
	Calendar scheduledAt = Calendar.getInstance();

	String remarks = "";
	/**
	 * Sent only when non-zero, and listed with the requirements in the history when above zero.
	 */
	int vanCount = 0;
	/**
	 * Bit mask decoded in toHistoryEntry. Bits 0x300000 hold a service level from 1 to 3, and each
	 * other checked bit adds one label.
	 */
	int serviceFlags = 0;

	String taxiNumber = "";
	/**
	 * When non-empty, it is shown in the history in place of taxiNumber.
	 */
	String assignedTaxiNumber = "";
	String vehiclePlate = "";
	String info = "";

	int driverRating = 0;
	int vehicleRating = 0;
	String ratingComment = "";

	String destinationAddress = "";
	String destinationCity = "";

	int destinationCoordsState = 0;
	
	int destinationX = 0;
	int destinationY = 0;

	int taxiLatE7 = 0;
	int taxiLonE7 = 0;
	
	public TaxiOrder() {
	}

	
	/**
	 * Trims the address fields and remarks in place, so the object keeps the trimmed values after
	 * the call. uuid leads the body, and field 910 then records which address form follows.
	 * Remarks and serviceFlags are always sent, even when empty or zero.
	 */
	public String toRequestString() {
		TaxiClient request;
		
		street = street.trim();
		postalCode = postalCode.trim();
		city = city.trim();
		remarks = remarks.trim();
		
		request = new TaxiClient();
		request.appendField(906, uuid);
		if (!usesGps) {
			request.appendIntField(910, 0);
			request.appendField(911, street);
			request.appendField(912, postalCode);
			request.appendField(913, city);
		}
		else {
			request.appendIntField(910, 1);
			request.appendField(917, latitude);
			request.appendField(918, longitude);
		}
		
		if (scheduled) {
			request.appendIntField(920, scheduledAt.get(Calendar.YEAR));
			// Calendar months count from 0, so the fourth month, stored as 3, is sent as 4.
			request.appendIntField(921, scheduledAt.get(Calendar.MONTH) + 1);
			request.appendIntField(922, scheduledAt.get(Calendar.DAY_OF_MONTH));
			request.appendIntField(923, scheduledAt.get(Calendar.HOUR_OF_DAY));
			request.appendIntField(924, scheduledAt.get(Calendar.MINUTE));
		}
		request.appendField(930, remarks);
		request.appendIntField(940, serviceFlags);
		// A vanCount of 0 leaves field 941 out of the body.
		if (vanCount != 0) {
			request.appendIntField(941, vanCount);
		}
		return request.getBody();
	}
	
	/**
	 * Maps the code argument, not the status field, to its resource text; a code outside the
	 * eleven handled values yields "???". For 10100 it uses the map text, while toHistoryEntry
	 * uses a different string for the same code.
	 */
	public String getStatusName(int code) {
		Resources res = AppConfig.appContext.getResources();
		String name = "???";
		if (code == 20) {
			name = res.getString(R.string.zlecenie_status_wyslane);
		}
		else if (code == 21) {
			name = res.getString(R.string.zlecenie_status_procedowane);
		}
		else if (code == 7) {
			name = res.getString(R.string.zlecenie_status_odrzucone);
		}
		else if (code == 2) {
			name = res.getString(R.string.zlecenie_status_anulowane);
		}
		else if (code == 0) {
			name = res.getString(R.string.zlecenie_status_oczekuje_na_termin);
		}
		else if (code == 1) {
			name = res.getString(R.string.zlecenie_status_przygotowywane);
		}
		else if (code == 10000) {
			name = res.getString(R.string.zlecenie_status_oczekuje);
		}
		else if (code == 10050) {
			name = res.getString(R.string.zlecenie_status_rozpoczete);
		}
		else if (code == 10100) {
			name = res.getString(R.string.zlecenie_status_mapa_klient_podjety);
		}
		else if (code == 10200) {
			name = res.getString(R.string.zlecenie_status_anulowne_odwolane);
		}
		else if (code == 10300) {
			name = res.getString(R.string.zlecenie_status_mina);
		}
		return name;
	}
	
	/**
	 * Seven decimals, so 53.4285 becomes "53.4285000", with a dot whatever the device's locale.
	 */
	public void setCoordinates(double lat, double lng) {
		latitude = String.format(Locale.US, "%.7f", lat);
		longitude = String.format(Locale.US, "%.7f", lng);
	}
	
	
	/**
	 * Unlike toRequestString, it does not trim ratingComment, so the comment is sent as stored.
	 */
	public String toRatingRequest() {
		TaxiClient request;
		request = new TaxiClient();
		request.appendField(906, uuid);
		request.appendIntField(960, driverRating);
		request.appendIntField(961, vehicleRating);
		request.appendField(962, ratingComment);
		return request.getBody();
	}
	
	/**
	 * Builds history rows, each keyed by an id from 10 to 220 that rises in the order rows are
	 * added. Date, address and status rows always appear. Rows for scheduling, remarks,
	 * requirements, taxi, info and ratings appear only when their data is present.
	 */
	public IdNameList toHistoryEntry() {
		IdNameList histList;
		Resources res;
		SimpleDateFormat fmt;
		String label;
		String status;
		String name;

		histList = new IdNameList();
		res = AppConfig.appContext.getResources();
		fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		histList.add(10, res.getString(R.string.historia_zlecenie_data), fmt.format(createdAt.getTime()));
		if (!usesGps) {
			label = "";
			// With street "A", postal code "P" and city "C" the label is "A, P C"; an empty street
			// leaves "P C".
			if (street.length() > 0) label += street + ", ";
			label += postalCode + " " + city;
		}
		else {
			label = AppConfig.appContext.getResources().getString(R.string.dane_gps);
		}
		histList.add(20, res.getString(R.string.historia_zlecenie_adres), label);
		if (scheduled) {
			histList.add(30, res.getString(R.string.historia_zlecenie_data_realizacji), fmt.format(scheduledAt.getTime()));
		}
		if (remarks.length() > 0) {
			histList.add(40, res.getString(R.string.historia_zlecenie_uwagi), remarks);
		}
		// Collects requirement labels into one row. hasLabel puts ", " before each label after the
		// first, so vanCount 2 with only flag 0x2 gives the van text, " 2, " and then the
		// klimatyzacja text.
		if (serviceFlags != 0 || vanCount > 0) {
			boolean hasLabel;
			
			name = "";
			hasLabel = false;
			if (vanCount > 0) {
				name += res.getText(R.string.zamowienie_static_van) + " " + vanCount;
				hasLabel = true;
			}
			if ((serviceFlags & 0x300000) != 0) {
				int i;
				i = 0x100000;
				// i starts at 0x100000 and reaches 1 after 20 shifts, so v ends as 1, 2 or 3. For
				// 0x200000 v is 2, and v-1 gives the zero-based index 1 for getStandardName.
				int v = serviceFlags & 0x300000;
				// shift the two service level bits down to the lowest position
				while (i != 1) {
					i >>= 1;
					v >>= 1;
				}
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_standard_obslugi) + " ";
				name += AppConfig.serviceStandards.getStandardName(v-1);
				hasLabel = true;
			}
			if ((serviceFlags & 0x2) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_klimatyzacja);
				hasLabel = true;
			}
			if ((serviceFlags & 0x100) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_przewoz_zwierzat);
				hasLabel = true;
			}
			if ((serviceFlags & 0x10) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_przewody_do_akumulatora);
				hasLabel = true;
			}
			if ((serviceFlags & 0x1000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_karty_platnicze);
				hasLabel = true;
			}
			if ((serviceFlags & 0x80) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_linka_holownicza);
				hasLabel = true;
			}
			if ((serviceFlags & 0x40) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_hak);
				hasLabel = true;
			}
			if ((serviceFlags & 0x2000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_kombi);
				hasLabel = true;
			}
			if ((serviceFlags & 0x10000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_faktura_vat);
				hasLabel = true;
			}
			if ((serviceFlags & 0x40000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_dla_niepalacych);
				hasLabel = true;
			}
			if ((serviceFlags & 0x80000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_fotelik);
				hasLabel = true;
			}
			if ((serviceFlags & 0x400000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_nie_zasilany_gazem);
				hasLabel = true;
			}
			if ((serviceFlags & 0x800000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_duzy_bagaznik);
				hasLabel = true;
			}
			if ((serviceFlags & 0x1000000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_odprowadzenie_pojazdu);
				hasLabel = true;
			}
			if ((serviceFlags & 0x2000000) != 0) {
				if (hasLabel) name += ", ";
				name += res.getText(R.string.zamowienie_static_voucher);
				hasLabel = true;
			}
			// These last three flags take their text from AppConfig titles rather than from string
			// resources.
			if ((serviceFlags & 0x4000000) != 0) {
				if (hasLabel) name += ", ";
				name += AppConfig.extraATitle;
				hasLabel = true;
			}
			if ((serviceFlags & 0x8000000) != 0) {
				if (hasLabel) name += ", ";
				name += AppConfig.extraBTitle;
				hasLabel = true;
			}
			if ((serviceFlags & 0x10000000) != 0) {
				if (hasLabel) name += ", ";
				name += AppConfig.extraCTitle;
				hasLabel = true;
			}
			histList.add(50, res.getString(R.string.historia_zlecenie_wymagania), name);
		}
		status = "???";
		if (this.status == 20) {
			// Masking drops the alpha byte so %06X prints six hex digits: 0xFF336699 becomes
			// "336699".
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_do_akceptacji) & 0xffffffL, res.getString(R.string.zlecenie_status_wyslane));
		}
		else if (this.status == 21) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_procedowane) & 0xffffffL, res.getString(R.string.zlecenie_status_procedowane));
		}
		else if (this.status == 7) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_odrzucone) & 0xffffffL, res.getString(R.string.zlecenie_status_odrzucone));
		}
		else if (this.status == 2) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_anulowane) & 0xffffffL, res.getString(R.string.zlecenie_status_anulowane));
		}
		else if (this.status == 0) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_oczekuje_na_termin) & 0xffffffL, res.getString(R.string.zlecenie_status_oczekuje_na_termin));
		}
		else if (this.status == 1) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_pobrane_do_realizacji) & 0xffffffL, res.getString(R.string.zlecenie_status_przygotowywane));
		}
		else if (this.status == 10000) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_czeka_na_realizacje) & 0xffffffL, res.getString(R.string.zlecenie_status_oczekuje));
		}
		else if (this.status == 10050) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_realizowane) & 0xffffffL, res.getString(R.string.zlecenie_status_rozpoczete));
		}
		else if (this.status == 10100) {
			// Only 10100 is shown as plain text, without a font tag.
			status = res.getString(R.string.zlecenie_status_historia_klient_podjety);
		}
		else if (this.status == 10200) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_odwolane) & 0xffffffL, res.getString(R.string.zlecenie_status_anulowne_odwolane));
		}
		else if (this.status == 10300) {
			status = String.format("<font color=\"#%06X\">%s</font>", ContextCompat.getColor(AppConfig.appContext, R.color.color_status_mina) & 0xffffffL, res.getString(R.string.zlecenie_status_mina));
		}
		histList.add(60, res.getString(R.string.historia_zlecenie_status), status);
		// The taxi row appears only if taxiNumber is set. assignedTaxiNumber wins when non-empty,
		// and a plate appends ", ", the samochod text, the plate and a closing dot.
		if (this.taxiNumber.length() > 0) {
			name = "";
			if (this.assignedTaxiNumber != null && this.assignedTaxiNumber.length() > 0) {
				name += this.assignedTaxiNumber;
			}
			else {
				name += this.taxiNumber;
			}
			if (this.vehiclePlate.length() > 0) name += ", " + res.getString(R.string.historia_zlecenie_samochod) + ' ' + this.vehiclePlate + '.';
			histList.add(70, res.getString(R.string.historia_zlecenie_taxi_nr), name);
		}
		if (info.length() > 0) {
			histList.add(80, res.getString(R.string.historia_zlecenie_informacja), info);
		}
		// Once any rating data exists both numeric ratings are listed, so an unset one shows as 0;
		// the comment row still needs text.
		if (driverRating > 0 || vehicleRating > 0 || ratingComment.length() > 0) {
			histList.add(200, res.getString(R.string.historia_zlecenie_ocena_kierowca), Integer.toString(driverRating));
			histList.add(210, res.getString(R.string.historia_zlecenie_ocena_pojazd), Integer.toString(vehicleRating));
			
			if (ratingComment.length() > 0) {
				histList.add(220, res.getString(R.string.historia_zlecenie_ocena_komentarz), ratingComment);
			}
		}
		return histList;
	}




	/**
	 * super.clone copies fields by reference, and the two Calendars are mutable, so each is cloned
	 * to keep changes to the copy's dates from reaching the original. The other fields are
	 * primitives or Strings, which cannot change in place.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		TaxiOrder copy;
		
		copy = (TaxiOrder) super.clone();
		copy.createdAt = (Calendar) createdAt.clone();
		copy.scheduledAt = (Calendar) scheduledAt.clone();
		return copy;
	}

	
	/**
	 * True only for status 10100 when the reference date, scheduledAt if scheduled or else
	 * createdAt, is no earlier than 31 days before now. An order created 10 days ago lies after
	 * the cutoff, so compareTo gives -1 and the result is true. One created 40 days ago gives
	 * false, and a future scheduled date passes.
	 */
	public boolean isArchivable() {
		boolean archivable;
		Calendar date;
		Calendar ref;

		if (status != 10100) {
			archivable = false;
		}
		else {
			if (scheduled) {
				ref = scheduledAt;
			}
			else {
				ref = createdAt;
			}

			date = Calendar.getInstance();
			date.add(Calendar.DAY_OF_MONTH, -31);
			archivable = date.compareTo(ref) <= 0;
		}

		return archivable;
	}

	/**
	 * A trip can be rated, or its rating changed, under the same rule as isArchivable: the client
	 * was picked up (10100) no more than 31 days ago. Rated or not is told by driverRating.
	 */
	public boolean canBeRated() {
		return isArchivable();
	}
	
}
