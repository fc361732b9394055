package pl.pridatro.mojetaxi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class OrderTimeFragment extends android.support.v4.app.Fragment {

    private EditText hourEditText;
    private EditText minuteEditText;
    private TextView summaryView;
    private TextView colonView;
    private Button cancelButton, okButton, todayButton, tomorrowButton;
    private LinearLayout hourPlusLayout, hourMinusLayout, minutePlusLayout, minuteMinusLayout;

    private long lastClickTime = 0;

    /**
     * False means today. True means the next day in field mode, or any picked date in picker mode.
     */
    boolean tomorrow = false;
    private SingleDateAndTimePicker datePicker;

    // Store dialog instance to dismiss when leaving screen
    private android.support.v7.app.AlertDialog dialog = null;

    // Selected time
    Calendar selectedTime = null;
    boolean hasSavedTime = false;
    int minute = 0;
    /**
     * These are cached copies of the fields, refreshed by readTimeFields before each change.
     */
    int hour = 0;

    View rootView = null;

    // Generates summary string
    private String formatSummary(Calendar time) {

        // Legacy style day selection
        StringBuilder sb = new StringBuilder();

        // Line before date
        if (tomorrow && AppConfig.running) {

            // Selected custom date, full week day name
            String dayName	= time.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            // Upper-cases only the first character of the localized day name, e.g. "monday"
            // becomes "Monday".
            sb.append(dayName.substring(0, 1).toUpperCase() + dayName.substring(1));

        } else if (!tomorrow) {

            // Today
            sb.append(getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_dzis));

        } else {

            // Tomorrow
            sb.append(getString(R.string.zamowienie_static_termin_przyjazdu_taksowki_jutro));
        }

        // Formatter for calendar as (DD-MM-YYYY)
        SimpleDateFormat sdf = new SimpleDateFormat(" (dd-MM-yyyy), HH:mm");

        // Formats data
        sb.append(sdf.format(time.getTime()));

        // Gives the day label, then the date and time, e.g. "Monday (dd-MM-yyyy), 09:05" with the
        // real date filled in.
        return sb.toString();
    }

    // Updates state of Dziś and Jutro buttons
    private void updateDayButtons() {
        ((MainActivity)getActivity()).setToggleButtons(tomorrow, todayButton, tomorrowButton);
    }

    // Update summary string
    private void updateSummary() {

        // Summary time
        Calendar summaryTime = Calendar.getInstance();

        // Picker mode is exactly tomorrow && AppConfig.running, here and in buildSelectedCalendar
        // and the visibility code; changing one test without the others makes the summary read
        // from a hidden control.
        if (!tomorrow || !AppConfig.running) {
            // Today, or date picking disabled: build from time fields
            summaryTime = buildSelectedCalendar();
        } else {
            // Custom date: take it from the picker
            summaryTime.setTime(datePicker.getDate());
        }

        // Updates summary
        summaryView.setText(formatSummary(summaryTime));
    }

    // Returns calendar built by selected time and day
    private Calendar buildSelectedCalendar() {

        // In picker mode the seconds come from the picker. In field mode seconds are set to 0, but
        // the six-argument set leaves milliseconds at the current clock's value.
        Calendar summaryTime = Calendar.getInstance();
        if (tomorrow && AppConfig.running) {

            // If selecting for different day and new version (picking date is enabled)
            summaryTime.setTime(datePicker.getDate());

        } else {

            // This overwrites hour and minute from the text fields, so values set in code but not
            // yet written to the fields are lost.
            readTimeFields();

            // Today's date
            summaryTime = Calendar.getInstance();
            // Field mode with tomorrow set means the next calendar day at the typed time.
            // Calendar.add rolls over month and year ends, e.g. the 31st of December becomes the
            // 1st of January.
            if (tomorrow)
                summaryTime.add(Calendar.DAY_OF_MONTH, 1);

            // Sets selected hour and minute on that day
            summaryTime.set(summaryTime.get(Calendar.YEAR),
                    summaryTime.get(Calendar.MONTH),
                    summaryTime.get(Calendar.DAY_OF_MONTH),
                    hour,
                    minute,
                    0);
        }

        // Returns selected calendar
        return summaryTime;
    }

    // Read time from edits
    private void readTimeFields() {

        // Buffer
        StringBuffer sb = new StringBuffer();

        // Hours
        sb.append(hourEditText.getText());
        // A field the user has cleared parses as 0, so an empty hour means 00.
        try {
            hour = Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) { hour = 0; };

        // Minutes
        sb.setLength(0);
        sb.append(minuteEditText.getText());
        try {
            minute = Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) { minute = 0; };
    }

    // Hides keyboard
    private void hideKeyboard() {

        // Keyboard hide by default, get focus by colon
        colonView.requestFocus();
        // With HIDE_NOT_ALWAYS, a keyboard that was shown forced stays open.
        InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Prevents double clicks on buttons
    private boolean isClickAllowed() {
        // elapsedRealtime keeps counting when the wall clock is changed, so the 750 ms window
        // cannot be skipped by a clock change.
        if (SystemClock.elapsedRealtime() - lastClickTime < 750)
            return false;
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Load view hierarchy from layout
        MainActivity m = (MainActivity)getActivity();
        m.setActiveMenu(1);

        rootView = inflater.inflate(R.layout.zamowienie_termin, container, false);

        // Hour, minute and summary
        hourEditText = (EditText)rootView.findViewById(R.id.termin_godzina_editText);
        minuteEditText = (EditText)rootView.findViewById(R.id.termin_minuta_editText);
        summaryView = (TextView)rootView.findViewById(R.id.termin_opis_textView);
        colonView = (TextView)rootView.findViewById(R.id.termin_dwukropek);

        // Cancel and OK buttons
        cancelButton = (Button)rootView.findViewById(R.id.zamowienie_termin_button_anuluj);
        okButton = (Button)rootView.findViewById(R.id.zamowienie_button_termin_ok);
        // Toggle buttons
        todayButton = (Button)rootView.findViewById(R.id.zamowienie_button_dzis);
        tomorrowButton = (Button)rootView.findViewById(R.id.zamowienie_button_jutro);

        // Plus and minus for hour and minute
        hourPlusLayout = (LinearLayout) rootView.findViewById(R.id.termin_godzina_plus_layout);
        hourMinusLayout = (LinearLayout) rootView.findViewById(R.id.termin_godzina_minus_layout);
        minutePlusLayout = (LinearLayout) rootView.findViewById(R.id.termin_minuta_plus_layout);
        minuteMinusLayout = (LinearLayout) rootView.findViewById(R.id.termin_minuta_minus_layout);

        // Reads stored order
        TaxiOrder order = m.getOrder();

        // Reads saved time
        hasSavedTime = order.scheduled;
        // This is read only when hasSavedTime is true. Without a saved time it is not used to fill
        // the fields.
        selectedTime = order.scheduledAt;

        // Today or tomorrow mode
        tomorrow = false;

        if (hasSavedTime) {
            // Had saved time marked

            // Tomorrow mode when the saved day is not today
            int dayOffset = m.getDayOffset(selectedTime);
            // Any non-zero offset, not only +1, opens the screen in tomorrow mode.
            tomorrow = dayOffset != 0;

            minute = selectedTime.get(Calendar.MINUTE);
            hour = selectedTime.get(Calendar.HOUR_OF_DAY);

        } else {

            // No saved time, start from current time
            Calendar today = Calendar.getInstance();
            minute = today.get(Calendar.MINUTE);
            hour = today.get(Calendar.HOUR_OF_DAY);
        }

        LinearLayout timeButtons = (LinearLayout) rootView.findViewById(R.id.zamowienie_time_buttons);
        LinearLayout customTime = (LinearLayout) rootView.findViewById(R.id.zamowienie_inna_data);
        // The initial visibility must match what the today and tomorrow listeners set later.
        timeButtons.setVisibility((tomorrow && AppConfig.running) ? View.GONE : View.VISIBLE);
        customTime.setVisibility((tomorrow && AppConfig.running) ? View.VISIBLE : View.GONE);

        datePicker = (SingleDateAndTimePicker)rootView.findViewById(R.id.zamowienie_data_i_czas);

        // Sets another date text
        if (AppConfig.running) {
            tomorrowButton.setText("Inna data");
            datePicker.setMustBeOnFuture(true);
            datePicker.setTodayText("Dzisiaj");
        }

        // With a saved time, the fields get its hour and minute and the picker gets its date.
        // Without one, the fields show the current time and the picker keeps its own default.
        if (hasSavedTime) {
            // Sets default date in calendar control

            // Copy of saved minute
            int preserveMinute = minute;

            // Set hour
            hourEditText.setText(formatTwoDigits(hour));

            // Set minute
            minuteEditText.setText(formatTwoDigits(preserveMinute));

            // Initializes date picker with saved day
            datePicker.setDefaultDate(selectedTime.getTime());

            // Sets selected date by calendar
            datePicker.selectDate(selectedTime);
        } else {

            // Set hour from current local time
            Calendar now = Calendar.getInstance();
            // The current time is read again here and replaces the values set a few steps earlier.
            hour = now.get(Calendar.HOUR_OF_DAY);
            hourEditText.setText(formatTwoDigits(hour));

            // Set minute from current local time
            minute = now.get(Calendar.MINUTE);
            minuteEditText.setText(formatTwoDigits(minute));
        }

        // Updates toggles
        updateDayButtons();

        // Refresehes summary
        updateSummary();

        // Sets focus on colon
        colonView.requestFocus();

        // Time input limiters
        hourEditText.setFilters(new InputFilter[]{ new RangeInputFilter( 0, 23) });
        // The filters are attached after the fields are first filled, so those first values are
        // not filtered. All later typing and setText calls pass through them.
        minuteEditText.setFilters(new InputFilter[]{ new RangeInputFilter( 0, 59) });

        // When Dziś button operator is invoked (button active), hides datepicker, shows hours
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets today mode
                tomorrow = false;

                // Updates toggles and summary
                updateDayButtons();
                updateSummary();

                // Uses layout
                LinearLayout timeButtons = (LinearLayout) rootView.findViewById(R.id.zamowienie_time_buttons);
                LinearLayout customTime = (LinearLayout) rootView.findViewById(R.id.zamowienie_inna_data);

                // Makes hour buttons visible
                timeButtons.setVisibility(View.VISIBLE);

                // Hides datepicker
                customTime.setVisibility(View.GONE);

                // Hides keyboard when button tapped
                hideKeyboard();
            }
        });

        // When Inna data operator is invoked (button active), hides hours, make datepicker visible
        tomorrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets tomorrow mode
                tomorrow = true;

                // Updates toggles and summary
                updateDayButtons();
                updateSummary();

                // Uses layout
                LinearLayout timeButtons = (LinearLayout) rootView.findViewById(R.id.zamowienie_time_buttons);
                LinearLayout customTime = (LinearLayout) rootView.findViewById(R.id.zamowienie_inna_data);

                // Hour buttons stay visible only when date picking is disabled
                timeButtons.setVisibility(AppConfig.running ? View.GONE : View.VISIBLE);

                // Makes datepicker visible (new version only)
                customTime.setVisibility(AppConfig.running ? View.VISIBLE : View.GONE);
            }
        });

        // Cancel button (=anuluj)
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hosting activity
                MainActivity m = (MainActivity) getActivity();

                // Cancels custom date
                m.setScheduledTime(false, Calendar.getInstance());

                // Hides keyboard when button tapped
                hideKeyboard();

                // Replaces with new order fragment
                m.replaceNewOrder();
            }
        });

        // OK button (=OK)
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only OK is guarded. A second tap within 750 ms is dropped, so the time is not
                // saved and the screen not replaced twice.
                if (isClickAllowed()) {

                    // Hosting activity
                    MainActivity m = (MainActivity) getActivity();

                    // Selected calendar (if null, ASAP)
                    Calendar time = buildSelectedCalendar();

                    // Validate calendar
                    if ((time == null) || m.isPickupTimeValid(time)) {

                        // Enables custom date
                        m.setScheduledTime(true, time);

                        // Hides keyboard when button tapped
                        hideKeyboard();

                        // Replaces with new order fragment
                        m.replaceNewOrder();
                    }
                }
            }
        });

        // Date picker changes update summary and time fields
        datePicker.setListener(new SingleDateAndTimePicker.Listener() {
            // This pushes the picked hour and minute back into the fields. Each setText fires that
            // field's TextWatcher, which recomputes the summary again.
            @Override
            public void onDateChanged(String displayed, Date date) {

                // Get calendar from date
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Updates summary
                summaryView.setText(formatSummary(cal));

                // Set hour from selected date
                hour = cal.get(Calendar.HOUR_OF_DAY);
                // The hour is written before the minute. In between, the summary is rebuilt once
                // with the new hour and the old minute.
                hourEditText.setText(formatTwoDigits(hour));

                // Set minute from selected date
                minute = cal.get(Calendar.MINUTE);
                minuteEditText.setText(formatTwoDigits(minute));
            }
        });

        // Plus and minus buttons for hours and minutes
        hourPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides keyboard when button tapped
                hideKeyboard();

                incrementHour();
            }
        });

        hourPlusLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Hides keyboard when button tapped
                hideKeyboard();

                hourIncrementing = true;
                // The first step runs at once. HourRepeater then re-posts itself every repeatDelay
                // while a flag stays set, and the chain ends on the first run after the touch
                // listener clears the flag.
                hourHandler.post(new HourRepeater());

                // Returning false leaves the long press unconsumed, so the view can still treat
                // the release as a click, which adds one more step.
                return false;
            }
        });

        hourPlusLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any MOVE event stops the repeat, even a small finger shift. Returning false
                // leaves the view's own click and long-click handling running.
                if (((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE)) &&
                        hourIncrementing) {
                    hourIncrementing = false;
                }

                return false;
            }
        });

        hourMinusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides keyboard when button tapped
                hideKeyboard();

                decrementHour();
            }
        });

        hourMinusLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Hides keyboard when button tapped
                hideKeyboard();

                hourDecrementing = true;
                hourHandler.post(new HourRepeater());

                return false;
            }
        });

        hourMinusLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE)) &&
                        hourDecrementing) {
                    hourDecrementing = false;
                }
                return false;
            }
        });

        minutePlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides keyboard when button tapped
                hideKeyboard();

                incrementMinute();
            }
        });

        minutePlusLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Hides keyboard when button tapped
                hideKeyboard();

                minuteIncrementing = true;
                minuteHandler.post(new MinuteRepeater());

                return false;
            }
        });

        minutePlusLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE)) &&
                        minuteIncrementing) {
                    minuteIncrementing = false;
                }
                return false;
            }
        });

        minuteMinusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides keyboard when button tapped
                hideKeyboard();

                decrementMinute();
            }
        });

        minuteMinusLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                // Hides keyboard when button tapped
                hideKeyboard();

                minuteDecrementing = true;
                minuteHandler.post(new MinuteRepeater());

                return false;
            }
        });

        minuteMinusLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE)) &&
                        minuteDecrementing) {
                    minuteDecrementing = false;
                }
                return false;
            }
        });

        // When text changes in hours or minutes
        hourEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // Updates summary
                updateSummary();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        minuteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // Updates summary
                updateSummary();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Returns built tree
        return rootView;
    }

    private boolean hourIncrementing = false;
    private boolean hourDecrementing = false;
    /**
     * At 50 ms per step a held button moves about 20 steps per second. A full hour cycle takes
     * about 1.2 s, and 60 minutes take about 3 s.
     */
    private final long repeatDelay = 50;

    class HourRepeater implements Runnable {

        @Override
        public void run() {
            // If both flags are set, incrementing wins.
            if (hourIncrementing) {
                incrementHour();

                // Posts next task delayed
                hourHandler.postDelayed(new HourRepeater(), repeatDelay);
            } else if (hourDecrementing) {
                decrementHour();

                // Posts next task delayed
                hourHandler.postDelayed(new HourRepeater(), repeatDelay);
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so the
     * repeaters run on that thread alongside the views.
     */
    private Handler hourHandler = new Handler();

    /**
     * Both fields are read first so a typed value is the starting point. Only the hour field is
     * written back.
     */
    public void decrementHour() {

        // Read hour from field
        readTimeFields();

        // Decrement hour
        hour--;
        // The hour wraps on its own, 0 - 1 gives 23. Minutes never carry into the hour.
        if (hour < 0)
            hour = 23;

        // Show hour back in field
        hourEditText.setText(formatTwoDigits(hour));

        // Update summary
        updateSummary();
    }

    public void incrementMinute() {

        // Read minute from field
        readTimeFields();

        // Increment minute
        minute++;
        // 59 + 1 wraps to 00 without changing the hour.
        if (minute > 59)
            minute= 0;

        // Show minute back in field
        minuteEditText.setText(formatTwoDigits(minute));

        // Update summary
        updateSummary();
    }

    public void decrementMinute() {

        // Read minute from field
        readTimeFields();

        // Decrement minute
        minute--;
        // 0 - 1 wraps to 59 without changing the hour.
        if (minute < 0)
            minute = 59;

        // Show minute back in field
        minuteEditText.setText(formatTwoDigits(minute));

        // Update summary
        updateSummary();
    }

    private boolean minuteIncrementing = false;
    private boolean minuteDecrementing = false;

    class MinuteRepeater implements Runnable {

        @Override
        public void run() {
            if (minuteIncrementing) {
                incrementMinute();

                // Posts next task delayed
                minuteHandler.postDelayed(new MinuteRepeater(), repeatDelay);
            } else if (minuteDecrementing) {
                decrementMinute();

                // Posts next task delayed
                minuteHandler.postDelayed(new MinuteRepeater(), repeatDelay);
            }
        }
    };

    private Handler minuteHandler = new Handler();

    public void incrementHour() {

        // Read hour from field
        readTimeFields();

        // Increment hour
        hour++;
        // 23 + 1 wraps to 00 without moving to the next day.
        if (hour > 23)
            hour = 0;

        // Show hour back in field
        hourEditText.setText(formatTwoDigits(hour));

        // Update summary
        updateSummary();
    }

    /// Utility function formatting numbers to 00 - 99
    public String formatTwoDigits(int number) {
        // Pads to at least two digits, e.g. 7 becomes "07" and 23 stays "23".
        return String.format("%02d", number);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Updates toggles
        updateDayButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes dialog
        if (dialog != null)
            dialog.dismiss();
    }
}
