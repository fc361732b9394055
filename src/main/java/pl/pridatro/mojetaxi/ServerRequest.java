package pl.pridatro.mojetaxi;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/*
 * Wysyla zapytanie do serwera Taxi. Dostepne obslugiwane komendy:
 * 
 * zamow_taxi = zamawia taxi
 * anuluj_zamowienie = anuluje oczekujace zamowienie
 * pozycja_taxi = zapytanie o pozycje taxi akceptowanego zamowienia
 * zapamietaj_ocene = zapamietaje ocene wykonanego zlecenia
 */
public class ServerRequest {
	String token;

	/**
	 * The token starts empty and is appended as text after the arguments on every request.
	 */
	public ServerRequest() {
		this.token = new String("");
	}

	StatusFlags sendRequest(String cmd) {
		List<String> args = new ArrayList<String>();
		return sendRequestWithArgs(cmd, args);
	}

	/**
	 * Command requests are serialized on requestLock, while status polls use pollLock, so one
	 * command and one poll can be in flight together. Login, id and key are read under one
	 * sessionLock hold so they match each other.
	 */
	StatusFlags sendRequestWithArgs(String cmd, List<String> args) {
		StatusFlags sFlags = new StatusFlags();

		synchronized (AppConfig.requestLock) {
			/*
			 * set session info
			 */
			TaxiClient tclient = new TaxiClient();
			synchronized (AppConfig.stateLock) {
				tclient.appendField(900, AppConfig.host);
				tclient.appendField(902, AppConfig.sessionToken);
				tclient.appendField(905, AppConfig.deviceImei);
			}

			/*
			 * setup request arguments
			 */
			if (args.size() > 0)
				tclient.appendField(52, args.get(0));
			// Only the first three arguments are sent, as fields 52, 53 and 54. Any further ones
			// are ignored.
			if (args.size() > 1)
				tclient.appendField(53, args.get(1));
			if (args.size() > 2)
				tclient.appendField(54, args.get(2));
			tclient.appendText(token);

			/*
			 * construct request
			 */
			if (cmd.equals("zamow_taxi")) {
				tclient.buildRequest(20000);
			} else if (cmd.equals("anuluj_zamowienie")) {
				tclient.buildRequest(20010);
			} else if (cmd.equals("pozycja_taxi")) {
				tclient.buildRequest(20020);
			} else if (cmd.equals("zapamietaj_ocene")) {
				tclient.buildRequest(20030);
			}

			/*
			 * send request
			 */
			int ret = tclient.sendWithFallback(false);

			/*
			 * if successful we got the response
			 */
			if (ret > 0) {
				AppConfig.markPing(true);
				sFlags.markStarted();
				StringBuffer szBuild = new StringBuffer();

				/*
				 * parse the response
				 */
				if (tclient.fillFirstValue(60, szBuild)) {
					/*
					 * get answer code
					 */
					int command = Integer.parseInt(szBuild.toString());
					sFlags.setLevel(command);

					boolean neParsed = applyResponseDetails(tclient);
					if (neParsed) {
						sFlags.markPaused();
					}

					/*
					 * see if we got an informational message
					 */
					tclient.fillFirstValue(61, szBuild);
					String osd = szBuild.toString();
					if (osd.length() > 0) {
						// NEW_TASK is required because the activity is started from the
						// application context, not from an activity.
						Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
						intent.putExtra(AppConfig.iconKey, 3);
						intent.putExtra(AppConfig.titleKey, "Wiadomość...");
						intent.putExtra(AppConfig.messageKey, osd);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AppConfig.appContext.startActivity(intent);
					}
				}
			} else {
				AppConfig.markPing(false);
			}
		}

		return sFlags;
	}

