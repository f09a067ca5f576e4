/*
 * Card row that shows a time, a date or both in a text view added to the horizontal container, and
 * opens the matching picker when clicked. After the base constructor builds the card,
 * initCalendarAttributes reads mode, allowClear and showIcon and calls setMode, which creates the
 * text view and click handler through prepareView and sets the trailing icon. Each picker result
 * goes through setDate, which stores the Date and refreshes the text, and is then passed to
 * calendarChangeListener if the timestamp is positive. validate checks the stored date when the
 * row is required and enabled.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DateTimePickers;

import java.util.Calendar;
import java.util.Date;

/**
 * Card row that shows a date and/or time and opens a picker when clicked.
 */
public class StandardCalendarView extends StandardAbstract {
    /**
     * Null means nothing is picked; getTimestamp then returns 0 and the text shows the
     * placeholder.
     */
    private Date date;
    /**
     * 0 is time, 1 is date and time, 2 is date; any other value formats as date only but gets no
     * placeholder, click handler or icon.
     */
    private int mode = 2;
    private boolean showIcon = true;
    private boolean allowClear = false;
    /**
     * Notified only after a pick that leaves a positive timestamp.
     */
    DateTimePickers.OnDateSetListener calendarChangeListener;

    /* Constructors */

    public StandardCalendarView(Context context) {
        super(context);
        // The base initialization runs inside super, so the card's views already exist here; field
        // initializers run after super returns and supply the defaults that the attributes
        // override.
        initCalendarAttributes(context, null);
    }

