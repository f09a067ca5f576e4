/*
 * Reads the StatusHolder singleton's status on every call and keeps no copy; only 1 and 2 count as
 * lost, so 3 or any other value does not.
 */
package com.valnovo.mobileclient.service;

import com.valnovo.mobileclient.singletons.StatusHolder;

/**
 * Tells whether the GPS receiver has lost its fix: GpsLocationService sets the status to 1 when
 * GPS stops and to 2 when no fix came for 25 s, and to 3 once fixes come again.
 */
public class LocationWatchdog {

    public static boolean isLocationLost() {
        int status = StatusHolder.getInstance().getStatus();
        return status == 1 || status == 2;
    }
}
