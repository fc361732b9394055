/*
 * Exercises OrderHistory's SQLite code with no activity running. It checks loading rows written
 * under older table layouts, and that inserts come newest first and are trimmed to
 * AppConfig.maxHistorySize. It also checks merging status-poll lists through syncOrderStatuses.
 * setUp points AppConfig.appContext at the Robolectric application and loads once so the table
 * exists. Assertions check both OrderHistory.orders in memory and rows read back with plain
 * queries.
 */
package pl.pridatro.mojetaxi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** OrderHistory's SQLite paths, without the activity (MainActivity.isAppStarted stays false). */
@RunWith(RobolectricTestRunner.class)
public class OrderHistorySqlTest {
	/**
	 * The oldest layout's column list, left without its closing parenthesis so that the second
	 * layout can append the rating columns.
	 */
	private static final String OLDEST = "CREATE TABLE Zlecenia (id integer primary key autoincrement, data_zlecenia datetime default CURRENT_TIMESTAMP, status integer, numer_telefonu VARCHAR, numer_imei VARCHAR, numer_uuid VARCHAR, adres_gps integer, adres_miasto VARCHAR, adres_ulica VARCHAR, adres_numer_domu VARCHAR, gps_lon VARCHAR, gps_lat VARCHAR, terminowe integer, terminowe_data datetime, ilosc_osob integer, wymagania integer, uwagi VARCHAR, nc_taxi_nr VARCHAR, nc_taxi_opis VARCHAR, nc_info VARCHAR";

	@Before
	public void setUp() {
		AppConfig.appContext = RuntimeEnvironment.getApplication();
		// The flag is static, so it is set false again in case an earlier test left it true.
		MainActivity.isAppStarted = false;
		OrderHistory.loadOrders(); // as MainActivity.onCreate: makes the table
	}

	@Test
	public void loadsOlderSchemas() {
		String[] schemas = { OLDEST + ")",
				OLDEST + ", ocena_kierowca INTEGER DEFAULT 0 NOT NULL, ocena_pojazd INTEGER DEFAULT 0 NOT NULL, ocena_komentarz VARCHAR DEFAULT '' NOT NULL)" };
		for (String schema : schemas) {
			// The database is deleted each round, so loadOrders meets only the layout written by
			// hand here.
			AppConfig.appContext.deleteDatabase(AppConfig.databaseName);
			SQLiteDatabase db = open();
			db.execSQL(schema);
			// The row leaves out the rating and later columns. The assertions below expect them to
			// load as empty strings and zeros.
			db.execSQL("INSERT INTO Zlecenia (data_zlecenia, status, numer_uuid, adres_gps, adres_miasto, adres_ulica, adres_numer_domu, gps_lon, gps_lat, terminowe, ilosc_osob, wymagania, uwagi, nc_taxi_nr, nc_taxi_opis, nc_info)"
					+ " VALUES ('2024-05-06 07:08:09', 10100, 'u1', 0, 'Szczecin', 'Plac Rodła', '8', '', '', 0, 3, 2, 'walizka', '12', 'Skoda', 'info')");
			db.close();
			OrderHistory.loadOrders();
			assertEquals(1, OrderHistory.orders.size());
			TaxiOrder o = OrderHistory.getOrder(0);
			// By position, adres_ulica loads into street, adres_numer_domu into postalCode and
			// adres_miasto into city. nc_taxi_nr goes to taxiNumber and nc_taxi_opis to
			// vehiclePlate.
			assertEquals(Arrays.asList("u1", "Plac Rodła", "8", "Szczecin", "walizka", "12", "Skoda", "info", "", "", ""),
					Arrays.asList(o.uuid, o.street, o.postalCode, o.city, o.remarks, o.taxiNumber, o.vehiclePlate, o.info,
							o.assignedTaxiNumber, o.destinationAddress, o.ratingComment));
			// The wymagania value 2 loads into serviceFlags, and status 10100 is kept as stored.
			assertEquals(Arrays.asList(10100, 0, 2, 0, 0), Arrays.asList(o.status, o.vanCount, o.serviceFlags, o.driverRating, o.destinationCoordsState));
			assertEquals(2024, o.createdAt.get(java.util.Calendar.YEAR));
		}
	}

