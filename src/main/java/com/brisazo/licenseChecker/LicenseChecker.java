/*
 * Checks whether a driver's licence number fits the format of a US state or district. The state is
 * looked up by postal code or full name and mapped to a regular expression, and the whole number
 * is matched against it. The state's readable rule text travels with the boolean outcome in a
 * LicenseCheckResult, so callers can show the expected format next to a failure. A failed lookup
 * throws before any matching happens.
 */
package com.brisazo.licenseChecker;

import com.brisazo.licenseChecker.Model.AmericaStates;
import com.brisazo.licenseChecker.Model.LicenseCheckResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseChecker {

    /**
     * Example: validate("texas", "1234567") finds TX by name ignoring case, gets ^\d{7,8}$, and
     * returns true with the rule text "7-8 Numeric"; "123456" has six digits and returns false.
     */
    public static LicenseCheckResult validate(String codeOrName,String licenseNumber){
        AmericaStates americaState = AmericaStates.fromCodeOrDescription(codeOrName);
        String stateRegExp = getPattern(americaState);
        // The pattern is compiled anew on every call, and matches() needs the whole input to fit,
        // so a number with extra leading or trailing characters, spaces included, fails.
        Pattern pattern = Pattern.compile(stateRegExp);
        Matcher matcher = pattern.matcher(licenseNumber);
        return new LicenseCheckResult(americaState.getRules(), matcher.matches());
    }

    /**
     * Each alternative between | carries its own anchors. [a-zA-Z] accepts ASCII letters in either
     * case and \d accepts only ASCII digits, but literal letters, such as the R for MO, the A for
     * VT and the X for NV, must be upper case.
     */
    private static String getPattern(AmericaStates americaState){
        switch (americaState) {
            case AR:
                return "^\\d{4,9}$";
            case ID:
                return "^[a-zA-Z]{2}\\d{6}[a-zA-Z]$|^\\d{9}$";
            case ME:
                return "^\\d{7,8}$|^\\d{7}[a-zA-Z]$";
            case KY:
                return "^[a-zA-Z]\\d{8,9}$|^\\d{9}$";
            case MO:
                return "^[a-zA-Z]\\d{5,9}$|^[a-zA-Z]\\d{6}R$|^\\d{8}[a-zA-Z]{2}$|^\\d{9}[a-zA-Z]$|^\\d{9}$";
            case LA:
                return "^\\d{1,9}$";
            case PA:
                return "^\\d{8}$";
            case MS:
                return "^\\d{9}$";
            case IN:
                return "^[a-zA-Z]\\d{9}$|^\\d{9,10}$";
            case UT:
                return "^\\d{4,10}$";
            case VA:
                return "^[a-zA-Z]\\d{8,11}$|^\\d{9}$";
            case VT:
                return "^\\d{8}$|^\\d{7}A$";
            case CO:
                return "^\\d{9}$|^[a-zA-Z]\\d{3,6}$|^[a-zA-Z]{2}\\d{2,5}$";
            case CT:
                return "^\\d{9}$";
            case DC:
                return "^\\d{7}$|^\\d{9}$";
            case WA:
                // The lookahead demands exactly 12 characters in all, and the rest needs 1 to 7
                // leading letters followed by letters, digits or asterisks, so ABC123*45678
                // matches and 1ABC12345678 does not.
                return "^(?=.{12}$)[a-zA-Z]{1,7}[a-zA-Z\\d*]*$";
            case NV:
                return "^\\d{9}$|^\\d{10}$|^\\d{12}$|^X\\d{8}$";
            case RI:
                return "^\\d{7}$|^[a-zA-Z]\\d{6}$";
            case WI:
                return "^[a-zA-Z]\\d{13}$";
            case AK:
                return "^\\d{1,7}$";
            case AL:
                return "^\\d{1,7}$";
            case NC:
                return "^\\d{1,12}$";
            case DE:
                return "^\\d{1,7}$";
            case WV:
                return "^\\d{7}$|^[a-zA-Z]{1,2}\\d{5,6}$";
            case NE:
                return "^[a-zA-Z]\\d{6,8}$";
            case SC:
                return "^\\d{5,11}$";
            case MI:
                return "^[a-zA-Z]\\d{10}$|^[a-zA-Z]\\d{12}$";
            case NM:
                return "^\\d{8,9}$";
            case MT:
                return "^[a-zA-Z]\\d{8}$|^\\d{9}$|^\\d{13,14}$";
            case MA:
                return "^[a-zA-Z]\\d{8}$|^\\d{9}$";
            case MD:
                return "^[a-zA-Z]\\d{12}$";
            case WY:
                return "^\\d{9,10}$";
            case IL:
                return "^[a-zA-Z]\\d{11,12}$";
            case TX:
                return "^\\d{7,8}$";
            case GA:
                return "^\\d{7,9}$";
            case FL:
                return "^[a-zA-Z]\\d{12}$";
            case SD:
                return "^\\d{6,10}$|^\\d{12}$";
            case HI:
                return "^[a-zA-Z]\\d{8}$|^\\d{9}$";
            case CA:
                return "^[a-zA-Z]\\d{7}$";
            case OK:
                return "^[a-zA-Z]\\d{9}$|^\\d{9}$";
            case KS:
                // The first alternative is letter, digit, letter, digit, letter, exactly five
                // characters, such as A1B2C.
                return "^[a-zA-Z]\\d[a-zA-Z]\\d[a-zA-Z]$|^[a-zA-Z]\\d{8}$|^\\d{9}$";
            case AZ:
                return "^[a-zA-Z]\\d{8,9}$";
            case OH:
                return "^[a-zA-Z]\\d{4,8}$|^[a-zA-Z]{2}\\d{3,7}$|^\\d{8}$";
            case NH:
                return "^\\d{2}[a-zA-Z]{3}\\d{5}$";
            case OR:
                return "^\\d{1,9}$";
            case TN:
                return "^\\d{7,9}$";
            case MN:
                return "^[a-zA-Z]\\d{12}$";
            case NY:
                return "^[a-zA-Z]\\d{7}$|^[a-zA-Z]\\d{18}$|^\\d{8}$|^\\d{9}$|^\\d{16}$|^[a-zA-Z]{8}$";
            case IA:
                return "^\\d{9}$|^\\d{3}[a-zA-Z]{2}\\d{4}$";
            case NJ:
               return "^[a-zA-Z]\\d{14}$";
            case ND:
               return "^[a-zA-Z]{3}\\d{6}$|^\\d{9}$";
        }
        // Every constant has a case above, so this is reached only for a constant added without
        // one; Java still needs a return or throw here because a switch statement does not prove
        // that every path returns.
        throw new IllegalArgumentException("Unknown state: " + americaState);
    }

}
