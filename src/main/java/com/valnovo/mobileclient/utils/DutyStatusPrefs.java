/*
 * Writes two per-driver values to the shared preferences, each under its prefix followed by the
 * driver id, so driver 42's duty type goes under DUTY_STATUS_DUTY_TYPE_42. A later save for the
 * same driver overwrites the earlier one.
 */
package com.valnovo.mobileclient.utils;

import com.brisazo.hosengine.DutyType;
import com.brisazo.util.SharedPrefs;

/**
 * Stores, per driver, the duty type of the driver's last log event and whether the driver's log
 * state was last committed after a recalculation.
 */
public class DutyStatusPrefs {

    private static final String DUTY_TYPE = "DUTY_STATUS_DUTY_TYPE_";
    private static final String ENGINE_RECALCULATED = "DUTY_STATUS_ENGINE_RECALCULATED_";

    public static void saveDutyType(long driverId, DutyType dutyType) {
        // Stored by enum name, and apply queues the write to disk without waiting for it.
        SharedPrefs.getPrefs().edit().putString(DUTY_TYPE + driverId, dutyType.name()).apply();
    }

    public static void saveEngineState(long driverId, boolean recalculated) {
        SharedPrefs.getPrefs().edit().putBoolean(ENGINE_RECALCULATED + driverId, recalculated).apply();
    }
}
