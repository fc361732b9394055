/*
 * Hosts the app's main screen: a four-item menu whose clicks start a new order, fetch the pending
 * taxi's position, list past orders or open settings, each shown as a fragment in one container.
 * The order being built lives in the order field; fragments fill it through the setters here, then
 * buildOrderRequest and saveOrder turn it into a request string and a history entry. Settings move
 * between SharedPreferences and AppConfig statics under AppConfig.stateLock. Static fields outlive
 * the activity, so the first onCreate in a process loads preferences and history, starts
 * Service_ncax and opens the splash, while later ones restore the last screen.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Static, so it survives recreation of the activity within the process: onCreate reads it to
     * tell a first start from a rebuild and sets it at its end, and shutdownApp acts only once it
     * has been cleared again. volatile makes a write visible to other threads at once.
     */
    public static volatile boolean isAppStarted = false;
    /**
     * Shared with stopLocationUpdates, which unregisters and nulls both; startLocationUpdates
     * registers only while the listener is null, so one registration is held until that reset.
     */
    public static LocationUpdateListener locationListener = null;
    public static LocationManager locationManager = null;
    /**
     * Code of the highlighted menu item: 1, 2, 4 and 8 for the items that onCreate binds to
     * showNewOrder, fetchTaxiLocation, showHistory and showSettings. These match the screen codes
     * of showFragment; setMenuItemState compares against it and closeFragment reopens by it.
     */
    static int activeMenu = 1;
    /**
     * Code of the fragment now shown (0, 1, 2, 4, 8 or 16, see showFragment). Static, so onCreate
     * can reopen the same screen after recreation, and showFragment compares the next code with it
     * to choose the slide direction.
     */
    static int activeScreen = 0;

    /**
     * Set back to true by shutdownApp.
     */
    static boolean locationNeeded = true;

    /**
     * Cached in onCreate; the dialogs below read their texts from it, so they need onCreate to
     * have run first.
     */
    Resources resources = null;
    /**
     * The most recently shown dialog; onPause dismisses it, and the worker threads in
     * showTaxiPosition and performCancelOrder close the wait dialog through it.
     */
    private AlertDialog currentDialog = null;
    private ProgressDialog progressDialog = null;
    AppConfig settings = null;
    private LinearLayout menuOrderLayout = null;
    private LinearLayout menuTrackLayout = null;
    private LinearLayout menuHistoryLayout = null;
    private LinearLayout menuSettingsLayout = null;
    RemoteConfig serverSession = null;
    /**
     * Guards fetchTaxiLocation so only one fetch runs at a time; each path out of a fetch sets it
     * back to false.
     */
    AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * The order being built on the order screens; loadOrder replaces it with a new object and the
     * setters below fill it.
     */
    public TaxiOrder order = new TaxiOrder();

    /**
     * Both buttons call onBackPressed; only the positive one first clears isAppStarted, so that
     * shutdownApp really stops the service and location updates and saves settings. The negative
     * one leaves isAppStarted true, so the static state is kept.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper alertHelper = new AlertDialogHelper(MainActivity.this, alertDialog, 1);
        alertHelper.setMessageText(resources.getText(R.string.main_czy_zakonczyc_program));
        alertDialog.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isAppStarted = false;
                shutdownApp();
                MainActivity.this.onBackPressed();//<-to wywoła finish() dla MainActivity
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.onBackPressed();
                dialog.cancel();
            }
        });
        currentDialog = alertHelper.buildAndShow();
    }

    //START USLUGI
    private void startBackgroundService() {
        // onCreate calls this only while isAppStarted is false; stopBackgroundService stops the
        // same service on shutdown.
        if (startService(new Intent(this, Service_ncax.class)) != null) {
        }
    }

    //STOP USLUGI
    private void stopBackgroundService() {
        if (stopService(new Intent(this, Service_ncax.class))) {
        }
        AppConfig.setPendingDelay(1);
    }

    //ODSWIEZ MENU
    private void updateMenu() {
        // Each item's code is compared with activeMenu; only the match is drawn active and made
        // unclickable, so tapping the current item does nothing.
        setMenuItemState(1, R.id.main_menu_zamow_ikonka, R.drawable.icon_zamow, R.id.main_menu_zamow_opis, menuOrderLayout);
        setMenuItemState(2, R.id.main_menu_sledz_ikonka, R.drawable.icon_sledz, R.id.main_menu_sledz_opis, menuTrackLayout);
        setMenuItemState(4, R.id.main_menu_historia_ikonka, R.drawable.icon_historia, R.id.main_menu_historia_opis, menuHistoryLayout);
        setMenuItemState(8, R.id.main_menu_ustawienia_ikonka, R.drawable.icon_ustawienia, R.id.main_menu_ustawienia_opis, menuSettingsLayout);
    }

    //UKRYJ KLAWIATURE
    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done. "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        View currentFocus = MainActivity.this.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) MainActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    //POKAZ OKNO OCENY
    private boolean showRatingDialog() {
        boolean flaga = false;
        boolean shouldShow;
        Calendar futureDate = Calendar.getInstance(),
                currentDate;

//1. aplikacja nie zostala jeszcze oceniona lub wartosc nie istnieje
        int rateOption = AppConfig.getIntPref(AppConfig.rateAppKey, 2);
        // rateAppKey holds 1 after the positive button (store opened), 2 after the negative one or
        // when unset, and 3 after the neutral one; 1 and 3 stop the dialog for good.
        shouldShow = rateOption != 3;
        shouldShow = shouldShow && rateOption != 1;

//2. zrobiono co najmniej 3 przejazdy
        shouldShow = shouldShow && OrderHistory.countCompletedOrders() >= 3;

//3. Jesli przypomnienie, data przypomnienia juz minela
        if (shouldShow && rateOption == 2)  //odlozono na pozniej
        {
            // Only state 2 waits for a date. Without a stored time the default is a millisecond
            // value close to the epoch, so now is past it and the check passes. Stored values
            // other than 1, 2 and 3 skip this date check.
            long time = AppConfig.getLongPref(AppConfig.rateAppTimeKey, 20000001L);
            futureDate.setTimeInMillis(time);
            currentDate = Calendar.getInstance();
            shouldShow = currentDate.compareTo(futureDate) >= 0;
        }

        // The next reminder is stored 21 days ahead before the dialog appears, so it is set
        // whichever button is pressed; only the negative button leaves the state at 2, which then
        // waits for that date. Example: shown today, the next offer comes no earlier than 21 days
        // later.
        if (shouldShow) {
            currentDate = Calendar.getInstance();
            currentDate.add(Calendar.DATE, 21);
            AppConfig.setLongPref(AppConfig.rateAppTimeKey, currentDate.getTimeInMillis());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            AlertDialogHelper alertHelper = new AlertDialogHelper(MainActivity.this, alertDialog, 1);
            alertHelper.setTitleFromResource(R.string.ocen_aplikacje_tytul);
            alertHelper.setMessageFromResource(R.string.ocen_aplikacje_opis);
            // Not cancelable, so back or an outside tap cannot close it; each of the three buttons
            // writes rateAppKey.
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AppConfig.setIntPref(AppConfig.rateAppKey, 1);
                    openPlayStore();
                }
            });
            alertDialog.setNegativeButton(resources.getText(R.string.pozniej), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    AppConfig.setIntPref(AppConfig.rateAppKey, 2);
                }
            });
            alertDialog.setNeutralButton(resources.getText(R.string.nigdy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    AppConfig.setIntPref(AppConfig.rateAppKey, 3);
                }
            });
            currentDialog = alertHelper.buildAndShow();
            flaga = true;
        }
        // True when the dialog was shown; onKeyDown then skips the trip rating and exit dialogs.
        return flaga;
    }

    //OTWORZ STORE
    private void openPlayStore() {
        // The market: scheme opens the store app; when no activity handles it, the web page of the
        // same listing is opened instead.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the history stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    //POKAZ OKNO OCENY PRZEJAZDU
    private boolean showTripRatingDialog() {
        boolean shown = false;
        // Runs only with ratingEnabled and once the time stored by postponeTripRating has passed;
        // the default is a millisecond value near the epoch, so with nothing stored the check
        // passes.
        if (AppConfig.ratingEnabled) {
            Calendar futureDate = Calendar.getInstance();
            long time = AppConfig.getLongPref(AppConfig.rateTripTimeKey, 12345678L);
            futureDate.setTimeInMillis(time);
            Calendar currentDate = Calendar.getInstance();
            boolean shouldShow = currentDate.compareTo(futureDate) >= 0;
            if (shouldShow) {
                // A null uuid from OrderHistory.findStaleOrderUuid means there is no order to
                // rate, and no dialog is shown.
                final String uuid = OrderHistory.findStaleOrderUuid();
                if (uuid != null) {
                    shown = true;
                } else {
                    shown = false;
                }
                if (shown) {
                    // The next prompt is moved 5 days ahead before the dialog shows, so whichever
                    // button is pressed it does not come back sooner.
                    postponeTripRating(5);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                    AlertDialogHelper alertHelper = new AlertDialogHelper(MainActivity.this, alertBuilder, 1);
                    alertHelper.setTitleFromResource(R.string.ocen_przejazd_tytul);
                    alertHelper.setMessageFromResource(R.string.ocen_przejazd_opis);
                    alertBuilder.setCancelable(false);

                    alertBuilder.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The positive button opens the history screen with the order's uuid
                            // as its "uuid" argument.
                            HistoryFragment historia = new HistoryFragment();
                            Bundle args = new Bundle();
                            args.putString("uuid", uuid);
                            historia.setArguments(args);
                            showFragment(historia);
                        }
                    });
                    alertBuilder.setNegativeButton(resources.getText(R.string.pozniej), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    currentDialog = alertHelper.buildAndShow();
                }
            }
        }
        // onKeyDown shows the exit dialog only when this also returns false.
        return shown;
    }

    //OZNACZ AKTYWNY
    private void setMenuItemState(int order, int image, int iconId, int text, LinearLayout layout) {
        // order is one of the menu codes 1, 2, 4 or 8. The item matching activeMenu shows its
        // plain bitmap and R.color.color3 text, the rest a tinted icon and R.color.color2 text.
        boolean isActive = activeMenu == order;

        ImageView imageview = (ImageView) findViewById(image);
        if (!isActive) {
            // A 4x5 ColorMatrix with one row each for R, G, B and A: the colour multipliers of the
            // first three rows are zero, so each pixel's RGB comes only from the offsets at
            // indexes 4, 9 and 14, while index 18 keeps alpha. The icon keeps its shape and is
            // filled with R.color.color2. Example: a colour 0xFF336699 gives offsets 51, 102 and
            // 153.
            float[] mx = {-0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
            int color = ContextCompat.getColor(getApplicationContext(), R.color.color2);
            mx[4] = (float) ((color >> 16) & 0xFF) + 0.0f;
            mx[9] = (float) ((color >> 8) & 0xFF) + 0.0f;
            mx[14] = (float) ((color) & 0xFF) + 0.0f;
            Drawable mIcon = getResources().getDrawable(iconId);
            // mutate() gives this drawable its own state, so the filter does not tint other users
            // of the same resource.
            mIcon.mutate().setColorFilter(new ColorMatrixColorFilter(mx));
            imageview.setImageDrawable(mIcon);
        } else {
            imageview.setImageBitmap(BitmapFactory.decodeResource(getResources(), iconId));
        }

        TextView textview = (TextView) findViewById(text);
        if (isActive) {
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color3));
        } else {
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color2));
        }

        layout.setClickable(!isActive);
    }

    /**
     * Returns true below Android M, where permissions are granted at install, or when storage
     * write access is already granted. Otherwise it asks for it with request code 127, handled in
     * onRequestPermissionsResult, and returns false so the caller waits for the user's answer.
     */
    boolean checkStoragePermission() {
        boolean storageOk = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = new ArrayList<>();
            boolean hasAllPermissions = true;
            hasAllPermissions = addMissingPermission(missingPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasAllPermissions;

            if (missingPermissions.size() > 0) {
                storageOk = false;
                String[] array = new String[missingPermissions.size()];
                array = missingPermissions.toArray(array);
                ActivityCompat.requestPermissions(this, array, 127);
            }
        }
        return storageOk;
    }

    /**
     * Adds the permission to the request list only when it is not granted yet; the return value is
     * true in every case.
     */
    private boolean addMissingPermission(List<String> permissionsRequest, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            permissionsRequest.add(permission);
        return true;
    }

    /**
     * Type 0 gives a dialog with no title and no icon, since showMessageDialog sets icons only for
     * types 1 to 4.
     */
    private void showErrorMessage(String message) {
        showMessageDialog(null, message, 0);
    }

    private void confirmPhoneCall(final String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 1);
        // The phone number is put into the R.string.zadzwon_czy_wykonac_polaczenie text through
        // String.format, so that string needs a %s slot.
        String message = String.format(resources.getText(R.string.zadzwon_czy_wykonac_polaczenie).toString(), phone);
        helper.setMessageText(message);

        builder.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                callPhoneNumber(phone);
            }
        });

        builder.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        currentDialog = helper.buildAndShow();
    }

    private void callPhoneNumber(String phone) {
        // An empty number places no call. ACTION_CALL dials at once and needs the CALL_PHONE
        // permission; without it the SecurityException is printed, and a missing dialer is
        // ignored.
        if (phone.length() > 0) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phone));
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores now plus the given days under rateTripTimeKey; showTripRatingDialog stays quiet until
     * that time.
     */
    private void postponeTripRating(int days) {
        Calendar futureDate = Calendar.getInstance();
        futureDate.add(Calendar.DATE, days);
        AppConfig.setLongPref(AppConfig.rateTripTimeKey, futureDate.getTimeInMillis());
    }

    /**
     * Always starts a fresh TaxiOrder, so a negative id or an id not found in OrderHistory leaves
     * a blank order. Otherwise it copies from the old order its GPS choice, the typed address when
     * GPS was not used, the schedule moved into the future, remarks, services and van count.
     */
    private void loadOrder(int oldOrderId) {
        TaxiOrder order = this.order = new TaxiOrder();

        if (oldOrderId >= 0) {
            TaxiOrder oldOrder = OrderHistory.getOrder(oldOrderId);
            if (oldOrder != null) {
                order.usesGps = oldOrder.usesGps;
                if (!oldOrder.usesGps) {
                    order.street = oldOrder.street;
                    order.postalCode = oldOrder.postalCode;
                    order.city = oldOrder.city;
                }
                // The calendar is cloned so moving the new order's time does not change the
                // history entry. Whole days are added until the time is no longer before now.
                // Example: old time 08:00 three days ago, now 12:00: after three added days it is
                // 08:00 today, still past, so a fourth day gives 08:00 tomorrow.
                if (oldOrder.scheduled) {
                    order.scheduled = true;
                    order.scheduledAt = (Calendar) oldOrder.scheduledAt.clone();
                    Date prev = oldOrder.scheduledAt.getTime();
                    Date current = new Date();
                    while (prev.getTime() < current.getTime()) {
                        order.scheduledAt.add(Calendar.DATE, 1);
                        prev = order.scheduledAt.getTime();
                    }
                }
                order.remarks = oldOrder.remarks;
                order.serviceFlags = oldOrder.serviceFlags;
                // The service level held in serviceFlags is capped at the number of entries in
                // AppConfig.serviceStandards, so a level saved under a larger configuration is
                // re-encoded as the largest one now offered. Example: level 5 with 3 standards
                // becomes 3.
                if (OrderOptionsFragment.decodeServiceLevel(order.serviceFlags) > AppConfig.serviceStandards.getSize()) {
                    int level = AppConfig.serviceStandards.getSize();
                    order.serviceFlags = OrderOptionsFragment.encodeServiceLevel(order.serviceFlags, level);
                }
                // A van count is kept only when AppConfig.vehicles.indexOfMaxPassengers finds it;
                // otherwise, and when the old order had none, the new order gets 0.
                if (oldOrder.vanCount > 0) {
                    if (AppConfig.vehicles.indexOfMaxPassengers(oldOrder.vanCount) >= 0) {
                        order.vanCount = oldOrder.vanCount;
                    } else {
                        order.vanCount = 0;
                    }
                } else {
                    order.vanCount = 0;
                }
            }
        }
    }

    //KONIEC APLIKACJI
    public void shutdownApp() {
        // Acts only after the caller has cleared isAppStarted, as the exit and no-SIM dialogs and
        // a refused splash do; while the app counts as started this call does nothing.
        if (!isAppStarted) {
            //STOP USLUGI
            stopBackgroundService();
            //ZAPISZ USTAWIENIA
            savePreferences();
            //STOP GPS
            stopLocationUpdates();
            //RESET DANYCH GPS
            locationNeeded = true;
        }
    }

    //STOP LOKACJA
    public void stopLocationUpdates() {
        // Both statics are nulled after unregistering, which lets startLocationUpdates register a
        // new listener on its next call.
        if (locationListener != null && locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            locationListener = null;
            locationManager = null;
        }
    }

    //USTAW OPISY POZYCJI MENU
    public void updateMenuTexts() {
        // Sets the four menu labels from the current resources; the first onCreate calls it before
        // loading preferences.
        TextView textview = (TextView) findViewById(R.id.main_menu_zamow_opis);
        textview.setText(getResources().getText(R.string.main_menu_zamow));

        textview = (TextView) findViewById(R.id.main_menu_sledz_opis);
        textview.setText(getResources().getText(R.string.main_menu_sledz));

        textview = (TextView) findViewById(R.id.main_menu_historia_opis);
        textview.setText(getResources().getText(R.string.main_menu_historia));

        textview = (TextView) findViewById(R.id.main_menu_ustawienia_opis);
        textview.setText(getResources().getText(R.string.main_menu_ustawienia));
    }

    public void showPhoneDialog() {
        // Lists AppConfig.operatorPhones, each entry a '|'-separated string of exactly three
        // fields: the second is shown as the description and the third as the number, while other
        // field counts show a blank row. Row views are reused through a holder kept in each view's
        // tag.
        final ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.list_numer_telefonu,
                AppConfig.operatorPhones) {
            PhoneNumberHolder holder;

            class PhoneNumberHolder {
                ImageView logoView;
                TextView phoneView;
                TextView descriptionView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_numer_telefonu, null);
                    holder = new PhoneNumberHolder();
                    holder.logoView = (ImageView) convertView.findViewById(R.id.operator_logo);
                    holder.phoneView = (TextView) convertView.findViewById(R.id.numer_telefonu);
                    holder.descriptionView = (TextView) convertView.findViewById(R.id.numer_telefonu_opis);
                    convertView.setTag(holder);
                } else {
                    holder = (PhoneNumberHolder) convertView.getTag();
                }
                //ZALADUJ DANE
                String details = AppConfig.operatorPhones.get(position);
                // Example: an entry "a|Office|91 123-45-67" shows "Office" and "91 123-45-67".
                String[] tokens = details.split("\\|");
                String description = "";
                String phone = "";
                if (tokens.length == 3) {
                    description = tokens[1];
                    phone = tokens[2];
                }
                holder.phoneView.setText(phone);
                holder.descriptionView.setText(description);
                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 0);

        builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setAdapter(phoneAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The chosen row's number loses its hyphens and spaces before confirmation, so "91
                // 123-45-67" is dialled as "911234567"; a row without three fields does nothing.
                String details = AppConfig.operatorPhones.get(which);
                String[] tokens = details.split("\\|");
                if (tokens.length == 3) {
                    String phone = tokens[2].replace("-", "");
                    phone = phone.replace(" ", "");
                    confirmPhoneCall(phone);
                }
            }
        });

        currentDialog = builder.create();
        // Shown only while the activity is not finishing, so no window is attached to an activity
        // that is closing.
        if (!MainActivity.this.isFinishing()) {
            currentDialog.show();
            helper.styleButtons(currentDialog);
        }
    }

    public TaxiOrder getOrder() {
        return order;
    }

    //TWORZY DATE W RAMACH KLASY TAXI ORDER
    public Calendar getScheduledCalendar() {
        // Null when the order is not scheduled. Otherwise a new Calendar with the order's date,
        // hour and minute and seconds set to 0, so callers can change it without touching
        // order.scheduledAt.
        Calendar dzis = null;
        if (order.scheduled) {
            Calendar src = order.scheduledAt;
            dzis = Calendar.getInstance();
            dzis.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DATE),
                    src.get(Calendar.HOUR_OF_DAY), src.get(Calendar.MINUTE), 0);
        }
        return dzis;
    }

    //ZWRACA INFORMACJE O OPCJACH
    public String getOptionsText() {
        // Joins the free-text remarks with the value stored under id 50 in the order's history
        // entry, with ", " between them when both are present. Example: remarks "pet" and that
        // value "x" give "pet, x"; with neither, the R.string.zamowienie_static_opcje_brak text is
        // returned.
        String remarks = order.remarks;
        IdNameList srList = order.toHistoryEntry();
        int srIndex = srList.indexOfId(50);
        if (srIndex >= 0) {
            if (remarks.length() > 0) {
                remarks += ", ";
            }
            remarks += srList.getValue(srIndex);
        } else {
            if (remarks.length() == 0) {
                remarks = getString(R.string.zamowienie_static_opcje_brak);
            }
        }
        return remarks;
    }

    public String buildOrderRequest() {
        // Copies AppConfig.host, sessionToken and deviceImei into the order right before
        // serialising, so the request carries the values loaded last.
        order.phone = AppConfig.host;
        order.reference = AppConfig.sessionToken;
        order.imei = AppConfig.deviceImei;
        // A new random uuid on every call, so each built request carries its own value.
        order.uuid = UUID.randomUUID().toString();

        if (order.scheduled) {
        }
        return order.toRequestString();
    }

    public void saveOrder() {
        OrderHistory.insertOrder(order);
    }

    public void setPickupLocation(double lat, double lng) {
        // Choosing a GPS position marks the order as GPS-based, which loadOrder later reads to
        // decide whether to copy the typed address.
        order.usesGps = true;
        order.setCoordinates(lat, lng);
    }

    public void setOrderOptions(int services, String remarks, int vans) {
        // Values are stored as given; loadOrder may later cap the service level and drop the van
        // count when this order is reused.
        order.serviceFlags = services;
        order.remarks = remarks;
        order.vanCount = vans;
    }

    public void showOrderDetails(String uuid) {
        showMapFragment(uuid);
    }

    /**
     * type picks the icon: 1 icon_green_ok, 2 icon_red_error, 3 icon_blue_info, 4
     * icon_orange_warning, any other value none; a null title leaves the dialog untitled.
     */
    public void showMessageDialog(String title, String text, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 1);
        if (title != null) {
            helper.setTitleText(title);
        }

        helper.setMessageText(text);

        if (type == 1) {
            helper.setIconResource(R.drawable.icon_green_ok);
        } else if (type == 2) {
            helper.setIconResource(R.drawable.icon_red_error);
        } else if (type == 3) {
            helper.setIconResource(R.drawable.icon_blue_info);
        } else if (type == 4) {
            helper.setIconResource(R.drawable.icon_orange_warning);
        }

        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        currentDialog = helper.buildAndShow();
    }

    /**
     * Not cancelable. With showSettingsButton the positive button opens this app's system details
     * screen, where permissions can be granted, and a second button just closes; without it there
     * is one closing button.
     */
    public void showPermissionError(String message, final boolean showSettingsButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 1);
        helper.setTitleFromResource(R.string.permission_title);
        helper.setMessageText(message);
        helper.setIconResource(R.drawable.icon_red_error);

        builder.setCancelable(false);
        builder.setPositiveButton(resources.getText(showSettingsButton ? R.string.uprawnienia_ustawienia :
                R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (showSettingsButton) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", MainActivity.this.getApplicationContext().getPackageName(), null));
                    MainActivity.this.startActivity(intent);
                }
            }
        });
        if (showSettingsButton) {
            builder.setNegativeButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        currentDialog = helper.buildAndShow();
    }

    /**
     * state true colours first with color2 and second with color1 and makes only first clickable;
     * false does the opposite. In both cases the button drawn in color1 is the unclickable one.
     */
    public void setToggleButtons(boolean state, Button first, Button second) {
        if (!state) {
            first.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color1));
            second.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color2));
        } else {
            first.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color2));
            second.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color1));
        }
        first.setClickable(state);
        second.setClickable(!state);
    }

    /**
     * street must not be null, as its length is read. An empty street is replaced with
     * AppConfig.defaultCity when that setting is not empty.
     */
    public void setClientInfo(boolean pickupSet, String street, String postal, String city) {
        order.usesGps = pickupSet;
        order.street = street;
        order.postalCode = postal;
        order.city = city;

        // Brak adresu - uzyj wartosci zapisanej w ustawieniach
        if (order.street.length() == 0 && AppConfig.defaultCity.length() > 0) {
            order.street = AppConfig.defaultCity;
        }
    }

    /**
     * Stores the caller's Calendar object itself, so later changes the caller makes to it also
     * change the order.
     */
    public void setScheduledTime(boolean scheduled, Calendar when) {
        order.scheduled = scheduled;
        order.scheduledAt = when;
    }

    /**
     * Rejects times more than a minute in the past as gone and times less than 15 minutes ahead as
     * too close; both show a type 2 dialog and return false. Example: at 10:00, 09:58 is past,
     * 10:05 too close and 10:20 valid, while 09:59:30 falls into the too-close branch.
     */
    public boolean isPickupTimeValid(Calendar calendar) {
        boolean valid = false;

        Calendar historyLimit = Calendar.getInstance();
        int mins = -1;
        historyLimit.add(Calendar.MINUTE, mins);
        if (historyLimit.compareTo(calendar) > 0) {
            showMessageDialog(
                    getString(R.string.zamowienie_termin_przyjazdu_title),
                    getString(R.string.zamowienie_termin_przyjazdu_taksowki_juz_minal),
                    2);
        } else {
            // The limit is moved back to now before adding 15 minutes, so it ends at now plus 15
            // minutes.
            mins = +1;
            historyLimit.add(Calendar.MINUTE, mins);

            mins = 15;
            historyLimit.add(Calendar.MINUTE, mins);
            if (historyLimit.compareTo(calendar) > 0) {
                // 15 is passed into the message so it matches the margin checked above; the two
                // must change together.
                String message = String.format(
                        getString(R.string.zamowienie_termin_przyjazdu_taksowki_zbyt_bliski),
                        15);
                showMessageDialog(
                        getString(R.string.zamowienie_termin_przyjazdu_title),
                        message,
                        2);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    public String formatScheduledTime(Calendar calendar) {
        String output;
        // Reads order.scheduled, not the argument, to choose between the immediate text and a
        // dated one.
        if (!order.scheduled) {
            output = getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_teraz);
        } else {
            // getDayOffset 2 (later than tomorrow) prints the weekday name with its first letter
            // upper-cased, 1 the ..._jutro text and 0 or -1 the ..._dzis text; each dated form
            // then gets " (dd-MM-yyyy), HH:mm" appended.
            int offset = getDayOffset(calendar);

            String prefix = "";
            StringBuilder builder = new StringBuilder();
            if (offset == 2) {
                prefix = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                prefix = prefix.substring(0, 1).toUpperCase() + prefix.substring(1);
                builder.append(prefix);
            } else {
                if (offset == 1) {
                    builder.append(getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_jutro));
                } else {
                    builder.append(getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_dzis));
                }
            }

            SimpleDateFormat formatter = new SimpleDateFormat(" (dd-MM-yyyy), HH:mm");
            prefix = formatter.format(calendar.getTime());
            builder.append(prefix);
            output = builder.toString();
        }
        return output;
    }

    /**
     * Maps the fragment's type to a screen code: 1 for the three order steps, 2 for the map
     * screens, 4 for history, 8 for settings, 16 for CDialogTwojeMiejsca and 0 for anything else.
     */
    void showFragment(Fragment fragment) {
        hideKeyboard();
        int screen;
        if (fragment instanceof OrderAddressFragment) {
            screen = 1;
        } else if (fragment instanceof OrderOptionsFragment) {
            screen = 1;
        } else if (fragment instanceof OrderTimeFragment) {
            screen = 1;
        } else if (fragment instanceof MapFragment) {
            screen = 2;
        } else if (fragment instanceof EmptyMapFragment) {
            screen = 2;
        } else if (fragment instanceof HistoryFragment) {
            screen = 4;
        } else if (fragment instanceof EmptyHistoryFragment) {
            screen = 4;
        } else if (fragment instanceof SettingsFragment) {
            screen = 8;
        } else if (fragment instanceof CDialogTwojeMiejsca) {
            screen = 16;
        } else {
            screen = 0;
        }

        // A move to a higher code uses the slide_in_right set and to a lower code the
        // slide_in_left set; the first screen (activeScreen 0) or the same code fades. Example:
        // from history (4) to settings (8) uses the right-hand slides.
        if (activeScreen != 0 && activeScreen != screen) {
            if (activeScreen < screen) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                        .replace(R.id.miejsce_na_fragment, fragment)
                        .commit();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left)
                        .replace(R.id.miejsce_na_fragment, fragment)
                        .commit();
            }
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.miejsce_na_fragment, fragment)
                    .commit();
        }
        // Recorded after committing, so the next call compares against this screen and onCreate
        // can reopen it.
        activeScreen = screen;
    }

    void showMapFragment(String uuid) {
        MapFragment fragment = new MapFragment();
        Bundle b = new Bundle();
        b.putString("uuid", uuid);
        fragment.setArguments(b);
        showFragment(fragment);
    }

    public void setUsesGps(boolean usesGps) {
        order.usesGps = usesGps;
    }

    /**
     * Returns 2 when the date is later than tomorrow, otherwise 1, 0 or -1 from the year, month
     * and day checks against today. The first test packs a date as year*10000 + month*100 + day,
     * which orders dates because month and day stay below 100. Example: today the 10th, the 11th
     * gives 1, the 12th 2 and the 10th 0.
     */
    public int getDayOffset(Calendar calendar) {
        int value;
        Calendar val = Calendar.getInstance();
        int dnimin = +1;
        val.add(Calendar.DATE, dnimin);
        if (calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DATE)
                <= val.get(Calendar.YEAR) * 10000 + val.get(Calendar.MONTH) * 100 + val.get(Calendar.DATE)) {
            value = 1;
            val = Calendar.getInstance();
            if (calendar.get(Calendar.YEAR) > val.get(Calendar.YEAR)) {
                value = 1;
            } else if (calendar.get(Calendar.MONTH) > val.get(Calendar.MONTH)) {
                value = 1;
            } else if (calendar.get(Calendar.DATE) > val.get(Calendar.DATE)) {
                value = 1;
            } else if (calendar.get(Calendar.YEAR) < val.get(Calendar.YEAR)) {
                value = -1;
            } else if (calendar.get(Calendar.MONTH) < val.get(Calendar.MONTH)) {
                value = -1;
            } else if (calendar.get(Calendar.DATE) < val.get(Calendar.DATE)) {
                value = -1;
            } else {
                value = 0;
            }
        } else {
            value = 2;
        }
        return value;
    }

    public void openScreen(int id) {
        openNewOrder(id);
    }

    /**
     * Same screen codes as showFragment except CDialogTwojeMiejsca, and no animation, for moves
     * between order steps.
     */
    void replaceFragment(Fragment fragment) {
        hideKeyboard();
        int screen;
        if (fragment instanceof OrderAddressFragment) {
            screen = 1;
        } else if (fragment instanceof OrderOptionsFragment) {
            screen = 1;
        } else if (fragment instanceof OrderTimeFragment) {
            screen = 1;
        } else if (fragment instanceof MapFragment) {
            screen = 2;
        } else if (fragment instanceof EmptyMapFragment) {
            screen = 2;
        } else if (fragment instanceof HistoryFragment) {
            screen = 4;
        } else if (fragment instanceof EmptyHistoryFragment) {
            screen = 4;
        } else if (fragment instanceof SettingsFragment) {
            screen = 8;
        } else {
            screen = 0;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.miejsce_na_fragment, fragment)
                .commit();
        activeScreen = screen;
    }

    /**
     * Blocking network call, run on the thread started by fetchTaxiLocation. The uuid goes into
     * field 980 of a TaxiClient body sent as "pozycja_taxi"; level 0 opens the map for that uuid
     * and returns, while levels 51, 52 and 53 and an unstarted response are reported through
     * CDialogInformacja. Other levels leave the message null.
     */
    void showTaxiPosition(String uuid) {
        ServerRequest request = new ServerRequest();
        TaxiClient client = new TaxiClient();
        client.appendField(980, uuid);
        request.token = client.getBody();
        StatusFlags response = request.sendRequest("pozycja_taxi");

        String output = null;
        if (response.isStarted()) {
            if (response.getLevel() == 0) {
                showMapFragment(uuid);
                currentDialog.dismiss();
                return;
            } else if (response.getLevel() == 51) {
                output = resources.getText(R.string.serwer_odp_usluga_zablokowana).toString();
            } else if (response.getLevel() == 53) {
                output = resources.getText(R.string.serwer_odp_usluga_nie_wlaczona).toString();
            } else if (response.getLevel() == 52) {
                output = resources.getText(R.string.serwer_odp_kod_dostepu_bledny).toString();
            }
        } else {
            // When isStarted() is false, KeyValueParser.isNetworkConnected chooses between the
            // no-network text and the no-answer text.
            if (!KeyValueParser.isNetworkConnected()) {
                output = resources.getText(R.string.serwer_brak_polaczenia_sieciowego).toString();
            } else {
                output = resources.getText(R.string.serwer_odp_nie_odpowiedzial).toString();
            }
        }

        // Started from the application context, which is not an activity and so needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
        intent.putExtra(AppConfig.iconKey, 2);
        intent.putExtra(AppConfig.titleKey, resources.getText(R.string.main_menu_pokaz_taxi));
        intent.putExtra(AppConfig.messageKey, output);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppConfig.appContext.startActivity(intent);

        // Closes the wait dialog that fetchTaxiLocation stored in currentDialog.
        currentDialog.dismiss();
    }

    /**
     * Uses the history order with this id as a template through loadOrder, then opens the first
     * order step.
     */
    void openNewOrder(int id) {
        loadOrder(id);
        showFragment(new OrderAddressFragment());
    }

    public void saveDefaultCity(String city) {
        // The editor is filled under AppConfig.stateLock like the other preference writers, and
        // commit writes synchronously before returning.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();

        synchronized (AppConfig.stateLock) {
            editor.putString(AppConfig.cityKey, city);
        }
        editor.commit();
    }

    public void setActiveMenu(int index) {
        // Redraws all four items, so the old highlight is cleared as well.
        activeMenu = index;
        updateMenu();
    }

    public void saveDefaultStreet(String street) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();

        synchronized (AppConfig.stateLock) {
            editor.putString(AppConfig.streetKey, street);
        }
        editor.commit();
    }

    public void showPermissionRationale(String text) {
        showPermissionError(text, false);
    }

    public boolean isCancellableStatus(int status) {
        // Statuses 2 and 7 and any from 10100 up cannot be cancelled. Example: 5 is cancellable, 7
        // and 10100 are not.
        return status < 10100 && status != 7 && status != 2;
    }

    public void confirmCancelOrder(final int id) {
        // An id missing from OrderHistory shows nothing; a non-cancellable status shows an error
        // instead of the question.
        TaxiOrder order = OrderHistory.getOrder(id);
        if (order != null) {
            if (!(isCancellableStatus(order.status))) {
                showErrorMessage(resources.getText(R.string.historia_status_nie_pozwala_anulowac).toString());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 1);
                helper.setMessageText(resources.getText(R.string.historia_czy_anulowac_zamowienie));

                builder.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelOrder(id);
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                currentDialog = helper.buildAndShow();
            }
        }
    }

    /**
     * Shows a non-cancelable wait dialog and runs performCancelOrder on a new thread, since it
     * waits on the network; performCancelOrder dismisses that dialog. Exceptions thrown there are
     * caught, so the thread ends without taking down the app.
     */
    public void cancelOrder(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 2);
        helper.setTitleFromResource(R.string.historia_anulowanie_zamowienia_title);
        helper.setMessageFromResource(R.string.prosze_czekac);
        builder.setCancelable(false);
        currentDialog = helper.buildAndShow();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    performCancelOrder(id);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Sends the stored order's request string as "anuluj_zamowienie" and reports the outcome
     * through CDialogInformacja: icon 1 for levels 0 and 56, icon 2 for 51, 52, 53, any other
     * level and an unstarted response. Other levels pass a null message.
     */
    void performCancelOrder(int id) {
        int icon = 1;
        TaxiOrder order = OrderHistory.getOrder(id);
        if (order != null) {
            ServerRequest request = new ServerRequest();
            request.token = order.toRequestString();
            StatusFlags output = request.sendRequest("anuluj_zamowienie");

            String dialogMessage;
            // The wait dialog from cancelOrder is closed before the result screen opens.
            currentDialog.dismiss();
            if (output.isStarted()) {
                if (output.getLevel() == 0) {
                    dialogMessage = resources.getText(R.string.historia_zamowienie_zostalo_anulowane).toString();
                } else if (output.getLevel() == 56) {
                    dialogMessage = resources.getText(R.string.historia_prosba_o_anulowanie_przekazana).toString();
                } else if (output.getLevel() == 51) {
                    dialogMessage = resources.getText(R.string.serwer_odp_usluga_zablokowana).toString();
                    icon = 2;
                } else if (output.getLevel() == 53) {
                    dialogMessage = resources.getText(R.string.serwer_odp_usluga_nie_wlaczona).toString();
                    icon = 2;
                } else if (output.getLevel() == 52) {
                    dialogMessage = resources.getText(R.string.serwer_odp_kod_dostepu_bledny).toString();
                    icon = 2;
                } else {
                    icon = 2;
                    dialogMessage = null;
                }
            } else {
                if (!KeyValueParser.isNetworkConnected()) {
                    dialogMessage = resources.getText(R.string.serwer_brak_polaczenia_sieciowego).toString();
                    icon = 2;
                } else {
                    dialogMessage = resources.getText(R.string.serwer_odp_nie_odpowiedzial).toString();
                    icon = 2;
                }
            }
            Intent intent = new Intent(MainActivity.this, CDialogInformacja.class);
            intent.putExtra(AppConfig.iconKey, icon);
            intent.putExtra(AppConfig.titleKey, resources.getText(R.string.historia_anulowanie_zamowienia_title));
            intent.putExtra(AppConfig.messageKey, dialogMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
            // context.
            getApplicationContext().startActivity(intent);
        }
    }

    public void fetchTaxiLocation() {
        // compareAndSet lets one fetch run at a time; a call while one is in progress does
        // nothing. Each branch below clears busy again, the network branch only once its thread
        // ends.
        if (busy.compareAndSet(false, true)) {
            final String uuid = OrderHistory.findPendingUuid();
            // findPendingUuid returns an empty string, not null, when no order is pending; then
            // the empty map screen opens with info 1.
            if (uuid.length() == 0) {
                EmptyFragment f = new EmptyMapFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("info", 1);
                f.setArguments(bundle);
                showFragment(f);
                busy.set(false);
            } else {
                // While the permission request is open there is no fetch; the user has to open the
                // screen again after answering.
                if (!checkStoragePermission()) {
                    busy.set(false); // Czekaj zjawienia sie dialogu i decyzji uzytkownika
                } else {
                    AppConfig.resetOrder(uuid);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    AlertDialogHelper helper = new AlertDialogHelper(MainActivity.this, builder, 2);
                    helper.setTitleText(resources.getText(R.string.dialog_info_lokalizacja_taksowki));
                    helper.setMessageText(resources.getText(R.string.dialog_pobieranie_danych_prosze_czekac));
                    builder.setCancelable(false);
                    currentDialog = helper.buildAndShow();
                    // The request runs on its own thread; busy is cleared after it even when
                    // showTaxiPosition throws, since the exception is caught first.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showTaxiPosition(uuid);
                            } catch (Exception e) {
                            }
                            busy.set(false);
                        }
                    }).start();
                }
            }
        }
    }

    public void showHistory() {
        // An empty history opens EmptyHistoryFragment with info 2 instead of the list.
        if (OrderHistory.orders.size() > 0) {
            showFragment(new HistoryFragment());
        } else {
            EmptyFragment f = new EmptyHistoryFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("info", 2);
            f.setArguments(bundle);
            showFragment(f);
        }
    }

    public void showSettings() {
        showFragment(new SettingsFragment());
    }

    /**
     * replaceFragment rather than showFragment, so moving between order steps has no animation.
     */
    public void showOrderTime() {
        replaceFragment(new OrderTimeFragment());
    }

    public void showOrderOptions() {
        replaceFragment(new OrderOptionsFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode tells apart the results this activity waits for: AppConfig.stateAccepted
        // reloads preferences, AppConfig.splashRequestCode continues or ends start-up, and an OK
        // with AppConfig.stateRated calls the returned number.
        if (requestCode == AppConfig.stateAccepted) {
            loadPreferences();
        }
        if (requestCode == AppConfig.splashRequestCode) {
            // On OK from the splash the order screen opens and the device id and SIM check run.
            // Any other result clears isAppStarted so shutdownApp stops everything, then the
            // activity finishes.
            if (resultCode == RESULT_OK) {
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                showNewOrder();
                loadSettingsAndCheckSim();
            } else {
                isAppStarted = false;
                shutdownApp();
                finish();
            }
        }

        if (resultCode == RESULT_OK && requestCode == AppConfig.stateRated) {
            // The "nr_telefonu" extra is dialled at once, without confirmPhoneCall; an empty
            // string places no call.
            String data1 = data.getStringExtra("nr_telefonu");
            if (data1.length() > 0) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + data1));
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs CrashReporter once per process; the instanceof test keeps a recreated activity
        // from installing another one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A launcher start while this task already exists finishes the new copy, leaving the
        // existing task's screens in place.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        resources = getResources();
        menuOrderLayout = (LinearLayout) findViewById(R.id.main_menu_zamow);
        menuTrackLayout = (LinearLayout) findViewById(R.id.main_menu_sledz);
        menuHistoryLayout = (LinearLayout) findViewById(R.id.main_menu_historia);
        menuSettingsLayout = (LinearLayout) findViewById(R.id.main_menu_ustawienia);
        AppConfig.appContext = getApplicationContext();
        // First start in this process only; a recreated activity keeps the AppConfig values
        // already loaded.
        if (!isAppStarted) {
            if (this.settings == null) {
                this.settings = new AppConfig();
            }
            updateMenuTexts();
            AppConfig.resetPing();
            loadPreferences();
        }

        if (!isAppStarted) {
            // Also only on first start: history is loaded, the service starts and the location
            // statics are cleared, so startLocationUpdates registers anew.
            serverSession = new RemoteConfig();
            OrderHistory.loadOrders();

            startBackgroundService();
            locationListener = null;
            locationManager = null;
        }
        // Highlights the item for activeMenu, which after recreation is the one used last.
        updateMenu();
        if (findViewById(R.id.miejsce_na_fragment) != null && savedInstanceState == null) {
        }
//PODEPNIJ ZDARZENIA DO MENU
        menuOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewOrder();
            }
        });
        menuTrackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchTaxiLocation();
            }
        });
        menuHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });
        menuSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        // On first start the splash is opened for result with request code splashRequestCode, and
        // onActivityResult continues or shuts down from there.
        if (!isAppStarted) {
            Intent intent = new Intent(getApplicationContext(), CDialogSplash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, AppConfig.splashRequestCode);//STARTUJ CDIALOGSPLASH
        } else {
            // After recreation the screen recorded in activeScreen is opened again; 0 and 16 open
            // none, and the tracking screen starts a new position fetch.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            if (activeScreen == 1) {
                showNewOrder();
            } else if (activeScreen == 2) {
                fetchTaxiLocation();
            } else if (activeScreen == 4) {
                showHistory();
            } else if (activeScreen == 8) {
                showSettings();
            }
            loadSettingsAndCheckSim();
        }
        // Set at the end of onCreate unless it returned early, so the next onCreate in this
        // process takes the restore path.
        isAppStarted = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first offers the app rating, then the trip rating, and only if neither appears the
        // exit dialog; the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!showRatingDialog() && !showTripRatingDialog()) {
                showExitDialog();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Preferences are saved on every pause, and open dialogs are dismissed so no dialog window
        // outlives the activity.
        super.onPause();
        savePreferences();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 127:
                // The map starts with storage marked granted, so a result without that permission
                // in it, such as an interrupted request with empty arrays, counts as granted.
                Map<String, Integer> permissionMap = new HashMap<String, Integer>();
                permissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