	@Test
	public void insertsNewestFirstAndTrimsToTheHistoryLimit() {
		// A limit of 2 with three inserts forces one trim.
		AppConfig.maxHistorySize = 2;
		for (String uuid : new String[] { "u1", "u2", "u3" }) {
			TaxiOrder o = new TaxiOrder();
			o.uuid = uuid;
			o.street = "Plac Rodła";
			o.status = 10000;
			OrderHistory.insertOrder(o);
		}
		// Newest comes first both in memory and on disk, and the oldest order, u1, is gone from
		// both. Each row is stored with status 20 although every order was built with 10000.
		assertEquals(Arrays.asList("u3", "u2"), Arrays.asList(OrderHistory.getOrder(0).uuid, OrderHistory.getOrder(1).uuid));
		assertEquals(Arrays.asList("u3:20", "u2:20"), rows());
		// Reloading from SQLite confirms that the trim was written, not only applied in memory.
		OrderHistory.loadOrders();
		assertEquals(2, OrderHistory.orders.size());
		assertEquals("u3", OrderHistory.getOrder(0).uuid);
	}

	@Test
	public void syncCopesWithMissingLists() {
		// The static limit is raised again so that this test's insert is not trimmed away.
		AppConfig.maxHistorySize = 30;
		TaxiOrder order = new TaxiOrder();
		order.uuid = "u1";
		OrderHistory.insertOrder(order);

		// an older server: no side numbers, no target lists
		OrderHistory.syncOrderStatuses(list("u1"), list("10000"), list("12"), list(), list("Skoda"), list("za 5 min"), list(),
				list(), list());
		TaxiOrder o = OrderHistory.getOrder(0);
		// With the side-number list empty, assignedTaxiNumber becomes an empty string. The status
		// string "10000" is parsed into the int status.
		assertEquals(Arrays.asList("10000", "12", "", "Skoda", "za 5 min"),
				Arrays.asList(Integer.toString(o.status), o.taxiNumber, o.assignedTaxiNumber, o.vehiclePlate, o.info));
		// The new status is written to the SQLite row as well.
		assertEquals(Arrays.asList("u1:10000"), rows());

		// info missing: the batch is not taken
		OrderHistory.syncOrderStatuses(list("u1"), list("10050"), list("12"), list(), list("Skoda"), list(), list(), list(),
				list());
		// Neither the in-memory order nor the stored row changes when the batch is refused.
		assertEquals(10000, OrderHistory.getOrder(0).status);
		assertEquals(Arrays.asList("u1:10000"), rows());

		// full lists: side number, target address and taxi position too
		OrderHistory.syncOrderStatuses(list("u1"), list("10050"), list("12"), list("B7"), list("Skoda"), list(""),
				list("534447000", "145309000"), list("Plac Rodła"), list("Szczecin"));
		o = OrderHistory.getOrder(0);
		assertEquals(Arrays.asList("B7", "Plac Rodła", "Szczecin", "534447000", "145309000"),
				Arrays.asList(o.assignedTaxiNumber, o.destinationAddress, o.destinationCity, Integer.toString(o.taxiLatE7), Integer.toString(o.taxiLonE7)));
		OrderHistory.loadOrders();
		o = OrderHistory.getOrder(0);
		// After a reload the status, side number and target address come back from SQLite.
		assertEquals(Arrays.asList(10050, "B7", "Plac Rodła", "Szczecin"), Arrays.asList(o.status, o.assignedTaxiNumber, o.destinationAddress, o.destinationCity));
	}

	private static ArrayList<String> list(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	private static SQLiteDatabase open() {
		// Opens the same database name that the app uses.
		return AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, 0, null);
	}

	/** "uuid:status" of every stored row, newest first. */
	private static java.util.List<String> rows() {
		SQLiteDatabase db = open();
		java.util.List<String> rows = new ArrayList<>();
		// Descending id gives the newest rows first, matching the in-memory order.
		try (Cursor c = db.rawQuery("SELECT numer_uuid, status FROM Zlecenia ORDER BY id DESC", null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + ":" + c.getInt(1));
		}
		db.close();
		return rows;
	}
}
