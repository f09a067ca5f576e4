/*
 * Turns millisecond durations into short text in three styles. formatDuration lists the non-zero
 * days, hours and minutes. formatShortDuration picks two units by magnitude, and
 * formatDurationDigits passes that result through StringHelper.highlight. formatElapsedTime builds
 * text from localized unit suffixes in resources. Every unit is truncated except the seconds of
 * formatShortDuration, which are rounded.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;

import java.util.concurrent.TimeUnit;

public abstract class DurationFormat {

    /**
     * Each unit is floored and seconds are dropped. For example, 90,061,000 ms gives 1 day, the
     * 3,661,000 ms left give 1h, and the last 61,000 ms give 1m, so the result is 1d 1h 1m.
     * Anything under a minute, of either sign, returns a dash.
     */
    public static String formatDuration(long duration) {
        boolean negative = false;
        if (duration < 0) {
            duration = -duration;
            negative = true;
        }

        long days = duration / (24 * 60 * 60 * 1000);
        long remainingDuration = duration - (days * (24 * 60 * 60 * 1000));
        long hours = remainingDuration / (60 * 60 * 1000);
        remainingDuration = remainingDuration - (hours * (60 * 60 * 1000));
        long minutes = remainingDuration / (60 * 1000);
        String res = "";
        if (days > 0) {
            res = days + "d";
        }
        if (hours > 0) {
            if (StringHelper.isNotBlank(res)) res += " ";
            res += hours + "h";
        }
        if (minutes > 0) {
            if (StringHelper.isNotBlank(res)) res += " ";
            res += minutes + "m";
        }
        if (StringHelper.isBlank(res)) {
            return "-";
        }
        if (negative) {
            return ("-" + res);
        } else {
            return res;
        }
    }

    public static String formatDurationOrFallback(long duration, String fallback) {
        return formatDurationDigits(duration, fallback, true);
    }

    public static String formatShortDurationOrFallback(long duration, String fallback) {
        return formatShortDuration(duration, fallback, true);
    }

    public static String formatDurationDigits(long duration, String fallback, boolean withDays) {
        String formatted = formatShortDuration(duration, fallback, withDays);
        // The pattern [0-9]+ matches each run of digits, so the numbers are what
        // StringHelper.highlight marks.
        return StringHelper.highlight(formatted, "[0-9]+");
    }

    public static String formatShortDuration(long duration, String fallback, boolean withDays) {
        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        // sanity check
        hours = duration / (60 * 60 * 1000);
        // More than 900 whole hours returns the not_available resource string instead of any
        // format.
        if (hours > 900) {
            return FieldWarriorApplication.getAppContext().getString(R.string.not_available);
        }

        // Without days, long durations stay in hours, e.g. 26 hours prints as 26h 0m.
        if (withDays) {
            days = duration / (24 * 60 * 60 * 1000);
            if (days > 0) {
                long remainingDuration = duration - (days * (24 * 60 * 60 * 1000));
                hours = remainingDuration / (60 * 60 * 1000);
                if (hours == 24) {
                    days += 1;
                    hours = 0;
                }
                // Minutes are dropped once there is a day, e.g. 90,000,000 ms is one day plus
                // 3,600,000 ms, so 1d 1h.
                return days + "d " + hours + "h";
            }
        }

        if (hours > 0) {
            long remainingDuration = duration - (hours * (60 * 60 * 1000));
            minutes = remainingDuration / (60 * 1000);
            if (minutes == 60) {
                hours += 1;
                minutes = 0;
            }
            return hours + "h " + minutes + "m";
        }

        if (duration > 0) {
            minutes = duration / (60 * 1000);
            long remainingDuration = duration - (minutes * 60 * 1000);
            // Seconds are rounded, not floored, so 59,500 ms gives 60, and the carry below turns
            // that into 1m 0s.
            seconds = Math.round(remainingDuration / 1000.0);
            if (seconds == 60) {
                minutes += 1;
                seconds = 0;
            }
            return minutes + "m " + seconds + "s";
        }

        // Zero and every negative duration end here, since no branch above accepts them.
        return fallback;
    }

    public static String formatElapsedTime(Context context, long duration) {
        // -1 is a sentinel for an ongoing interval and is checked before other negatives, which
        // print their absolute millisecond count.
        if(duration == -1) {
            return context.getString(R.string.still_ongoing);
        } else if(duration < 0) {
            return -duration + " " + context.getString(R.string.milliseconds_in_future);
        }  else if(duration < 1000) {
            return context.getString(R.string.less_than_second);
        } else if(duration < 2000) {
            return "1" + context.getString(R.string.seconds_shortcut);
        } else if(duration < 60000) {
            return ((duration/1000) % 60) + context.getString(R.string.seconds_shortcut);
        } else if(duration < 120000) {
            return "1" + context.getString(R.string.minutes_shortcut) + " " + ((duration/1000) % 60) + context.getString(R.string.seconds_shortcut);
        } else if(duration < 3600000) {
            return (duration/60000) + context.getString(R.string.minutes_shortcut) + " " + ((duration/1000) % 60) + context.getString(R.string.seconds_shortcut);
        } else if(duration < 7200000) {
            // E.g. 3,725,000 ms is 62 whole minutes, and 62 mod 60 leaves 1h 2m.
            return "1" + context.getString(R.string.hours_shortcut) + " " + ((duration/60000) % 60) + context.getString(R.string.minutes_shortcut);
        } else if(duration <= 86400000) {
            return (duration/3600000) + context.getString(R.string.hours_shortcut) + " " + ((duration/60000) % 60) + context.getString(R.string.minutes_shortcut);
        } else if(duration < 172800000) {
            return "1" + context.getString(R.string.days_shortcut) + " " + ((duration/3600000) % 24) + context.getString(R.string.hours_shortcut) + " " + ((duration/60000) % 60) + context.getString(R.string.minutes_shortcut);
        } else {
            // toDays truncates, and the modulo terms give the leftover hours and minutes of the
            // last partial day.
            return TimeUnit.MILLISECONDS.toDays(duration) + context.getString(R.string.days_shortcut) + " " + ((duration/3600000) % 24) + context.getString(R.string.hours_shortcut) + " " + ((duration/60000) % 60) + context.getString(R.string.minutes_shortcut);
        }
    }
}
