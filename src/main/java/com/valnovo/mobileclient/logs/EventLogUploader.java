/*
 * Turns stored event records into server requests and dispatches them. The central createRequest
 * overload does several things in order. It fills in a blank session id and a missing driver
 * server id, computes the checksum, and then picks one of four request builders. The choice
 * depends first on whether the driver is ELD-compliant and then on the event type. pushAllLogs
 * resends every pending event with a fresh sequence id. sendEventLog sends one event with the duty
 * type of the event before it. Both dispatch without a driver binding.
 */
package com.valnovo.mobileclient.logs;

import android.annotation.SuppressLint;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;

public final class EventLogUploader
{
    private static final String LOG_TAG = "com.valnovo.mobileclient.logs.m";

    private EventLogUploader()
    {
    }

    /**
     * Does nothing until SequenceIdGenerator reports it is initialized, so no pending event gets
     * an id before then; each pending event is then numbered, saved and sent with the current
     * session id.
     */
    public static void pushAllLogs()
    {
        if (!SequenceIdGenerator.isSequenceInitialized())
        {
            Log.i(LOG_TAG, "pushAllLogs: we didn't checked if in last initialization there was generated logs " +
                    "(sequenceId problem)");
            return;
        }
        for (ELEventFinal logRecord : EventLogQuery.findPendingEvents())
        {
            // The id is saved before the request is built, so the stored record and the sent
            // request carry the same sequence id.
            logRecord.setSequenceId(SequenceIdGenerator.nextSequenceId());
            logRecord.save();

            Log.i(LOG_TAG, "pushAllLogs: event with sequenceId " + logRecord.sequenceId + " pushed!");
            RequestDispatcher.forNoDriver(createRequest(DriverSession2.getSessionId(), logRecord)).dispatch();
        }
    }

    /**
     * No previous duty type, no context data and not a codriver; the duty type value then goes out
     * as an empty string.
     */
    public static SocketRequest createRequest(String sessionId, ELEventFinal logRecord)
    {
        return createRequest(sessionId, logRecord, null, null, false);
    }

    /**
     * Same as the full overload, but with no operation context.
     */
    public static SocketRequest createRequest(String sessionId, ELEventFinal elEvent, DutyType dutyType, boolean isCodriver)
    {
        return createRequest(sessionId, elEvent, dutyType, null, isCodriver);
    }

    /**
     * Has side effects on the event: it may set and save the driver server id, and it always sets
     * the checksum before any builder reads the event's fields.
     */
    @SuppressLint("SwitchIntDef") // only some codes handled
    public static SocketRequest createRequest(String sessionId, ELEventFinal elEvent, DutyType dutyType, String subtypeLoggerData, boolean isCodriver)
    {
        SocketRequest rv;

        // A null duty type is sent as an empty string, never as null.
        String dutyTypeServerValue = dutyType != null ? dutyType.getServerValue() : "";

        Log.d(LOG_TAG, "Using car id " + elEvent.getCarId() + " when sending out logs");

        // Blank ids, e.g. null or "", become "0", so the driver lookup and every builder receive a
        // value.
        if (ClientUtils.isBlank(sessionId))
        {
            sessionId = "0";
        }

        Driver driver = elEvent.getDriver();
        if (driver == null)
        {
            driver = DriverSession2.getDriverBySessionId(sessionId);
            // Only an unset id (0) is overwritten, so an event already tied to a driver keeps its
            // id; the save persists the filled-in id.
            if (driver != null && elEvent.getDriverServerId() == 0)
            {
                elEvent.setDriverServerId(driver.getServerSideId());
                elEvent.save();
            }
        }
        String shortIndicationName = elEvent.getEventType() + "/" + elEvent.getEventCode();

        LogSupport.getLogger(LogSupport.Instance.ECU_FEED)
                .log("About to send log to server [" + shortIndicationName + "]" +
                        "- ODO: " + elEvent.getTotalVehicleMiles() + ", " +
                        "HRS: " + elEvent.getTotalEngineHours() + ", " +
                        "CORD: " + elEvent.getLatForPresentation() + ", " + elEvent.getLonForPresentation());

        // Computed before branching and after the driver id fill-in above, since three of the four
        // builders send getCheckSum.
        elEvent.calculateCheckSum();

        // for ELD drivers we sent logs in ELD protocol, for non-ELD drivers as pure event-log
        if (driver != null && !driver.isELDCompliance())
        {
            rv = createInsertEventLogRequest(sessionId, elEvent, dutyTypeServerValue);
        }
        else
        {
            // With no driver, or an ELD-compliant one, the type picks the builder. Types 1 to 3 go
            // to the HOS status call, 4 to the certification call, and 5 to 7 to the ELD event
            // call. Anything else falls back to the plain event-log call. E.g. type 4 with a null
            // driver gives the certification request.
            int eventType = elEvent.getEventType();
            switch (eventType)
            {
                case 1:
                case 2:
                case 3:
                    rv = createInsertHosStatusRequest(sessionId, elEvent, dutyTypeServerValue, isCodriver);
                    break;
                case 4:
                    rv = createInsertEldCertificationRequest(sessionId, elEvent);
                    break;
                case 5:
                case 6:
                case 7:
                    rv = createInsertEldEventRequest(sessionId, elEvent);
                    break;
                default:
                    rv = createInsertEventLogRequest(sessionId, elEvent, dutyTypeServerValue);
            }
        }

        // Context is attached only for non-blank subtype data; the shorter overloads pass null, so
        // it stays unset.
        rv.setSugarIdAsData(elEvent);
        if (ClientUtils.isNotBlank(subtypeLoggerData))
        {
            rv.setOperationContext(subtypeLoggerData);
        }

        return rv;
    }

