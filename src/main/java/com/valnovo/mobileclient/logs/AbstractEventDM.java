/*
 * Builds, stores and queries diagnostic and malfunction events. These are ELEventFinal records of
 * event type 7 that carry a DM code and a DM event code: codes 1 and 3 log a malfunction or a
 * diagnostic, and 2 and 4 clear one. createDMEvent fills a new record, and a background thread
 * then saves it, links a missing data diagnostic to its target, passes it to the driver's
 * DiagnosticEngine, uploads it and notifies the UI. Static ORM queries answer whether a diagnostic
 * is active, which clearing closed which log and how much driving falls inside a time window. A
 * missing data diagnostic refers to its target through targetMissingTransferId, which holds a
 * transfer id or a local id encoded below -1000. The fill-from-server path follows that reference,
 * copies the target as a new active record with server engine data and then logs the clearing.
 */
package com.valnovo.mobileclient.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.EngineDataFromServer;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Diagnostic and malfunction (DM) event fields and static helpers
 * used by the diagnostic classes.
 * DM codes 1-5 are diagnostics, 11-16 are malfunctions.
 */
public class AbstractEventDM extends AbstractEventBase {
    /**
     * Log tag used when an encoded local target cannot be found in fillTransferIdFromTarget.
     */
    public static final String TAG = AbstractEventDM.class.getName();

    //transfer id of the event a missing data diagnostic refers to,
    //values below -1000 encode the local id of the target
    private long targetMissingTransferId = 0L;

    /**
     * Event code within a DM record: 1 logs and 2 clears a malfunction, and 3 logs and 4 clears a
     * diagnostic, as isMalfunction, isLogging and isClearing read it.
     */
    private int dMEventCode;
    //DM code of the event
    private int dMCode;

    //state of malfunction indicator when event was created
    protected Boolean malfunctionIndicatorStatus;
    //state of diagnostic indicator when event was created
    protected Boolean diagnosticIndicatorStatus;

    //whether the event was already checked
    private boolean eventChecked;

    //local id of the event that cleared this log
    @com.orm.dsl.Ignore
    private Long clearedDMEventLocalId = null;

    /**
     * Ignore keeps this flag out of the stored columns, so it lives only on the loaded object;
     * isOpenDetails and setOpenDetails read and write it.
     */
    @com.orm.dsl.Ignore
    public boolean isOpenDetails;

    public static final String TARGET_TRANSFER_ID = "TARGET_TRANSFER_ID";

    /**
     * create Main part of DM event using driver and other standard fields
     */
    private static ELEventFinal createDMEvent(Driver driver, int diagnosticCode,
                                              int dMEventCode, long timestamp) {
        // Engine sync codes (2 diagnostic, 12 malfunction) always get an engine snapshot when they
        // log rather than clear, that is with event code 1 or 3. Example: diagnosticCode 2 with
        // dMEventCode 3 sets the flag, while 2 with 4 does not unless the age check below does.
        boolean willHaveEngineSnapshot = false;
        if ((diagnosticCode == 2
                || diagnosticCode == 12)
                && (dMEventCode == 3
                || dMEventCode == 1)) {
            willHaveEngineSnapshot = true;
        }
        //we log engine snapshot when logged event was older then 15 seconds
        if (System.currentTimeMillis() - timestamp > 15000L) {
            // Example: an event stamped 20000 ms before now gives 20000 > 15000, so even a
            // clearing event gets a snapshot; an age of exactly 15000 ms does not.
            willHaveEngineSnapshot = true;
        }

        // A fresh event is filled in a fixed sequence: driver-derived standard fields and a
        // sequence id first, then type 7 with both codes, origin 1 and record status 1, which is
        // the active status most queries here filter on, and finally the indicator state taken
        // from the driver's DiagnosticEngine.
        ELEventFinal event = new ELEventFinal();

        event.fillStandardFields(driver);
        event.fillSequenceId();
        event.setEventType(7);
        event.setDMCode(diagnosticCode);
        event.setDMEventCode(dMEventCode);
        event.setOrigin(1);
        event.applyEngineSnapshot(willHaveEngineSnapshot);
        event.fillCreatedUnderCMVPersonalUse(driver);
        event.fillCreatedUnderOutsideMode(driver);
        event.setRecordStatus(1);
        event.fillDMIndicatorStatus();
        // The location is the GPS service's current fix at build time, even when the timestamp set
        // next lies in the past.
        event.setLocation(GpsLocationService.getCurrentLocation());
        event.setTimestamp(timestamp);
        return event;
    }

    /**
     * create a regular DM event, save it in new thread and send it to server
     */
    public static void createRegularDMEventAndSend(Driver driver,
                                                   final int diagnosticCode,
                                                   final int dMEventCode,
                                                   final long timestamp) {
        // Null and 0 mean no missing-event reference. Precondition: diagnosticCode must not be 3
        // here, because the missing data branch in createDMEventAndSend reads the missing event,
        // which is null on this path.
        createDMEventAndSend(driver, diagnosticCode, dMEventCode, timestamp, null, 0L);
    }

    /**
     * create a Missing data diagnostic event that refers to the missing event
     */
    public static void createMissingDiagnosticAndSend(Driver driver,
                                                      final int dMEventCode,
                                                      final long timestamp,
                                                      final ELEventFinal missingEvent,
                                                      final long lastClearingTransferId) {
        // Code 3 is the missing data diagnostic, and dMEventCode chooses logging (3) or clearing
        // (4) of it. missingEvent must not be null: the link step may skip it when
        // lastClearingTransferId is nonzero, but a logging event still reads its miles and engine
        // hours.
        final int diagnosticCode = 3;
        createDMEventAndSend(driver, diagnosticCode, dMEventCode, timestamp,
                missingEvent, lastClearingTransferId);
    }

