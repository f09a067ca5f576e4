/*
 * Lists 51 US jurisdictions, each with its two-letter postal code, full name and a plain-text
 * description of its licence number format. Lookup accepts either the code or the name, ignoring
 * case. The rule text is what the checker hands back to callers alongside the match result.
 */
package com.brisazo.licenseChecker.Model;

public enum AmericaStates {
    /**
     * Arguments follow the constructor's order: postal code, full name, then rule text. The rule
     * text is returned for display and never parsed.
     */
    AK("AK","Alaska","1-7 Numeric"),
    AL("AL","Alabama","1-7 Numeric"),
    AR("AR","Arkansas","4-9 Numeric"),
    AZ("AZ","Arizona","1 Alpha + 8 Numeric OR 9 Numeric"),
    CA("CA","California","1 Alpha + 7 Numeric"),
    CO("CO","Colorado","9 Numeric OR 1 Alpha + 3-6 Numeric OR 2 Alpha + 2-5 Numeric"),
    CT("CT","Connecticut","9 Numeric"),
    DC("DC","District of Columbia","7 Numeric OR 9 Numeric"),
    DE("DE","Delaware","1-7 Numeric"),
    FL("FL","Florida","1 Alpha + 12 Numeric"),
    GA("GA","Georgia","7-9Numeric"),
    HI("HI","Hawaii"," 1Alpha + 8 Numeric OR 9 Numeric"),
    IA("IA","Iowa","9 Numeric OR 3 Numeric + 2 Alpha + 4 Numeric"),
    ID("ID","Idaho","2 Alpha + 6 Numeric + 1 Alpha OR 9 Numeric"),
    IL("IL","Illinois","1 Alpha + 11 Numeric OR 1 Alpha + 12 Numeric"),
    IN("IN","Indiana","1 Alpha + 9 Numeric OR 9 Numeric OR 10 Numeric"),
    KS("KS","Kansas","1 Alpha + 1 Numeric + 1Alpha + 1Numeric + 1Alpha OR 1 Alpha + 8 Numeric OR 9 Numeric"),
    KY("KY","Kentucky","1 Alpha + 8 Numeric OR 1 Alpha + 9 Numeric OR 9 Numeric"),
    LA("LA","Louisiana","1-9 Numeric"),
    MA("MA","Massachusetts","1 Alpha + 8 Numeric OR 9 Numeric"),
    MD("MD","Maryland","1 Alpha + 12 Numeric"),
    ME("ME","Maine","7 Numeric OR 7 Numeric + 1 Alpha OR 8 Numeric"),
    MI("MI","Michigan","1 Alpha+10 Numeric OR 1 Alpha+12 Numeric"),
    MN("MN","Minnesota","1 Alpha + 12 Numeric"),
    MO("MO","Missouri","1 Alpha + 5-9 Numeric OR 1 Alpha + 6 Numeric + R OR 8 Numeric + 2 Alpha OR 9 Numeric + 1 Alpha OR 9 Numeric"),
    MS("MS","Mississippi","9 Numeric"),
    MT("MT","Montana","1 Alpha + 8 Numeric OR 13 Numeric OR 9 Numeric OR 14 Numeric"),
    NC("NC","North Carolina","1-12Numeric"),
    ND("ND","North Dakota","3 Alpha + 6 Numeric OR9 Numeric"),
    NE("NE","Nebraska","1 Alpha + 6-8 Numeric"),
    NH("NH","New Hampshire","2 Numeric + 3 Alpha + 5 Numeric"),
    NJ("NJ","New Jersey","1 Alpha + 14 Numeric"),
    NM("NM","New Mexico","8 Numeric OR9 Numeric"),
    NV("NV","Nevada","9 Numeric OR 10 Numeric OR 12 Numeric OR X + 8 Numeric"),
    NY("NY","New York","1 Alpha + 7 Numeric OR 1 Alpha + 18 Numeric OR 8 Numeric OR 9 Numeric OR 16 Numeric OR 8 Alpha"),
    OH("OH","Ohio","1 Alpha + 4-8 Numeric OR 2 Alpha + 3-7 Numeric OR 8 Numeric"),
    OK("OK","Oklahoma","1 Alpha + 9 Numeric OR 9 Numeric"),
    OR("OR","Oregon","1-9 Numeric"),
    PA("PA","Pennsylvania","8 Numeric"),
    RI("RI","Rhode Island","7 Numeric OR 1 Alpha + 6 Numeric"),
    SC("SC","South Carolina","5-11 Numeric"),
    SD("SD","South Dakota","6-10 Numeric OR 12 Numeric"),
    TN("TN","Tennessee","7-9 Numeric"),
    TX("TX","Texas","7-8 Numeric"),
    UT("UT","Utah","4-10 Numeric"),
    VA("VA","Virginia","1 Alpha + 8-11 Numeric OR 9 Numeric"),
    VT("VT","Vermont","8 Numeric OR 7 Numeric + A"),
    WA("WA","Washington","1-7 Alpha + any combination of Alpha, Numeric, or * for a total of 12 characters"),
    WI("WI","Wisconsin","1 Alpha + 13 Numeric"),
    WV("WV","West Virginia","7 Numeric OR 1-2 Alpha + 5-6 Numeric"),
    WY("WY","Wyoming","9-10 Numeric");

    /**
     * Compared ignoring case during lookup, and returned by toString.
     */
    private final String code;
    private final String description;
    /**
     * Free text shown to the user. The regular expression used for matching lives in the checker's
     * switch, so changing a format means editing both places.
     */
    private final String rules;

    AmericaStates(String code, String description, String rules) {
        this.code = code;
        this.description = description;
        this.rules = rules;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code or name equals the
     * input ignoring case, so "ny", "NY" and "new york" all give NY. Input is not trimmed, so "
     * NY" fails. Null matches nothing, because equalsIgnoreCase returns false for null, and so
     * ends in the IllegalArgumentException.
     */
    public static AmericaStates fromCodeOrDescription(String codeOrName) {
        for (AmericaStates v : values()) {
            if (v.code.equalsIgnoreCase(codeOrName) || v.description.equalsIgnoreCase(codeOrName)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown state: " + codeOrName);
    }

    public String getRules() {
        return rules;
    }

    /**
     * Gives the postal code rather than the constant name. Each constant's name equals its code,
     * so messages such as "Unknown state: TX" read the same either way.
     */
    @Override
    public String toString() {
        return code;
    }
}
