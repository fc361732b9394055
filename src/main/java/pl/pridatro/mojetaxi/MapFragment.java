/*
 * Shows an ordered taxi's live position on an OpenStreetMap map, together with an estimated
 * arrival time for one order. onCreateView builds the map, reads the shared AppConfig tracking
 * data under its locks, registers two broadcast receivers and turns tracking on. onResume then
 * draws the map with onStatusChanged(true), and each later status broadcast redraws it with false.
 * Arrival times come from Service_direction: updateDriveTime starts that service,
 * handleDirectionIntent takes its result, the static buffers keep it across fragment instances and
 * AppConfig shares it with other readers. A finishing status unregisters the receivers and shows a
 * dialog that leads to the order list, and onDestroyView releases the receivers and ends tracking.
 */
package pl.pridatro.mojetaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class MapFragment extends android.support.v4.app.Fragment {

    private org.osmdroid.api.IMapController mapController;
    private MapView mapView;
    private Button callButton;
    private Button cancelButton;
    Resources resources = null;
    private android.support.v7.app.AlertDialog dialog = null;
    BroadcastReceiver directionReceiver = null;
    BroadcastReceiver mediaReceiver = null;
    /**
     * Usable only while status is 1, which is when the client marker is drawn and a route can be
     * requested; status 0 makes updateDriveTime resolve it again from OrderHistory.
     */
    GeoPoint clientPosition = new GeoPoint();

    /**
     * None of these overlay fields is added to the map here; onStatusChanged clears the overlay
     * list and adds a single ItemizedIconOverlay each time.
     */
    org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay myLocationOverlay = null;
    org.osmdroid.views.overlay.compass.CompassOverlay compassOverlay = null;
    org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay = null;
    org.osmdroid.views.overlay.Marker taxiMarkerOverlay = null;
    org.osmdroid.views.overlay.Polyline routeOverlay = null;

    /**
     * Applied once when the view is created, and again on the first status draw (isFirstEntry), so
     * later redraws keep the user's zoom.
     */
    static int defaultZoom = 17;
    /**
     * Static, so the last route result outlives view recreation. lastDirectionTime holds a
     * SystemClock.elapsedRealtime() value in milliseconds, and onCreateView clears all four values
     * when a different order uuid is opened.
     */
    public static StringBuffer orderUuid = new StringBuffer();
    public static long lastDirectionTime = 0;
    public static StringBuffer distanceText = new StringBuffer();
    public static StringBuffer durationText = new StringBuffer();

    private TextView infoTextView = null;
    /**
     * Written only by checkExternalStorage; while false, onStatusChanged ends by replacing the
     * info text with the storage message.
     */
    boolean externalStorageMounted = false;
    /**
     * The order's index in OrderHistory, passed to the activity when the cancel button is pressed.
     */
    int orderPosition = 0;
    View rootView = null;

    /**
     * Adds permission to missingList when it is not granted and returns true in both cases, so a
     * caller has to judge the outcome by the list's size, not by the return value.
     */
    private boolean addIfNotGranted(List<String> missingList, String permission) {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            missingList.add(permission);
        }

        return true;
    }

    private long lastClickTime = 0;

    /**
     * Debounces button presses to one per 750 ms. A rejected press does not move lastClickTime, so
     * the window is measured from the last accepted press: an accepted press at 1000 ms means
     * presses at 1500 ms and 1700 ms are dropped and one at 1800 ms goes through.
     */
    private boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 750) {
            return false;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private void onCallClicked() {
        // When the permission is missing, the request is sent and the dialog is deferred;
        // onRequestPermissionsResult calls this method again if the permission is granted.
        if (checkPhonePermission()) {
            ((MainActivity) getActivity()).showPhoneDialog();
        }
    }

    /**
     * Below Android M permissions are granted at install, so this returns true without checking.
     * From M on, it returns false whenever READ_PHONE_STATE is missing and starts an asynchronous
     * request with code 126, which onRequestPermissionsResult handles.
     */
    private boolean checkPhonePermission() {

        boolean allGranted = true;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

            List<String> missingPermissions = new ArrayList<String>();

            allGranted = addIfNotGranted(missingPermissions, android.Manifest.permission.READ_PHONE_STATE);

            if(missingPermissions.size()>0) {
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 126);
                // Overrides the true that addIfNotGranted returned, because the request has only
                // been started.
                allGranted = false;
            }
        }

        return allGranted;
    }

    private void showErrorDialog(String errorMessage) {

        // Any dialog already showing is closed first, so the dialog field refers only to the one
        // on screen and dismissDialog in onPause can close it.
        dismissDialog();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        AlertDialogHelper dialogHelper = new AlertDialogHelper(getActivity(), builder, 1);

        dialogHelper.setMessageText(errorMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        this.dialog = dialogHelper.buildAndShow();
    }

    /**
     * Dismisses first, as showErrorDialog does, so the field always tracks the one dialog shown.
     */
    private void showFinishedDialog(String messageText) {

        dismissDialog();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        AlertDialogHelper dialogHelper = new AlertDialogHelper(getActivity(), builder, 1);

        dialogHelper.setMessageText(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // After closing, the activity switches to the order list, because the tracked
                // order has ended.
                dialog.cancel();
                ((MainActivity) getActivity()).showTaxiOrders();
            }
        });

        this.dialog = dialogHelper.buildAndShow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setActiveMenu(2);

        // The root view is kept in a field because updateTaxiInfo, updateDriveTime and
        // handleDirectionIntent look up their text views through it later.
        rootView = inflater.inflate(R.layout.mapa, container, false);

        resources = getResources();

        // INVISIBLE rather than GONE, so the arrival-time row still takes its space in the layout.
        if(!AppConfig.showArrivalTime) {
            rootView.findViewById(R.id.layout_mapa_czas_dojazdu).setVisibility(View.INVISIBLE);
        }

        infoTextView = (TextView) rootView.findViewById(R.id.mapa_info_brak_danych_gps);
        infoTextView.setVisibility(View.GONE);

        cancelButton = (Button) rootView.findViewById(R.id.mapa_button_anuluj);
        callButton = (Button) rootView.findViewById(R.id.mapa_button_zadzwon);

        // Storage state has to be known before the first onStatusChanged, which shows a message
        // when it is not mounted.
        checkExternalStorage();

        int statusOrTaxiNumber = 0;
        String orderInfo = "";

        synchronized (AppConfig.trackingLock) {

            // Positive parsed taxiNumberText wins, otherwise taxiNumber. updateTaxiInfo reads >0 as
            // a taxi number, <0 as clear and 0 as "please wait".
            statusOrTaxiNumber = KeyValueParser.parseLeadingInt(AppConfig.taxiNumberText) > 0 ? KeyValueParser.parseLeadingInt(AppConfig.taxiNumberText) : AppConfig.taxiNumber;
            orderInfo = AppConfig.taxiInfo;
        }

        updateTaxiInfo(statusOrTaxiNumber, orderInfo);

        // This local uuid shadows the static orderUuid until the block below copies it into the
        // static buffer.
        String orderUuid = getArguments().getString("uuid");

        if (orderUuid != null) {

            orderPosition = OrderHistory.indexOfUuid(orderUuid);

            // Passes false where updateDriveTime passes true when it retries a position still at
            // status 0.
            clientPosition = OrderHistory.resolveRoute(orderUuid, false);

            if(AppConfig.showArrivalTime) {

                // Cached route data from an earlier order is dropped, so another order's arrival
                // time is never shown.
                if (!orderUuid.equals(MapFragment.orderUuid.toString())) {
                    MapFragment.orderUuid = new StringBuffer(orderUuid);
                    MapFragment.lastDirectionTime = 0;
                    MapFragment.distanceText = new StringBuffer();
                    MapFragment.durationText = new StringBuffer();
                }

                synchronized (AppConfig.directionsLock) {
                    // Adopts the shared result only when it is for this order, is newer than the
                    // local copy and is not empty. Both timestamps come from
                    // SystemClock.elapsedRealtime(), so the comparison here and the refresh window
                    // in updateDriveTime use the same clock.
                    if (MapFragment.orderUuid.toString().equals(AppConfig.directionsUuid.toString()) &&
                            MapFragment.lastDirectionTime < AppConfig.lastUpdateMillis &&
                            AppConfig.directionsDuration.toString().length() > 0) {

                        MapFragment.lastDirectionTime = AppConfig.lastUpdateMillis;
                        MapFragment.distanceText = AppConfig.directionsDistance;
                        MapFragment.durationText = AppConfig.directionsDuration;
                    }
                }
            }
        }

        // The tile disk cache may grow to 70 MiB (73400320 bytes), and when it is trimmed it is
        // cut back to 50 MiB.
        org.osmdroid.config.Configuration.getInstance().setTileFileSystemCacheMaxBytes(70L * 1024L * 1024L);
        org.osmdroid.config.Configuration.getInstance().setTileFileSystemCacheTrimBytes(50L * 1024L * 1024L);
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(AppConfig.appName);

        mapView = (MapView) rootView.findViewById(R.id.mapa_widok);

        // Tiles are scaled by screen density so they keep their physical size: at density 2.0, 256
        // becomes 512 pixels.
        final int TILE_SIZE = (int) (256 * getContext().getResources().getDisplayMetrics().density);
        String[] baseUrl =  new String[] {
                "http://a.tile.openstreetmap.org/",
                "http://b.tile.openstreetmap.org/",
                "http://c.tile.openstreetmap.org/" };

        // Zoom range 1 to 19 matches the min and max zoom set on the view below, and tile requests
        // are spread over the three listed hosts.
        final org.osmdroid.tileprovider.tilesource.XYTileSource TILE_SOURCE = new org.osmdroid.tileprovider.tilesource.XYTileSource("Mapnik", 1, 19, TILE_SIZE, ".png", baseUrl);

        mapView.setTileSource(TILE_SOURCE);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setMaxZoomLevel(19.0);
        mapView.setMinZoomLevel(1.0);

        mapController = mapView.getController();
        mapController.setZoom(defaultZoom);
        mapView.invalidate();

        // Paired with setTracking(false) and the second setPendingDelay in onDestroyView().
        AppConfig.setTracking(true);

        // Both receivers are registered here and released in unregisterReceivers, which runs from
        // onDestroyView or when the order finishes.
        registerDirectionReceiver();
        registerMediaReceiver();
        // Paired with the mapCloseDelaySec delay set in onDestroyView.
        AppConfig.setPendingDelay(AppConfig.mapOpenDelaySec);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    onCallClicked();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    ((MainActivity) getActivity()).confirmCancelOrder(orderPosition);
                }
            }
        });

        return rootView;
    }

    /**
     * A positive value shows that taxi number with orderInfo, a negative one clears both lines,
     * and zero shows the waiting text with no info line. For example, 12 shows the taxi label
     * followed by " 12".
     */
    public void updateTaxiInfo(int statusOrTaxiNumber, String orderInfo) {

        TextView textView_taxi_numer = (TextView) rootView.findViewById(R.id.textView_mapa_taxi_numer);
        TextView textView_taxi_info = (TextView) rootView.findViewById(R.id.textView_mapa_taxi_info);

        if(statusOrTaxiNumber>0) {
            textView_taxi_numer.setText(resources.getString(R.string.mapa_taxi) + " " + statusOrTaxiNumber);
            textView_taxi_info.setText(orderInfo);
        }
        else
            if(statusOrTaxiNumber<0) {
                textView_taxi_numer.setText("");
                textView_taxi_info.setText("");
            }
            else {
                textView_taxi_numer.setText(resources.getString(R.string.mapa_prosze_czekac));
                textView_taxi_info.setText("");

            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 126: {

                // The map starts out marking READ_PHONE_STATE as granted and only real results
                // overwrite that. An empty result array therefore counts as granted, and
                // onCallClicked checks the permission again before showing the phone dialog.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // On denial, the rationale dialog appears while the system still allows asking
                // again; otherwise the dialog offers a button that opens the app's settings page.
                if(perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    onCallClicked();
                }
                else
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_PHONE_STATE)) {
                        showInfoDialog(resources.getText(R.string.permission_phone_rationale).toString());
                    }
                    else {
                        showPermissionDialog(resources.getText(R.string.permission_phone_check).toString() +  getResources().getText(R.string.permission_settings).toString(), true);
                    }

            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }

    /**
     * With goToSettings, the positive button opens the system details screen for this package and
     * a second button just closes the dialog; without it, only a single OK button is shown. The
     * dialog field is replaced without closing an earlier dialog first.
     */
    public void showPermissionDialog(String messageText, final boolean goToSettings) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        AlertDialogHelper dialogHelper = new AlertDialogHelper(getActivity(), builder, 1);

        dialogHelper.setTitleFromResource(R.string.permission_title);
        dialogHelper.setMessageText(messageText);
        dialogHelper.setIconResource(R.drawable.icon_red_error);

        builder.setCancelable(true);
        builder.setPositiveButton(resources.getText(goToSettings ? R.string.uprawnienia_ustawienia : R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if(goToSettings) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });

        if(goToSettings) {
            builder.setNegativeButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        this.dialog = dialogHelper.buildAndShow();
    }

    /**
     * Redraws the screen from the shared AppConfig state and branches on trackedStatus. 10100,
     * 10200 and 10300 end tracking and show the finished dialog, 10050 draws the taxi and client
     * markers and refreshes the arrival time, and any other value shows the error dialog. The
     * storage check at the end runs after every branch.
     */
    public void onStatusChanged(boolean isFirstEntry) {


        if(AppConfig.trackedStatus == 10100 || AppConfig.trackedStatus == 10200 || AppConfig.trackedStatus == 10300) {

            infoTextView.setVisibility(View.GONE);

            // Stops further broadcasts before the finished dialog appears, so later status updates
            // cannot redraw over it.
            unregisterReceivers();

            synchronized (AppConfig.trackingLock) {
                // Clearing the uuid under trackingLock means other readers of the tracking state
                // see no tracked order from now on.
                AppConfig.trackedUuid = "";
            }

            if(AppConfig.trackedStatus == 10200 || AppConfig.trackedStatus == 10300) {
                updateTaxiInfo(-1, ""); // remove "info about the taxi"
            }

            // The message combines the finished text with the status name, and 10100 adds a
            // request to rate the ride.
            String messageText = resources.getText(R.string.mapa_obsluga_zakonczona).toString() + new TaxiOrder().getStatusName(AppConfig.trackedStatus);

            if(AppConfig.trackedStatus == 10100) {
                messageText += resources.getText(R.string.prosba_o_ocene).toString();
            }

            showFinishedDialog(messageText);

        }
        else
            if(AppConfig.trackedStatus == 10050) {

                Drawable icon;

                // State 10 shows the normal taxi icon and hides the info line. Any other state
                // shows the off icon, with a different message for 20 than for the remaining
                // values.
                if(AppConfig.taxiPositionState == 10) {
                    infoTextView.setVisibility(View.GONE);
                    icon = getResources().getDrawable(R.drawable.icon_pozycja_taxi);
                }
                else {
                    infoTextView.setVisibility(View.VISIBLE);

                    if(AppConfig.taxiPositionState == 20) {
                        infoTextView.setText(resources.getText(R.string.mapa_brak_danych_gps_ostatnie_polozenie).toString());
                    }
                    else {
                        infoTextView.setText(resources.getText(R.string.mapa_brak_danych_gps).toString());
                    }

                    icon = getResources().getDrawable(R.drawable.icon_pozycja_taxi_off);
                }

                int size = (int) resources.getDimension(R.dimen.activity_mapa_icon_taxi_size);

                // The drawable is cast to BitmapDrawable so its bitmap can be scaled to the
                // dimension resource; both markers are drawn at a fixed size set by resources.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                BitmapDrawable scaledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));

                ArrayList<org.osmdroid.views.overlay.OverlayItem> overlayArray = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();

                // Fallback point used when either taxi coordinate is zero. With taxiLat 53.4 and
                // taxiLng 0, for example, the marker is placed at this default instead.
                org.osmdroid.util.GeoPoint taxiPoint = new org.osmdroid.util.GeoPoint(0.0, 0.01);

                if(AppConfig.taxiLng != 0 && AppConfig.taxiLat != 0){
                    taxiPoint = new org.osmdroid.util.GeoPoint(AppConfig.taxiLat, AppConfig.taxiLng);
                }

                org.osmdroid.views.overlay.OverlayItem taxiOverlayItem = new org.osmdroid.views.overlay.OverlayItem("Taxi", "Opis", taxiPoint);
                taxiOverlayItem.setMarker(scaledIcon);
                taxiOverlayItem.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);

                overlayArray.add(taxiOverlayItem);

                // The client marker is added only when the client position resolved to status 1;
                // otherwise only the taxi is drawn.
                if(clientPosition.status == 1) {
                    org.osmdroid.util.GeoPoint clientPoint = new org.osmdroid.util.GeoPoint(clientPosition.latitude, clientPosition.longitude);
                    org.osmdroid.views.overlay.OverlayItem clientOverlayItem = new org.osmdroid.views.overlay.OverlayItem("", "", clientPoint);

                    icon = getResources().getDrawable(R.drawable.icon_pozycja_klient);

                    size = (int) resources.getDimension(R.dimen.activity_mapa_icon_klient_width);
                    int size_y = (int) resources.getDimension(R.dimen.activity_mapa_icon_klient_height);

                    bitmap = ((BitmapDrawable) icon).getBitmap();
                    BitmapDrawable scaledMarker = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, size, size_y, true));

                    clientOverlayItem.setMarker(scaledMarker);

                    overlayArray.add(clientOverlayItem);
                }

                org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem> currentLocationOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem>(getActivity(), overlayArray, null);
                // Clearing the list before adding the new overlay keeps exactly one marker layer,
                // so repeated status updates do not stack markers.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(currentLocationOverlay);

                // Controllers
                if (isFirstEntry) {
                    // The first draw jumps to the taxi at the default zoom, and later updates
                    // animate the pan without changing zoom.
                    mapController.setZoom(defaultZoom);
                    mapController.setCenter(taxiPoint);
                }
                else {
                    mapController.animateTo(taxiPoint);
                }

                int taxiNumer;
                String orderInfo;
                synchronized (AppConfig.trackingLock) {

                    // Same taxi-number rule as in onCreateView, read again because the shared
                    // values may have changed since then.
                    taxiNumer = KeyValueParser.parseLeadingInt(AppConfig.taxiNumberText) > 0 ? KeyValueParser.parseLeadingInt(AppConfig.taxiNumberText) : AppConfig.taxiNumber;
                    orderInfo = AppConfig.taxiInfo;
                }

                updateTaxiInfo(taxiNumer, orderInfo);

                updateDriveTime();

            }
            else {
                infoTextView.setVisibility(View.GONE);

                // Any status not handled above shows the waiting text, clears the arrival time and
                // ends with the error dialog naming the new status.
                if (isFirstEntry) {
                    mapController.setZoom(defaultZoom);
                }

                updateTaxiInfo(0, "");
                TextView czasDojazdu = (TextView) rootView.findViewById(R.id.textView_mapa_czas_dojazdu);
                czasDojazdu.setText("---");

                String statusName = new TaxiOrder().getStatusName(AppConfig.trackedStatus);

                showErrorDialog(resources.getText(R.string.mapa_status_zlecenia_ulegl_zmianie_koniec) + statusName);
            }

        // Runs after all three branches, so this message replaces any GPS message set above.
        if (!externalStorageMounted) {
            infoTextView.setVisibility(View.VISIBLE);

            String infoText = resources.getString(R.string.mapa_brak_pamieci_zewnetrznej);
            infoTextView.setText(infoText);
        }
    }

    public void registerMediaReceiver() {

        if(mediaReceiver==null) {
            mediaReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
                            intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

                        // update the status
                        checkExternalStorage();
                        // Calling onStatusChanged after the storage recheck redraws everything,
                        // including the storage message at its end.
                        onStatusChanged(false);
                    }
                }
            };

            // addDataScheme("file") is needed because media mount broadcasts carry a file URI, and
            // a filter with no data scheme would not match them.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addDataScheme("file");
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            getContext().registerReceiver(mediaReceiver, intentFilter);
        }
    }

    /**
     * Each receiver is set to null after it is unregistered, so a second call skips it and the
     * register methods can create it again.
     */
    public void unregisterReceivers() {

        if (directionReceiver != null) {
            getContext().unregisterReceiver(directionReceiver);
            directionReceiver = null;
        }

        if (mediaReceiver != null) {
            getContext().unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    public void dismissDialog() {

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows the cached duration while it is under refreshSeconds old. For example, with
     * refreshSeconds 30 a result 20000 ms old is reused, and at 30000 ms a new route is requested.
     */
    public void updateDriveTime() {

        if (!AppConfig.showArrivalTime) {
            return;
        }

        if(durationText.toString().length() > 0 && SystemClock.elapsedRealtime() - MapFragment.lastDirectionTime < AppConfig.refreshSeconds * 1000) {

            TextView czasDojazdu = (TextView) rootView.findViewById(R.id.textView_mapa_czas_dojazdu);

            czasDojazdu.setText(durationText.toString());
        }
        else {

            // A client position that was not resolved at creation is tried again here before a
            // route can be requested.
            if(clientPosition.status == 0) {
                clientPosition = OrderHistory.resolveRoute(orderUuid.toString(), true);
            }

            if(clientPosition.status == 1) {

                // A route is requested only for taxiPositionState 10; otherwise the time shows "---".
                if(AppConfig.taxiPositionState == 10) {

                    // The route request is sent to Service_direction with function 2, and its
                    // result comes back through the direction receiver as a broadcast for
                    // handleDirectionIntent.
                    Intent intent = new Intent(getActivity(), Service_direction.class);

                    intent.putExtra(ExtraKeys.keyUuid2, orderUuid.toString());
                    intent.putExtra(ExtraKeys.keyTaxiX2, AppConfig.taxiLat);
                    intent.putExtra(ExtraKeys.keyTaxiY2, AppConfig.taxiLng);
                    intent.putExtra(ExtraKeys.keyDestX, clientPosition.longitude);
                    intent.putExtra(ExtraKeys.keyDestY, clientPosition.latitude);
                    intent.putExtra(ExtraKeys.keyFunction, 2);

                    getActivity().startService(intent);

                    // Stamping the request time means the next calls within the refresh window
                    // show the current text instead of sending repeated service requests.
                    lastDirectionTime = SystemClock.elapsedRealtime();
                }
                else {
                    TextView czasDojazdu = (TextView) rootView.findViewById(R.id.textView_mapa_czas_dojazdu);
                    czasDojazdu.setText("---");
                }
            }
        }
    }

    public void checkExternalStorage() {

        // Only the MEDIA_MOUNTED state counts as available; every other state, read-only included,
        // sets the flag to false.
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDPresent) {
            externalStorageMounted = true;
        } else {
            externalStorageMounted = false;
        }
    }

    public void registerDirectionReceiver() {
        if(directionReceiver == null) {
            directionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The first action redraws the status, and the second carries a route result
                    // for handleDirectionIntent.
                    if (intent.getAction().equals("JEST_NOWE_SNP")) {
                        // update the status
                        onStatusChanged(false);
                    }
                    else
                        if (intent.getAction().equals("JEST_NOWE_DIRECTION")) {
                            handleDirectionIntent(intent);
                        }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("JEST_NOWE_SNP");
            intentFilter.addAction("JEST_NOWE_DIRECTION");

            getContext().registerReceiver(directionReceiver, intentFilter);
        }
    }

    /**
     * Results for any other order uuid are ignored, but lastDirectionTime is still stamped at the
     * end, which starts a new refresh window in updateDriveTime either way.
     */
    public void handleDirectionIntent(Intent intent) {

        String receivedUuid = intent.getStringExtra(ExtraKeys.keyUuid2);

        if (receivedUuid!=null && receivedUuid.equals(orderUuid.toString())) {

            int status = intent.getIntExtra(ExtraKeys.keyStatus2, 0);

            // Status 1 with a duration updates the text, while any other status shows "---". A
            // null duration leaves the previous text in place.
            if (status == 1) {
                String duration = intent.getStringExtra(ExtraKeys.keyDuration);

                if (duration != null) {
                    durationText = new StringBuffer(duration);

                    synchronized (AppConfig.directionsLock) {
                        // if none was updated or this has the same uuid then update the buffer
                        if (orderUuid.toString().equals(AppConfig.directionsUuid.toString()) ||
                                AppConfig.directionsUuid.toString().length() == 0) {

                            // An empty duration is never published, which matches the non-empty
                            // check onCreateView makes before adopting the shared values.
                            if (durationText.length() > 0) {

                                AppConfig.directionsUuid = new StringBuffer(orderUuid.toString());
                                AppConfig.directionsDuration = durationText;
                                AppConfig.lastUpdateMillis = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                }
            } else {
                durationText = new StringBuffer("---");
            }

            TextView czasDojazdu = (TextView) rootView.findViewById(R.id.textView_mapa_czas_dojazdu);
            czasDojazdu.setText(durationText);
        }

        lastDirectionTime = SystemClock.elapsedRealtime();
    }

    public void showInfoDialog(String messageText) {

        showPermissionDialog(messageText, false);
    }

    /**
     * The wait configured through AppConfig runs before tracking is switched on;
     * onStatusChanged(true) then centers the map on the taxi at the default zoom.
     */
    @Override
    public void onResume() {

        super.onResume();

        AppConfig.sleepForSeconds(AppConfig.mapResumeSleepSec);

        AppConfig.setTracking(true);
        onStatusChanged(true);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Closing the dialog here keeps it from outliving the visible fragment; the receivers stay
        // registered until onDestroyView.
        dismissDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases what view creation and onResume() set up: receivers are dropped and tracking ends.
        unregisterReceivers();

        AppConfig.setTracking(false);
        // The close delay takes the place of the open delay set in onCreateView.
        AppConfig.setPendingDelay(AppConfig.mapCloseDelaySec);
    }
}