    /**
     * create new DM event,
     * fill all standard fields and save event in new thread and send it to server,
     * for missing data diagnostic set its reference to the missing event
     */
    private static void createDMEventAndSend(Driver driver,
                                             final int diagnosticCode,
                                             final int dMEventCode,
                                             final long timestamp,
                                             final ELEventFinal missingEvent,
                                             final long lastClearingTransferId) {
        // Everything below runs on a new thread, so this method returns before the event is saved,
        // uploaded or broadcast; callers see the result only through the database or the
        // broadcast.
        new Thread(() -> {
            ELEventFinal event = createDMEvent(driver, diagnosticCode, dMEventCode, timestamp);

            // Target link priority for a missing data diagnostic: a nonzero lastClearingTransferId
            // wins, then the missing event's positive transfer id, and only then its local id in
            // encoded form.
            if (diagnosticCode == 3) {
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Missing event is save to db");

                if (lastClearingTransferId != 0) {
                    event.setTargetMissingTransferId(lastClearingTransferId);
                } else if (missingEvent.getTransferId() > 0) {
                    event.setTargetMissingTransferId(missingEvent.getTransferId());
                } else {
                    //getting localId
                    if (ClientUtils.isZero(missingEvent.getId())) {
                        // An unsaved target has no local id yet, so it is saved first to get one,
                        // because the encoding below needs that id.
                        missingEvent.save();
                    }
                    //local id of the target encoded as value below -1000
                    event.setTargetMissingTransferId(-missingEvent.getId() - 1000L);
                }
                // Example of the encoding above: local id 5 becomes -5 - 1000 = -1005, which
                // fillTransferIdFromTarget and getTargetForTransferId decode back to 5 with
                // -(-1005) - 1000. The diagnostic is saved only after the link is set, so its
                // stored row holds the reference.
                event.save();

                //if its diagnostic
                if (dMEventCode == 3
                        //check engine snapshot properly saved
                        && (missingEvent.getTotalVehicleMiles() == 0
                        || missingEvent.getTotalEngineHours() == 0)) {
                    //try downloading ecu data from server
                    FleetServerRequests.downloadEcuData(driver,
                            missingEvent.getCarId(),
                            missingEvent.getTimestamp(),
                            event,
                            false);
                }
            } else {
                event.save();
            }

            // checkMissingFields runs on the already saved event, and codes 3 and 15 are kept out
            // of it.
            if (diagnosticCode != 3
                    && diagnosticCode != 15) {
                DiagnosticService.checkMissingFields(event);
            }
            //putting new diagnostic to driver
            DiagnosticEngine certLog = DriverSession2.getCertificationLog(driver);
            // When the driver has no DiagnosticEngine, the event stays saved locally but is not
            // passed to the engine, uploaded or broadcast.
            if (certLog != null) {
                certLog.onEvent(event);

                // Clearing events (2, 4) are marked checked on the object, in line with
                // countUncheckedDMEventsFromDB, which leaves those codes out. Logging events
                // instead raise the engine's active DM count.
                if (dMEventCode == 2
                        || dMEventCode == 4) {
                    //clearing events are checked here
                    event.setEventChecked(true);
                } else {
                    certLog.incrementActiveDMCount();
                }

                //send to server and broadcast to UI
                RequestDispatcher.forDriver(driver, EventLogUploader.createRequest(
                        DriverSession2.getSessionIdByDriver(driver),
                        event)).dispatch();

                // The broadcast follows the upload dispatch, which is tied to the driver's session
                // id, so listeners are told only after the engine has seen the event.
                EventBroadcaster.sendDriverEventCreated(driver);
            }
        }).start();
    }

    /**
     * parse one symbol DM code to its integer DM code
     */
    protected static int parseDMCodeSymbol(String code) {
        // Unknown symbols fall back to 5, so "X" and "5" both give 5. Letters map to malfunction
        // codes 11-16, for example "E" gives 12, which is the inverse of getDMCodeSymbol. A null
        // code throws NullPointerException, as any switch on a null String does.
        int result = 5;
        switch (code) {
            case "1":
                result = 1;
                break;
            case "2":
                result = 2;
                break;
            case "3":
                result = 3;
                break;
            case "4":
                result = 4;
                break;
            case "5":
                result = 5;
                break;
            case "L":
                result = 14;
                break;
            case "R":
                result = 15;
                break;
            case "S":
                result = 16;
                break;
            case "P":
                result = 11;
                break;
            case "E":
                result = 12;
                break;
            case "T":
                result = 13;
                break;
        }
        return result;
    }

    /**
     * get localized name of the DM code
     */
    public static String getDMName(Context context, int dMCode) {
        // Codes outside 1-5 and 11-16 leave the name null, so callers must handle a null result.
        String dMName = null;
        switch (dMCode) {
            case 11:
                dMName = context.getString(R.string.power_compliance);
                break;
            case 12:
                dMName = context.getString(R.string.engine_sync_compliance);
                break;
            case 15:
                dMName = context.getString(R.string.data_recording_compliance);
                break;
            case 16:
                dMName = context.getString(R.string.data_transfer_compliance);
                break;
            case 14:
                dMName = context.getString(R.string.position_compliance);
                break;
            case 13:
                dMName = context.getString(R.string.timing_compliance);
                break;
            case 1:
                dMName = context.getString(R.string.power_diagnostic);
                break;
            case 2:
                dMName = context.getString(R.string.engine_sync_diagnostic);
                break;
            case 3:
                dMName = context.getString(R.string.missing_data_diagnostic);
                break;
            case 4:
                dMName = context.getString(R.string.data_transfer_diagnostic);
                break;
            case 5:
                dMName = context.getString(R.string.unidentified_driver_records_diagnostic);
                break;
        }
        return dMName;
    }

