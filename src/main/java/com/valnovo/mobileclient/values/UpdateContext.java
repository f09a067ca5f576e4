/*
 * Holds only MAIN_APP, so an UpdateContext value is either that or null.
 */
package com.valnovo.mobileclient.values;

/**
 * Which application an update check or upgrade is made for.
 */
public enum UpdateContext {
    MAIN_APP
}
