/*
 * Shows dialogs for picking a date, a time, or a date and then a time. Each writes the choice into
 * the caller's own Calendar and hands that same object to an OnDateSetListener. Methods without a
 * zone argument resolve one from the current driver's terminal time zone, or DateUtils' default
 * when no driver is set. In the combined flow, the date callback stores year, month and day, then
 * opens the time picker on the date dialog's activity, which stores hour and minute and notifies
 * the listener. Each show method needs an available AppCompatActivity behind the context, and logs
 * an IllegalStateException from showing the dialog instead of throwing it.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.brisazo.util.DateUtils;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.BoundedTimePickerDialog;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.session.DriverSession2;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class DateTimePickers {

    public static final String TAG = "com.valnovo.mobileclient.utils.b";

    public static void showDatePicker(final Context context, final Calendar date, final OnDateSetListener listener, boolean minToNow) {
        // The zone is resolved on every call, so a driver logging in or out between calls changes
        // which zone the dialog reads the Calendar in.
        showDatePickerInZone(context, date, listener, minToNow, resolveTimeZone());
    }
    public static void showDatePickerInZone(final Context context, final Calendar date, final OnDateSetListener listener,
                                            boolean minToNow, TimeZone zone) {
        AppCompatActivity activity = FragmentHostActivity.findAppCompatActivity(context);
        if (DialogManager.isActivityUnavailable(activity)) {
            Log.w(TAG, "Cannot show dialog DatePicker - context isn't activity or busy (" + context + ")");
            ToastHelper.showToastStub(context, "DatePicker Dialog - wrong context");
            return;
        }
        try {
            // This changes the caller's Calendar in place. It keeps the same instant but changes
            // the fields read below: an instant at 23:30 UTC read in a UTC+2 zone gives the next
            // day, so the dialog opens on that day.
            date.setTimeZone(zone);
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            boolean nightMode = AppPreferences.getInstance().isNightMode();

            // The month is read from Calendar.MONTH and goes back unchanged into Calendar.set,
            // with no +1 shift either way. set(y, m, d) leaves the hour, minute and second fields
            // as they were.
            DatePickerDialog f = DatePickerDialog.newInstance((DatePickerDialog dialog, int year1, int monthOfYear, int dayOfMonth) -> {
                date.set(year1, monthOfYear, dayOfMonth);
                if (listener != null) {
                    listener.onDateSet(date);
                }
            }, year, month, day);
            if (minToNow) {
                // Taking the current moment as the lower bound stops the user from choosing any
                // day before today.
                f.setMinDate(Calendar.getInstance());
            }
            f.setThemeDark(nightMode);
            f.show(activity.getSupportFragmentManager(), "DATE_PICKER_DIALOG_FRAGMENT");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot show dialog DatePicker - error", e);
        }
    }

    public static void showDateAndTimePicker(final Context context,
                                             final Calendar date,
                                             final OnDateSetListener listener,
                                             boolean minToNow) {
        showDateAndTimePickerInZone(context, date, listener, minToNow, resolveTimeZone());
    }

    /**
     * A null driver means no session, so the fallback keeps the pickers usable without a logged-in
     * driver.
     */
    private static TimeZone resolveTimeZone() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            return driver.getTerminalTimeZone();
        } else {
            return DateUtils.getDefaultTimeZone();
        }
    }

    public static void showDateAndTimePickerInZone(final Context context,
                                                   final Calendar date,
                                                   final OnDateSetListener listener,
                                                   boolean minToNow,
                                                   TimeZone timezone) {
        AppCompatActivity activity = FragmentHostActivity.findAppCompatActivity(context);
        if (DialogManager.isActivityUnavailable(activity)) {
            Log.w(TAG, "Cannot show dialog DatePicker - context isn't activity or busy (" + context + ")");
            ToastHelper.showToastStub(context, "DatePicker Dialog - wrong context");
            return;
        }

        try {
            date.setTimeZone(timezone);
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            boolean nightMode = AppPreferences.getInstance().isNightMode();
            DatePickerDialog f = DatePickerDialog.newInstance((DatePickerDialog dialog, int year1, int monthOfYear, int dayOfMonth) ->
                    onDateAndTimeDatePicked(context, date, listener, minToNow, timezone, dialog, year1, monthOfYear, dayOfMonth), year, month, day);
            if (minToNow) {
                // Here "now" is taken in the chosen zone, so the earliest allowed day follows that
                // zone's calendar rather than the device's.
                f.setMinDate(Calendar.getInstance(timezone));
            }
            f.setThemeDark(nightMode);
            f.show(activity.getSupportFragmentManager(), "TIME_PICKER_DIALOG_FRAGMENT");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot show dialog DatePicker - error", e);
        }
    }

    private static void onDateAndTimeDatePicked(Context context, final Calendar date, final OnDateSetListener listener,
                                                boolean minToNow, TimeZone timezone, DatePickerDialog dialog,
                                                int year, int monthOfYear, int dayOfMonth) {
        // This looks up the activity from the dialog's own context, which is the one still
        // attached when the callback fires. If it is unavailable, the time step is skipped and the
        // listener is never called.
        Context context1 = dialog.getContext();
        AppCompatActivity activity = FragmentHostActivity.findAppCompatActivity(context1);
        if (DialogManager.isActivityUnavailable(activity)) {
            ToastHelper.showToastStub(context, "Date Dialog - wrong context");
            return;
        }
        // Only the date fields are set here. The time fields keep their old values until
        // onTimePicked overwrites them.
        date.set(year, monthOfYear, dayOfMonth);
        showTimePickerInZone(activity, date, listener, minToNow, timezone);
    }

    public static void showTimePickerInZone(final Context context, final Calendar date, final OnDateSetListener listener, boolean minToNow, TimeZone zone) {
        AppCompatActivity activity = FragmentHostActivity.findAppCompatActivity(context);
        if (DialogManager.isActivityUnavailable(activity)) {
            Log.w(TAG, "Cannot show dialog TimePicker - context isn't activity or busy (" + context + ")");
            ToastHelper.showToastStub(context, "TimePicker Dialog - wrong context");
            return;
        }
        try {
            // The zone is set again because this method is also a public entry point, so the hour
            // and minute shown must be read in the zone the caller passed.
            date.setTimeZone(zone);
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            BoundedTimePickerDialog timePicker = new BoundedTimePickerDialog(activity, (TimePicker view, int hourOfDay, int minuteOfHour) ->
                    onTimePicked(date, listener, view, hourOfDay, minuteOfHour), hour, minute, false);
            if (minToNow) {
                // The lower bound applies only when the stored date is today. On a future day
                // every time stays selectable.
                boolean actualTime = DateUtils.isToday(date.getTime());
                if (actualTime) {
                    Calendar currDate = Calendar.getInstance(zone);
                    int hour1 = currDate.get(Calendar.HOUR_OF_DAY);
                    int minute1 = currDate.get(Calendar.MINUTE);
                    // For example, if it is 14:05 in the zone, times before 14:05 are bounded out
                    // for today.
                    timePicker.setMinTime(hour1, minute1);
                }
            }
            timePicker.setTitle("");
            timePicker.show();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot show dialog TimePicker - error", e);
        }
    }

    private static void onTimePicked(final Calendar date, final OnDateSetListener listener, android.widget.TimePicker view, int hourOfDay, int minuteOfHour) {
        // This rebuilds the date from the Calendar's own fields, so it keeps the day chosen
        // earlier. Seconds and milliseconds are not reset.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hourOfDay, minuteOfHour);
        // The listener may be null, in which case the Calendar is still updated.
        if (listener != null) {
            listener.onDateSet(date);
        }
    }

    /**
     * The parameter order differs from showTimePickerInZone: the listener comes last here.
     */
    public static void showTimePickerDefaultZone(Context context, Calendar calendar, boolean minToNow, OnDateSetListener listener) {
        showTimePickerInZone(context, calendar, listener, minToNow, resolveTimeZone());
    }

    /**
     * The callback receives the same Calendar instance that was passed in, now updated.
     */
    public interface OnDateSetListener {
        void onDateSet(Calendar date);
    }

}
