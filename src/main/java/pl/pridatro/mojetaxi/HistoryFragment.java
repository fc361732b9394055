/*
 * Shows the locally stored order history as a list and offers a menu of actions for the tapped
 * order. Order data comes from OrderHistory, and reloadOrders refreshes the adapter after a
 * deletion or rating, after an activity result, or when a "SA_NOWE_STATUSY" broadcast arrives.
 * Most actions read selectedPosition, which a list click sets, or which onResume sets from a uuid
 * passed in the fragment arguments. The taxi position and rating requests run on background
 * threads and report their outcome by starting CDialogInformacja. The shared dialog field holds
 * the dialog shown most recently, so onPause can dismiss it.
 */
package pl.pridatro.mojetaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class HistoryFragment extends ListFragment {

	Resources resources = null;
	/**
	 * Replaced by OrderHistory.getOrders() in onCreateView and reloadOrders; the adapter is built
	 * on the list fetched in onCreateView.
	 */
	List<IdNameList> orders = new ArrayList<IdNameList>();
	BroadcastReceiver statusReceiver = null;
	/**
	 * Labels of the menu built by the last accepted list click; the menu's click handler turns the
	 * chosen index back into a label through this list.
	 */
	List<String> menuItems = new ArrayList<String>();
	private ProgressDialog progressDialog = null;
	private AlertDialog dialog = null;
	private AlertDialog ratingDialog = null;
	/**
	 * Index into OrderHistory that every menu action, the rating flow and both network requests
	 * read; it is -1 until a row is clicked or a pending uuid is resolved.
	 */
	int selectedPosition = -1;
	int driverRating = 0;
	int vehicleRating = 0;
	String comment = "";
	/**
	 * Keeps a comment typed in a rating attempt that was rejected because a star rating was zero.
	 */
	String pendingComment = "";
	/**
	 * Id of the order the rating dialog was last opened for; 0 means no order.
	 */
	int pendingRatedOrderId = 0;
	/**
	 * Taken from the "uuid" argument; onResume selects that order, opens its rating dialog and
	 * then clears the field, so this happens only once.
	 */
	String pendingUuid = null;
	private ArrayAdapter<IdNameList> historyAdapter;
	View rootView = null;
	/**
	 * Array copy of menuItems that the menu adapter's getView reads by position.
	 */
	CharSequence[] menuLabels = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((MainActivity) getActivity()).setActiveMenu(4);

		resources = getResources();

		orders = OrderHistory.getOrders();

		historyAdapter = new HistoryAdapter(getContext(), orders);
		setListAdapter(historyAdapter);

		// Every onCreateView registers a new receiver; onDestroyView unregisters it.
		registerStatusReceiver();

		Bundle extra = getArguments();

		if (extra != null) {
			pendingUuid = extra.getString("uuid");
		}

		// ListFragment supplies its default list view; the adapter set above fills it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results for historyRequestCode cause a reload; resultCode and data are ignored.
		if (requestCode == AppConfig.historyRequestCode) {
			reloadOrders();
		}
	}

	private void showDeleteDialog() {

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity(), b, 1);

		alertDialogHelper.setMessageText(resources.getText(R.string.historia_czy_usunac_zamowienie_z_historii));

		b.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deletes by position, so selectedPosition must still point at the order the menu
				// was opened for.
				OrderHistory.removeOrder(selectedPosition);
				boolean notEmpty = reloadOrders();
				dialog.cancel();
				// When the history is now empty, reloadOrders returns false without clearing the
				// adapter, and MainActivity.showHistory is asked to redisplay the history.
				if(!notEmpty)
				((MainActivity) getActivity()).showHistory();
			}
		});

		b.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog = alertDialogHelper.buildAndShow();

	}

	private void showRatingRequiredDialog() {

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity(), b, 1);

		alertDialogHelper.setTitleText(resources.getText(R.string.ocena_title));
		alertDialogHelper.setIconResource(R.drawable.icon_orange_warning);
		alertDialogHelper.setMessageText(resources.getText(R.string.ocena_wymagane_oceny));

		b.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Kept in its own field rather than in dialog, so onPause can dismiss it alongside the
		// rating dialog.
		ratingDialog = alertDialogHelper.buildAndShow();
	}

	private void showRatingDialog() {

		final TaxiOrder currGroup = OrderHistory.getOrder(selectedPosition);

		// When no order is found at selectedPosition, no dialog is shown.
		if (currGroup != null) {

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

			final AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity(), b, 4);
			alertDialogHelper.setTitleText(resources.getText(R.string.ocena_title));
			b.setCancelable(true);

			// A comment typed in an earlier attempt that was rejected for missing stars is offered
			// again only if this order has no saved comment and the dialog was last opened for the
			// same order id. For example, pendingRatedOrderId 7 and id 7 restore it, but
			// id 8 shows the saved comment.
			String currComment =
					pendingComment.length() > 0 && currGroup.ratingComment.length() == 0
							&& pendingRatedOrderId == currGroup.id
							? pendingComment : currGroup.ratingComment;

			alertDialogHelper.setRatingAndComment(currGroup.driverRating, currGroup.vehicleRating, currComment);
			// Recorded before the dialog appears, so a rejected comment can be restored only when
			// the same order is opened again.
			pendingRatedOrderId = currGroup.id;

			b.setPositiveButton(resources.getText(R.string.ocena_wyslij), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					driverRating = alertDialogHelper.getRatingDriver();
					vehicleRating = alertDialogHelper.getRatingVehicle();
					comment = alertDialogHelper.getComment();

					// Both star ratings are required. For example, driver 4 and vehicle 0 fail
					// this test: the comment is kept in pendingComment and a warning is shown, and
					// pendingRatedOrderId is left set for the next attempt.
					if (driverRating != 0 && vehicleRating != 0) {
						// Order matters: the rating is stored locally first, and saveRating later
						// builds its request from the updated TaxiOrder through toRatingRequest.
						OrderHistory.updateRating(selectedPosition, driverRating, vehicleRating, comment);
						reloadOrders();
						submitRating();
						pendingComment = "";
						pendingRatedOrderId = 0;
					} else {
						pendingComment = comment;
						showRatingRequiredDialog();
					}
					// Runs on both branches, so the rating dialog closes even when the warning
					// dialog appears.
					dialog.dismiss();
				}
			});

			b.setNegativeButton(resources.getText(R.string.ocena_anuluj), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling discards any kept comment, so the next open shows the saved
					// comment.
					pendingComment = "";
					pendingRatedOrderId = 0;
					dialog.cancel();
				}
			});

			dialog = alertDialogHelper.buildAndShow();
		}
	}

	private long lastClickTime = 0;

	// Ignores clicks that follow the previous one within 750 ms
	private boolean isClickAllowed() {
		// Rejected clicks leave lastClickTime unchanged, so the window counts from the last
		// accepted click. With the last accepted click at 10,000 ms, a click at 10,500 ms is
		// rejected (500 < 750) and one at 10,800 ms is accepted and stored. An accepted click
		// stores the current uptime, which is positive, so the comparison yields true.
		return SystemClock.elapsedRealtime() - lastClickTime < 750 ? false : (lastClickTime = SystemClock
				.elapsedRealtime()) > 0;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (isClickAllowed()) {
			selectedPosition = position;

			menuItems.clear();

			TaxiOrder currGroup = OrderHistory.getOrder(selectedPosition);

			// Only orders with status 10050 get the locate entry; locateTaxi checks the same
			// status again.
			if (currGroup != null && currGroup.status == 10050) {
				menuItems.add(resources.getText(R.string.historia_menu_lokalizuj).toString());
			}

			MainActivity mainActivity = (MainActivity) getActivity();

			if (currGroup != null && mainActivity.isCancellableStatus(currGroup.status)) {
				menuItems.add(resources.getText(R.string.historia_menu_anuluj).toString());
			}

			// The repeat entry is always present, and the delete entry is always last.
			menuItems.add(resources.getText(R.string.historia_menu_ponownie).toString());

			if (currGroup != null && currGroup.canBeRated()) {

				// An order without a driver rating (below 1) gets the rate entry; otherwise it
				// gets the change-rating entry.
				if (currGroup.driverRating < 1) {
					menuItems.add(resources.getText(R.string.historia_menu_ocen).toString());
				} else {
					menuItems.add(resources.getText(R.string.historia_menu_zmien_ocene).toString());
				}
			}

			menuItems.add(resources.getText(R.string.historia_menu_usun).toString());

			menuLabels = new CharSequence[menuItems.size()];
			for (int idx = 0; idx < menuItems.size(); idx++) {
				menuLabels[idx] = menuItems.get(idx);
			}

			ArrayAdapter<CharSequence> menuAdapter = new ArrayAdapter<CharSequence>(getContext(),
					R.layout.list_menu, menuLabels) {

				@Override
				public View getView(int position, View getView, ViewGroup parent) {
					LayoutInflater inflater =
							(LayoutInflater) getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

					MenuItemHolder holder;

					// With no recycled view, a list_menu row is inflated and its TextView is
					// cached in a holder stored as the view's tag; recycled views reuse that
					// holder.
					if (getView == null) {
						getView = inflater.inflate(R.layout.list_menu, null);

						holder = new MenuItemHolder();
						holder.label = (TextView) getView.findViewById(R.id.menu_text);
						getView.setTag(holder);
					}

					else {
						holder = (MenuItemHolder) getView.getTag();
					}

					holder.label.setText(menuLabels[position]);

					return getView;
				}

				class MenuItemHolder {
					TextView label;
				}

			};

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

			AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity(), b, 0);

			b.setNegativeButton(R.string.wyjscie, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			b.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Actions are chosen by comparing the label text with the resource strings,
					// and the tests are independent ifs, so every branch whose string matches
					// runs.
					String menuItem = menuItems.get(which);

					if (menuItem.equals(resources.getText(R.string.historia_menu_lokalizuj).toString())) {
						locateTaxi();
					}

					if (menuItem.equals(resources.getText(R.string.historia_menu_ponownie).toString())) {
						repeatOrder();
					}

					if (menuItem.equals(resources.getText(R.string.historia_menu_anuluj).toString())) {
						((MainActivity) getActivity()).confirmCancelOrder(selectedPosition);
					}

					if (menuItem.equals(resources.getText(R.string.historia_menu_usun).toString())) {
						showDeleteDialog();
					}

					if (menuItem.equals(resources.getText(R.string.historia_menu_zmien_ocene).toString())
							|| menuItem.equals(resources.getText(R.string.historia_menu_ocen).toString())) {
						showRatingDialog();
					}
				}

			});

			// The menu is shown only while the activity is not finishing; styleButtons is called
			// after show.
			dialog = b.create();

			if (!((Activity) getContext()).isFinishing()) {
				dialog.show();
				alertDialogHelper.styleButtons(dialog);
			}
		}
	}

	/**
	 * Each IdNameList is one order, made of indexed entries with an id, a name and a value;
	 * getView maps these entries onto the fixed slots of list_historia.
	 */
	public class HistoryAdapter extends ArrayAdapter<IdNameList> {
		private final Context context;
		private final List<IdNameList> items;

		public class ViewHolder {
		}

		public HistoryAdapter(Context context, List<IdNameList> items) {
			super(context, R.layout.list_historia, items);

			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View getView, ViewGroup parent) {

			// inflate with attachToRoot false returns the row itself; the list attaches it.
			if (getView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				getView = inflater.inflate(R.layout.list_historia, parent, false);
				getView.setTag(new ViewHolder());
			}

			ViewHolder holder = (ViewHolder) getView.getTag();
			IdNameList currRow = items.get(position);

			// Eight row containers; an entry at index ii shows wierszId[ii], so plain entries need
			// an index below 8.
			int wierszId[] =
					{ R.id.list_historia_wiersz_1, R.id.list_historia_wiersz_2,
							R.id.list_historia_wiersz_3, R.id.list_historia_wiersz_4,
							R.id.list_historia_wiersz_5, R.id.list_historia_wiersz_6,
							R.id.list_historia_wiersz_7, R.id.list_historia_wiersz_8 };

			// Two TextViews per row, name then value; row k uses wartoscId[2k] and
			// wartoscId[2k+1].
			int wartoscId[] =
					{ R.id.list_historia_w1_k1, R.id.list_historia_w1_k2, R.id.list_historia_w2_k1,
							R.id.list_historia_w2_k2, R.id.list_historia_w3_k1,
							R.id.list_historia_w3_k2, R.id.list_historia_w4_k1,
							R.id.list_historia_w4_k2, R.id.list_historia_w5_k1,
							R.id.list_historia_w5_k2, R.id.list_historia_w6_k1,
							R.id.list_historia_w6_k2, R.id.list_historia_w7_k1,
							R.id.list_historia_w7_k2, R.id.list_historia_w8_k1, R.id.list_historia_w8_k2

					};

			// Ukryj komorki

			getView.findViewById(R.id.list_historia_wiersz_0).setVisibility(View.GONE);

			// Recycled rows keep the visibility set for an earlier order, so every slot is hidden
			// before the entries are applied.
			for (int i = 0; i < wierszId.length; i++)
				getView.findViewById(wierszId[i]).setVisibility(View.GONE);

			getView.findViewById(R.id.list_historia_wiersz_ocena).setVisibility(View.GONE);
			getView.findViewById(R.id.list_historia_wo_k2_komentarz).setVisibility(View.GONE);

			int idx = 0;

			// Each entry goes to one place: an empty name makes its value the header row 0, ids
			// 200, 210 and 220 set the driver stars, vehicle stars and comment, and any other id
			// fills the next numbered row. Ids 201 to 219 other than 210 show nothing.
			for (int ii = 0; ii < currRow.size(); ii++) {

				if (currRow.getName(ii).length() == 0) {
					getView.findViewById(R.id.list_historia_wiersz_0).setVisibility(
							View.VISIBLE);
					((TextView) getView.findViewById(R.id.list_historia_w0)).
							setText(Html.fromHtml(currRow.getValue(ii)));
				} else if (currRow.getId(ii) >= 200 && currRow.getId(ii) <= 220) {
					// Ocena

					if (currRow.getId(ii) == 200) {
						getView.findViewById(R.id.list_historia_wiersz_ocena).setVisibility(View.VISIBLE);

						RatingBar ratingBarKierowca = (RatingBar) getView.findViewById(R.id.historia_ratingBar_kierowca);
						// Five stars with a maximum of 5, so the parsed integer maps directly to
						// the number of filled stars.
						ratingBarKierowca.setNumStars(5);
						ratingBarKierowca.setMax(5);
						int ratingD = 0;

						// A value that is not an integer, such as "abc", leaves the bar at 0
						// stars.
						try {
							ratingD = Integer.parseInt(currRow.getValue(ii));
						} catch (NumberFormatException e) {
						}
						
						ratingBarKierowca.setRating(ratingD);
					} else if (currRow.getId(ii) == 210) {
						RatingBar ratingBarPojazd = (RatingBar) getView
								.findViewById(R.id.historia_ratingBar_pojazd);
						ratingBarPojazd.setNumStars(5);
						ratingBarPojazd.setMax(5);

						int ratingV = 0;

						try {
							ratingV = Integer.parseInt(currRow.getValue(ii));
						} catch (NumberFormatException e) {
						}

						ratingBarPojazd.setRating(ratingV);

					} else if (currRow.getId(ii) == 220) {
						TextView komentarz = (TextView) getView.findViewById(R.id.list_historia_wo_k2_komentarz);
						komentarz.setVisibility(View.VISIBLE);
						komentarz.setText(Html.fromHtml(currRow.getValue(ii)));
					}
				}

				else {
					// Because idx advances on every entry, it always equals ii. For example, a
					// header at index 0 followed by one plain entry fills wiersz_2 and the w2
					// cells, and wiersz_1 stays hidden.
					getView.findViewById(wierszId[ii]).setVisibility(View.VISIBLE);
					((TextView) getView.findViewById(wartoscId[idx * 2])).
							setText(Html.fromHtml(currRow.getName(ii)));
					((TextView) getView.findViewById(wartoscId[idx * 2 + 1])).
							setText(Html.fromHtml(currRow.getValue(ii)));
				}
				idx++;
			}

			return getView;
		}

	}

	/**
	 * Returns true only when the history has orders. An empty history leaves the adapter's current
	 * rows in place and returns false.
	 */
	public boolean reloadOrders() {

		boolean gotData = false;

		orders = OrderHistory.getOrders();

		if (orders.size() != 0) {
			gotData = true;
			historyAdapter.clear();

			for (int i = 0; i < orders.size(); i++) {
				historyAdapter.add(orders.get(i));
			}
			historyAdapter.notifyDataSetChanged();
		}

		return gotData;
	}

	public void registerStatusReceiver() {

		// onReceive runs on the main thread, so the adapter is refreshed there whenever new
		// statuses are broadcast.
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				reloadOrders();
			}
		};
		getActivity().registerReceiver(statusReceiver, new IntentFilter("SA_NOWE_STATUSY"));
	}

	public void unregisterStatusReceiver() {
		// Does nothing if no receiver was registered.
		if (statusReceiver != null)
			getActivity().unregisterReceiver(statusReceiver);
	}

	public void locateTaxi() {

		TaxiOrder currGroup = OrderHistory.getOrder(selectedPosition);

		if (currGroup != null) {

			// Repeats the menu's status check, since the status can change while the menu is open.
			if (currGroup.status != 10050) {

				showMessage(resources.getText(R.string.historia_status_nie_pozwala_lokalizowac).toString());

			} else {

				MainActivity mainActivity = (MainActivity) getActivity();

				// Nothing happens unless MainActivity.checkStoragePermission returns true.
				if (mainActivity.checkStoragePermission()) {

					AlertDialog.Builder b = new AlertDialog.Builder(getContext());

					AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getContext(), b, 2);

					alertDialogHelper.setTitleText(resources.getText(R.string.dialog_info_lokalizacja_taksowki));
					alertDialogHelper.setMessageText(resources.getText(R.string.dialog_pobieranie_danych_prosze_czekac));

					// The wait dialog cannot be cancelled by the user; requestTaxiPosition
					// dismisses it.
					b.setCancelable(false);

					dialog = alertDialogHelper.buildAndShow();

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								requestTaxiPosition();
							} catch (Exception e) {

							}
						}
					});

					// The server call runs off the main thread, and any exception it throws ends
					// the thread silently.
					thread.start();
				}
			}

		}
	}

	/**
	 * Runs on the worker thread started by locateTaxi and rereads the order at selectedPosition.
	 */
	void requestTaxiPosition() {

		TaxiOrder currGroup = OrderHistory.getOrder(selectedPosition);

		if (currGroup == null) {
			dialog.dismiss();
		} else {

			String orderId = currGroup.uuid;

			// Resets the stored state for this order uuid before the position is requested.
			AppConfig.resetOrder(orderId);

			ServerRequest request = new ServerRequest();
			TaxiClient taxiClient = new TaxiClient();

			// The order's uuid is the only field sent; the client's body becomes the request
			// token.
			taxiClient.appendField(980, orderId); // Customer id

			request.token = taxiClient.getBody();

			StatusFlags response = request.sendRequest("pozycja_taxi");

			String text = null;

			// The wait dialog is dismissed before the response is examined.
			dialog.dismiss();
			if (!response.isStarted()) { // Nie udalo sie polaczyc z serwerem
				text = resources.getText(R.string.serwer_odp_nie_odpowiedzial).toString();
			} else {

				// Level 0 opens the order details and returns without an information dialog.
				// Levels 51, 53 and 52 pick their messages, and any other level leaves text null.
				if (response.getLevel() == 0) {
					((MainActivity) getActivity()).showOrderDetails(orderId);
					return;

				} else if (response.getLevel() == 51) {
					text = resources.getText(R.string.serwer_odp_usluga_zablokowana).toString();
				} else if (response.getLevel() == 53) {
					text = resources.getText(R.string.serwer_odp_usluga_nie_wlaczona).toString();
				} else if (response.getLevel() == 52) {
					text = resources.getText(R.string.serwer_odp_kod_dostepu_bledny).toString();
				}

			}

			// Reached for every outcome except level 0; the information activity is started with
			// FLAG_ACTIVITY_NEW_TASK.
			Intent intent = new Intent(getContext(), CDialogInformacja.class);
			intent.putExtra(AppConfig.iconKey, 2);
			intent.putExtra(AppConfig.titleKey, resources.getText(R.string.main_menu_pokaz_taxi));
			intent.putExtra(AppConfig.messageKey, text);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	public void submitRating() {

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getContext(), b, 2);
		alertDialogHelper
				.setTitleText(resources.getText(R.string.historia_ocena_zamowienia_przekazywanie_title));
		alertDialogHelper.setMessageText(resources.getText(R.string.historia_ocena_zamowienia_przekazywanie));

		// The progress dialog cannot be cancelled by the user; saveRating dismisses it.
		b.setCancelable(false);
		dialog = alertDialogHelper.buildAndShow();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					saveRating();
				} catch (Exception e) {
				}
			}
		});

		t.start();
	}

	/**
	 * Runs on the thread started by submitRating and sends the order's rating request as
	 * "zapamietaj_ocene".
	 */
	void saveRating() {

		TaxiOrder currGroup = OrderHistory.getOrder(selectedPosition);

		if (currGroup == null) {
			dialog.dismiss();
		} else {

			ServerRequest request = new ServerRequest();
			request.token = currGroup.toRatingRequest();
			StatusFlags response = request.sendRequest("zapamietaj_ocene");

			String text = null;

			int iconId = 2;

			dialog.dismiss();
			if (!response.isStarted()) // Nie udalo sie polaczyc z serwerem
			{
				// When the request never started, the message tells a missing network connection
				// apart from a server that did not answer.
				if (!KeyValueParser.isNetworkConnected()) {
					text =
							resources.getText(R.string.serwer_brak_polaczenia_sieciowego).toString();

				} else {

					text = resources.getText(R.string.serwer_odp_nie_odpowiedzial).toString();

				}
			} else {

				// Only level 0 counts as success and switches to icon 1. Levels 57, 58, 51, 53 and
				// 52 keep icon 2 with their messages, and other levels leave text null.
				if (response.getLevel() == 0) {
					text =
							resources.getText(R.string.historia_ocena_zamowienia_zapisana)
									.toString();
					iconId = 1;
				} else if (response.getLevel() == 57) {
					text =
							resources.getText(
									R.string.historia_ocena_zamowienia_zlecenie_nie_znalezione).toString();
				} else if (response.getLevel() == 58) {
					text =
							resources.getText(R.string.historia_ocena_zamowienia_time_out).toString();
				} else if (response.getLevel() == 51) {
					text = resources.getText(R.string.serwer_odp_usluga_zablokowana).toString();
				} else if (response.getLevel() == 53) {
					text = resources.getText(R.string.serwer_odp_usluga_nie_wlaczona).toString();
				} else if (response.getLevel() == 52) {
					text = resources.getText(R.string.serwer_odp_kod_dostepu_bledny).toString();
				}

			}

			Intent intent = new Intent(getContext(), CDialogInformacja.class);
			intent.putExtra(AppConfig.iconKey, iconId);
			intent.putExtra(AppConfig.titleKey,
					resources.getText(R.string.historia_ocena_zamowienia_title));
			intent.putExtra(AppConfig.messageKey, text);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	private void showMessage(String msg) {

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		final AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity(), b, 1);

		alertDialogHelper.setMessageText((CharSequence) msg);

		b.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog = alertDialogHelper.buildAndShow();
	}

	public void repeatOrder() {
		((MainActivity) getActivity()).openScreen(selectedPosition);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Matches the registration made in onCreateView, so the receiver does not outlive the
		// view.
		unregisterStatusReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingUuid != null) {
			// The uuid is turned into a list index and selected before the rating dialog reads
			// selectedPosition.
			selectedPosition = OrderHistory.indexOfUuid(pendingUuid);
			setSelection(selectedPosition);
			// Cleared before the dialog opens, so later resumes do not open it again.
			pendingUuid = null;
			// The uuid comes from the trip-rating prompt (MainActivity.showTripRatingDialog), which
			// opens the rating of that trip.
			showRatingDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses the dialogs held in these fields while the screen is paused; the dialog field
		// holds only the dialog stored most recently.
		if (progressDialog != null)
			progressDialog.dismiss();
		if (ratingDialog != null)
			ratingDialog.dismiss();
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
