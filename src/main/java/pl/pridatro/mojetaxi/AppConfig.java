/*
 * Keeps the app's process-wide settings and runtime state in static fields, and wraps the default
 * SharedPreferences in typed get and set helpers. appContext has to be assigned before the
 * constructor or the preference, app-info, device-id, title or language methods run, because each
 * of them reads it. Constructing the class loads app and device info, applies the saved language,
 * refills the option list, and creates the storage loader and three numbered place slots. The
 * countdown, sleep-deadline and ping fields are changed under counterLock. TaxiClient ticks and
 * clears the countdown while it waits for replies.
 */
package pl.pridatro.mojetaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppConfig {
	
	public static int taxiPositionState;
	public static final Object stateLock = new Object();
	public static String host = "";
	public static String sessionToken = "";
	public static List<String> operatorPhones = new ArrayList<String>();
	public static boolean configDownloaded = false;
	public static String defaultCity = "";
	public static String defaultStreet = "";
	/**
	 * Pipe-separated option keys that the constructor refills with one fixed list of fourteen
	 * keys.
	 */
	public static StringBuffer shownOptions = new StringBuffer();
	public static StringBuffer extraOptionTitles = new StringBuffer();
	public static StringBuffer optionNotes = new StringBuffer();
	public static StringBuffer extraOptionIcons = new StringBuffer();
	static String extraATitle = "";
	static String extraBTitle = "";
	static String extraCTitle = "";
	static int languageMask = 0;
	/**
	 * Saved under languageKey and read by the constructor; the default 0 gives Polish in
	 * applyLanguage.
	 */
	static int languageIndex = 0;
	public static String configUrl = null;
	public static String baseUrl = "http://www.cabservice.example";
	public static String configPath = "/moje%20taxi%20config";
	public static String databaseName = "Moje Taxi";
	public static AppDataLoader storage = null;
	public static int answerNone = 0;
	public static int answerRejected = 5;
	public static int answerAccepted = 10;
	public static int answerFinished = 15;
	public static int answerLocked = 20;
	public static String answerSessionId = "";
	/**
	 * Copies answerNone at class load; later changes to answerNone do not reach it.
	 */
	public static int orderAnswerState = answerNone;
	public static int timeoutSeconds = 30;
	/**
	 * resetOrder holds this monitor while it clears the tracked order fields that follow.
	 */
	public static final Object trackingLock = new Object();
	public static String trackedUuid = "";
	public static int taxiNumber = 0;
	public static String taxiInfo = "";
	public static int trackedStatus = 0;
	public static String taxiNumberText = "";
	public static String taxiDescription = "";
	public static double taxiLat = 0;
	public static double taxiLng = 0;
	public static int refreshSeconds = 60;
	public static final Object directionsLock = new Object();
	public static StringBuffer directionsUuid = new StringBuffer();
	public static long lastUpdateMillis = 0;
	public static StringBuffer directionsDistance = new StringBuffer();
	public static StringBuffer directionsDuration = new StringBuffer();
	public static int selectedOption = 0;
	public static String appName = "Nazwa firmy/wersja";
	public static String deviceImei = "";
	static String appVersion = "";
	static String deviceInfo = "";
	static String appLabel = "";
	public static boolean simCheckEnabled = true;
	public static boolean running = false;
	static int screenWidth = 0;
	static int screenHeight = 0;
	public static VehicleList vehicles = new VehicleList();
	public static ServiceStandardList serviceStandards = new ServiceStandardList();
	public static StringBuffer configXml = new StringBuffer();
	public static boolean vibrationEnabled = true;
	public static boolean soundEnabled = true;
	public static boolean ratingEnabled = true;
	public static boolean showArrivalTime = false;
	public static int maxHistorySize = 30;
	public static int requiredGpsAccuracy = 12;
	public static int defaultWaitCycles = 10;
	public static int pollWaitCycles = 15;
	public static int mapOpenDelaySec = 10;
	public static int extraWaitCycles = 5;
	public static int mapCloseDelaySec = 1;
	public static int ratingDelay = 20;
	public static int arrivalTimeout = 20;
	public static int gracePeriod = 5;
	public static int maxAttempts = 1;
	public static int mapResumeSleepSec = 3;
	public static int dropoffRadius = 5;
	public static int cancelDelay = 7;
	public static final Object pollLock = new Object();
	public static final Object requestLock = new Object();
	public static Context appContext = null;
	/**
	 * Key strings for the default SharedPreferences, passed to the typed get and set helpers; the
	 * constructor reads languageKey.
	 */
	public static String phoneKey = "nr_telefonu";
	public static String accessCodeKey = "kod_dostepu";
	public static String getCodeKey = "get_code";
	public static String vibrationKey = "wibracja";
	public static String soundKey = "dzwiek";
	public static String rateTripKey = "ocen_przejazd";
	public static String rateTripTimeKey = "ocen_przejazd_time";
	public static String arrivalTimeKey = "czas_dojazdu";
	public static String rateAppKey = "ocen_aplikacje";
	public static String rateAppTimeKey = "ocen_aplikacje_time";
	public static String languageKey = "jezyk_aplikacji";
	public static String phoneCountKey = "telefony_ilosc";
	public static String phonePrefixKey = "telefon_numer_";
	public static String addressKey1 = "ia1";
	public static String addressKey2 = "ia2";
	public static String ipKey = "ipt";
	public static String smsPhoneKey = "sms_tel";
	public static String appOnKey = "app_on";
	public static String checkboxOnKey = "zam_checkbox_on";
	public static String checkboxLabelsKey = "zam_checkbox_labels";
	public static String configKey = "cfg";
	public static String cityKey = "miasto";
	public static String streetKey = "ulica";
	public static String tutorialKey = "tutorial";
	public static String iconKey = "icon";
	public static String titleKey = "title";
	public static String messageKey = "message";
	public static int stateIdle = 1;
	public static int stateSearching = 2;
	public static int stateAccepted = 3;
	public static int stateArrived = 5;
	public static int stateStarted = 6;
	public static int tutorialRequestCode = 8;
	public static int splashRequestCode = 9;
	public static int stateRated = 10;
	public static int stateClosed = 11;
	public static int stateError = 12;
	public static int historyRequestCode = 4;
	public static final Object gpsLock = new Object();
	public static double gpsLat = 0;
	public static double gpsLng = 0;
	public static double gpsAltitude = 0;
	public static float gpsAccuracy = 0;
	public static float gpsSpeedKmh = 0;
	public static float gpsBearing = 0;
	public static long lastFixMillis = 0;
	/**
	 * Held by the methods below that change pendingCount, sleepUntilMillis and the ping fields.
	 */
	public static final Object counterLock = new Object();
	/**
	 * Countdown in half-second ticks for TaxiClient's reply wait; 0 means no countdown is running,
	 * and tickPending leaves it there.
	 */
	public static volatile int pendingCount = 0;
	public static long lastPingMillis = 0;
	/**
	 * -1 means no ping round has started since resetPing; markPing then opens a new round whatever
	 * its force argument.
	 */
	public static int pingCounter = -1;
	public static boolean pingPending = false;
	private static boolean tracking = false;
	/**
	 * Set to the clock at class load, so waitUntilSleepDone returns at once until sleepForSeconds
	 * moves the deadline ahead; elapsedRealtime keeps counting through deep sleep and ignores
	 * wall-clock changes.
	 */
	public static long sleepUntilMillis = SystemClock.elapsedRealtime();
	public static SavedPlace slotOne = null;
	public static SavedPlace slotTwo = null;
	public static SavedPlace slotThree = null;

	/**
	 * Each step reads appContext, so it must be set first. languageIndex is read from preferences
	 * before applyLanguage uses it; in the other order the previous value would be applied.
	 */
	public AppConfig() {
		loadAppInfo();
		languageIndex = getIntPref(languageKey, 0);
		applyLanguage();
		operatorPhones.clear();
		// Emptied before appending, so a second construction does not leave the fixed list
		// appended twice.
		shownOptions.setLength(0);
		String addressSettings = "klimatyzacja|psy|przewody|karty|linka|hak|kombi|faktura|niepalacy|fotelik|nie_gaz|bagaznik|odprowadzanie|voucher";
		shownOptions.append(addressSettings);
		languageMask = 0;
		storage = new AppDataLoader();
		appName = buildAppTitle();
		slotOne = new SavedPlace();
		slotTwo = new SavedPlace();
		slotThree = new SavedPlace();
		slotOne.setIndex(1);
		slotTwo.setIndex(2);
		slotThree.setIndex(3);
	}

	/**
	 * Reads from the default SharedPreferences of appContext, and a key that was never saved gives
	 * defaultValue; getLongPref and getBoolPref follow the same pattern.
	 */
	public static int getIntPref(String key, int defaultValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		int result = prefs.getInt(key, defaultValue);
		editor.commit();
		return result;
	}

	public static long getLongPref(String key, long defaultValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		long result = prefs.getLong(key, defaultValue);
		editor.commit();
		return result;
	}

	/**
	 * tickPending runs once per half-second wait in TaxiClient when aborting is allowed, so the
	 * count is doubled: setPendingDelay(5) sets 10 ticks, about five seconds before tickPending
	 * reports expiry. A value of 0 switches the countdown off.
	 */
	public static void setPendingDelay(int seconds) {
		synchronized (counterLock) {
			pendingCount = seconds * 2;
		}
	}

	/**
	 * Example: sleepForSeconds(3) at clock 10000 ms sets the deadline to 13000 ms. A later call
	 * replaces the deadline rather than extending it.
	 */
	public static void sleepForSeconds(long seconds) {
		synchronized (counterLock) {
			sleepUntilMillis = SystemClock.elapsedRealtime() + seconds * 1000L;
		}
	}

	/**
	 * Stores the new order's uuid and zeroes every taxi field under trackingLock, so a reader
	 * holding the same lock sees either all the old values or all the new ones.
	 */
	public static void resetOrder(String uuid) {
		synchronized (trackingLock) {
			trackedUuid = uuid;
			taxiNumberText = "";
			taxiLat = 0;
			taxiLng = 0;
			taxiNumber = 0;
			taxiDescription = "";
			taxiInfo = "";
			taxiPositionState = 0;
		}
	}

	/**
	 * The first call after resetPing, or any forced call, stamps the time, zeroes pingCounter and
	 * marks a ping as pending; other calls only increase pingCounter. Example: three
	 * markPing(false) calls after a reset leave pingCounter at 2.
	 */
	public static void markPing(boolean force) {
		synchronized (counterLock) {
			if (force || (pingCounter == -1)) {
				lastPingMillis = SystemClock.elapsedRealtime();
				pingCounter = 0;
				pingPending = true;
			} else
				pingCounter = pingCounter + 1;
		}
	}

	/**
	 * Returns true once when more than 60 whole seconds have passed since a pending ping was
	 * stamped, then clears the pending mark, so later calls give false until markPing stamps
	 * again. Integer division counts 60.9 s as 60, so the first true needs 61 s.
	 */
	public static boolean hasPingTimedOut() {
		boolean timedOut = false;
		synchronized (counterLock) {
			if ((SystemClock.elapsedRealtime() - lastPingMillis) / 1000L > 60L)
				if (pingPending) {
					pingPending = false;
					timedOut = true;
				}
		}
		return timedOut;
	}

	public static boolean getBoolPref(String key, boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		boolean result = prefs.getBoolean(key, defaultValue);
		editor.commit();
		return result;
	}

	public static int getPingCounter() {
		return pingCounter;
	}

	/**
	 * commit writes synchronously on the calling thread; setLongPref and setBoolPref do the same.
	 */
	public static void setIntPref(String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setLongPref(String key, long value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setBoolPref(String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	static void setTracking(boolean value) {
		tracking = value;
	}

	/**
	 * Clearing pingPending makes hasPingTimedOut return false even though lastPingMillis is now 0.
	 */
	public static void resetPing() {
		synchronized (counterLock) {
			lastPingMillis = 0;
			pingCounter = -1;
			pingPending = false;
		}
	}

	/**
	 * Counts one tick and returns true only on the tick that reaches 0. Example: with pendingCount
	 * 2 the calls give false, then true, then false on every later call, because 0 is not
	 * decremented.
	 */
	public static boolean tickPending() {
		boolean expired = false;
		synchronized (counterLock) {
			if (pendingCount != 0) {
				pendingCount = pendingCount - 1;
				expired = (pendingCount == 0);
			}
		}
		return expired;
	}

	public static void clearPending() {
		synchronized (counterLock) {
			pendingCount = 0;
		}
	}

	static boolean isTracking() {
		return tracking;
	}

	/**
	 * Polls the deadline once a second on the calling thread, so it can return up to about a
	 * second late; interrupts are swallowed and the loop keeps waiting.
	 */
	public static void waitUntilSleepDone() {
		while (sleepUntilMillis > SystemClock.elapsedRealtime()) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Fills appLabel from the label resource and appVersion from the package info, leaving
	 * appVersion as it was if the lookup fails. deviceInfo becomes manufacturer, model, release
	 * and build id joined by commas, and the screen size is stored in pixels. With no window
	 * manager the size keeps its previous values.
	 */
	public static void loadAppInfo() {
		int pm = appContext.getApplicationInfo().labelRes;
		appLabel = appContext.getString(pm);
		try {
			appVersion = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		StringBuilder b = new StringBuilder();
		b.append(Build.MANUFACTURER).append(", ");
		b.append(Build.MODEL).append(", ");
		b.append(Build.VERSION.RELEASE).append(", ");
		b.append(Build.ID);
		deviceInfo = b.toString();
		WindowManager wm = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display d = wm.getDefaultDisplay();
			// API 17 and later report the full display, system bars included, through
			// getRealMetrics. API 14 to 16 reach the raw size through reflection. On a reflection
			// failure or an older API, getWidth and getHeight give the size.
			if (Build.VERSION.SDK_INT >= 17) {
				DisplayMetrics realMetrics = new DisplayMetrics();
				d.getRealMetrics(realMetrics);
				screenWidth = realMetrics.widthPixels;
				screenHeight = realMetrics.heightPixels;
			} else if (Build.VERSION.SDK_INT >= 14) {
				try {
					Method mGetRawW = Display.class
							.getMethod("getRawWidth");
					Method mGetRawH = Display.class
							.getMethod("getRawHeight");
					screenWidth = (Integer) mGetRawW.invoke(d);
					screenHeight = (Integer) mGetRawH.invoke(d);
				} catch (Exception e) {
					screenWidth = d.getWidth();
					screenHeight = d.getHeight();
				}
			} else {
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}
		}
	}

	/**
	 * deviceImei ends up "-" when the platform refuses the read with a SecurityException, empty
	 * when the manager returns null, and otherwise holds the returned id.
	 */
	public static void loadDeviceId() {
		TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceImei = tm.getDeviceId();
		} catch (SecurityException e) {
			deviceImei = "-";
		}
		if (deviceImei == null)
			deviceImei = "";
	}

	/**
	 * Gives "label/version", or the label alone if the version lookup fails, then passes it
	 * through KeyValueParser.removePolishChars.
	 */
	public static String buildAppTitle() {
		int resourceId = appContext.getApplicationInfo().labelRes;
		String appName = appContext.getString(resourceId);
		try {
			appName = appName
					+ "/"
					+ appContext.getPackageManager().getPackageInfo(
							appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return KeyValueParser.removePolishChars(appName);
	}

	/**
	 * languageIndex is a flag value: 0 and 1 give Polish, and 2, 4, 8, 16 and 32 give the others.
	 * Any other value leaves the code empty, which yields the root locale.
	 */
	public static void applyLanguage() {
		String localeCode = "";
		if ((languageIndex == 0) || (languageIndex == 1))
			localeCode = "pl";
		else if (languageIndex == 2)
			localeCode = "en";
		else if (languageIndex == 4)
			localeCode = "de";
		else if (languageIndex == 8)
			localeCode = "fr";
		else if (languageIndex == 16)
			localeCode = "it";
		else if (languageIndex == 32)
			localeCode = "ru";
		// Setting both the JVM default locale and the resources configuration makes formatting and
		// later resource lookups use the chosen language.
		Locale locale = new Locale(localeCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		appContext.getResources().updateConfiguration(config,
				appContext.getResources().getDisplayMetrics());
	}

}
