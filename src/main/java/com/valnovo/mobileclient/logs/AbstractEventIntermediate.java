/*
 * Builds type 2 events that carry the driver's most recent duty type and sends them from a
 * background thread. createIntermediateEventAndSend finds the last log, takes its duty type,
 * builds the event with createIntermediateEvent, saves it and dispatches the upload with that duty
 * type.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;

public class AbstractEventIntermediate extends AbstractEventSuggestedChanges {

    private static final String TAG = AbstractEventIntermediate.class.getName();

    /**
     * Adds the standard fields, the current GPS location and a subtype taken from prevEvent when
     * one exists. The engine snapshot is applied only when the new event is not personal use, and
     * that is checked after the duty type and subtype are set. The checksum is computed after all
     * fields are filled.
     */
    public static ELEventFinal createIntermediateEvent(Driver driver, ELEventFinal prevEvent, DutyType dutyType) {
        ELEventFinal intermediateELEvent = new ELEventFinal();
        intermediateELEvent.setEventType(2);
        intermediateELEvent.fillStandardFields(driver);
        intermediateELEvent.fillSequenceId();
        intermediateELEvent.setOrigin(1);
        intermediateELEvent.setDutyType(dutyType);
        if (prevEvent != null) {
            intermediateELEvent.setSubtypeIdELD(prevEvent.getSubtypeIdELD());
        }
        intermediateELEvent.setRuleSetId(driver.getAobrdrulesetId());

        intermediateELEvent.setLocation(GpsLocationService.getCurrentLocation());
        if (!intermediateELEvent.isCMVPersonalUse()) {
            intermediateELEvent.applyEngineSnapshot();
        }
        intermediateELEvent.fillCreatedUnderOutsideMode(driver);
        intermediateELEvent.fillDMIndicatorStatus();
        intermediateELEvent.calculateCheckSum();
        DiagnosticService.checkMissingFields(intermediateELEvent);
        return intermediateELEvent;
    }

    public static void createIntermediateEventAndSend(Driver driver) {
        // Null, exempt and non-ELD drivers are all rejected with the same warning text.
        if (driver == null || driver.isExempt() || !driver.isELDCompliance()) {
            Log.w(TAG, "creation of intermediate log for null driver");
            return;
        }
        new Thread(() -> {
            ELEventFinal prevEvent = getLastLog(driver);
            DutyType dutyType = getPreviousDutyType(driver, prevEvent);
            ELEventFinal intermediateELEvent = createIntermediateEvent(driver, prevEvent, dutyType);
            intermediateELEvent.save();
            RequestDispatcher.forNoDriver(EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(driver), intermediateELEvent, dutyType, false)).dispatch();
        }).start();
    }

    /**
     * Falls back to the driver's current duty type when no previous log was found.
     */
    private static DutyType getPreviousDutyType(Driver driver, ELEventFinal prevEvent) {
        if (prevEvent != null) {
            return prevEvent.getDutyType();
        }

        return driver.getCurrentDutyType();
    }

    /**
     * Prefers the HOS engine's last log, then the latest active stored event. Returns null, with a
     * warning, when neither exists.
     */
    private static ELEventFinal getLastLog(Driver driver) {
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
        if (engine != null) {
            ELEventFinal res = engine.getLastLog();
            if (res != null) return res;
        }

        ELEventFinal res = EventLogQuery.findLatestActiveEvent(driver);
        if (res != null) return res;

        Log.w(TAG, "cannot find last duty log for driver " + driver.getLogin());
        return null;
    }
}
