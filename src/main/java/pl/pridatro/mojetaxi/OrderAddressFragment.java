/*
 * Shows a taxi order screen where the pickup is either typed as city, street and address or taken
 * from the current GPS fix, and sends the order to the server. onCreateView finds the views, fills
 * the fields from AppConfig defaults or from the order kept by MainActivity, and wires every
 * click. The useGps flag then decides which layout is visible, whether the fields are editable,
 * and whether text or coordinates go to MainActivity. An order click passes a 750 ms debounce, the
 * activation check, validateOrderData and a confirm dialog before sendOrder posts it on a worker
 * thread. A GpsStatusHandler redraws the GPS indicator each second between onResume and onPause.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class OrderAddressFragment
        extends android.support.v4.app.Fragment
{
    /**
     * Cached in onCreateView. Every dialog and message text is read through it, so the methods
     * that use it must run after the view has been created.
     */
    Resources resources = null;
    /**
     * Last dialog shown by any of the show methods. Each new dialog overwrites it, and onPause
     * dismisses only this one.
     */
    private android.support.v7.app.AlertDialog dialog = null;
    /**
     * True in GPS mode, false in address mode. It is set only by enableGpsMode and the address
     * button, and read by validation, the field state, the layout switch and the order click.
     */
    boolean useGps = false;
    View rootView = null;
    /**
     * Non-null only between onResume and onPause. onPause stops it and sets it to null, so the
     * next onResume creates a fresh one.
     */
    private GpsStatusHandler gpsTimer = null;
    /**
     * Grade last drawn by updateGpsStatus, from 1 to 3. The value 0 means nothing has been drawn
     * yet and forces the next call to redraw.
     */
    private int gpsState = 0;
    ImageView gpsImageView = null;
    TextView gpsTextView = null;
    /**
     * elapsedRealtime of the last accepted click, read by isClickAllowed. The initial 0 lets the
     * first click through once the device has been up for at least 750 ms.
     */
    private long lastClickTime = 0;
    private View gpsLayout;
    private View addressLayout;
    private EditText addressEditText;
    private EditText streetEditText;
    private EditText cityEditText;
    private Button gpsButton;
    private Button callButton;
    private Button addressButton;
    private Button orderButton;
    private ImageView homeImageView;
    private ImageView workImageView;
    private ImageView favoriteImageView;
    private TextView extraOptionsTextView;
    private TextView arrivalTimeTextView;
    /**
     * Coordinates copied from AppConfig by validateOrderData in GPS mode. The order click
     * therefore sends the same fix that passed the freshness and accuracy test.
     */
    double gpsLatitude;
    double gpsLongitude;

    private String getTrimmedText(EditText _editText)
    {
        // Appending to a StringBuffer turns the field's Editable into a plain String before
        // trimming. A field holding only spaces therefore yields a zero-length string.
        String result = new StringBuffer().append(_editText.getText()).toString();
        return result.trim();
    }
    
    private void updateIcon(int _disableAndColorFlag, int _imageId, int _imageDrawableId)
    {
        // A drawable id of 0 means there is no icon, so the view is left unchanged.
        if (_imageDrawableId == 0)
        {
            return;
        }
        boolean useColorFilter = _disableAndColorFlag != 0;
        ImageView imageIcon = (ImageView) rootView.findViewById(_imageId);
        if (useColorFilter)
        {
            // Inverts the icon colours and shifts them towards color5
            long colorBase = 48;
            float [] colorMatrix = 
                {
                        -1, 0, 0, 0, 268,
                        0, -1, 0, 0, colorBase,
                        0, 0, -1, 0, colorBase+7,
                        0, 0, 0, 1, 0,
                };
            // Each output channel is the negated input plus an offset. The offsets in slots 4, 9
            // and 14 are replaced below by the color5 channels plus 33. Example: if the color5 red
            // channel were 100, the red offset becomes 133. A black pixel then gets red 133, and a
            // white pixel gets 133 - 255, which the filter clamps to 0. The alpha row keeps alpha
            // unchanged.
            int color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color5);
            // Unpacks the ARGB int into its red, green and blue bytes. The alpha byte is not used.
            int r = (color >> 16) & 0xff;
            int g = (color >>  8) & 0xff;
            int b = (color      ) & 0xff;
            colorMatrix [4] = r + 33;
            colorMatrix [9] = g + 33;
            colorMatrix[14] = b + 33;

            Drawable drawable = getResources().getDrawable(_imageDrawableId);
            ColorFilter grayScaleFilter = new ColorMatrixColorFilter(colorMatrix);
            // mutate gives this drawable its own state, so the filter does not tint other users of
            // the same resource drawable.
            drawable.mutate().setColorFilter(grayScaleFilter);
            imageIcon.setImageDrawable(drawable);
        } else
        {
            // Unfiltered path. Decoding the resource again puts back the plain icon when a slot is
            // enabled.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), _imageDrawableId);
            imageIcon.setImageBitmap(bitmap);
        }
    }
    
    private boolean addIfNotGranted(List<String> _missingPermissions, String _permission)
    {

        // Adds the permission to the list only when it is not granted. The return value is true in
        // every case, so callers decide by the list size.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), _permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            _missingPermissions.add(_permission);
        }
        return true;
    }

    private void showConfirmDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 1);
        builder.setTitleText(resources.getText(R.string.zamowienie_skladanie_zamowienia));
        builder.setMessageText(resources.getText(R.string.zamowienie_czy_wyslac));
                
        // Yes dismisses the dialog and starts the send at once. No only cancels, leaving the
        // entered data in place.
        builder1.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                sendOrder();
            }
        });

        builder1.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        dialog = builder.buildAndShow();
    }

    private void sendOrder()
    {
        String order;
        // A non-cancelable wait dialog stays up while the worker thread runs. The worker dismisses
        // it through the dialog field when sending ends, whether or not it threw.
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 2);
        builder.setTitleText(resources.getText(R.string.zamowienie_przekazywanie));
        builder.setMessageText(getString(R.string.prosze_czekac));
        builder1.setCancelable(false);
        dialog = builder.buildAndShow();
        // The request string is built on the UI thread before the thread starts, so the text that
        // is sent is fixed at this point even if the screen changes while the request runs.
        order = ((MainActivity) getActivity()).buildOrderRequest();
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String taxiOrder = order;
                    // Runs the network call off the UI thread. Any exception is printed, and the
                    // wait dialog is still dismissed afterwards.
                    sendOrderToServer(taxiOrder);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        })).start();
    }
    
    private void updateFavoriteIcons()
    {
        // The slot fields are read under stateLock, the same lock fillFromSavedAddress uses. A
        // disabled slot gets flag 1 and is drawn with the colour filter; an enabled one gets the
        // plain bitmap. The third line writes the test differently but yields the same flag.
        synchronized (AppConfig.stateLock)
        {
            updateIcon( AppConfig.slotOne.enabled ? 0 : 1, R.id.zamowienie_imageView_dom, R.drawable.icon_dom);
            updateIcon( AppConfig.slotTwo.enabled ? 0 : 1, R.id.zamowienie_imageView_praca, R.drawable.icon_praca);
            updateIcon(!AppConfig.slotThree.enabled ? 1 : 0, R.id.zamowienie_imageView_ulubione, R.drawable.icon_ulubione);
        }
    }

    private void updateReminderDate()
    {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Caps the stored trip-rating reminder time at three days from now. A later stored time is
        // pulled back, and an earlier one is kept. Example: a stored time of now + 10 days is
        // replaced by now + 3 days, while now + 1 day stays. The second argument is the fallback
        // used when nothing is stored.
        c.setTimeInMillis(AppConfig.getLongPref(AppConfig.rateTripTimeKey, 12345678));
        java.util.Calendar d = java.util.Calendar.getInstance();
        d.add(Calendar.DATE, 3);
        if (d.compareTo(c) < 0)
        {
            // d is rebuilt from the current time before saving, which gives the same now + 3 days
            // value.
            d = Calendar.getInstance();
            d.add(Calendar.DATE, 3);
            AppConfig.setLongPref(AppConfig.rateTripTimeKey, d.getTimeInMillis());
        }
    }

    private boolean isServiceAvailable()
    {
        ActivationCode activationCode = new ActivationCode();
        // A status of zero or below shows a non-cancelable service-off dialog and refuses the
        // order. A positive status lets the order continue.
        if (activationCode.getStatus() <= 0)
        {
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
            AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 1);
            builder.setTitleFromResource(R.string.main_app_off_title);
            builder.setIconResource(R.drawable.icon_red_error);
            builder.setMessageFromResource(R.string.main_app_off);
            builder1.setCancelable(false);
            builder1.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            dialog = builder.buildAndShow();

            return false;
        }

        return true;
    }

    private boolean validateOrderData()
    {
        // Address mode needs only a non-empty trimmed street field. City and address may be blank.
        if (!useGps)
        {
            int addrLen = getTrimmedText(streetEditText).length();
            if (addrLen == 0)
            {
                showErrorDialog(resources.getText(R.string.zamowienie_brak_adresu).toString());
                return false;
            }
        } else
        {
            // Same 3000 ms staleness limit and the same gpsAccuracy / requiredGpsAccuracy test as
            // updateGpsStatus. Change both together or the icon and the validation will disagree.
            long differenceMillis = android.os.SystemClock.elapsedRealtime() - AppConfig.lastFixMillis;
            if (differenceMillis > 3000)
            {
                showErrorDialog(resources.getText(R.string.zamowienie_brak_gps).toString());
                return false;
            }
            if (AppConfig.gpsAccuracy > AppConfig.requiredGpsAccuracy)
            {
                // The format receives the required accuracy and the current accuracy cut to an
                // int. For example, a requirement of 50 and a reading of 87.6 give the arguments
                // 50 and 87.
                showErrorDialog( String.format( resources.getText(R.string.zamowienie_gps_wymagana_dokladnosc).toString(), AppConfig.requiredGpsAccuracy, (int)AppConfig.gpsAccuracy));
                return false;
            }
            // Reached only after both GPS checks pass. These copies are what the order click later
            // hands to setPickupLocation.
            gpsLatitude  = AppConfig.gpsLat;
            gpsLongitude = AppConfig.gpsLng;
        }
        return true;
    }

    private void promptEnableGps()
    {
        Context context = AppConfig.appContext;
        // Checks only the GPS provider. If it is off, the user is offered the system location
        // settings; if it is on, nothing is shown.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
            AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 1);
            builder.setTitleFromResource(R.string.zamowienie_czy_wlaczyc_gps_title);
            builder.setIconResource(R.drawable.icon_orange_warning);
            builder.setMessageText(resources.getText(R.string.zamowienie_czy_wlaczyc_gps));

            builder1.setPositiveButton(resources.getText(R.string.tak), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    // Leaves the app for the location settings screen. The indicator is graded
                    // again once the status timer restarts in onResume.
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                }
            });
            builder1.setNegativeButton(resources.getText(R.string.nie), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            dialog = builder.buildAndShow();
        }
    }

    private void updateAddressFieldsState()
    {
        // The fields are editable only in address mode. In GPS mode their text and hints both use
        // the disabled colour.
        boolean newState = !useGps;
        cityEditText.setEnabled(newState);
        streetEditText.setEnabled(newState);
        addressEditText.setEnabled(newState);

        if (!newState)
        {
            cityEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));
            streetEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));
            addressEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));

            cityEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));
            streetEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));
            addressEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_dane_adresowe_disable));
        } else {
            // Address mode restores color7 for the text and color5 for the hints.
            cityEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color7));
            streetEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color7));
            addressEditText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color7));

            cityEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color5));
            streetEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color5));
            addressEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color5));
        }
    }

    private void updateModeViews()
    {
        ((MainActivity) getActivity()).setToggleButtons(useGps, addressButton, gpsButton);
        // Exactly one of the two layouts is visible: the address form when useGps is false, and
        // the GPS panel when it is true. The activity sets the two toggle buttons to match.
        if (!useGps)
        {
            addressLayout.setVisibility(View.VISIBLE);
            gpsLayout.setVisibility(View.GONE);
        }
        else
        {
            addressLayout.setVisibility(View.GONE);
            gpsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshExtraOptionsText()
    {
        // The summary text comes from MainActivity, which holds the chosen extra options. This
        // method only displays it.
        MainActivity mainActivity = (MainActivity) getActivity();
        String text = mainActivity.getOptionsText();
        extraOptionsTextView.setText(text);
    }

    private void refreshArrivalTime()
    {
        // Reads the scheduled pickup from MainActivity and shows it formatted. No local copy is
        // kept.
        MainActivity mainActivity = (MainActivity) getActivity();
        Calendar calendar = mainActivity.getScheduledCalendar();
        String arrivalText = mainActivity.formatScheduledTime(calendar);
        arrivalTimeTextView.setText(arrivalText);
    }

    private void showEditCityDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 3);
        builder.setTitleFromResource(R.string.zamowienie_domyslne_miasto_zmiana_tytul);
        builder.setMessageFromResource(R.string.zamowienie_domyslne_miasto_zmiana_opis);
        builder.setInputType2(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setHintFromResource(R.string.zamowienie_domyslne_miasto_zmiana_hint);
        builder.setMaxLength(resources.getInteger(R.integer.max_len_miasto));
        synchronized (AppConfig.stateLock)
        {
            // Prefills the input with the current default city, read under stateLock.
            builder.setTextInput(AppConfig.defaultCity);
        }
        builder1.setPositiveButton(resources.getText(R.string.zapisz), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The text is read before the dialog is dismissed. A blank or all-space entry
                // leaves the field, AppConfig and the stored default untouched. Any other value
                // updates all three.
                String cityInput = builder.getTextInput();
                dialog.dismiss();
                String value = cityInput.trim();
                if (value.length() > 0)
                {
                    cityEditText.setText(value);
                    synchronized (AppConfig.stateLock)
                    {
                        AppConfig.defaultCity = value;
                    }
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.saveDefaultCity(value);
                }
            }
        });

        builder1.setNegativeButton(resources.getText(R.string.anuluj), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        dialog = builder.buildAndShow();
    }

    private void showEditStreetDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 3);
        builder.setTitleFromResource(R.string.zamowienie_domyslna_ulica_zmiana_tytul);
        builder.setMessageFromResource(R.string.zamowienie_domyslna_ulica_zmiana_opis);
        builder.setInputType2(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setHintFromResource(R.string.zamowienie_domyslna_ulica_zmiana_hint);
        builder.setMaxLength(resources.getInteger(R.integer.max_len_ulica));
        synchronized (AppConfig.stateLock)
        {
            builder.setTextInput(AppConfig.defaultStreet);
        }
        builder1.setPositiveButton(resources.getText(R.string.zapisz), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String streetInput = builder.getTextInput();
                dialog.dismiss();
                // Unlike the city dialog there is no length check. An empty entry clears the
                // street field and saves an empty default street.
                String value = streetInput.trim();
                streetEditText.setText(value);
                synchronized (AppConfig.stateLock)
                {
                    AppConfig.defaultStreet = value;
                }
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.saveDefaultStreet(value);
            }
        });

        builder1.setNegativeButton(resources.getText(R.string.anuluj), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        dialog = builder.buildAndShow();
    }

    private void startGpsStatusUpdates()
    {
        // Resetting to 0 forces updateGpsStatus to redraw, because it redraws only when the grade
        // differs and grades run from 1 to 3. The handler is created only when none exists, so a
        // resume never starts a second tick chain.
        gpsState = 0;
        updateGpsStatus();

        if (gpsTimer == null)
        {
            gpsTimer = new GpsStatusHandler();
        }
    }

    /**
     * Grades the fix: 1 means the last fix is older than 3000 ms, 2 means it is fresh but gpsAccuracy
     * exceeds requiredGpsAccuracy, 3 means OK. The views are redrawn only when the grade changes, which
     * avoids decoding a bitmap every second.
     */
    private void updateGpsStatus()
    {
        int grade = 0;
        // The age is meaningful only if lastFixMillis was also taken from elapsedRealtime. That
        // clock is not affected by wall-clock changes.
        long differenceMillis = android.os.SystemClock.elapsedRealtime() - AppConfig.lastFixMillis;
        if (differenceMillis > 3000)
        {
            grade = 1;
        } else
        if (AppConfig.gpsAccuracy > AppConfig.requiredGpsAccuracy)
        {
            grade = 2;
        } else
        {
            grade = 3;
        }

        if (grade != gpsState)
        {
            gpsState = grade;
            Bitmap gpsIcon;
            String gpsDescription;
            if (gpsState == 3)
            {
                gpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_gps_ok);
                gpsDescription = getString(R.string.zamowienie_gps_info_ok);
            } else
            if (gpsState == 2)
            {
                gpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_gps_warning);
                gpsDescription = getString(R.string.zamowienie_gps_info_err);
            } else
            {
                gpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_gps_error);
                gpsDescription = getString(R.string.zamowienie_gps_info_off);
            }
            gpsTextView.setText(gpsDescription);
            gpsImageView.setImageBitmap(gpsIcon);
        }
    }

    private void enableGpsMode()
    {
        // Nothing changes while the permission is missing. ensureLocationPermission then starts a
        // request, and onRequestPermissionsResult calls this method again after a grant. Location
        // updates start and the activity is told before the views switch, and the GPS-off prompt
        // comes last.
        if (ensureLocationPermission())
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startLocationUpdates();
            mainActivity.setUsesGps(true);

            useGps = true;
            updateModeViews();
            updateAddressFieldsState();
            promptEnableGps();
        }
    }

    private boolean isClickAllowed()
    {
        // Rejects clicks that come less than 750 ms after the last accepted one, and a rejected
        // click does not move lastClickTime. Example: with taps at 0, 500 and 800 ms, the first
        // and third pass and the second is dropped.
        if (android.os.SystemClock.elapsedRealtime() - lastClickTime < 750)
        {
            return false;
        }
        lastClickTime = android.os.SystemClock.elapsedRealtime();
        return true;
    }

    private boolean ensureLocationPermission()
    {
        // Below API 23, permissions are granted at install time, so true is returned without
        // checking. On 23 and above, a missing permission is requested with code 125 and false is
        // returned. The flow then resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23)
        {
            List<String> missingPermissions = new ArrayList<String>();

            if (!addIfNotGranted(missingPermissions, Manifest.permission.ACCESS_FINE_LOCATION))
            {
            }

            if (missingPermissions.size() > 0)
            {
                String [] neededPermissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                requestPermissions(neededPermissions, 125);
                return false;
            }
        }
        return true;
    }

    private boolean ensureCallPermission()
    {
        // Same pattern as the location check, using request code 126. After a grant,
        // dialDispatcher runs again from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23)
        {
            List<String> missingPermissions = new ArrayList<String>();

            if (!addIfNotGranted(missingPermissions, Manifest.permission.CALL_PHONE))
            {
            }

            if (missingPermissions.size() > 0)
            {
                String [] neededPermissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                requestPermissions(neededPermissions, 126);
                return false;
            }
        }
        return true;
    }

    private void dialDispatcher()
    {
        // The phone dialog is shown only when CALL_PHONE is already held. Otherwise the permission
        // result re-enters this method.
        if (ensureCallPermission())
        {
            ((MainActivity) getActivity()).showPhoneDialog();
        }
    }

    private void showErrorDialog(String reason)
    {
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        AlertDialogHelper builder = new AlertDialogHelper(getActivity(), builder1, 1);
        builder.setTitleFromResource(R.string.zamowienie_skladanie_zamowienia);
        builder.setIconResource(R.drawable.icon_red_error);
        // The reason is appended directly after the fixed cannot-send prefix, with no separator
        // added here.
        builder.setMessageText(resources.getText(R.string.zamowienie_nie_mozna_przekazac) + reason);
        builder1.setCancelable(false);

        builder1.setPositiveButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        dialog = builder.buildAndShow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setActiveMenu(1);
        rootView = inflater.inflate(R.layout.zamowienie_adres, container, false);
        // resources must be set before the GPS mode switch below, because promptEnableGps and the
        // dialogs read it.
        resources = getResources();

        addressLayout      = rootView.findViewById(R.id.zamowienie_adres_layout);
        gpsLayout          = rootView.findViewById(R.id.zamowienie_gps_layout);
        gpsImageView       = (ImageView) rootView.findViewById(R.id.zamowienie_gps_imageView);
        gpsTextView        = (TextView) rootView.findViewById(R.id.zamowienie_gps_textView);
        cityEditText       = (EditText) rootView.findViewById(R.id.zamowienie_miejscowosc_editText);
        streetEditText     = (EditText) rootView.findViewById(R.id.zamowienie_ulica_editText);
        addressEditText    = (EditText) rootView.findViewById(R.id.zamowienie_adres_editText);
        arrivalTimeTextView = (TextView) rootView.findViewById(R.id.zamowienie_termin_przyjazdu_textview);
        extraOptionsTextView    = (TextView) rootView.findViewById(R.id.zamowienie_dodatkowe_opcje_textview);
        homeImageView       = (ImageView) rootView.findViewById(R.id.zamowienie_imageView_dom);
        workImageView      = (ImageView) rootView.findViewById(R.id.zamowienie_imageView_praca);
        favoriteImageView  = (ImageView) rootView.findViewById(R.id.zamowienie_imageView_ulubione);
        orderButton        = (Button) rootView.findViewById(R.id.zamowienie_button_zamow);
        callButton         = (Button) rootView.findViewById(R.id.zamowienie_button_zadzwon);
        addressButton      = (Button) rootView.findViewById(R.id.zamowienie_button_adres);
        gpsButton          = (Button) rootView.findViewById(R.id.zamowienie_button_gps);

        // The default city and street come from AppConfig under stateLock. The saved order below
        // may overwrite them.
        synchronized (AppConfig.stateLock)
        {
            cityEditText.setText(AppConfig.defaultCity );
            streetEditText.setText(AppConfig.defaultStreet);
        }

        // Restore order if it exists
        TaxiOrder taxiOrder = mainActivity.getOrder();
        // A saved order replaces the AppConfig defaults set just above, but only when at least one
        // of its three fields is non-empty.
        if (taxiOrder.street.length() > 0 || taxiOrder.postalCode.length() > 0 || taxiOrder.city.length() > 0)
        {
            cityEditText.setText(taxiOrder.street);
            // The street field gets postalCode, followed by a space and city when city is
            // non-empty. The address field is cleared.
            String ulica = taxiOrder.postalCode;
            if (taxiOrder.city.length() > 0)
            {
                ulica += " ";
                ulica += taxiOrder.city;
            }
            streetEditText.setText(ulica);
            addressEditText.setText("");
        }

        // A saved GPS order switches back to GPS mode. This may start a permission request while
        // the view is still being built.
        if (taxiOrder.usesGps)
        {
            enableGpsMode();
        }

        // Called in every case, so without a grant useGps stays false and the address layout shows
        // until the permission result arrives.
        updateModeViews();
        refreshArrivalTime();
        refreshExtraOptionsText();
        updateFavoriteIcons();

        addressButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switching to address mode stops location updates and clears the activity's GPS
                // flag before the views change. No permission is needed.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.stopLocationUpdates();
                mainActivity.setUsesGps(false);
                useGps = false;
                updateModeViews();
                updateAddressFieldsState();
            }
        });

        gpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enableGpsMode();
            }
        });

        // Tapping the city field opens the default-city editor, debounced like the buttons.
        cityEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isClickAllowed())
                {
                    showEditCityDialog();
                }
            }
        });

        // The double-tap editor for the street field is attached only while AppConfig.running is
        // set.
        if (AppConfig.running)
        {
            // The detector receives every touch on the street field and acts only on a double tap,
            // which opens the default-street editor. Touches it does not consume are left to the
            // field's own handling.
            final GestureDetector gestureDetector =
                    new GestureDetector(new GestureDetector.SimpleOnGestureListener()
                    {
                        @Override
                        public boolean onDoubleTap(MotionEvent event)
                        {
                            showEditStreetDialog();
                            return true;
                        }
                    });

            // Looks up the same view as streetEditText by its id. The local name shadows the
            // field.
            TextView streetEditText = (TextView) rootView.findViewById(R.id.zamowienie_ulica_editText);
            streetEditText.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isClickAllowed())
                {
                    dialDispatcher();
                }
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each step can stop the order: a repeated tap, an inactive service, invalid data,
                // or a scheduled time that MainActivity rejects. The confirm dialog is shown only
                // when all of them pass. Address mode hands over the three trimmed fields, and GPS
                // mode hands over the coordinates validated just before. A null calendar means no
                // scheduled time and is accepted.
                if (isClickAllowed())
                {
                    if (isServiceAvailable())
                    {
                        if (validateOrderData())
                        {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (!useGps)
                            {
                                mainActivity.setClientInfo(useGps,
                                        getTrimmedText(cityEditText),
                                        getTrimmedText(streetEditText),
                                        getTrimmedText(addressEditText));
                            } else
                            {
                                mainActivity.setPickupLocation(gpsLatitude, gpsLongitude);
                            }
                            java.util.Calendar calendar = mainActivity.getScheduledCalendar();
                            if (calendar == null || mainActivity.isPickupTimeValid(calendar))
                            {
                                showConfirmDialog();
                            }
                        }
                    }
                }
            }
        });

        LinearLayout arrivalTimeView = (LinearLayout) rootView.findViewById(R.id.zamowienie_termin_przyjazdu_layout);
        arrivalTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The current fields are stored in the activity before the time picker opens, so
                // the activity holds the typed text while the other screen is shown.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setClientInfo(useGps, getTrimmedText(cityEditText), getTrimmedText(streetEditText), getTrimmedText(addressEditText));
                mainActivity.showOrderTime();
            }
        });

        LinearLayout extraOptionsLayout = (LinearLayout) rootView.findViewById(R.id.zamowienie_dodatkowe_opcje_layout);
        extraOptionsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The same hand-over as the arrival-time row, done before the options screen
                // opens.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setClientInfo(useGps, getTrimmedText(cityEditText), getTrimmedText(streetEditText), getTrimmedText(addressEditText));
                mainActivity.showOrderOptions();

            }
        });
        
        homeImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Slots 1, 2 and 3 map to slotOne, slotTwo and slotThree in fillFromSavedAddress.
                fillFromSavedAddress(1);
            }
        });

        workImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fillFromSavedAddress(2);
            }
        });

        favoriteImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fillFromSavedAddress(3);
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each case first marks its own permission as granted and then overwrites that with the
        // real results. If the result arrays are empty, the default stays, so the action is
        // retried and the ensure method checks the real permission state again.
        Map<String, Integer> map = new HashMap<String,Integer>();

        switch (requestCode)
        {
            case 125:
                map.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                {
                    map.put(permissions[i], grantResults[i]);
                }

                if (map.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    enableGpsMode();
                } else
                {
                    // After a denial, a true rationale flag means the user may be asked again, so
                    // only an explanation with OK is shown. A false flag after a denial is treated
                    // as a permanent refusal, and the dialog offers the app settings screen.
                    boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    if (showRationale)
                    {
                        showPermissionRationale(resources.getText(R.string.permission_gps_rationale).toString());
                    } else
                    {
                        showPermissionDialog(resources.getText(R.string.permission_gps_check).toString() + getResources().getText(R.string.permission_settings).toString(), true);
                    }
                }
                break;

            case 126:
                map.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                {
                    map.put(permissions[i], grantResults[i]);
                }

                if (map.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                {
                    dialDispatcher();
                } else
                {
                    boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE);
                    if (showRationale)
                    {
                        showPermissionRationale(resources.getText(R.string.permission_phone_rationale).toString());
                    } else
                    {
                        showPermissionDialog(resources.getText(R.string.permission_phone_check).toString() + getResources().getText(R.string.permission_settings).toString(), true);
                    }
                }
                break;

            default:
                // Any other request code goes to the Fragment's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void showPermissionDialog(String description, boolean showSettings)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder (getActivity());
        AlertDialogHelper builder = new AlertDialogHelper(getActivity(), dialogBuilder, 1);
        builder.setTitleFromResource(R.string.permission_title);
        builder.setMessageText(description);
        builder.setIconResource(R.drawable.icon_red_error);

        dialogBuilder.setCancelable(true);
        // With showSettings, the positive button opens this app's details page in system settings,
        // and a second OK button only closes the dialog. Without it there is a single OK button.
        int buttonDescription = showSettings ? R.string.uprawnienia_ustawienia : R.string.ok;
        dialogBuilder.setPositiveButton(resources.getText(buttonDescription), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (showSettings)
                {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI built from this app's package name tells
                    // ACTION_APPLICATION_DETAILS_SETTINGS which app to show.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    settingsIntent.setData(uri);
                    startActivity(settingsIntent);
                }
            }
        });
        if (showSettings)
        {
            dialogBuilder.setNegativeButton(resources.getText(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
        }
        dialog = builder.buildAndShow();
    }

    void sendOrderToServer(String _order)
    {
        // Runs on the worker thread started by sendOrder. The order text goes out as the request
        // token for the zamow_taxi command.
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.token = _order;

        StatusFlags serverResponse = serverRequest.sendRequest("zamow_taxi");
        String inQueueInfo = null;

        // isStarted false means there was no server answer, and the network state then picks
        // between the no-connection and not-delivered messages. With an answer, level 0 is
        // success, and levels 51, 52 and 53 each map to their own serwer_odp_ message.
        if (serverResponse.isStarted())
        {
            if (serverResponse.getLevel() == 0)
            {
                // On success the order is saved in the activity and the info screen opens with
                // icon value 1. The rating reminder is then capped through updateReminderDate, and
                // the method returns before the failure path.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.saveOrder();

                Intent intent = new Intent(getContext(), CDialogInformacja.class);
                intent.putExtra(AppConfig.iconKey, 1);
                intent.putExtra(AppConfig.titleKey, resources.getText(R.string.zamowienie_przekazane_title));
                intent.putExtra(AppConfig.messageKey, resources.getText(R.string.zamowienie_przekazane));
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                getContext().startActivity(intent);

                updateReminderDate();
                return;
            }
            if (serverResponse.getLevel() == 51)
            {
                inQueueInfo = resources.getText(R.string.serwer_odp_usluga_zablokowana).toString();
            } else
            if (serverResponse.getLevel() == 53)
            {
                inQueueInfo = resources.getText(R.string.serwer_odp_usluga_nie_wlaczona).toString();
            } else
            if (serverResponse.getLevel() == 52)
            {
                inQueueInfo = resources.getText(R.string.serwer_odp_kod_dostepu_bledny).toString();
            }
        } else
        if (!KeyValueParser.isNetworkConnected())
        {
            inQueueInfo = resources.getText(R.string.zamowienie_brak_polaczenia_sieciowego).toString();
        } else
        {
            inQueueInfo = resources.getText(R.string.zamowienie_nieprzekazane).toString();
        }

        // Failure path. The info screen is launched from the application context, and starting an
        // activity from a non-activity context requires the NEW_TASK flag.
        Intent intent = new Intent(AppConfig.appContext, CDialogInformacja.class);
        intent.putExtra("icon", 2);
        intent.putExtra("title", resources.getText(R.string.zamowienie_przekazane_title));
        intent.putExtra("message", inQueueInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppConfig.appContext.startActivity(intent);
    }

    public void showPermissionRationale(String description)
    {
        // A rationale uses the same dialog, without the settings button.
        showPermissionDialog(description, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-applies the layout and toggle state each time the fragment starts, including right
        // after onCreateView.
        updateModeViews();
    }

    // Refreshes the GPS status every second until stopped
    class GpsStatusHandler extends Handler
    {
        /**
         * Once set, scheduleNext queues nothing, so a handleMessage that runs after stop cannot
         * re-arm the handler.
         */
        private boolean cancelled = false;

        public GpsStatusHandler()
        {
            // The no-argument Handler binds to the looper of the thread that creates it, here the
            // UI thread through onResume, so handleMessage may touch views. The first tick comes
            // 1000 ms after construction, and startGpsStatusUpdates has already drawn the status
            // once.
            super();

            scheduleNext(1000);
        }

        public void cancel()
        {
            cancelled = true;
        }

        public void scheduleNext(long delayMillis)
        {
            if (!cancelled)
            {
                // Removing any pending what-0 message first keeps at most one tick in the queue.
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delayMillis);
            }
        }

        public void stop() {
            cancel();
            // Clears every pending message and callback, so no tick runs after the fragment
            // pauses.
            removeCallbacksAndMessages( null );
        }

        @Override
        public void handleMessage(Message message)
        {
            // Each tick grades the fix, redrawing only when the grade changes, then queues the
            // next tick one second later.
            updateGpsStatus();

            scheduleNext(1000);
        }
    }

    void fillFromSavedAddress(int _selected)
    {
        synchronized (AppConfig.stateLock)
        {
            // Any selector other than 2 or 3 falls back to slotOne. A disabled slot opens the
            // places screen instead of filling the fields. An enabled slot puts place into the
            // city field and address into the street field, leaving the address field as it is.
            SavedPlace addr = AppConfig.slotOne;
            if (_selected == 2)
            {
                addr = AppConfig.slotTwo;
            } else
            if (_selected == 3)
            {
                addr = AppConfig.slotThree;
            }

            if (!addr.enabled)
            {
                ((MainActivity) getActivity()).showPlaces();
            } else
            {
                cityEditText.setText(addr.place);
                streetEditText.setText(addr.address);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the once-a-second GPS indicator each time the screen becomes active.
        startGpsStatusUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops the ticks while paused; the matching start is in onResume. The last shown dialog
        // is then dismissed so it is not left on the paused screen.
        if (gpsTimer != null)
        {
            gpsTimer.stop();
            gpsTimer = null;
        }

        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