// Wypelnij mape
                for (int i = 0; i < permissions.length; i++) {
                    permissionMap.put(permissions[i], grantResults[i]);
                }

// Sprawdz decyzje uzytkownika
                if (permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When Android says a rationale should be shown, a plain explanation is given;
                    // otherwise the text is followed by the R.string.permission_settings text and
                    // a button to the app's settings screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionRationale(resources.getText(R.string.permission_memory_rationale).toString());
                    } else {
                        String message = resources.getText(R.string.permission_memory_check).toString() + getResources().getText(R.string.permission_settings).toString();
                        showPermissionError(message, true);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showTaxiOrders() {
        // Opens HistoryFragment directly, without showHistory's empty-history check.
        showStatus();
    }

    public void showOrderScreen() {
        showNewOrder();
    }

    public void loadSettingsAndCheckSim() {
        AppConfig.loadDeviceId();
        // Only a missing device id while AppConfig.simCheckEnabled is set shows the blocking no-SIM
        // dialog, which shuts the app down on OK.
        if (AppConfig.deviceImei.length() == 0 && AppConfig.simCheckEnabled) {
            showNoSimDialog();
        }
    }

    public void startLocationUpdates() {
        // Registers only while no listener is held, so repeated calls add no second registration.
        // Updates come from the GPS provider at most every 950 ms with no minimum distance. If
        // registration throws, the listener stays assigned and later calls skip until
        // stopLocationUpdates clears it.
        if (locationListener == null) {
            locationListener = new LocationUpdateListener();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 950L, 0F, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public void showNoSimDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        AlertDialogHelper alertHelper = new AlertDialogHelper(MainActivity.this, alertDialog, 1);
        alertHelper.setTitleText(resources.getText(R.string.main_brak_karty_sim_title));
        alertHelper.setMessageText(resources.getText(R.string.main_brak_karty_sim));
        alertHelper.setIconResource(R.drawable.icon_red_error);
        // Not cancelable: the way out is OK, which shuts the app down like the exit dialog's
        // positive button.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isAppStarted = false;
                shutdownApp();
                MainActivity.this.onBackPressed();//<-to wywoła finish() dla MainActivity
                dialog.cancel();
            }
        });
        currentDialog = alertHelper.buildAndShow();
    }

    void showNewOrder() {
        // -1 makes loadOrder start a blank order.
        loadOrder(-1);
        showFragment(new OrderAddressFragment());
    }

    void showStatus() {
        showFragment(new HistoryFragment());
    }

    void showPlaces() {
        // CDialogTwojeMiejsca has the highest screen code, 16, so it slides in from the right from
        // any menu screen.
        showFragment(new CDialogTwojeMiejsca());
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the menu panel, the layout that holds the four
     * menu items.
     */
    public void setPanelVisibility(int visibility) {
        ((View) menuOrderLayout.getParent()).setVisibility(visibility);
    }

    /**
     * Leaves the places screen: the menu panel shows again and the tab it was opened from
     * (activeMenu) opens, the order tab keeping the order being made.
     */
    public void closeFragment() {
        setPanelVisibility(View.VISIBLE);
        if (activeMenu == 8) {
            showSettings();
        } else if (activeMenu == 4) {
            showHistory();
        } else if (activeMenu == 2) {
            fetchTaxiLocation();
        } else {
            showFragment(new OrderAddressFragment());
        }
    }

    void replaceNewOrder() {
        // Opens the first order step without animation and keeps the current order, unlike
        // showNewOrder.
        replaceFragment(new OrderAddressFragment());
    }

    public void loadPreferences() {
        // Reads everything under AppConfig.stateLock so other threads do not see settings half
        // loaded. Each missing key keeps the current value or a fixed default.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences != null) {
            synchronized (AppConfig.stateLock) {
                AppConfig.host = preferences.getString(AppConfig.phoneKey, "");
                AppConfig.sessionToken = preferences.getString(AppConfig.accessCodeKey, "");
                AppConfig.vibrationEnabled = preferences.getBoolean(AppConfig.vibrationKey, true);
                AppConfig.soundEnabled = preferences.getBoolean(AppConfig.soundKey, true);
                AppConfig.ratingEnabled = preferences.getBoolean(AppConfig.rateTripKey, AppConfig.ratingEnabled);
                AppConfig.showArrivalTime = preferences.getBoolean(AppConfig.arrivalTimeKey, false);
                // The StringBuilders are emptied and refilled in place rather than replaced, so
                // any code holding these objects sees the new text.
                String tmp = preferences.getString(AppConfig.checkboxOnKey, AppConfig.shownOptions.toString());
                AppConfig.shownOptions.setLength(0);
                AppConfig.shownOptions.append(tmp);

                tmp = preferences.getString(AppConfig.checkboxLabelsKey, AppConfig.extraOptionTitles.toString());
                AppConfig.extraOptionTitles.setLength(0);
                AppConfig.extraOptionTitles.append(tmp);

                tmp = preferences.getString(AppConfig.configKey, AppConfig.configXml.toString());
                AppConfig.configXml.setLength(0);
                AppConfig.configXml.append(tmp);
                // Parsed only after configXml holds the stored config, so it sees the loaded
                // text.
                ConfigParser.loadConfig(AppConfig.configXml.toString());

                ActivationCode code = new ActivationCode();
                code.setValue(preferences.getInt(AppConfig.appOnKey, code.getDefaultValue()));

                // defaultCity falls back to its current value, while defaultStreet falls back to
                // an empty string.
                AppConfig.defaultCity = preferences.getString(AppConfig.cityKey, AppConfig.defaultCity);
                AppConfig.defaultStreet = preferences.getString(AppConfig.streetKey, "");
            }
        }
    }

    public void savePreferences() {
        // Writes only the activation value and the three config strings under stateLock, and
        // commit saves them synchronously; host, token, sound and vibration are not written here.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit();

        synchronized (AppConfig.stateLock) {
            ActivationCode code = new ActivationCode();
            editor.putInt(AppConfig.appOnKey, code.getDefaultValue());

            editor.putString(AppConfig.checkboxOnKey, AppConfig.shownOptions.toString());
            editor.putString(AppConfig.checkboxLabelsKey, AppConfig.extraOptionTitles.toString());
            editor.putString(AppConfig.configKey, AppConfig.configXml.toString());
        }
        editor.commit();
    }

    /**
     * Registered by startLocationUpdates; each update with a location is copied into the AppConfig
     * GPS fields, speed converted so that 10 m/s is stored as 36 km/h. Status and provider
     * callbacks do nothing.
     */
    public class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                synchronized (AppConfig.gpsLock) {
                    // Writes share AppConfig.gpsLock so readers on other threads never see a
                    // half-updated fix. lastFixMillis uses elapsedRealtime, which keeps counting
                    // in deep sleep and ignores wall-clock changes, so fix age stays correct if
                    // the user changes the time.
                    AppConfig.gpsLat = location.getLatitude();
                    AppConfig.gpsLng = location.getLongitude();
                    AppConfig.gpsAltitude = location.getAltitude();
                    AppConfig.gpsAccuracy = location.getAccuracy();
                    AppConfig.gpsSpeedKmh = location.getSpeed() * 3.6F; // Speed in m/s to km/h
                    AppConfig.gpsBearing = location.getBearing();
                    AppConfig.lastFixMillis = SystemClock.elapsedRealtime();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
