/*
 * Wraps the platform time picker dialog so that a time outside an optional minimum and maximum is
 * rejected. The constructor registers this dialog as the picker's change listener. Each change
 * then either accepts the new hour and minute or pushes the last accepted ones back into the
 * picker. The title always shows the accepted time in the short time format of the default locale.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.AppPreferences;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;

public class BoundedTimePickerDialog extends TimePickerDialog {
    /**
     * The -1 and 25 values leave the bounds open until setMinTime or setMaxTime is called.
     */
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = 25;
    private int maxMinute = 25;

    private int hour = 0;

    private int minute = 0;

    private Calendar calendar = Calendar.getInstance();

    private DateFormat timeFormat;

    public BoundedTimePickerDialog(Context context, OnTimeSetListener callBack,
                                   int hourOfDay, int minute, boolean is24HourView) {
        super(context, AppPreferences.getInstance().isNightMode() ? THEME_DEVICE_DEFAULT_DARK : R.style.DialogTheme,
          callBack, hourOfDay, minute, is24HourView);
        hour = hourOfDay;
        this.minute = minute;
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Looks up the superclass field named mTimePicker and registers this dialog as its
        // listener; if the lookup or access fails, the exception is ignored and onTimeChanged is
        // not wired by this constructor.
        try {
            Field mTimePickerField = this.getClass().getSuperclass().getDeclaredField("mTimePicker");
            mTimePickerField.setAccessible(true);
            TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
            mTimePicker.setOnTimeChangedListener(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
        }
    }

    public void setMinTime(int minHour, int minMinute) {
        this.minHour = minHour;
        this.minMinute = minMinute;
    }

    public void setMaxTime(int maxHour, int maxMinute) {
        this.maxHour = maxHour;
        this.maxMinute = maxMinute;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
        boolean validTime = true;
        // Example: after setMinTime(8, 30), picking 8:15 fails here because the hour equals
        // minHour and 15 < 30, so the previously accepted time is kept.
        if (hourOfDay < minHour || (hourOfDay == minHour && minuteOfHour < minMinute)) {
            validTime = false;
        }

        if (hourOfDay > maxHour || (hourOfDay == maxHour && minuteOfHour > maxMinute)) {
            validTime = false;
        }

        if (validTime) {
            hour = hourOfDay;
            minute = minuteOfHour;
        }

        // A rejected time is undone by resetting the picker to the last accepted hour and minute.
        updateTime(hour, minute);
        updateTitle(hour, minute);
    }

    private void updateTitle(int hourOfDay, int minuteOfHour) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfHour);
        setTitle(timeFormat.format(calendar.getTime()));
    }
}
