/*
 * Abstract link between LogcatRecorder and the service classes below it. The static onEventCreated
 * passes each event straight to DiagnosticService.checkMissingFields, and updateTimeFromGps hands
 * its time to syncClock, which every concrete subclass must implement.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;

import com.valnovo.mobileclient.domain.ELEventFinal;

/**
 * Silences Android lint's check for service classes absent from the manifest; an abstract class
 * cannot be started as a service in any case.
 */
@SuppressLint("Registered")
public abstract class MessageBoxBase extends LogcatRecorder {

    /**
     * Prefix of the per-driver preference holding the last update time of an active power
     * diagnostic; the same key as DiagnosticService.powerDiagnosticActivePref.
     */
    public static final String KEY_POWER_DIAGNOSTIC_ACTIVE = "preferences_power_diagnostic_is_active";

    /**
     * Checks a newly created event for missing data, as every event creator does.
     */
    public static void onEventCreated(ELEventFinal event) {
        DiagnosticService.checkMissingFields(event);
    }

    /**
     * A GPS fix time stands in for the network time while the network time is unknown.
     */
    @Override
    protected void updateTimeFromGps(long time) {
        syncClock(time);
    }

    /**
     * Receives the time of the last clock sync.
     */
    protected abstract void syncClock(long timestamp);
}
