// Stands in for the date-and-time picker library (com.github.florent37 singledateandtimepicker), which is not served here.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one date and shows it as text; tells its listener when the date changes and, when asked,
 * keeps it from falling before the current time.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface Listener {
        void onDateChanged(String displayed, Date date);
    }

    private final TextView dateView;
    private Date date = new Date();
    private boolean mustBeOnFuture = false;
    private String todayText = "Today";
    private Listener listener = null;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub the picker is a single TextView that cannot be scrolled or tapped, whereas
        // the library shows wheels for day, hour and minute that the user turns.
        dateView = new TextView(context);
        addView(dateView);
        dateView.setText(getDisplayed());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTodayText(String todayText) {
        this.todayText = todayText;
        dateView.setText(getDisplayed());
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        this.mustBeOnFuture = mustBeOnFuture;
        if (mustBeOnFuture && date.before(new Date()))
            changeDate(new Date());
    }

    /** Shows the date without telling the listener, as the initial value. */
    public void setDefaultDate(Date defaultDate) {
        date = onFuture(defaultDate);
        dateView.setText(getDisplayed());
    }

    /** Picks the date, as a user's choice would, and tells the listener. */
    public void selectDate(Calendar calendar) {
        changeDate(calendar.getTime());
    }

    /** The held date; when it must be on the future and the clock has passed it, the current time. */
    public Date getDate() {
        return onFuture(date);
    }

    private Date onFuture(Date value) {
        Date now = new Date();
        return (mustBeOnFuture && value.before(now)) ? now : new Date(value.getTime());
    }

    private void changeDate(Date newDate) {
        date = onFuture(newDate);
        String displayed = getDisplayed();
        dateView.setText(displayed);
        if (listener != null)
            listener.onDateChanged(displayed, new Date(date.getTime()));
    }

    private String getDisplayed() {
        Calendar day = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        day.setTime(date);
        boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (isToday)
            return todayText + " " + time;
        return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(date) + " " + time;
    }
}