    /**
     * get localized advice for the DM code, explain how to fix issue
     */
    public static String getDMAdvice(Context context, int dMCode) {
        // Covers the same codes as getDMName, and any other code returns null.
        String dMAdvice = null;
        switch (dMCode) {
            case 11:
                dMAdvice = context.getString(R.string.power_compliance_advice);
                break;
            case 12:
                dMAdvice = context.getString(R.string.engine_sync_compliance_advice);
                break;
            case 15:
                dMAdvice = context.getString(R.string.data_recording_compliance_advice);
                break;
            case 16:
                dMAdvice = context.getString(R.string.data_transfer_compliance_advice);
                break;
            case 14:
                dMAdvice = context.getString(R.string.position_compliance_advice);
                break;
            case 13:
                dMAdvice = context.getString(R.string.timing_compliance_advice);
                break;
            case 1:
                dMAdvice = context.getString(R.string.power_diagnostic_advice);
                break;
            case 2:
                dMAdvice = context.getString(R.string.engine_sync_diagnostic_advice);
                break;
            case 3:
                dMAdvice = context.getString(R.string.missing_data_diagnostic_advice);
                break;
            case 4:
                dMAdvice = context.getString(R.string.data_transfer_diagnostic_advice);
                break;
            case 5:
                dMAdvice = context.getString(R.string.unidentified_driver_records_diagnostic_advice);
                break;
        }
        return dMAdvice;
    }

    /**
     * A null status, meaning it was never captured, reads as false, just as FALSE does.
     */
    public boolean getMalfIndicatorStatusNotNull() {
        return Boolean.TRUE.equals(malfunctionIndicatorStatus);
    }

    /**
     * Same null-as-false reading, for the diagnostic indicator.
     */
    public boolean getDiagIndicatorStatusNotNull() {
        return Boolean.TRUE.equals(diagnosticIndicatorStatus);
    }

    /**
     * get diagnostic/malfunction code
     */
    public static String getDMEventTypeNameWithCode(Context context,
                                                    int dMCode) {
        // Example: dMCode 12 is at least 11, so the malfunction label is used and the result is
        // that label, a space and "E", while dMCode 3 gives the diagnostic label plus " 3". An
        // unknown code below 11 appends the text "null", because getDMCodeSymbol returns null and
        // string concatenation prints it.
        String dMEventTypeName;
        if (isDMCodeMalfunction(dMCode)) {
            dMEventTypeName = context.getString(R.string.malfunction_code);
        } else {
            dMEventTypeName = context.getString(R.string.diagnostic_code);
        }
        dMEventTypeName += " " + AbstractEventDM.getDMCodeSymbol(dMCode);
        return dMEventTypeName;
    }

    @SuppressLint("SwitchIntDef")
    public String getDiagIndicatorStatusString(Context context) {
        // A null diagnosticIndicatorStatus shows as not active through
        // getDiagIndicatorStatusNotNull, and the malfunction version below works the same way.
        String status;
        if (getDiagIndicatorStatusNotNull()) {
            status = context.getString(R.string.active);
        } else {
            status = context.getString(R.string.not_active);
        }
        return status;
    }

    /**
     * get localized active/not active status of malfunction indicator
     */
    @SuppressLint("SwitchIntDef")
    public String getMalfIndicatorStatusString(Context context) {
        String status;
        if (getMalfIndicatorStatusNotNull()) {
            status = context.getString(R.string.active);
        } else {
            status = context.getString(R.string.not_active);
        }
        return status;
    }

