/*
 * Keeps a newest-first list of taxi orders in memory, in step with the Zlecenia table of a local
 * SQLite database. loadOrders rebuilds the list from the table and first adds any columns an older
 * schema lacks. Write methods change the list entry first and then the row with the same uuid.
 * Methods that read or change the list do so while holding lock, and because Java monitors are
 * reentrant they call each other freely. syncOrderStatuses applies server updates and opens an
 * information activity per changed order, and resolveRoute turns an order into destination
 * coordinates or starts a routing service.
 */
package pl.pridatro.mojetaxi;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class OrderHistory {

	/**
	 * Guards the orders list and every database open, write and close in this class. Code
	 * elsewhere that iterates orders needs it too, since the list is a plain ArrayList.
	 */
	public static final Object lock = new Object ();
	/**
	 * Newest first: loadOrders reads by descending id and insertOrder adds at index 0. So position
	 * 0 is the latest order, and positions match the entries getOrderDetails returns.
	 */
	public static ArrayList<TaxiOrder> orders = new ArrayList<TaxiOrder> ();

	/**
	 * A LIMIT 0 query returns no rows, but its cursor still carries the column names, so
	 * getColumnIndex shows whether the column exists. Any exception, such as a missing table, is
	 * reported as false.
	 */
	private static boolean columnExists (final SQLiteDatabase db, final String table, final String columnName) {
		String query = "SELECT * FROM " + table + " LIMIT 0";
		try {
			Cursor c = db.rawQuery(query, null);
			int columnIndex = c.getColumnIndex(columnName);
			c.close();
			return columnIndex != -1;
		} 
		catch (final Exception e) {
			return false;
		}
	}

	private static void addSideNumberColumn (final SQLiteDatabase db) {
		// If the check wrongly says false, the ALTER fails and the SQLiteException is ignored, so
		// the call is harmless on a table that already has the column.
		if (!columnExists (db, "Zlecenia", "nc_taxi_nr_boczny" )) {
			try {
				db.execSQL ("ALTER TABLE Zlecenia ADD nc_taxi_nr_boczny VARCHAR DEFAULT '' NOT NULL");
			} catch (SQLiteException err) {
			}
		}
	}

	private static void addRatingColumns (final SQLiteDatabase db) {
		// Only ocena_kierowca is checked; the other two rating columns are assumed to exist
		// whenever it does. The CREATE TABLE in loadOrders already includes all three, so a new
		// database skips this branch.
		if (!columnExists (db, "Zlecenia", "ocena_kierowca" )) {
			try {
				db.execSQL ("ALTER TABLE Zlecenia ADD ocena_kierowca INTEGER DEFAULT 0 NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD ocena_pojazd INTEGER DEFAULT 0 NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD ocena_komentarz VARCHAR DEFAULT '' NOT NULL");
			} catch (SQLiteException err) {
			}
		}
	}

	private static void addDestinationColumns (final SQLiteDatabase db) {
		// Only nc_cel_adres is checked before all five destination columns are added. These
		// columns are not in the CREATE TABLE, so they are added here even on a new database.
		if (!columnExists (db, "Zlecenia", "nc_cel_adres" )) {
			try {
				db.execSQL ("ALTER TABLE Zlecenia ADD nc_cel_adres VARCHAR DEFAULT '' NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD nc_cel_miasto VARCHAR DEFAULT '' NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD cel_gps_okreslono_wspolrzedne INTEGER DEFAULT 0 NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD cel_gps_x INTEGER DEFAULT 0 NOT NULL");
				db.execSQL ("ALTER TABLE Zlecenia ADD cel_gps_y INTEGER DEFAULT 0 NOT NULL");
			} catch (SQLiteException err) {
			}
		}
	}

	/**
	 * Loads orders from the local SQLite database into the {@link #orders} list.
	 *
	 * <p>The table is created if it does not exist yet, after which columns
	 * missing from older schemas are added via the {@code addXxxColumns} helpers.
	 */
	public static void loadOrders () {

		// The list is cleared first, so if an SQLiteException stops the read part way, orders
		// keeps only the rows read before it.
		synchronized (lock) {

			orders.clear();
			SQLiteDatabase myDB = null;
			Cursor resultSet = null;
			try {
				myDB = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, null);
				myDB.execSQL ("CREATE TABLE IF NOT EXISTS Zlecenia (id integer primary key autoincrement, data_zlecenia datetime default CURRENT_TIMESTAMP, status integer, numer_telefonu VARCHAR, numer_imei VARCHAR, numer_uuid VARCHAR, adres_gps integer, adres_miasto VARCHAR, adres_ulica VARCHAR, adres_numer_domu VARCHAR, gps_lon VARCHAR, gps_lat VARCHAR, terminowe integer, terminowe_data datetime, ilosc_osob integer, wymagania integer, uwagi VARCHAR, nc_taxi_nr VARCHAR, nc_taxi_opis VARCHAR, nc_info VARCHAR, ocena_kierowca INTEGER DEFAULT 0 NOT NULL, ocena_pojazd INTEGER DEFAULT 0 NOT NULL, ocena_komentarz VARCHAR DEFAULT '' NOT NULL )");
				// These helpers must run before the SELECT below, which names the added columns
				// and would fail on an older table without them.
				addRatingColumns(myDB);
				addDestinationColumns (myDB);
				addSideNumberColumn (myDB);
				// strftime renders both datetimes in the same yyyy-MM-dd HH:mm:ss pattern that
				// SimpleDateFormat parses below. ORDER BY id DESC gives the newest-first order.
				resultSet = myDB.rawQuery ("SELECT id, strftime('%Y-%m-%d %H:%M:%S', data_zlecenia) AS data, status, numer_telefonu, numer_imei, numer_uuid, adres_gps, adres_miasto, adres_ulica, adres_numer_domu, gps_lon, gps_lat, terminowe, strftime('%Y-%m-%d %H:%M:%S', terminowe_data) AS termin, ilosc_osob, wymagania, uwagi, nc_taxi_nr, nc_taxi_nr_boczny, nc_taxi_opis, nc_info , ocena_kierowca, ocena_pojazd, ocena_komentarz , nc_cel_adres, nc_cel_miasto, cel_gps_okreslono_wspolrzedne, cel_gps_x, cel_gps_y  FROM Zlecenia ORDER BY id DESC", null);
				if (resultSet.moveToFirst()) {
					do {
						TaxiOrder item = new TaxiOrder ();
						item.id = resultSet.getInt (resultSet.getColumnIndex("id"));
						String dateText = resultSet.getString (resultSet.getColumnIndex("data"));
						try {
							java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// If parsing fails, createdAt keeps its previous value.
							Date date = format.parse (dateText);
							item.createdAt.setTime(date);
						} catch (java.text.ParseException err) {
						}
						item.status = resultSet.getInt (resultSet.getColumnIndex("status"));
						item.phone = resultSet.getString (resultSet.getColumnIndex("numer_telefonu"));
						item.imei = resultSet.getString (resultSet.getColumnIndex("numer_imei"));
						item.uuid = resultSet.getString (resultSet.getColumnIndex("numer_uuid"));
						// Any positive adres_gps counts as true. For GPS orders the address fields
						// are not read, so they keep the values TaxiOrder gives them by default.
						item.usesGps = resultSet.getInt (resultSet.getColumnIndex("adres_gps")) > 0;
						if (!item.usesGps) {
							item.city = resultSet.getString (resultSet.getColumnIndex("adres_miasto"));
							item.street = resultSet.getString (resultSet.getColumnIndex("adres_ulica"));
							item.postalCode = resultSet.getString (resultSet.getColumnIndex("adres_numer_domu"));
						}
						item.longitude = resultSet.getString (resultSet.getColumnIndex("gps_lon"));
						item.latitude = resultSet.getString (resultSet.getColumnIndex("gps_lat"));
						item.scheduled = resultSet.getInt (resultSet.getColumnIndex("terminowe")) > 0;
						// termin is parsed only for scheduled orders; otherwise scheduledAt keeps
						// its default value.
						if (item.scheduled) {
							dateText = resultSet.getString (resultSet.getColumnIndex("termin"));
							try {
								java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date date = format.parse (dateText);
								item.scheduledAt.setTime(date);
							} catch (java.text.ParseException err) {
							}
						}
						item.remarks = resultSet.getString (resultSet.getColumnIndex("uwagi"));
						item.vanCount = resultSet.getInt (resultSet.getColumnIndex("ilosc_osob"));
						// Values below 5 are stored as 0: a stored 3 becomes 0, while 6 stays 6.
						if (item.vanCount < 5) {
							item.vanCount = 0;
						}
						item.serviceFlags = resultSet.getInt (resultSet.getColumnIndex("wymagania"));
						item.taxiNumber = resultSet.getString (resultSet.getColumnIndex("nc_taxi_nr"));
						item.assignedTaxiNumber = resultSet.getString (resultSet.getColumnIndex("nc_taxi_nr_boczny"));
						item.vehiclePlate = resultSet.getString (resultSet.getColumnIndex("nc_taxi_opis"));
						item.info = resultSet.getString (resultSet.getColumnIndex("nc_info"));
						item.driverRating = resultSet.getInt (resultSet.getColumnIndex("ocena_kierowca"));
						item.vehicleRating = resultSet.getInt (resultSet.getColumnIndex("ocena_pojazd"));
						item.ratingComment = resultSet.getString (resultSet.getColumnIndex("ocena_komentarz"));

						item.destinationAddress = resultSet.getString (resultSet.getColumnIndex("nc_cel_adres"));
						item.destinationCity = resultSet.getString (resultSet.getColumnIndex("nc_cel_miasto"));
						item.destinationCoordsState = resultSet.getInt (resultSet.getColumnIndex("cel_gps_okreslono_wspolrzedne"));
						item.destinationX = resultSet.getInt (resultSet.getColumnIndex("cel_gps_x"));
						item.destinationY = resultSet.getInt (resultSet.getColumnIndex("cel_gps_y"));
						// Rows arrive newest first, so appending keeps the list in that order.
						orders.add (item);
					} while (resultSet.moveToNext());
				}
			} catch (SQLiteException e) {
				// Only SQLiteException is caught and logged; the finally block still closes the
				// cursor and the database.
				Log.d ("wczytaj_historie", "an error occurred: " + e.getMessage());
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
				if (myDB != null) {
					myDB.close();
				}
			}
		}
	}

	/**
	 * Builds one toHistoryEntry per order in list order, so index i of the result describes
	 * getOrder(i).
	 */
	public static List<IdNameList> getOrderDetails () {
		synchronized (lock) {
			List<IdNameList> result = new ArrayList<IdNameList> ();
			for (int i = 0; i < orders.size(); ++i) {
				IdNameList orderDetails = orders.get(i).toHistoryEntry();
				result.add (orderDetails);
			}
			return result;
		}
	}

	/**
	 * The history list as HistoryFragment shows it: one toHistoryEntry per order, newest first.
	 */
	public static List<IdNameList> getOrders () {
		return getOrderDetails();
	}

	/**
	 * Returns the uuid of the first order, newest first, whose status is 10050, or an empty string
	 * (never null) when none matches.
	 */
	public static String findPendingUuid() {
		synchronized (lock) {
			for (int i = 0; i < orders.size(); ++i) {
				TaxiOrder item = orders.get(i);
				if (item.status == 10050) {
					return item.uuid;
				}
			}
			return "";
		}
	}

	/**
	 * Returns a flat list of pairs, uuid then status as text. For example, two kept orders with
	 * statuses 20 and 10050 give [uuidA, "20", uuidB, "10050"].
	 */
	public static List<String> getActiveOrderStatuses () {
		synchronized (lock) {
			List<String> result = new ArrayList<String> ();
			for (int i = 0; i < orders.size(); ++i) {
				TaxiOrder item = orders.get(i);
				// Orders with these five status values are left out of the result.
				if (item.status == 2 ||
					item.status == 7 ||
					item.status == 10100 ||
					item.status == 10200 ||
					item.status == 10300) {
					continue;
				}
				result.add (item.uuid);
				result.add (Integer.toString (item.status));
			}
			return result;
		}
	}

	/**
	 * Returns the position of the first order whose uuid equals value, or -1 when none does. Every
	 * stored order needs a non-null uuid, since equals is called on it.
	 */
	public static int indexOfUuid (final String value) {
		synchronized (lock) {
			for (int i = 0; i < orders.size(); ++i) {
				TaxiOrder item = orders.get(i);
				if (item.uuid.equals (value)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Counts only orders whose status is exactly 10100.
	 */
	public static int countCompletedOrders () {
		synchronized (lock) {
			int result = 0;
			for (int i = 0; i < orders.size(); ++i) {
				TaxiOrder item = orders.get(i);
				if (item.status == 10100) {
					++ result;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the newest archivable, unrated order whose reference date is more than three days
	 * old, or null when there is none.
	 */
	public static String findStaleOrderUuid () {
		synchronized (lock) {
			for (int i = 0; i < orders.size(); ++i ) {
				TaxiOrder order = orders.get (i);
				if (!order.isArchivable()) {
					continue;
				}
				if (order.driverRating >= 1) { // already rated
					continue;
				}
				// A scheduled order is aged from its scheduled time, and any other order from its
				// creation time.
				Calendar c = order.createdAt;
				if (order.scheduled) {
					c = order.scheduledAt;
				}
				Calendar cTemp = Calendar.getInstance();

				// For example, when an order was created four days ago, now minus three days is
				// still later than its time, so compareTo is positive and its uuid is returned.
				cTemp.add (Calendar.DAY_OF_MONTH, -3);
				if (cTemp.compareTo (c) > 0) {
					return order.uuid;
				}
			}
			return null;
		}
	}

	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	public static TaxiOrder getOrder (final int position) {
		synchronized (lock) {
			if (orders.size() > position) {
				return orders.get (position);
			}
			return null;
		}
	}

	/**
	 * Doubles each single quote for use inside an SQL string literal: it's becomes it''s.
	 */
	private static String escapeSql (final String value) {
		return value.replace ("'", "''");
	}

	/**
	 * Does nothing when no order has the uuid. A location with any status other than -1 or 1
	 * leaves the fields as they are, but they are still saved.
	 */
	public static void storeTargetLocation (final String numer_uuid, final GeoPoint location) {
		synchronized (lock) {
			int index = indexOfUuid (numer_uuid);
			if (index < 0) {
				return;
			}
			if (orders.size() < index) {
				return;
			}
			TaxiOrder item = orders.get (index);
			// Status -1 records that the destination could not be located and clears the
			// coordinates to 0.
			if (location.status == -1) {
				item.destinationCoordsState = -1;
				item.destinationX = 0;
				item.destinationY = 0;
			} else if (location.status == 1) {
				item.destinationCoordsState = 1;
				// destinationX holds longitude and destinationY latitude; resolveRoute passes them back as
				// (destinationY, destinationX).
				item.destinationX = location.getLongitudeE7();
				item.destinationY = location.getLatitudeE7();
			}
			// The row is updated by uuid after the list entry, while lock is still held.
			orders.set (index, item);
			saveDestinationCoords (item);
		}
	}

	public static void saveDestinationCoords (final TaxiOrder order) {
		synchronized (lock) {
			SQLiteDatabase myDB = null;
			try {
				myDB = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, SQLiteDatabase.OPEN_READWRITE, null);
				// Values are bound as parameters, and the row is matched on numer_uuid with LIKE.
				// A failed write is ignored, so the list and the table can then differ.
				myDB.execSQL ("UPDATE Zlecenia SET cel_gps_okreslono_wspolrzedne = ? , cel_gps_x = ? , cel_gps_y = ? WHERE numer_uuid LIKE ?",
						new Object[] { order.destinationCoordsState, order.destinationX, order.destinationY, order.uuid });
			} catch (SQLiteException err) {
			} finally {
				if (myDB != null) {
					myDB.close();
				}
			}
		}
	}

	/**
	 * Writes the three rating fields of item to the row with its uuid; a failed write is ignored.
	 */
	public static void saveRating (final TaxiOrder item) {
		synchronized (lock) {
			SQLiteDatabase myDB = null;
			try {
				myDB = AppConfig.appContext.openOrCreateDatabase (AppConfig.databaseName, SQLiteDatabase.OPEN_READWRITE, null);
				myDB.execSQL ("UPDATE Zlecenia SET ocena_kierowca = ? , ocena_pojazd = ? , ocena_komentarz = ? WHERE numer_uuid LIKE ?",
						new Object[] { item.driverRating, item.vehicleRating, item.ratingComment, item.uuid });
			} catch (SQLiteException err) {
			} finally {
				if (myDB != null) {
					myDB.close();
				}
			}
		}
	}

	/**
	 * Does nothing while AppConfig.isTracking() is true or before MainActivity has started. It
	 * reads item but not the list, so it does not take the lock.
	 */
	public static void notifyStatusChanged (final TaxiOrder item) {

		if (AppConfig.isTracking()) {
			return;
		}

		if (!MainActivity.isAppStarted) {
			return;
		}

		// Icon 3 is the default, and the four listed statuses switch it to 4.
		int icon = 3;

		if (item.status == 7 ||
			item.status == 2 ||
			item.status == 10200 ||
			item.status == 10300) {
			icon = 4;
		}

		String title = AppConfig.appContext.getResources().getText(R.string.informacja_status_zlecenia_ulegl_zmianie).toString();

		Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
		IdNameList details = item.toHistoryEntry();
		// Only entries that toHistoryEntry provides are copied: id 20 becomes keyAddress, 60
		// keyStatus, 70 keyTaxiNumber and 80 keyInfo.
		int index = details.indexOfId (20);
		if (index >= 0) {
			intent.putExtra (ExtraKeys.keyAddress, details.getValue (index));
		}
		index = details.indexOfId (60);
		if (index >= 0) {
			intent.putExtra (ExtraKeys.keyStatus, details.getValue (index));
		}
		index = details.indexOfId (70);
		if (index >= 0) {
			intent.putExtra (ExtraKeys.keyTaxiNumber, details.getValue (index));
		}
		index = details.indexOfId (80);
		if (index >= 0) {
			intent.putExtra (ExtraKeys.keyInfo, details.getValue (index));
		}
		intent.putExtra (AppConfig.iconKey, icon);
		intent.putExtra (AppConfig.titleKey, title);
		intent.putExtra (AppConfig.messageKey, "");

		// The uuid is passed on only for status 10050.
		if (item.status == 10050) {
			intent.putExtra (ExtraKeys.keyUuid, item.uuid);
		}

		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AppConfig.appContext.startActivity(intent);
	}

	/**
	 * Adds a copy of item at the front of the list, writes it as a new row, then trims the history
	 * to the size limit.
	 */
	public static void insertOrder (final TaxiOrder item) {
		synchronized (lock) {
			TaxiOrder temp = null;
			try {
				// The list holds the object clone() returns, not the caller's item. If cloning
				// fails, nothing is stored at all.
				temp = (TaxiOrder) item.clone();
			} catch (CloneNotSupportedException e) {
			}
			if (temp == null) {
				return ;
			}
			
			// GPS orders keep no address text, both in the list and in the inserted row.
			if (temp.usesGps) {
				temp.city = "";
				temp.street = "";
				temp.postalCode = "";
			}
			// The entry is added before the insert and stays in the list even if the database
			// write fails.
			orders.add (0, temp);
			SQLiteDatabase myDB = null;
			try {
				myDB = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, null);
				java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateNowStr = format.format (temp.createdAt.getTime());
				String dateLaterStr = format.format (temp.scheduledAt.getTime());
				String query = "INSERT INTO Zlecenia (data_zlecenia, status, numer_telefonu, numer_imei, numer_uuid," +
							"adres_gps, adres_miasto, adres_ulica, adres_numer_domu, gps_lon, gps_lat, terminowe, terminowe_data, ilosc_osob, wymagania, uwagi, nc_taxi_nr, nc_taxi_nr_boczny, nc_taxi_opis, nc_info , ocena_kierowca, ocena_pojazd, ocena_komentarz ) " +
							" Values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '', '', '' , 0, 0, '' );";
				// The row's status is always written as 20, whatever temp.status holds. The taxi
				// and rating columns start empty or 0, and the destination columns take their
				// defaults.
				myDB.execSQL(query, new Object[] {
							dateNowStr, 20,
							temp.phone,
							temp.imei,
							temp.uuid, temp.usesGps ? 1 : 0,
							temp.city,
							temp.street,
							temp.postalCode,
							temp.longitude,
							temp.latitude, temp.scheduled ? 1 : 0,
							dateLaterStr, temp.vanCount, temp.serviceFlags,
							temp.remarks });
			} catch(SQLiteException se) {
			} finally {
				if(myDB != null) myDB.close();
			}
			// Trimming removes the oldest entries at the end, never the one just inserted at index
			// 0, as long as the limit is at least 1.
			trimHistory();
		}
	}

	public static void trimHistory () {
		synchronized (lock) {
			// Keeps at most AppConfig.maxHistorySize entries. For example, a limit of 10 with 12
			// orders removes positions 10 and 11.
			while (orders.size() > AppConfig.maxHistorySize) {
				removeOrder (AppConfig.maxHistorySize);
			}
		}
	}

	public static void removeOrder (final int position) {
		synchronized (lock) {
			// Does nothing for a position at or past the end.
			if (orders.size() > position) {
				TaxiOrder item = orders.get(position);
				SQLiteDatabase myDB = null;
				try {
					myDB = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
					myDB.execSQL ("DELETE FROM Zlecenia WHERE numer_uuid LIKE ?", new Object[] { item.uuid });
				} catch(SQLiteException se) {
				} finally {
					if(myDB != null) myDB.close();
					// Done in finally, so the list entry is removed even when opening the database
					// or the DELETE fails.
					orders.remove(position);
				}
			}
		}
	}

	/**
	 * Changes the cached order at position and then persists it through saveRating; an
	 * out-of-range position is ignored.
	 */
	public static void updateRating (final int position, final int newDriverRating, final int newCarRating, final String newComment) {
		synchronized (lock) {
			if (orders.size() > position) {
				TaxiOrder item = orders.get(position);
				item.driverRating = newDriverRating;
				item.vehicleRating = newCarRating;
				item.ratingComment = newComment;
				orders.set (position, item);
				saveRating (item);
			}
		}
	}

	/**
	 * The lists are parallel: index i describes one order, except taxiCoords, which holds two
	 * entries per order, latitude at 2i and longitude at 2i+1.
	 */
	public static void syncOrderStatuses (final ArrayList<String> uuid, final ArrayList<String> status, final ArrayList<String> taxiNumber, final ArrayList<String> sideNumbers, final ArrayList<String> taxiDescription, final ArrayList<String> info, final ArrayList<String> taxiCoords, final ArrayList<String> targetAddress, final ArrayList<String> targetCity) {

		// The whole update is skipped unless uuid, status and info have the same length.
		if (!(uuid.size() == status.size() && 
			  uuid.size() == info.size())) {
			return;
		}

		synchronized (lock) {

			for (int i = 0; i < uuid.size(); ++i ) {

				final String id = uuid.get (i);
				int statusValue = -1;
				try {
					// Text that is not an integer becomes status -1 and is written as such.
					statusValue = Integer.parseInt (status.get (i));
				} catch (NumberFormatException err) {
				}
				final String infoText = info.get (i);
				String tempTaxiNr = "";
				String tempTaxiOpis = "";
				String tempNrBoczny = "";
				String tempCelAdresStr = "";
				String tempCelMiastoStr = "";

				// Only the first order with a matching uuid is changed and notified.
				for (int j = 0; j < orders.size(); ++j) {
					TaxiOrder item = orders.get (j);
					if (!item.uuid.equals (id)) {
						continue;
					}
					item.status = statusValue;
					tempTaxiNr = taxiNumber.get (i);
					item.taxiNumber = tempTaxiNr;
					// A side number is taken only when sideNumbers reaches index i; otherwise the
					// cached one is kept and written back.
					if (sideNumbers.size() > i) {
						item.assignedTaxiNumber = sideNumbers.get (i);
					}
					tempNrBoczny = item.assignedTaxiNumber;
					tempTaxiOpis = taxiDescription.get (i);
					item.vehiclePlate = tempTaxiOpis;
					item.info = info.get (i);
					// A non-empty targetAddress means that this update carries destination and
					// taxi-position data. The taxi position is reset to 0 first, so a value that
					// fails to parse leaves 0 rather than an old position.
					if (targetAddress.size() > 0) {
						tempCelAdresStr = targetAddress.get (i);
						item.destinationAddress = tempCelAdresStr;
						tempCelMiastoStr = targetCity.get (i);
						item.destinationCity = tempCelMiastoStr;
						item.taxiLatE7 = 0;
						item.taxiLonE7 = 0;
						try {
							item.taxiLatE7 = Integer.parseInt (taxiCoords.get (i * 2));
							item.taxiLonE7 = Integer.parseInt (taxiCoords.get (i * 2 + 1));
						} catch (NumberFormatException err) {
						}
					} else {
						// Without destination data, the cached destination is written back
						// unchanged.
						tempCelAdresStr = item.destinationAddress;
						tempCelMiastoStr = item.destinationCity;
					}
					orders.set (j, item);
					// Called while lock is held, so the information activity is started from
					// inside the lock.
					notifyStatusChanged (item);
					break;
				}

				// The row is updated even when no cached order matched. In that case the taxi and
				// destination columns are written as empty strings.
				SQLiteDatabase myDB = null;
				try {
					myDB = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, SQLiteDatabase.OPEN_READWRITE, null);
					String query = "UPDATE Zlecenia SET status = ? , nc_info = ?, nc_taxi_nr = ?, nc_taxi_nr_boczny = ?, nc_taxi_opis = ?, nc_cel_adres = ?, nc_cel_miasto = ? WHERE numer_uuid LIKE ?";
					myDB.execSQL(query, new Object[] { statusValue, infoText, tempTaxiNr, tempNrBoczny, tempTaxiOpis, tempCelAdresStr, tempCelMiastoStr, id });
				} catch(SQLiteException se) {
				} finally {
					if(myDB != null) myDB.close();
				}
			}
		}
	}

	/**
	 * Returns the stored destination when it is known, GeoPoint(-1) when it cannot be located, and
	 * otherwise a point built from the order. Routing itself is left to Service_direction, which
	 * is started only when forceReloadRoute is set.
	 */
	public static GeoPoint resolveRoute (final String orderUuid, final boolean forceReloadRoute) {

		// findOrderByUuid releases lock before the fields of order are read below.
		TaxiOrder order = findOrderByUuid (orderUuid);

		if (order == null) {
			return new GeoPoint (-1);
		}

		// destinationCoordsState: negative = destination not located, 1 = coordinates already stored
		if (order.destinationCoordsState < 0) {
			return new GeoPoint (-1);
		}
		// Stored coordinates of exactly 0 and 0 count as unknown. Otherwise they are passed as
		// (latitude, longitude), because destinationY holds the latitude.
		if (order.destinationCoordsState == 1) {
			if (order.destinationY != 0 || order.destinationX != 0) {
				return new GeoPoint(order.destinationY, order.destinationX);
			}
			return new GeoPoint (-1);
		}

		GeoPoint result = new GeoPoint();

		// A destinationCoordsState of 0 reaches here, meaning the destination has not been
		// resolved yet.
		if (order.usesGps) {

			// pickup was given as GPS coordinates
			double lat = 0;
			double lon = 0;
			try {
				// A comma decimal separator is accepted: "53,43" becomes 53.43. A value that fails
				// to parse leaves its coordinate at 0.
				lat = Double.parseDouble (order.latitude.replace (',', '.'));
				lon = Double.parseDouble( order.longitude.replace (',', '.'));
			} catch (NumberFormatException err) {
			}
			result = new GeoPoint (lat, lon);
			storeTargetLocation (orderUuid, result);

			if (forceReloadRoute) {
				// The service is started only when both taxi coordinates are non-zero.
				if (order.taxiLatE7 != 0 && order.taxiLonE7 != 0) {
					Intent serviceIntent = new Intent (AppConfig.appContext, Service_direction.class);
					serviceIntent.putExtra (ExtraKeys.keyUuid2, orderUuid);
					// The taxi position is stored in E7 units, so 534300000 becomes 53.43.
					// Function 2 is used for this GPS branch.
					serviceIntent.putExtra (ExtraKeys.keyTaxiX2, order.taxiLatE7 / 1e7);
					serviceIntent.putExtra (ExtraKeys.keyTaxiY2, order.taxiLonE7 / 1e7);
					serviceIntent.putExtra (ExtraKeys.keyDestX, lon);
					serviceIntent.putExtra (ExtraKeys.keyDestY, lat);
					serviceIntent.putExtra (ExtraKeys.keyFunction, 2);
					AppConfig.appContext.startService (serviceIntent);
				}
			}

		} else {

			// Without forceReloadRoute, an address order returns the empty default GeoPoint and
			// starts nothing.
			if (!forceReloadRoute) {
				return result;
			}

			// pickup was given as an address - route by the address strings

			if (order.destinationAddress.length() == 0 || order.destinationCity.length() == 0) {

				// Marking the state as -1 makes later calls return early at the destinationCoordsState
				// check.
				result = new GeoPoint (-1);
				storeTargetLocation (orderUuid, result);

			} else {

				Intent serviceIntent = new Intent(AppConfig.appContext, Service_direction.class);
				serviceIntent.putExtra(ExtraKeys.keyUuid2, orderUuid);
				serviceIntent.putExtra(ExtraKeys.keyDropAddr, order.destinationAddress);
				serviceIntent.putExtra(ExtraKeys.keyDropCity, order.destinationCity);
				// The pickup address is sent as postalCode, a space, then city, exactly as these
				// fields were loaded.
				serviceIntent.putExtra(ExtraKeys.keyPickupAddr, order.postalCode + " " + order.city);
				// The pickup city comes from street and falls back to AppConfig.defaultCity when
				// street is empty.
				String city = order.street;
				if (city.length() <= 0) {
					city = AppConfig.defaultCity;
				}
				serviceIntent.putExtra(ExtraKeys.keyPickupCity, city);
				// Mode 1 routes from the pickup to the destination, and mode 3 is chosen when a
				// taxi position is also known.
				int serviceMode = 1;
				if (order.taxiLatE7 != 0 && order.taxiLonE7 != 0) {
					serviceIntent.putExtra(ExtraKeys.keyTaxiX2, order.taxiLatE7 / 1e7);
					serviceIntent.putExtra(ExtraKeys.keyTaxiY2, order.taxiLonE7 / 1e7);
					serviceMode = 3;
				}
				serviceIntent.putExtra(ExtraKeys.keyFunction, serviceMode);
				AppConfig.appContext.startService(serviceIntent);
			}
		}
		return result;
	}

	public static TaxiOrder findOrderByUuid (final String uuid) {
		synchronized (lock) {
			for (int i = 0; i < orders.size(); ++i ) {
				TaxiOrder item = orders.get (i);
				if (item.uuid.equals (uuid)) {
					return orders.get (i);
				}
			}
			return null;
		}
	}

}