    public StandardCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCalendarAttributes(context, attrs);
    }

    public StandardCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCalendarAttributes(context, attrs);
    }

    public StandardCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCalendarAttributes(context, attrs);
    }

    private void initCalendarAttributes(Context context, AttributeSet attrs) {
        int[] attr = IdRes.DutySurfaceViewStyleable.StandardCalendarView;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attr, 0, 0);

        try {
            mode = a.getInt(0, mode);
            allowClear = a.getBoolean(1, allowClear);
            showIcon = a.getBoolean(2, showIcon);
        } finally {
            a.recycle();
        }

        // Applied even when there are no attributes, so each instance gets its text view and click
        // handler.
        setMode(mode);
    }

    public TextView prepareView(final boolean allowClear) {
        this.allowClear = allowClear;

        // The view is reused by id when present, so repeated setMode calls do not stack text
        // views; otherwise a new one is inflated and appended with the card's trailing padding.
        TextView view = findViewById(R.id.calendar_view);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            view = (TextView) inflate(getContext(), R.layout.standard_text, null);
            view.setId(R.id.calendar_view);
            view.setCompoundDrawablePadding(ClientUtils.dpToPx(getContext(), 8));
            view.setGravity(Gravity.CENTER_VERTICAL);
            addHorizontalView(view);
        }

        // Each branch replaces the click handler through the base override, so clicks still
        // respect the enabled flag and the disabled toast.
        switch (mode) {
            case 0:
                view.setText(R.string.select_time);
                setOnClickListener((v) -> {
                    showTimePicker(v);
                });
                break;
            case 1:
                view.setText(R.string.select_date);
                setOnClickListener((v) -> {
                    showDateTimePicker(v);
                });
                break;
            case 2:
                view.setText(R.string.select_date);
                setOnClickListener((v) -> {
                    showDatePicker(v);
                });
                break;
        }

        return view;
    }

    /**
     * Show dialog to pick date for the widget.
     */
    private void showDatePicker(final View v) {
        // The picker opens on the stored date, or on the current time when none is set.
        Calendar time = currentCalendar();

        DateTimePickers.showDatePicker(getContext(), time, (calendar) -> {
            onDatePicked(calendar);
        }, allowClear);
    }

    /**
     * Setup new date to the widget.
     */
    private void onDatePicked(final Calendar calendar) {
        setDate(calendar.getTime());

        // getTimestamp is 0 for a null date and negative for a date before the Unix epoch; in both
        // cases the listener is skipped even though the display has already updated.
        if ((calendarChangeListener != null) && (getTimestamp() > 0)) {
            calendarChangeListener.onDateSet(calendar);
        }
    }

    /**
     * Show time picker of the widget.
     */
    private void showTimePicker(final View v) {
        Calendar time = currentCalendar();

        DateTimePickers.showTimePickerDefaultZone(getContext(), time, allowClear, (calendar) -> {
            onTimePicked(calendar);
        });
    }

    /**
     * Setup new time to the widget.
     */
    private void onTimePicked(final Calendar calendar) {
        setDate(calendar.getTime());

        if ((calendarChangeListener != null) && (getTimestamp() > 0)) {
            calendarChangeListener.onDateSet(calendar);
        }
    }

    /**
     * Show picker for date and time for this widget.
     */
    private void showDateTimePicker(final View v) {
        Calendar time = currentCalendar();

        DateTimePickers.showDateAndTimePicker(getContext(), time, (calendar) -> {
            onDateTimePicked(calendar);
        }, allowClear);
    }

    /**
     * Setup new date and time to the widget.
     */
    private void onDateTimePicked(final Calendar calendar) {
        setDate(calendar.getTime());

        if ((calendarChangeListener != null) && (getTimestamp() > 0)) {
            calendarChangeListener.onDateSet(calendar);
        }
    }

    /**
     * @return current calendar object with adjusted date from the widget
     */
    private Calendar currentCalendar() {
        Calendar calendar = Calendar.getInstance();

        if (date != null) {
            calendar.setTime(date);
        }

        return calendar;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
        updateDisplay();
    }

    public void setToNow() {
        this.date = new Date();
        updateDisplay();
    }

    public void setTimestamp(final long timestamp) {
        // Zero or negative timestamps clear the date instead of storing the epoch or an earlier
        // moment.
        if (timestamp > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);

            setDate(cal.getTime());
        } else {
            setDate(null);
        }
    }

    public long getTimestamp() {
        if (date != null) {
            return date.getTime();
        }

        return 0;
    }

    public String getDateString() {
        if (date == null) {
            return null;
        }

        String dateString = null;

        // Mode 0 uses the shared time formatter, mode 1 adds the time after the date, and every
        // other mode shows the date only.
        switch (mode) {
            case 0:
                dateString = TimeFormatter.TimestampFormatter.formatTime(date.getTime());
                break;
            case 1:
                dateString = DateFormatter.formatMillis("MMM dd, yyyy h:mm a", date.getTime());
                break;
            default:
                dateString = DateFormatter.formatMillis("MMM dd, yyyy", date.getTime());
                break;
        }

        return dateString;
    }


    private void updateDisplay() {
        // Does nothing until prepareView has created the text view; a null or blank string shows
        // the mode's placeholder instead.
        TextView view = findViewById(R.id.calendar_view);

        if (view != null) {
            String dateStr = getDateString();

            if (ClientUtils.isBlank(dateStr)) {
                switch (mode) {
                    case 0:
                        view.setText(R.string.select_time);
                        break;
                    case 1:
                    case 2:
                        view.setText(R.string.select_date);
                        break;
                }
            } else {
                view.setText(dateStr);
            }
        }
    }

    /**
     * Setup different modes for the view.
     *
     * @param mod 0 for time, 1 for date and time, 2 for date
     */
    public void setMode(final int mod) {
        // The mode is stored first so that updateDisplay and prepareView both read the new value.
        this.mode = mod;
        updateDisplay();

        TextView view = prepareView(allowClear);

        if (view != null) {
            int resourceId = 0;

            switch (mod) {
                case 0:
                    // When showIcon is false, resourceId stays 0 and any existing drawable is
                    // cleared below.
                    if (showIcon) {
                        resourceId = R.drawable.ic_access_time_grey_24dp;
                    }
                    break;
                case 1:
                case 2:
                    if (showIcon) {
                        resourceId = R.drawable.ic_calendar_grey_24dp;
                    }
                    break;
            }

            if (resourceId != 0) {
                // The drawable goes on the end side and is tinted in night mode by
                // getTintedDrawable.
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(resourceId), null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    public void setCalendarChangeListener(final DateTimePickers.OnDateSetListener l) {
        this.calendarChangeListener = l;
    }

    @Override
    public boolean validate() {
        if (isRequired() && isEnabled()) {

            // A null date and a date at or before the epoch get separate error messages.
            if (getDate() == null) {
                setError(getContext().getResources().getString(R.string.field_is_empty));
                return false;
            }

            if (getTimestamp() <= 0) {
                setError(getContext().getResources().getString(R.string.field_is_incorrect));
                return false;
            }
        }

        // Reached on success and whenever the row is not required or not enabled; clearError also
        // hides any description text.
        clearError();
        return true;
    }
}