    /**
     * return true if we have diagnostic of this type already in database today
     */
    public static boolean isDMEventShowedUpToday(Driver driver, int dmCode,
                                                 long todayTimestamp, long tomorrowTimestamp) {
        try {
            // Counts this driver's type 7 rows whose d_m_event_code column equals dmCode, with
            // both timestamp bounds exclusive. A SQLException is printed and reads as no match,
            // giving false.
            long number = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_event_code").eq(dmCode),
                            Condition.prop("timestamp").gt(todayTimestamp),
                            Condition.prop("timestamp").lt(tomorrowTimestamp))
                    .count();
            if (number > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long getLastDiagnosticDateSince(Driver driver,
                                                  long todayTimestamp) {
        final int DiagnosticCode = 3;
        try {
            // The window runs 86,400,000 ms from todayTimestamp with both ends exclusive, and only
            // logging diagnostics (event code 3) match; newest first makes first() the latest.
            // Example: todayTimestamp 0 searches timestamps 1 through 86,399,999.
            long tomorrowTimestamp = todayTimestamp + 86400000L;
            ELEventFinal result = (ELEventFinal) Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_event_code").eq(DiagnosticCode),
                            Condition.prop("timestamp").gt(todayTimestamp),
                            Condition.prop("timestamp").lt(tomorrowTimestamp))
                    .orderBy("timestamp DESC")
                    .first();
            // With no matching row, first() yields null and getTimestamp throws
            // NullPointerException, which the catch below turns into the 0 result.
            return result.getTimestamp();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            //nothing to return using default result
        }
        return 0;
    }

    public static long countUncheckedDMEventsFromDB(long driverId) {
        try {
            // Unchecked means the stored event_checked column equals "0". Clearing codes 4 and 2
            // are left out, so only logging events count, and a SQLException yields 0.
            long number = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverId),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_event_code").notEq(4),
                            Condition.prop("d_m_event_code").notEq(2),
                            Condition.prop("event_checked").eq((Object) "0"))
                    .count();
            return number;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getting latest DM event of the code in database before the timestamp
     */
    public static ELEventFinal getLastDMEvent(Driver driver,
                                              int dMCode, long timestamp) {
        try {
            // Matches on d_m_code, so both logging and clearing events of the code qualify. The
            // newest event strictly before timestamp wins, and null means no event or a failed
            // query.
            ELEventFinal lastEvent = (ELEventFinal) Select
                    .from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_code").eq(dMCode),
                            Condition.prop("timestamp").lt(timestamp))
                    .orderBy("timestamp Desc")
                    .first();
            return lastEvent;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getSumOFDurationUnidentifiedDrivingTimeFor24h(
            Driver driver, long todayTimestamp) {
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in int before it widens to long. Only car
        // name and duty type are passed to the query, so clipping to the window happens in the
        // helper.
        long longTime = 24 * 60 * 60 * 1000;
        final List<ELEventFinal> eventsTo24hBack =
                EventLogQuery.findByCarNameAndDutyType(
                        driver.getCarName(), DutyType.DRIVING);
        return getSumOFEventDurationTimeSinceTimestamp(
                eventsTo24hBack, todayTimestamp, longTime);
    }

    public static long getSumOFDurationUnidentifiedDrivingTimeFor7Days(
            Driver driver, long timestamp) {
        // The 7L forces long arithmetic, making 7 days 604,800,000 ms. The same helper then counts
        // only the part of each driving event inside the week before timestamp.
        final long longTime = 7L * 24 * 60 * 60 * 1000;
        final List<ELEventFinal> eventsTo24hBack =
                EventLogQuery.findByCarNameAndDutyType(
                        driver.getCarName(), DutyType.DRIVING);
        return getSumOFEventDurationTimeSinceTimestamp(
                eventsTo24hBack, timestamp, longTime);
    }

    /**
     * return sum of event durations inside timeSpan before lastDateTimestamp
     */
    private static long getSumOFEventDurationTimeSinceTimestamp(
            List<ELEventFinal> eventsSinceTimestamp, long lastDateTimestamp, long timeSpan) {
        // The window is lastDateTimestamp - timeSpan through lastDateTimestamp. Example with a 24
        // h span ending at 100 h: the window is 76-100 h, an event from 70 to 80 h adds 4 h and
        // one from 90 to 110 h adds 10 h, for 14 h in total. An empty list returns 0.
        long firstDateTimestamp = lastDateTimestamp - timeSpan;

        long sumDurationTimeMillis = 0;
        for (ELEventFinal eventRemote : eventsSinceTimestamp) {
            long startTime = Math.max(firstDateTimestamp, eventRemote.getTimestamp());
            long stopTime = Math.min(eventRemote.getEndTimestampForUnassignedLog(), lastDateTimestamp);
            // An event ending before the window start or starting after lastDateTimestamp yields
            // stopTime below startTime, and the max then gives 0.
            long logDurationTime = Math.max(startTime, stopTime) - startTime;

            sumDurationTimeMillis = sumDurationTimeMillis + logDurationTime;
        }
        return sumDurationTimeMillis;
    }

    /**
     * driver diagnostics of the code for last 24h, oldest first,
     * including the last earlier event if it is active
     */
    static List<ELEventFinal> getDiagnosticsForDriverAndCodeFrom24h(final long driverServerId,
                                                                    int diagnosticCode) {
        // The recent query uses timestamp > _24HoursAgo - 1, which includes an event exactly on
        // the boundary, while the earlier query uses < _24HoursAgo, so no event comes back twice.
        long _24HoursAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        List<ELEventFinal> diagnostics = null;
        try {
            diagnostics = Select
                    .from(ELEventFinal.class)
                    .where(Condition.prop("d_m_code").eq(diagnosticCode),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("timestamp").gt(_24HoursAgo - 1L))
                    .orderBy("timestamp DESC,sequence_id DESC")
                    .list();
            //adding outside active event
            ELEventFinal lastDiagnostic = (ELEventFinal) Select
                    .from(ELEventFinal.class)
                    .where(Condition.prop("d_m_code").eq(diagnosticCode),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("timestamp").lt(_24HoursAgo))
                    .orderBy("timestamp DESC")
                    .first();
            // An earlier event is added only if it logged a diagnostic (event code 3), which means
            // it was still open when the window began. It goes to the end of the newest-first
            // list, so after the reverse it becomes the first and oldest element.
            if (lastDiagnostic != null
                    && lastDiagnostic.getDMEventCode() == 3) {
                diagnostics.add(lastDiagnostic);
            }
            Collections.reverse(diagnostics);
        } catch (SQLException e) {
            e.printStackTrace();
            // On a database error the caller gets an empty list instead of a partial one.
            return new ArrayList<>();
        }
        return diagnostics;
    }

    /**
     * car diagnostics of the code for last 24h, oldest first,
     * including the last earlier event if it is active
     */
    static List<ELEventFinal> getDiagnosticsForCarAndCodeFrom24h(final String carName,
                                                                 int diagnosticCode) {
        // Same boundary and ordering rules as the driver version, keyed by car name instead of
        // driver server id.
        long _24HoursAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        List<ELEventFinal> diagnostics = null;
        try {
            diagnostics = Select
                    .from(ELEventFinal.class)
                    .where(Condition.prop("d_m_code").eq(diagnosticCode),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("car_name").eq((Object) carName),
                            Condition.prop("timestamp").gt(_24HoursAgo - 1L))
                    .orderBy("timestamp DESC,sequence_id DESC")
                    .list();

            //adding outside active event
            ELEventFinal lastDiagnostic = (ELEventFinal) Select
                    .from(ELEventFinal.class)
                    .where(Condition.prop("d_m_code").eq(diagnosticCode),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("car_name").eq((Object) carName),
                            Condition.prop("timestamp").lt(_24HoursAgo))
                    .orderBy("timestamp DESC")
                    .first();

            if (lastDiagnostic != null
                    && lastDiagnostic.getDMEventCode() == 3) {
                diagnostics.add(lastDiagnostic);
            }

            //oldest first
            Collections.reverse(diagnostics);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return diagnostics;
    }

    /**
     * Returns null, not an empty list, when the driver has no DiagnosticEngine, so callers must
     * check for null.
     */
    public static List<ELEventFinal> getSpecificActiveDiagnostics(Driver driver,
                                                                  int diagnosticCode) {
        DiagnosticEngine certLog = DriverSession2.getCertificationLog(driver);
        if (certLog != null)
            return certLog.getDiagnosticsWithCode(diagnosticCode);
        return null;
    }

    /**
     * get list of all driver logged events
     */
    public static List<ELEventFinal> getAllLoggedEvents(Driver driver) {
        // A null driver gives an empty list without a query. Otherwise only active (record status
        // 1) logging events are returned, newest first.
        if (driver == null)
            return new ArrayList<>();
        try {
            List<ELEventFinal> loggedEvents = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_event_code").notEq(4),
                            Condition.prop("d_m_event_code").notEq(2),
                            Condition.prop("record_status").eq(1))
                    .orderBy("timestamp DESC")
                    .list();

            return loggedEvents;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * return list of all driver cleared events
     */
    private static List<ELEventFinal> getAllClearedEvents(Driver driver) {
        // Returns the DM events that are not logging events, which are the clearing events, oldest
        // first and with no record status filter. getClearedEvent relies on this ascending order
        // to pick the earliest matching clearing.
        if (driver == null)
            return new ArrayList<>();
        try {
            List<ELEventFinal> clearedEvents = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("d_m_event_code").notEq(3),
                            Condition.prop("d_m_event_code").notEq(1))
                    .orderBy("timestamp")
                    .list();

            return clearedEvents;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * make clearing events referenced to
     * it`s cleared event for user interface
     */
    public static void compareLoggedEventsWithCleared(Driver driver,
                                                      List<ELEventFinal> loggedEvents) {
        //get list of all driver cleared events in database
        List<ELEventFinal> clearedEvents = getAllClearedEvents(driver);
        // With no clearing events nothing can be matched, so the logged events are left unchanged.
        if (ClientUtils.isEmpty(clearedEvents))
            return;

        for (ELEventFinal loggedEvent : loggedEvents) {
            //set new reference only if previous was not setted
            if (loggedEvent.getClearedDMEventLocalId() == null) {
                Long clearedEventLocalId = getClearedEvent(loggedEvent, clearedEvents);
                if (clearedEventLocalId != null){
                    loggedEvent.setClearedDMEventLocalId(clearedEventLocalId);
                    loggedEvent.save();
                }
            }
        }
    }

    private static Long getClearedEvent(ELEventFinal loggedEvent,
                                        List<ELEventFinal> clearedEvents) {
        // Missing data diagnostics pair by equal targetMissingTransferId, and the first clearing
        // in list order with the same value wins, whatever its timestamp.
        if (loggedEvent.getDMCode() == 3) {
            //assign by target id
            //missing data diagnostic target might be not serverSystemId, its can be localId
            for (ELEventFinal clearedEvent : clearedEvents) {
                if (loggedEvent.getTargetMissingTransferId()
                        == clearedEvent.getTargetMissingTransferId()) {
                    return clearedEvent.getId();
                }
            }
        } else {
            //assign by same code and next timestamp
            for (ELEventFinal clearedEvent : clearedEvents) {
                // Other codes pair with the first clearing of the same DM code stamped after the
                // log. Example: a code 2 log at 100 with code 2 clearings at 50, 150 and 300
                // matches the one at 150, because the list is ascending by timestamp.
                if (loggedEvent.getDMCode() == clearedEvent.getDMCode()
                        && loggedEvent.getTimestamp() < clearedEvent.getTimestamp()
                        ) {
                    return clearedEvent.getId();
                }
            }
        }
        return null;
    }

    public static ELEventFinal getThisEventByTransactionId(int driverServerId,
                                                           long transactionId) {
        // First row for the driver with this transaction id, or null when none exists or the query
        // fails; the server id lookup below follows the same rule.
        ELEventFinal requestedDMEvent = null;
        try {
            requestedDMEvent = (ELEventFinal) Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("transaction_id").eq(transactionId))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return requestedDMEvent;
    }

    public static ELEventFinal getThisEventByServerId(int driverServerId,
                                                      long serverId) {
        ELEventFinal requestedDMEvent = null;
        try {
            requestedDMEvent = (ELEventFinal) Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("server_id").eq(serverId))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return requestedDMEvent;
    }

    /**
     * A null local id returns null without a query.
     */
    public static ELEventFinal getThisEventByLocalId(Long localId) {
        if (localId != null)
            return ELEventFinal.findById(ELEventFinal.class, localId);
        else {
            return null;
        }
    }

    /**
     * whether the engine sync diagnostic is active now
     */
    public static boolean isEngineDiagnosticActiveNow(Driver driver) {
        // Active now means the newest engine sync diagnostic (DM code 2) before the current time
        // is a logging event (code 3). A clearing, no event or a null driver all give false.
        if (driver == null) {
            return false;
        }
        //looking for last engine sync diagnostic event
        ELEventFinal firstEvent = getLastDMEvent(driver, 2, System.currentTimeMillis());
        if (firstEvent == null) {
            return false;
        }
        return firstEvent.getDMEventCode() == 3 ? true : false;
    }

    /**
     * whether the engine sync diagnostic is active at the timestamp
     */
    static boolean isEngineDiagnosticActive(Driver driver, long currentTimestamp) {
        // Under Robolectric this returns false before any database access. Otherwise it applies
        // the same rule as isEngineDiagnosticActiveNow, evaluated at currentTimestamp instead of
        // now.
        if (FieldWarriorApplication.isRobolectric()) {
            return false;
        }

        if (driver == null) {
            return false;
        }
        //looking for last engine sync diagnostic event
        ELEventFinal firstEvent = getLastDMEvent(driver, 2, currentTimestamp);
        if (firstEvent == null) {
            return false;
        }
        return firstEvent.getDMEventCode() == 3 ? true : false;
    }

    /**
     * remember current malfunction and diagnostic indicator status,
     * called in events creation method
     */
    public void fillDMIndicatorStatus() {
        // Without a DiagnosticEngine both statuses keep their previous values, which are null on a
        // new event and read as false through the NotNull getters.
        DiagnosticEngine certLog = DriverSession2.getCertificationLog(getDriver());
        if (certLog != null) {
            malfunctionIndicatorStatus = certLog.hasMalfunctions();
            diagnosticIndicatorStatus = certLog.hasDiagnostics();
        }
    }

    //replaces a reference by local id with the target's transfer id once it has one
    public boolean fillTransferIdFromTarget() {
        // Only encoded local references (below -1000) are rewritten, so a positive transfer id
        // returns false unchanged. Example: -1005 looks up local id 5, and if that event now has
        // transfer id 42 the field becomes 42, is saved and true is returned. If the target has no
        // positive transfer id yet, nothing changes and false is returned, so a later call can
        // succeed.
        if (targetMissingTransferId < -1000L) {
            //means missing transfer id takes temporary id
            ELEventFinal targetEvent = ELEventFinal
                    .findByLocalId(-targetMissingTransferId - 1000L);
            if (targetEvent != null) {
                if (targetEvent.getTransferId() > 0) {
                    this.targetMissingTransferId = targetEvent.getTransferId();
                    save();
                    return true;
                }
            } else {
                Log.e(TAG, "We have serious problem, cannot find target in local database");
            }
        }
        return false;
    }
    public long getTransferId() {
        // Event type 1 is identified by its transactionId and every other type by serverId; the
        // cast needs this object to be an ELEventFinal.
        return getEventType() == 1 ? ((ELEventFinal) this).transactionId : serverId;
    }

    //this can be null if referenced event is not found
    public static ELEventFinal getTargetForTransferId(Driver driver,
                                                      long transferId) {
        if (driver == null)
            return null;

        // A positive id is first tried as a transaction id, accepted only for an event of type 1
        // to mirror getTransferId, and otherwise looked up as a server id. Values below -1000
        // decode to a local id, and 0 or -1 through -1000 give null.
        if (transferId > 0) {
            ELEventFinal requestedDMEvent = getThisEventByTransactionId(
                    driver.getServerSideId(), transferId);

            //check if we are request correct event
            if (requestedDMEvent != null && requestedDMEvent.getEventType() == 1) {
                return requestedDMEvent;
            }
            //event by serverId
            return getThisEventByServerId(driver.getServerSideId(), transferId);

        } else if (transferId < -1000L) {
            return getThisEventByLocalId(-transferId - 1000L);
        } else {
            return null;
        }
    }

    public boolean isMissingDiagnostic() {
        return getEventType() == 7
                && getDMCode() == 3;
    }

    public boolean isEngineSyncDiagnostic() {
        return getEventType() == 7
                && (getDMCode() == 2
                || getDMCode() == 12);
    }

    /**
     * Uses only the event code: 1 and 2 are the malfunction log and clear, so this is true for
     * both, whatever the event type.
     */
    public boolean isMalfunction() {
        return getDMEventCode() == 1
                || getDMEventCode() == 2;
    }

    /**
     * Logging covers codes 1 and 3 and clearing covers 2 and 4, so each event code from 1 to 4 is
     * exactly one of the two.
     */
    public boolean isLogging() {
        return getDMEventCode() == 1
                || getDMEventCode() == 3;
    }

    public boolean isClearing() {
        return getDMEventCode() == 2
                || getDMEventCode() == 4;
    }

    public boolean haveMatchingClearing() {
        Driver driver = getDriver();
        if (driver == null) {
            return false;
        }
        try {
            // A matching clearing is a diagnostic clear (event code 4) for the same target
            // reference, stamped after this event, for the same driver. Any count above 0 means a
            // match, and a query error reads as no match.
            long clearingNumber = Select.from(ELEventFinal.class)
                    .where(Condition.prop("target_missing_transfer_id").eq(targetMissingTransferId),
                            Condition.prop("d_m_event_code").eq(4),
                            Condition.prop("timestamp").gt(timestamp),
                            Condition.prop("driver_server_id").eq(driver.getServerSideId())
                    )
                    .count();
            if (clearingNumber > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check if we able to fill Missing (Engine) reusing Engine Data from server
     */
    public boolean isFillingFromServerAvailable() {
        // Checks run in this order: DM code 3, a target missing only miles and engine hours, no
        // later clearing, and finally server data with both values above zero. The first check
        // that fails returns false.
        if (getDMCode() != 3) {
            return false;
        }
        if (!targetIsMissingOnlyEngineData()) {
            return false;
        }
        if (haveMatchingClearing()) {
            return false;
        }
        //has data
        return getVehicleMilesFromServer() > 0d
                && getEngineHoursFromServer() > 0d;
    }

    /**
     * get total miles from server data for this missing diagnostic
     */
    public double getVehicleMilesFromServer() {
        // Server engine data is keyed by this event's local id, the same id
        // makeEngineDataFromServer stores it under. No row gives 0, which
        // isFillingFromServerAvailable treats as no data.
        EngineDataFromServer engineDataFromServer = EngineDataFromServer
                .getForMissingEventId(getId());
        if (engineDataFromServer != null) {
            return engineDataFromServer.getVehicleMiles();
        }
        return 0;
    }

    public double getEngineHoursFromServer() {
        EngineDataFromServer engineDataFromServer = EngineDataFromServer
                .getForMissingEventId(getId());
        if (engineDataFromServer != null) {
            return engineDataFromServer.getEngineHours();
        }
        return 0;
    }

    public boolean targetIsMissingOnlyEngineData() {
        ELEventFinal targetEvent = getTargetForTransferId(getDriver(), targetMissingTransferId);
        if (targetEvent == null) {
            return false;
        }
        // True only when exactly TotalVehicleMiles and TotalEngineHours are missing. An unresolved
        // target, other missing fields or any extra one returns false.
        List<String> missingFields = DiagnosticService.getMissingFields(targetEvent);
        if (ClientUtils.isNotEmpty(missingFields)
                && missingFields.size() == 2
                && missingFields.contains("TotalVehicleMiles")
                && missingFields.contains("TotalEngineHours")) {
            return true;
        }
        return false;
    }

    /**
     * fill target of missing diagnostic with engine data from server
     */
    @SuppressLint("StaticFieldLeak")
    public void fillWithDataFromServer(final Context context) {
        // executeOnExecutor with AsyncTask.THREAD_POOL_EXECUTOR lets this run in parallel with
        // other tasks instead of on the serial default executor; doInBackground only delegates to
        // fillFromServer.
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return fillFromServer();
            }

            protected Void fillFromServer(Void... params) {
                Thread.currentThread().setName("DMEventFillDataFromServer");
                // The target is resolved from this diagnostic's reference. If that fails, the user
                // sees a toast and nothing is written.
                ELEventFinal originalMissingDiagnostic =
                        getTargetForTransferId(getDriver(), targetMissingTransferId);
                if (originalMissingDiagnostic == null) {
                    //toast - tell user
                    EventBroadcaster.showToastResource(R.string.cannot_find_original_log);
                    LogSupport.getLogger(LogSupport.Instance.DMEVENTS)
                            .log("Cannot find original log to fill missing from server");
                    return null;
                }

                // The copy is taken from the current active record of the target rather than from
                // the stored original. getPrimFrom also sets that active record to inactive in
                // memory, and saveMissingUpdate then saves both.
                ELEventFinal currentActiveTarget = originalMissingDiagnostic.findCurrentActiveTarget();
                ELEventFinal copiedDiagnosticToUpdate = currentActiveTarget.getPrimFrom();
                // Server miles and hours are read again here, so they reflect the
                // EngineDataFromServer row at fill time, and the annotation marks the copy as
                // filled from the server.
                copiedDiagnosticToUpdate.totalVehicleMiles = getVehicleMilesFromServer();
                copiedDiagnosticToUpdate.totalEngineHours = getEngineHoursFromServer();
                copiedDiagnosticToUpdate.setAnnotation(context.getString(R.string.filled_from_server_annotation));
                // This diagnostic's targetMissingTransferId is passed as the clearing reference,
                // so the clearing links to the same target.
                saveMissingUpdate(originalMissingDiagnostic, currentActiveTarget, copiedDiagnosticToUpdate,
                        AbstractEventDM.this.targetMissingTransferId);
                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * find currently active record of this event, or this event itself
     */
    public ELEventFinal findCurrentActiveTarget() {
        Driver driver = getDriver();
        if (driver == null) {
            return (ELEventFinal) this;
        }

        try {
            ELEventFinal aChild;
            // A serverId from -1000 through 0, such as 0 or the -2 set by getCopyFromOrigin, skips
            // both id lookups and falls through to the timestamp match below.
            if (serverId <= 0 && serverId >= -1000L) {
                // no server id yet, only a placeholder that other events share; matched below by
                // timestamp
            } else if ((eventType == 1)) {
                // For event type 1, only active rows with a nonzero transaction id count, lowest
                // transaction id first. When none match, this event itself is returned without
                // trying the timestamp match.
                aChild = Select.from(ELEventFinal.class)
                        .where(Condition.prop("server_id").eq(serverId),
                                Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                                Condition.prop("transaction_id").notEq(0),
                                Condition.prop("record_status").eq(1)
                        )
                        .orderBy("transaction_id")
                        .first();
                if (aChild != null) {
                    return aChild;
                }
                return (ELEventFinal) this;
            }
            else {
                // Other types take the first active row with the same server id, and no match
                // falls through to the timestamp match.
                aChild = Select.from(ELEventFinal.class)
                        .where(Condition.prop("server_id").eq(serverId),
                                Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                                Condition.prop("record_status").eq(1)
                        )
                        .orderBy("transaction_id")
                        .first();
                if (aChild != null) {
                    return aChild;
                }
            }

            // The timestamp match requires the same timestamp, event type, DM code and driver
            // among active rows, and is used only when exactly one row matches. Zero or several
            // rows, or a query error, return this event.
            List<ELEventFinal> childrenList = Select.from(ELEventFinal.class)
                    .where(Condition.prop("timestamp").eq(timestamp),
                            Condition.prop("event_type").eq(eventType),
                            Condition.prop("d_m_code").eq(dMCode),
                            Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("record_status").eq(1)
                    )
                    .orderBy("transaction_id")
                    .list();
            if (ClientUtils.isNotEmpty(childrenList) && childrenList.size() == 1) {
                return childrenList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ELEventFinal) this;
    }

    /**
     * create primary from origin for modifying some data
     * for missing is should be changed origin status and record status other thing all is same by copying
     */
    public ELEventFinal getPrimFrom() {
        ELEventFinal primFrom = getCopyFromOrigin((ELEventFinal) this);
        return primFrom;
    }

    /**
     * copy of the target as a new active record, the target is marked inactive
     */
    private ELEventFinal getCopyFromOrigin(ELEventFinal targetEvent) {
        // Nothing is saved here. The copy becomes an active record with origin 2, and the target
        // is set to record status 2 in memory, leaving the saves to a caller such as
        // saveMissingUpdate.
        ELEventFinal primFrom = targetEvent.copy();
        primFrom.setOrigin(2);
        primFrom.setRecordStatus(1);

        targetEvent.setRecordStatus(2);
        //make event without id, so it`s now is new
        primFrom.setId(null);
        // Clearing the id makes the next save insert a new row. A copy whose serverId is 0 gets
        // -2, which lies in the placeholder range that findCurrentActiveTarget resolves by
        // timestamp.
        if (primFrom.getServerId() == 0)
            primFrom.setServerId(-2L);
        return primFrom;
    }

    public static void saveMissingUpdate(ELEventFinal existingMissingTarget,
                                         ELEventFinal activeTarget,
                                         ELEventFinal primFrom,
                                         long lastClearingTransferId) {
        // The new record gets a sequence id and active status and is saved before the old active
        // target is saved as inactive. The ids each save returns decide the branch below.
        activeTarget.setRecordStatus(2);
        primFrom.fillSequenceId();
        primFrom.setRecordStatus(1);
        long insertId2 = primFrom.save();
        long insertId3 = activeTarget.save();

        // If the new record still has missing fields, the fill counts as failed and no clearing is
        // logged. Success needs two positive, distinct ids; then
        // DiagnosticService.createMissingDiagnostic is called with event code 4 for the original
        // target, and the new record is uploaded.
        if (ClientUtils.isNotEmpty(DiagnosticService.getMissingFields(primFrom))) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Filling missing diagnostic failed "
                    + DiagnosticService.getMissingFields(primFrom).toString());
            EventBroadcaster.showToastResource(R.string.saving_failed);
        } else if (insertId2 > 0 && insertId3 > 0 && insertId2 != insertId3) {
            //log clearing of the missing data diagnostic
            DiagnosticService.createMissingDiagnostic(4,
                    System.currentTimeMillis(), existingMissingTarget, lastClearingTransferId);
            //sending to server
            EventLogUploader.sendEventLog(primFrom, true);
        } else {
            // Any other outcome, such as a zero id from either save, shows the same failure toast.
            EventBroadcaster.showToastResource(R.string.saving_failed);
        }
    }

    /**
     * save engine data received from server for this missing diagnostic
     */
    public void makeEngineDataFromServer(double vehicleMiles,
                                         double engineHours) {
        // The row is stored under this event's local id, so the event needs an id before this
        // call; the server getters above look up the row by that same id.
        EngineDataFromServer engineDataFromServer =
                new EngineDataFromServer(getId(), vehicleMiles, engineHours);
        engineDataFromServer.save();
    }

    public boolean isMissingEventCode() {
        // Returns true when the event code is outside the allowed range for its event type: types
        // 1, 6 and 7 allow 1-4, types 2 and 5 allow 1-2, type 3 allows 0-2 and type 4 allows 1-9.
        // Any other type counts as valid and returns false. Example: type 4 with code 10 returns
        // true.
        boolean correctCode = true;
        ELEventFinal it = (ELEventFinal) this;
        switch (getEventType()) {
            case 1:
            case 6:
            case 7:
                correctCode = it.getEventCode() >= 1
                        && it.getEventCode() <= 4;
                break;
            case 2:
            case 5:
                correctCode = it.getEventCode() >= 1
                        && it.getEventCode() <= 2;
                break;
            case 3:
                correctCode = it.getEventCode() >= 0
                        && it.getEventCode() <= 2;
                break;
            case 4:
                correctCode = it.getEventCode() >= 1
                        && it.getEventCode() <= 9;
                break;
            default:
                break;
        }
        return !correctCode;
    }

    public int getDMEventCode() {
        return dMEventCode;
    }

    public int getDMCode() {
        return dMCode;
    }

    public Boolean getMalfunctionIndicatorStatus() {
        return malfunctionIndicatorStatus;
    }

    public Boolean getDiagnosticIndicatorStatus() {
        return diagnosticIndicatorStatus;
    }

    public boolean isEventChecked() {
        return eventChecked;
    }

    public long getTargetMissingTransferId() {
        return targetMissingTransferId;
    }

    public Long getClearedDMEventLocalId() {
        return clearedDMEventLocalId;
    }

    public boolean isOpenDetails() {
        return isOpenDetails;
    }

    public void setDMEventCode(int dMEventCode) {
        this.dMEventCode = dMEventCode;
    }

    public void setDMCode(int diagnosticBasicCode) {
        this.dMCode = diagnosticBasicCode;
    }

    public void setMalfunctionIndicatorStatus(Boolean malfunctionIndicatorStatus) {
        this.malfunctionIndicatorStatus = malfunctionIndicatorStatus;
    }

    public void setDiagnosticIndicatorStatus(Boolean diagnosticIndicatorStatus) {
        this.diagnosticIndicatorStatus = diagnosticIndicatorStatus;
    }

    public void setEventChecked(boolean eventChecked) {
        this.eventChecked = eventChecked;
    }

    public void setTargetMissingTransferId(long targetMissingTransferId) {
        this.targetMissingTransferId = targetMissingTransferId;
    }

    public void setClearedDMEventLocalId(Long clearedDMEventLocalId) {
        this.clearedDMEventLocalId = clearedDMEventLocalId;
    }

    public void setOpenDetails(boolean openDetails) {
        isOpenDetails = openDetails;
    }

    public static String getDMCodeSymbol(int code) {
        // Inverse of parseDMCodeSymbol for the eleven known codes; any other code, including 0,
        // returns null.
        switch (code) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 15:
                return "R";
            case 16:
                return "S";
            case 11:
                return "P";
            case 12:
                return "E";
            case 13:
                return "T";
            case 14:
                return "L";
        }
        return null;
    }

    public static boolean isDMCodeMalfunction(int dMCode) {
        // Every code from 11 up counts as a malfunction, so unknown codes above 16 do too, and
        // codes below 11 are treated as diagnostics.
        if (11 <= dMCode)
            return true;
        return false;
    }
}