    /**
     * returns insert event log special request (ELDCompliance)
     */
    private static SocketRequest createInsertHosStatusRequest(String sessionId, ELEventFinal elEventFinal, String dutyTypeServerValue, boolean isCodriver)
    {
        // fill in a missing VIN from the engine data cache
        if (ClientUtils.isBlank(elEventFinal.getVin()))
        {
            // The VIN is written onto the event object itself, not only into the request, so later
            // getVin calls on it return the cached value.
            elEventFinal.setVin(EngineDataCache.getInstance().getVinWithDashPrefix());
        }

        // Arguments are positional for the stored procedure, so inserting or moving one shifts
        // every later parameter. The HOS id is sent only for codriver events and is otherwise
        // -1000L. Carrier name and id become empty strings when no carrier is held.
        return new SocketRequest()
            .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
            .setFunctionName("GPS.android_inserteldhosstatus")
            .addArgument(sessionId, "SESSION_ID") // SESSION_ID
            .addArgumentDateUTC(elEventFinal.getTimestamp(), "TIMESTAMP") // TIMESTAMP
            .addArgument(elEventFinal.getEventType()) // EVENT_TYPE
            .addArgument(elEventFinal.getReducedLat()) // LATITUDE
            .addArgument(elEventFinal.getReducedLon()) // LONGITUDE
            .addArgument(elEventFinal.getCity()) // CITY
            .addArgument(elEventFinal.getState()) // STATE
            .addArgument(elEventFinal.getDutyTypeServerValue()) // DUTY_TYPE
            .addArgument(dutyTypeServerValue) // DUTY_TYPE_VALUE
            .addArgument(elEventFinal.getRuleSetId()) // RULESET
            .addArgument(elEventFinal.getAnnotation()) // ANNOTATION
            .addArgument(elEventFinal.getSubtypeId()) // CHANGE_TYPE
            .addArgument(elEventFinal.getOrigin()) // ORIGIN
            .addArgument(elEventFinal.getTotalVehicleMiles()) // ODOMETER
            .addArgument(elEventFinal.getCarId()) // VEHICLE_ID
            .addArgument(isCodriver ? elEventFinal.getServerId() : -1000L, "HOS_ID_DATA")
            .addArgumentWithLimit(elEventFinal.getVin(), 20)
            .addArgument(elEventFinal.getDriverServerId()) // DRIVER_ID
            .addArgument(elEventFinal.getTotalEngineHours()) // TOTAL_ENGINE_HOURS
            .addArgument(elEventFinal.getSequenceId(), "SEQUENCE_ID") // SEQUENCE_ID
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getName() : "", 200) // CARRIER_NAME
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getId() : "", 20) // CARRIER_USDOT
            .addArgument(elEventFinal.getSocketCodeForException())
            .addArgument(elEventFinal.getSubtypeIdELD())
            .addArgument(elEventFinal.isManualLocation() ? 1 : 0)
            .addArgument(elEventFinal.getMalfIndicatorStatusNotNull() ? 1 : 0)
            .addArgument(elEventFinal.getDiagIndicatorStatusNotNull() ? 1 : 0)
            .addArgument(elEventFinal.getAccumulatedVehicleMiles())
            .addArgument(elEventFinal.getElapsedEngineHours())
            .addArgument(elEventFinal.getDistanceSinceLastValidCoordinates())
            .addArgument(elEventFinal.getCheckSum())
            .addArgumentWithLimit(elEventFinal.getTrailerNumber(), 30)
            .addArgumentWithLimit(elEventFinal.getCarName(), 30)
            .addArgumentDateUTC(elEventFinal.getLastModificationTimestamp())
            .addArgument(elEventFinal.getCodriverServerSideId())
            .addArgument(1);
    }

    /**
     * Builds the ELD event call. The server id is sent only when positive, otherwise -1000L. The
     * transfer id gets the name TARGET_TRANSFER_ID only for missing-data diagnostics.
     */
    private static SocketRequest createInsertEldEventRequest(String sessionId, ELEventFinal elEventFinal)
    {
        // fill in a missing VIN from the engine data cache
        if (ClientUtils.isBlank(elEventFinal.getVin()))
        {
            elEventFinal.setVin(EngineDataCache.getInstance().getVinWithDashPrefix());
        }

        // Unlike the HOS call, engine hours go as reduced strings and the DM code as its symbol;
        // the order must match the server function's parameter list.
        return new SocketRequest()
            .setCallType(SocketRequest.CallType.FUNCTION)
            .setFunctionName("GPS.android_inserteldevent")
            .addArgument(sessionId, "SESSION_ID")
            .addArgument(elEventFinal.getEventType())
            .addArgument(elEventFinal.getReducedLat())
            .addArgument(elEventFinal.getReducedLon())
            .addArgument(elEventFinal.getDriverServerId())
            .addArgument(elEventFinal.getCarId())
            .addArgumentDateUTC(elEventFinal.getTimestamp(), "TIMESTAMP")
            .addArgument(elEventFinal.getTotalVehicleMiles())
            .addArgument(elEventFinal.getReducedTotalEngineHoursString())
            .addArgument(elEventFinal.getEventCode())
            .addArgument(ELEventFinal.getDMCodeSymbol(elEventFinal.getDMCode()))
            .addArgument(elEventFinal.getServerId() > 0L ? elEventFinal.getServerId() : -1000L)
            .addArgument(elEventFinal.getSequenceId(), "SEQUENCE_ID")
            .addArgument(elEventFinal.getAnnotation())
            .addArgument(elEventFinal.getAccumulatedVehicleMiles())
            .addArgument(elEventFinal.getReducedElapsedEngineHoursString())
            .addArgumentWithLimit(elEventFinal.getTrailerNumber(), 30)
            .addArgument(elEventFinal.getDistanceSinceLastValidCoordinates())
            .addArgumentWithLimit(elEventFinal.getVin(), 20)
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getName() : "", 200)
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getId() : "", 20)
            .addArgumentWithLimit(elEventFinal.getCarName(), 30)
            .addArgument(elEventFinal.getCity())
            .addArgument(elEventFinal.getState())
            // CREATED UNDER CMV PERSONAL USE OR NOT
            .addArgument(elEventFinal.isCreatedUnderCMVPersonalUse() ? "1" : "0")
            .addArgument(elEventFinal.getTargetMissingTransferId(), elEventFinal.isMissingDiagnostic() ? "TARGET_TRANSFER_ID" : null)
            .addArgument(elEventFinal.getCheckSum())
            .addArgument(1)
            .addArgument(elEventFinal.isCreatedUnderOutsideMode() ? "1" : "0");
    }

    /**
     * Unlike the other two ELD builders, this one does not fill a blank VIN from the engine cache,
     * so the event's own VIN is sent as it is.
     */
    private static SocketRequest createInsertEldCertificationRequest(String sessionId, ELEventFinal elEventFinal)
    {
        return new SocketRequest()
            .setCallType(SocketRequest.CallType.FUNCTION)
            .setFunctionName("GPS.ANDROID_INSERTELDCERTIFICATION")
            .addArgument(sessionId, "SESSION_ID")
            .addArgumentDateUTC(elEventFinal.getTimestamp())
            .addArgumentDateUTC(elEventFinal.getCertifiedTimestamp())
            .addArgument(elEventFinal.getSequenceId(), "SEQUENCE_ID")
            .addArgument(elEventFinal.getDriverServerId())
            .addArgument(elEventFinal.getCarId())
            .addArgumentWithLimit(elEventFinal.getCarName(), 30)
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getName() : "", 200)
            .addArgumentWithLimit(CarrierHolder.hasCarrier() ? CarrierHolder.getCarrier().getId() : "", 20)
            .addArgumentWithLimit(elEventFinal.getVin(), 20)
            .addArgumentWithLimit(elEventFinal.getTrailerNumber(), 30)
            .addArgument(elEventFinal.getEventCode())
            .addArgument(elEventFinal.getTimeZone())
            .addArgument(elEventFinal.getCheckSum())
            .addArgument(elEventFinal.isCreatedUnderCMVPersonalUse() ? "1" : "0")
            .addArgument(elEventFinal.getAnnotation())
            .addArgument(elEventFinal.getServerId() > 0L ? elEventFinal.getServerId() : -1000L);
    }

    /**
     * Used for non-ELD drivers and for event types outside 1 to 7; it is the only builder that
     * does not send the checksum.
     */
    private static SocketRequest createInsertEventLogRequest(String sessionId, ELEventFinal elEvent, String dutyTypeServerValue)
    {
        // Prefers the ELD subtype when positive. E.g. ELD subtype 0 with subtype 3 gives change
        // type 3, while ELD subtype 2 gives 2.
        int changeType = elEvent.getSubtypeIdELD() > 0 ? elEvent.getSubtypeIdELD() : elEvent.getSubtypeId();

        return new SocketRequest()
            .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
            .setFunctionName("Gps.android_inserteventlog")
            .addArgument(sessionId, "SESSION_ID") // SESSION_ID
            .addArgumentDateUTC(elEvent.getTimestamp()) // TSTAMP
            .addArgument(elEvent.getReducedLat()) // LAT
            .addArgument(elEvent.getReducedLon()) // LON
            .addArgument(elEvent.getCity()) // CRD_CITY
            .addArgument(elEvent.getState()) // CRD_STATE
            .addArgument(elEvent.getDutyTypeServerValue()) // DUTY_TYPE
            .addArgument(dutyTypeServerValue) // PREVIOUS_DUTY_TYPE
            .addArgument("0")
            .addArgument(elEvent.getRuleSetId()) // RULE_SET_ID
            .addArgument(elEvent.getAnnotation()) // ANNOTATION
            .addArgument(changeType) // CHANGE_TYPE
            .addArgument(elEvent.getChangeType())
            .addArgument(elEvent.getTotalVehicleMiles()) // MILES
            .addArgument("")
            .addArgument(elEvent.getCarId()) // CAR_ID
            .addArgument(1);
    }

    /**
     * The previous event's duty type is sent as the previous duty type, or an empty string when
     * there is none. It uses the presented session key, whereas pushAllLogs uses getSessionId.
     */
    public static void sendEventLog(ELEventFinal elEvent, boolean isCodriver)
    {
        ELEventFinal previousEvent = EventLogQuery.findPreviousEvent(elEvent);
        DutyType dutyType = previousEvent != null ? previousEvent.getDutyType() : null;

        RequestDispatcher.forNoDriver(
            EventLogUploader.createRequest(DriverSession2.getPresentedSessionKey(), elEvent, dutyType, isCodriver)).dispatch();
    }
}
