/*
 * Computes a two-character hex checksum for an event. It sums the digit values of several event
 * fields, keeps the low byte, rotates its bits left by 3 and XORs the result with a fixed mask.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
  * Internal utility class for calculating event checksum
  */
final class EventChecksum {
    private static final String TAG = "com.valnovo.mobileclient.logs.l";

    // no instance
    private EventChecksum() {}

    /**
     * Text fields are cut to 10 characters before summing. The driver login contributes only when
     * the event has a driver; otherwise only an error is logged.
     */
    static String calculateChecksum(ELEventFinal logEntry) {
        int checksum = 0;
        checksum += sumDigitsOfInteger(logEntry.getEventType());
        checksum += sumDigitsOfInteger(logEntry.getEventCode());
        checksum += sumDigits(TimeFormatter.formatEventTime(logEntry.getTimestamp()));
        checksum += sumDigits("" + logEntry.getTotalVehicleMiles());
        checksum += sumDigits("" + logEntry.getTotalEngineHours());
        checksum += sumDigits(logEntry.getReducedLat());
        checksum += sumDigits(logEntry.getReducedLon());
        checksum += sumDigits(truncateField(logEntry.getCarName()));
        if (logEntry.getDriver() != null) {
            checksum += sumDigits(truncateField(logEntry.getDriver().getLogin()));
        } else {
            Log.e(TAG, "CalculateEventChecksum: driver in event is null, generated checksum is wrong");
        }

        // Example: a sum of 300 keeps 44, "00101100", which rotates to "01100001" (97 = 0x61);
        // 0x61 XOR 0xC3 gives 0xA2, returned as "a2".
        String newStr = Integer.toBinaryString(checksum & 0xff);
        while (newStr.length() < 8) {
            newStr = "0" + newStr;
        }
        newStr = rotate(newStr, 3);
        newStr = Integer.toHexString(0xC3 ^ Integer.parseInt(newStr, 2));

        // always two hex characters
        if (newStr.length() == 1)
            newStr = "0" + newStr;
        return newStr;
    }

    private static Integer sumDigits(String s) {
        Integer result = 0;

        if (s == null)
            return result;

        char[] chars = s.toCharArray();

        // Signs, dots and other symbols are skipped, but letters are counted by their offset from
        // '0'; for example, 'A' adds 17.
        for (char c : chars)
            if (Character.isLetterOrDigit(c))
                result += (c) - '0';

        return result;
    }

    /**
     * Same digit sum applied to an Integer's decimal text; for example, 123 gives 6 and a null
     * gives 0.
     */
    private static Integer sumDigitsOfInteger(Integer s) {
        Integer result = 0;

        if (s == null)
            return result;
        char[] chars = String.valueOf(s).toCharArray();

        for (char c : chars) {
            if (Character.isLetterOrDigit(c)) {
                result += (c) - '0';
            }
        }

        return result;
    }



    /**
     * Rotates left: the first `shift` characters move to the end. It is used here only on
     * 8-character strings, so a shift of 3 moves the top three bits to the end.
     */
    private static String rotate(String str, int shift) {
        int start = shift % str.length();
        String left = str.substring(start);
        String right = str.substring(0, start);
        return left + right;
    }

    /**
     * Blank input gives an empty string; otherwise at most the first 10 characters are kept.
     */
    private static String truncateField(String field) {
        if (ClientUtils.isBlank(field))
            return "";
        else {
            // return at max 10 characters for field
            return field.substring(0, Math.min(field.length(), 10));
        }
    }
}
