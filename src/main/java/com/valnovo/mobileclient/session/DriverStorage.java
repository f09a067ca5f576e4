/*
 * Keeps one driver slot, keyed by a terminal id, both in memory and in a SharedPreferences file
 * for that terminal. setDriver stores the driver's id and saves its car. getDriver lazily reloads
 * the driver from the database by that stored id, then reattaches its profile, HOS subtypes and
 * canned messages and resets its log engines. clearDriver drops the in-memory driver and the
 * stored keys. One lock guards the driver field, while the logged flag is read and written
 * directly in preferences without the lock.
 */
package com.valnovo.mobileclient.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.CannedMessage;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.DriverProfile;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosStatus;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.DriverEventReplacer;

/**
 * A driver-specific storage locker.
 */
class DriverStorage {
    private static final String logTag = DriverStorage.class.getName();

    private Driver driver;

    private final Object lock = new Object();

    private final String keyPrefix;
    private final String preferencesName, driverIdKey, loggedKey;

    /**
     * Example: terminalId 5 gives the prefix "DRIVER5", the file
     * "DRIVER5_SHARED_PREFERENCES_OBJECT" and the key "DRIVER5_SHARED_PREFERENCES_DRIVER_ID"; a
     * null id gives the prefix "DRIVERnull".
     */
    DriverStorage(Long terminalId) {
        keyPrefix = "DRIVER" + terminalId;
        preferencesName = keyPrefix + "_SHARED_PREFERENCES_OBJECT";
        driverIdKey = keyPrefix + "_SHARED_PREFERENCES_DRIVER_ID";
        loggedKey = keyPrefix + "_SHARED_PREFERENCES_LOGGED";
    }

    /**
     * Gets the driver associated with this instance.
     * If it is not set, will try to get it from Preferences.
     */
    Driver getDriver() {
        synchronized (lock) {
            // A reload happens only when no driver is held in memory; after that, later calls
            // return the cached object without reading preferences.
            if (driver == null) {
                SharedPreferences settings = getPreferences();
                if (settings != null && settings.contains(driverIdKey)) { // if saved a previous driver can set to current
                    // The -1 default is never used, because contains() was checked first.
                    Long tmpDriverId = settings.getLong(driverIdKey, -1);
                    driver = Driver.findById(Driver.class, tmpDriverId);
                    if (driver != null) {
                        // Reattaches the HOS statuses, profile, subtypes and canned messages from
                        // local tables before the driver is returned.
                        HosStatus.setHosStatusesFromLocalDB();
                        driver.setProfile(DriverProfile.getDriverProfileFromDatabase(driver.getId()));
                        driver.setHosSubtypesELD(HosSubtype.getAll());
                        driver.setCannedMessages(CannedMessage.getAll());

                        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
                        if (engine != null) {
                            DriverEventReplacer.DriverEventEngine eventEngine = (DriverEventReplacer.DriverEventEngine) engine;
                            // The event reset runs on its own thread, so the lock is not held
                            // while it runs, and getDriver can return before the reset finishes.
                            Thread thread = new Thread(() -> DriverStorage.resetEngine(eventEngine));
                            thread.start();
                        }

                        DiagnosticEngine ce = DriverSession2.getCertificationLog(driver);
                        if (ce != null)
                            ce.resetDiagnosticDurations();

                        Log.i(logTag, keyPrefix + " reclaimed d:" + tmpDriverId);
                    } else {
                        Log.i(logTag, "Driver is null for: " + driverIdKey + " driverId: " + tmpDriverId);
                    }
                }
            }

            return driver;
        }
    }

    /**
     * Names the worker thread so it can be told apart in logs and thread dumps, then resets the
     * engine's events.
     */
    private static void resetEngine(DriverEventReplacer.DriverEventEngine engine) {
        Thread.currentThread().setName("ResetOfELEngine");
        engine.resetEvents();
    }

    void setDriver(Driver driver) {
        synchronized (lock) {
            this.driver = driver;

            if (driver != null) {
                Long driverId = driver.getId();
                SharedPreferences settings = getPreferences();

                // The id is written to preferences only when an application Context exists; the
                // in-memory driver is set either way.
                if (settings != null)
                    settings.edit()
                            .putLong(driverIdKey, driverId)
                            .apply();

                driver.saveCar();
                Log.i(logTag, keyPrefix + " remembered / edited d:" + driverId);
            } else {
                Log.e(logTag, "setHeldValue: driver is null");
            }
        }
    }

    void clearDriver() {
        // Clears the car before dropping the reference and removes both the driver id and the
        // logged flag, so the next getDriver finds nothing to reload.
        synchronized (lock) {
            if (driver != null)
                driver.clearCar();

            // Clear the private instance
            this.driver = null;
            Log.i(logTag, keyPrefix + " cleared");

            SharedPreferences.Editor editor = getPreferences().edit();

            // Also clear the preferences associated with the instance
            editor.remove(driverIdKey);
            editor.remove(loggedKey);

            editor.apply();
        }
    }

    void setLogged(boolean isLogged) {
        getPreferences()
                .edit()
                .putBoolean(loggedKey, isLogged)
                .apply();
    }

    /**
     * Returns false when the key is absent, which includes the state after clearDriver.
     */
    boolean isLogged() {
        return getPreferences().getBoolean(loggedKey, false);
    }

    private SharedPreferences getPreferences() {
        Context appContext = FieldWarriorApplication.getAppContext();

        if (appContext != null) {
            return appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }

        return null;
    }
}
