package pl.pridatro.mojetaxi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/**
 * Foreground service that polls the server for order statuses. It holds a full Wi-Fi lock and a
 * partial wake lock from onCreate until onDestroy, so polling can go on with the screen off.
 */
public class Service_ncax extends Service {
	private Timer timer = null;
	private TimerTask timerTask = null;
	WifiManager.WifiLock wifiLock;
	WifiManager wifiManager;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		// This is a started service only, so binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * aquire wifi lock
		 */
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
		wifiLock.acquire();

		/*
		 * acquire wakelock
		 */
		powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelock");
		wakeLock.acquire();
	}

	@Override
	public void onDestroy() {
		// The task is cancelled before the locks are released, so no new poll is scheduled after
		// the device is allowed to sleep.
		stopForeground(true);
		cancelTimer();
		wifiLock.release();
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForegroundNotification();
		// A repeated start replaces the running timer instead of adding a second one.
		cancelTimer();

		/*
		 * schedule timer to periodically poll the server for order statuses
		 */
		timerTask = new PollTask();
		timer = new Timer();
		// The first poll runs after 5 s, then every 1 s. Because the rate is fixed, runs missed
		// while a poll blocks for up to 15 s are executed back to back afterwards.
		timer.scheduleAtFixedRate(timerTask, 5000, 1000);

		return super.onStartCommand(intent, flags, startId);
	}

	private class PollTask extends TimerTask {
		@Override
		public void run() {
			String session_id;

			synchronized (AppConfig.stateLock) {
				// The session id is read under sessionLock. An empty id means not logged in, and
				// nothing is sent.
				session_id = AppConfig.sessionToken;
			}

			/*
			 * make sure we are logged in
			 */
			if (session_id.length() != 0) {
				long ticks = SystemClock.elapsedRealtime();

				/*
				 * collect orders to check
				 */
				List<String> orderList = OrderHistory.getActiveOrderStatuses();

				/*
				 * make sure there are requests to check
				 */
				if (orderList.size() != 0) {
					/*
					 * skip when the order of this session was already
					 * accepted or rejected
					 */
					if (session_id.equals(AppConfig.answerSessionId)
							&& ((AppConfig.orderAnswerState == AppConfig.answerAccepted)
									|| (AppConfig.orderAnswerState == AppConfig.answerRejected))) {
						// Once this session's order is accepted or rejected, polling stops
						// sending, even though active orders remain.
						return;
					}

					ServerRequest request = new ServerRequest();
					StatusFlags sStatus = request.sendStatusPoll(orderList);

					if ((MainActivity.isAppStarted) && (sStatus.isPaused())) {
						Intent i = new Intent("JEST_NOWE_SNP");
						sendBroadcast(i);
					}

					/*
					 * check if order statuses changed
					 */
					if ((MainActivity.isAppStarted) && (sStatus.hasStatusesChanged())) {
						Intent i = new Intent("SA_NOWE_STATUSY");
						KeyValueParser.playAlarm();
						sendBroadcast(i);
					}

					/*
					 * keep this run busy for up to 15 seconds
					 */
					if (AppConfig.pendingCount >= 3) {
						for (int loop = 0; loop < 15; loop++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								break;
							}

							/*
							 * bail out if the timer was cancelled or nothing
							 * is pending any more
							 */
							if ((timerTask == null) || (AppConfig.pendingCount == 0)) {
								// cancelTimer nulls timerTask, which lets a sleeping run end
								// early.
								break;
							}

							/*
							 * bail out after 15 seconds since the start
							 */
							if ((SystemClock.elapsedRealtime() - ticks) > 15000) {
								break;
							}
						}
					}
				}
			}
		}
	}

	private void cancelTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			if (timer != null) {
				// Cancelling the timer also ends its thread. Only a non-null timerTask triggers any
				// cleanup.
				timer.cancel();
			}
			timerTask = null;
			timer = null;
		}
	}

	private void showForegroundNotification() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		String someText = getString(R.string.app_name);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		String ticker = "Moje Taxi";
		String CHANNEL_ID = "Moje Taxi";

		android.support.v4.app.NotificationCompat.Builder notBuilder = new android.support.v4.app.NotificationCompat.Builder(this);
		notBuilder.setTicker(ticker).setChannelId(CHANNEL_ID).setContentText(someText).setWhen(System.currentTimeMillis())
				.setAutoCancel(false).setOngoing(true).setSmallIcon(notificationIcon())
				.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.color1)).setContentIntent(pendingIntent);
		if (icon != null) {
			notBuilder.setLargeIcon(icon);
		}

		/*
		 * create notification
		 */
		Notification notification = notBuilder.build();
		// FLAG_NO_CLEAR stops the user swiping the notification away while the service runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// startForeground requires a non-zero id.
		startForeground(1340, notification);
	}

	private int notificationIcon() {
		// From Lollipop on, small icons are drawn as single-colour silhouettes, so the monochrome
		// variant is used there.
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return lollipop ? R.mipmap.ic_launcher_mono : R.mipmap.ic_launcher;
	}
}
