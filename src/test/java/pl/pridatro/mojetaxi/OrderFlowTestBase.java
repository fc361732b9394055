/*
 * Helpers for tests that need real orders. placeOrder repeats the order screen's calls, so the
 * order reaches DispatchServer and lands in OrderHistory. finishedTrip takes one order through to
 * pick-up. The other helpers open the history tab, read or choose entries of the item menu, and
 * read raw columns from SQLite. The menu helpers act on latestDialog, so they must run after the
 * list dialog they target has appeared.
 */
package pl.pridatro.mojetaxi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import standin.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue-6 tests: orders are made as the order screen makes them (MainActivity.buildOrderRequest,
 * "zamow_taxi", MainActivity.saveOrder), so the dispatch stand-in and the history both know them.
 */
public abstract class OrderFlowTestBase extends AppTestBase {

	/** Places an address order through the app's own calls, joined as the order screen joins them; returns its uuid. */
	protected String placeOrder(String street, String house, String city) {
		main.setClientInfo(false, city, street, house);
		ServerRequest request = new ServerRequest();
		// The request is built from main's current client info, so setClientInfo must come first.
		request.token = main.buildOrderRequest();
		// The test fails here unless dispatch answers with level 0. saveOrder therefore only ever
		// runs for an order the server took.
		assertEquals(0, request.sendRequest("zamow_taxi").getLevel());
		main.saveOrder();
		return main.order.uuid;
	}

	/** A trip whose client was picked up, known to the list through a status poll. */
	protected String finishedTrip() throws Exception {
		launchPastSplash();
		String uuid = placeOrder("Plac Rodła", "8", "Szczecin");
		dispatch.assignTaxi(uuid, "12", 53.4247, 14.5495);
		dispatch.pickUp(uuid);
		// The poll copies the pick-up status from dispatch into the in-memory history.
		new ServerRequest().sendStatusPoll(OrderHistory.getActiveOrderStatuses());
		assertEquals(DispatchServer.PICKED_UP, OrderHistory.getOrder(0).status);
		// Waits for the status message that the poll raises.
		waitForStarted(CDialogInformacja.class); // its status message
		return uuid;
	}

	/** Opens the history tab and taps the order at this position; its item menu shows. */
	protected HistoryFragment tapHistoryItem(int position) {
		main.findViewById(R.id.main_menu_historia).performClick();
		// The cast holds only when at least one order exists; an empty history shows
		// EmptyHistoryFragment instead.
		HistoryFragment history = (HistoryFragment) shownFragment();
		later();
		// The same value is passed as position and id, and a null view is enough for the tap.
		history.getListView().performItemClick(null, position, position);
		return history;
	}

	/** The labels of the list dialog shown last (the history item menu). */
	protected static List<String> menuLabels() {
		ListView list = ((AlertDialog) latestDialog()).getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(list.getAdapter().getItem(i).toString());
		return labels;
	}

	/** Chooses the entry with this label in the list dialog shown last. */
	protected void chooseMenu(int label) {
		ListView list = ((AlertDialog) latestDialog()).getListView();
		// The entry is found by its label text, so a menu whose order depends on the status is
		// still handled.
		int i = menuLabels().indexOf(main.getString(label));
		assertTrue(main.getString(label) + " not offered", i >= 0);
		// A fresh item view is built from the adapter for the click; idle then lets the chosen
		// action run.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	protected Fragment shownFragment() {
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.miejsce_na_fragment);
	}

	/** One column of the order's row in the app's SQLite history, or null without a row. */
	protected static String storedColumn(String uuid, String column) {
		SQLiteDatabase db = AppConfig.appContext.openOrCreateDatabase(AppConfig.databaseName, 0, null);
		try (Cursor c = db.rawQuery("SELECT " + column + " FROM Zlecenia WHERE numer_uuid = ?", new String[] { uuid })) {
			// With no matching row moveToFirst is false; the cursor closes first and then the
			// database closes in finally, even if the query throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}
}