	/**
	 * Status poll, serialized on pollLock. sessionId keeps the session id the poll was sent with, so an
	 * accept, reject or finish is tagged with that session even if the session changes during the
	 * wait.
	 */
	StatusFlags sendStatusPoll(List<String> args) {
		StatusFlags sFlags = new StatusFlags();

		synchronized (AppConfig.pollLock) {
			/*
			 * append session info
			 */
			String sessionId = null;
			TaxiClient tclient = new TaxiClient();
			synchronized (AppConfig.stateLock) {
				tclient.appendField(900, AppConfig.host);
				tclient.appendField(902, AppConfig.sessionToken);
				tclient.appendField(905, AppConfig.deviceImei);
				sessionId = AppConfig.sessionToken;
			}

			/*
			 * append tracked order details while tracking
			 */
			if (AppConfig.isTracking()) {
				// Tracking fields are sent only while the map tracks an order. They are read under
				// trackingLock together with applyResponseDetails writes.
				synchronized (AppConfig.trackingLock) {
					tclient.appendField(980, AppConfig.trackedUuid);
					tclient.appendField(981, AppConfig.taxiNumberText);
					tclient.appendIntField(982, AppConfig.taxiNumber);
				}
			}

			/*
			 * setup request arguments, taken in pairs
			 */
			if (args.size() > 0) {
				StringBuilder sb1 = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < args.size(); i += 2) {
					sb1.append(args.get(i));
					sb1.append("|");
					sb2.append(args.get(i + 1));
					sb2.append("|");
				}
				tclient.appendField(970, sb1.toString());
				tclient.appendField(971, sb2.toString());
			}

			/*
			 * construct the request & send it
			 */
			tclient.appendIntField(85, AppConfig.pollWaitCycles);
			tclient.buildRequest(20090);
			// The server is told pollWaitCycles, while the client waits that plus extraWaitCycles,
			// so it outlasts the server's hold.
			tclient.setWaitCycles(AppConfig.pollWaitCycles + AppConfig.extraWaitCycles);

			/*
			 * send request and see if we got any response
			 */
			int ret = tclient.sendWithFallback(true);
			if (ret > 0) {
				AppConfig.markPing(true);
				StringBuffer szBuild = new StringBuffer();
				if (tclient.fillFirstValue(60, szBuild)) {
					/*
					 * get server command issued
					 */
					int command = Integer.parseInt(szBuild.toString());

					// While orderAnswerState is answerLocked, answer codes 51, 52 and 53 leave the order
					// state unchanged.
					if (AppConfig.orderAnswerState != AppConfig.answerLocked) {
						/*
						 * see if server accepted the order
						 */
						if (command == 52) {
							AppConfig.orderAnswerState = AppConfig.answerAccepted;
							AppConfig.answerSessionId = sessionId;
						}

						/*
						 * see if server rejected the order
						 */
						if (command == 51) {
							AppConfig.orderAnswerState = AppConfig.answerRejected;
							AppConfig.answerSessionId = sessionId;
						}

						/*
						 * see if server finished the order
						 */
						if (command == 53) {
							AppConfig.orderAnswerState = AppConfig.answerFinished;
							AppConfig.answerSessionId = sessionId;
						}
					}

					/*
					 * unpack the returned order lists
					 */
					tclient.parseValues(970);
					if (tclient.values.size() > 0) {
						// Each list is copied before the next parseValues call refills
						// tclient.values.
						ArrayList<String> uuids = new ArrayList<String>(tclient.values);

						tclient.parseValues(971);
						ArrayList<String> statuses = new ArrayList<String>(tclient.values);

						tclient.parseValues(972);
						ArrayList<String> taxiNumbers = new ArrayList<String>(tclient.values);

						tclient.parseValues(978);
						ArrayList<String> sideNumbers = new ArrayList<String>(tclient.values);

						tclient.parseValues(973);
						ArrayList<String> taxiDescriptions = new ArrayList<String>(tclient.values);

						tclient.parseValues(974);
						ArrayList<String> infos = new ArrayList<String>(tclient.values);

						tclient.parseValues(975);
						ArrayList<String> taxiCoords = new ArrayList<String>(tclient.values);

						tclient.parseValues(976);
						ArrayList<String> targetAddresses = new ArrayList<String>(tclient.values);

						tclient.parseValues(977);
						ArrayList<String> targetCities = new ArrayList<String>(tclient.values);

						if (uuids.size() > 0) {
							OrderHistory.syncOrderStatuses(uuids,
									statuses, taxiNumbers, sideNumbers, taxiDescriptions, infos,
									taxiCoords, targetAddresses, targetCities);
							sFlags.markStatusesChanged();
						}
					}

					/*
					 * get informational message sent by server
					 */
					if (tclient.fillFirstValue(61, szBuild)) {
						AppConfig.waitUntilSleepDone();

						/*
						 * present dialog to user
						 */
						String osd = szBuild.toString();
						Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
						intent.putExtra(AppConfig.iconKey, 3);
						intent.putExtra(AppConfig.titleKey, "Wiadomość...");
						intent.putExtra(AppConfig.messageKey, osd);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AppConfig.appContext.startActivity(intent);

						KeyValueParser.playAlarm();
					}

					boolean neParsed = applyResponseDetails(tclient);
					if (neParsed) {
						sFlags.markPaused();
					}
				}
			} else if (ret == -2) {
				AppConfig.markPing(false);
				if (AppConfig.hasPingTimedOut()) {
					// A live taxi position (10, set in applyResponseDetails) becomes a last known one (20)
					// when the ping times out.
					if (AppConfig.taxiPositionState == 10) {
						AppConfig.taxiPositionState = 20;
						sFlags.markPaused();
					}

					/*
					 * present error message on failure
					 */
					Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
					intent.putExtra(AppConfig.iconKey, 2);
					intent.putExtra(AppConfig.titleKey,
							AppConfig.appContext.getResources().getText(R.string.informacja_brak_polaczenia_title));
					intent.putExtra(AppConfig.messageKey,
							AppConfig.appContext.getResources().getText(R.string.informacja_brak_polaczenia_x_minut));
					// The alarm plays even when the app is not started. Only the dialog is gated.
					KeyValueParser.playAlarm();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (MainActivity.isAppStarted) {
						AppConfig.appContext.startActivity(intent);
					}
				}
			}
		}
		return sFlags;
	}

	/**
	 * Applies the tracked order's data only when field 980 is present, and then always returns
	 * true. taxiDescription is cleared when 983 is absent, while taxiInfo is kept when 989 is
	 * missing or empty.
	 */
	boolean applyResponseDetails(TaxiClient tclient) {
		boolean doSave = false;
		StringBuffer szBuild = new StringBuffer();
		if (tclient.fillFirstValue(980, szBuild)) {
			synchronized (AppConfig.trackingLock) {
				if (tclient.fillFirstValue(984, szBuild)) {
					AppConfig.trackedStatus = Integer.parseInt(szBuild.toString());
				}

				if (tclient.fillFirstValue(982, szBuild)) {
					AppConfig.taxiNumber = Integer.parseInt(szBuild.toString());
				}

				if (tclient.fillFirstValue(983, szBuild)) {
					AppConfig.taxiDescription = szBuild.toString();
				} else {
					AppConfig.taxiDescription = "";
				}

				if (tclient.fillFirstValue(989, szBuild)) {
					if (szBuild.toString().length() > 0) {
						AppConfig.taxiInfo = szBuild.toString();
					}
				}

				if (tclient.fillFirstValue(981, szBuild)) {
					AppConfig.taxiNumberText = szBuild.toString();

					/*
					 * store position sent along, scaled by 1e7
					 */
					int slat = 0;
					int slon = 0;
					if (tclient.fillFirstValue(985, szBuild)) {
						slat = Integer.parseInt(szBuild.toString());
					}
					if (tclient.fillFirstValue(986, szBuild)) {
						slon = Integer.parseInt(szBuild.toString());
					}
					if ((slat == 0) && (slon == 0)) {
						AppConfig.taxiPositionState = 0;
					} else {
						// Coordinates arrive as integers scaled by 1e7. For example, 534567890
						// becomes 53.456789.
						AppConfig.taxiLat = (double) slat / 10000000.0;
						AppConfig.taxiLng = (double) slon / 10000000.0;
						AppConfig.taxiPositionState = 10;
					}
				}

				doSave = true;
			}
		}

		return doSave;
	}
}
