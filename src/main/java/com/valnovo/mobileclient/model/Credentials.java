/*
 * Holds a driver's login values and never changes them once built: the one- and two-value
 * constructors chain to the three-value one and fill the values they leave out with null. A caller
 * must therefore check each getter's result for null before using it.
 */
package com.valnovo.mobileclient.model;

/**
 * What a driver logs in with: the login name (primary), the password (secondary) and, when given,
 * the company key (tertiary). An empty instance holds nulls.
 */
public class Credentials {
    private final String primaryValue;
    private final String secondaryValue;
    private final String tertiaryValue;

    public Credentials() {
        this(null, null, null);
    }

    public Credentials(String primaryValue, String secondaryValue) {
        this(primaryValue, secondaryValue, null);
    }

    public Credentials(String primaryValue, String secondaryValue, String tertiaryValue) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.tertiaryValue = tertiaryValue;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    public String getTertiaryValue() {
        return tertiaryValue;
    }
}
