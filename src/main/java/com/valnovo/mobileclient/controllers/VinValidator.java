/*
 * Validates a vehicle identification number by length and a weighted modulo-11 check character. It
 * accepts 17 characters, or 18 with a leading '-'; isValidVin does the work and vinCharValue maps
 * the check character to the number it is compared with.
 */
package com.valnovo.mobileclient.controllers;

import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.utils.ClientUtils;

public class VinValidator {

    public static boolean isValidVin(String vin) {

        // Expect 17 symbols, or 18 with a leading '-'
        boolean result = false;
        // Blank input fails, and the minimum length of 9 guarantees charAt(8) exists for the
        // relaxed check.
        if (!ClientUtils.isBlank(vin) && vin.length() >= 9) {

            int offset = (vin.charAt(0) == '-' ? 1 : 0);
            // With the flag on, 'x' or 'X' at raw index 8, not shifted by the offset, returns true
            // without any length or checksum test.
            if (FeatureFlags.isRelaxedVinCheck() && String.valueOf(vin.charAt(8)).toUpperCase().equals("X")) {
                return true;

            }
            if (offset != 0) {
                if (vin.length() != 18) {
                    return false;
                }
            } else if (vin.length() != 17) {
                return false;
            }


            // Letters whose table entry is 0 are rejected; digits count as their own value. The
            // weight at index 8 is 0, so the check character adds nothing to its own total.
            int[] translit = {1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 0, 7, 0, 9, 2, 3, 4, 5, 6, 7, 8, 9};
            int[] weights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

            int total = 0;

            // After the length checks this always runs 17 times. Example: for "-" plus 17
            // characters, offset 1 skips the dash and the check character is read from index 9.
            for (int i = 0; i < vin.length() - offset; i++) {
                int c = vin.charAt(i + offset);
                int weight = weights[i];
                if (c >= 'A' && c <= 'Z') {
                    c = translit[c - 'A'];
                    if (c == 0) {
                        return false;
                    }
                } else if (c >= '0' && c <= '9') {
                    c -= '0';
                } else {
                    return false;  // invalid symbol
                }
                total += c * weight;
            }
            // Remainder 10 is written as 'X'; e.g. total 131 gives 131 % 11 = 10, so index 8 after
            // the offset must be 'X'.
            total %= 11;
            char checkSymbol = vin.charAt(8 + offset);
            // 'X' is accepted only for remainder 10; otherwise the check character's mapped value
            // must equal the remainder. Lowercase letters have already failed as invalid symbols.
            if ((total == 10 && checkSymbol == 'X') || total == vinCharValue(checkSymbol)) {
                // check digit matches
                result = true;
            }
        }
        return result;
    }

    private static int vinCharValue(char ch) {
        switch (ch) {
            case 'A':
            case 'J':
            case '1':
                return 1;
            case 'B':
            case 'K':
            case 'S':
            case '2':
                return 2;
            case 'C':
            case 'L':
            case 'T':
            case '3':
                return 3;

            case 'D':
            case 'M':
            case 'U':
            case '4':
                return 4;
            case 'E':
            case 'N':
            case 'V':
            case '5':
                return 5;
            case 'F':
            case 'W':
            case '6':
                return 6;
            case 'G':
            case 'P':
            case 'X':
            case '7':
                return 7;
            case 'H':
            case 'Y':
            case '8':
                return 8;
            case 'R':
            case 'Z':
            case '9':
                return 9;
            case '0':
                return 0;
            default:
                // -1 never equals a remainder from 0 to 10, so an unmapped check character fails.
                return -1;
        }

    }

}
