/*
 * Models one driver log event stored through Sugar ORM, and its meaning depends on eventType,
 * listed in the comment above getEventCode. An event is either built locally or parsed from a
 * positional server list in parseSpecialEvent. When built locally, fillStandardFields stamps the
 * driver, vehicle, co-driver, time zone and timestamp, and fillSequenceId assigns its order
 * number. Edits go through updateEventInDb, which saves the new event and sets the edited one to
 * record status 2, so the duty-change queries that match status 1 no longer return it. Each
 * neighbour lookup runs its own database query keyed by driver server id and timestamp.
 */
package com.valnovo.mobileclient.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.api.LogEntry;
import com.brisazo.util.DateUtils;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.logs.AbstractEventCertification;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;
import java.util.TimeZone;

public final class ELEventFinal extends AbstractEventCertification implements LogEntry {
    private static final String TAG = ELEventFinal.class.getName();
    public static final String RESYNC_LOGS_OPERATION_CONTEXT = "RESYNC_LOGS_OPERATION_CONTEXT";
    /**
     * Page sizes for log downloads: getLimitOfLogsDownloading picks 50 when
     * FieldWarriorApplication.isGarmin() is true and 200 otherwise.
     */
    public static final int LIMIT_OF_DUTY_LOGS_AT_DOWNLOADNG_SOCKETS = 200;
    public static final int LIMIT_OF_DUTY_LOGS_AT_DOWNLOADNG_GARMIN = 50;

    public ELEventFinal() {
        super();
    }

    /**
     * Builds a duty status event (type 1) with record status 1, which is the status that
     * getPreviousDutyChangeLog and getNextDutyChangeLog filter on.
     */
    public ELEventFinal(Driver driver, long timestamp, DutyType dutyType, int ruleSetId) {
        setTimestamp(timestamp);
        this.dutyType = dutyType;
        this.ruleSetId = ruleSetId;
        recordStatus = 1;
        eventType = 1;
        setDriver(driver);
    }


    // Event types: 1 duty status, 2 intermediate, 3 duty status with substatus, 4 certification,
    // 5 login or logout, 6 engine action, 7 malfunction or diagnostic
    public int getEventCode() {
        // Maps the stored fields to one code per event type. For example, a certification with
        // numberOfCertificationsForDay 12 reports 9. Any type outside 1–7, or type 1 with a null
        // duty type, reports -1.
        switch (eventType) {
            case 1:
                return dutyType != null ? dutyType.getValue() : -1;
            case 2:
                // Intermediate events report 1 for conventional precision and 2 otherwise.
                return isConventionalPrecision() ? 1 : 2;
            case 3:
                return getIndicatorType();
            case 4:
                return Math.min(numberOfCertificationsForDay, 9);
            case 5:
                return getLoginType();
            case 6:
                return getIgnitionType();
            case 7:
                return getDMEventCode();
            default:
                return -1;
        }
    }

    /**
     * Inverse of getEventCode for types 1, 4, 5, 6 and 7; types 2 and 3 fall to the default branch
     * and leave the event unchanged. Out-of-range codes are replaced by a fallback rather than
     * rejected, so login code 5 becomes 1.
     */
    public void setEventCode(int eventCode) {
        switch (eventType) {
            case 1:
                if (eventCode > 4 || eventCode < 1) {
                    // out-of-range codes fall back to off duty
                    this.dutyType = DutyType.OFF_DUTY;
                } else {
                    this.dutyType = DutyType.fromValue(eventCode);
                }
                break;
            case 4:
                // A count below 1, such as 0 or -3, is stored as 1.
                if (eventCode < 1) {
                    setNumberOfCertificationsForDay(1);
                } else if (eventCode > 9) {
                    // codes above 9 leave the count unchanged
                } else {
                    setNumberOfCertificationsForDay(eventCode);
                }
                break;
            case 5:
                if (eventCode > 2 || eventCode < 1) {
                    setLoginType(1);
                } else {
                    setLoginType(eventCode);
                }
                break;
            case 6:
                if (eventCode > 4 || eventCode < 1) {
                    setIgnitionType(1);
                } else {
                    setIgnitionType(eventCode);
                }
                break;
            case 7:
                if (eventCode > 4 || eventCode < 1) {
                    setDMEventCode(1);
                } else {
                    setDMEventCode(eventCode);
                }
                break;
            default:
        }
    }

    /**
     * Resolves a string resource from the event type and its sub-code. resId stays 0 for unknown
     * sub-codes and for types outside 1–7, which yields the literal "BROKEN LOG". Duty status
     * events return the duty type's own name instead, which is also "BROKEN LOG" when dutyType is
     * null.
     */
    public String getEventCodeName(Context context) {
        int resId = 0;
        switch (eventType) {
            case 1:
                return getDutyTypeHumanReadableName();
            case 2:
                resId = R.string.intermediate_event_type;
                break;
            case 3:
                int eventCode = getIndicatorType();
                switch (eventCode) {
                    case 0:
                        resId = R.string.substatus_clear;
                        break;
                    case 1:
                        resId = R.string.cmvpu_started;
                        break;
                    case 2:
                        resId = R.string.ym_started;
                        break;
                    default:
                        resId = 0;
                }
                break;
            case 4:
                resId = R.string.certification_event_type;
                break;
            case 5:
                switch (loginType) {
                    case 1:
                        resId = R.string.login_event_type;
                        break;
                    case 2:
                        resId = R.string.logout_event_type;
                        break;
                    default:
                        resId = 0;
                }
                break;
            case 6:
                switch (ignitionType) {
                    case 1:
                        resId = R.string.power_up_event_type;
                        break;
                    case 2:
                        resId = R.string.power_up_reduced_loc_event_type;
                        break;
                    case 3:
                        resId = R.string.shut_down_event_type;
                        break;
                    case 4:
                        resId = R.string.shut_down_reduced_loc_event_type;
                        break;
                    default:
                        resId = 0;
                }
                break;
            case 7:
                switch (getDMEventCode()) {
                    case 1:
                        resId = R.string.malfunction_logged_event_type;
                        break;
                    case 2:
                        resId = R.string.malfunction_cleared_event_type;
                        break;
                    case 3:
                        resId = R.string.diagnostic_logged_event_type;
                        break;
                    case 4:
                        resId = R.string.diagnostic_cleared_event_type;
                        break;
                    default:
                        resId = 0;
                }
                break;
        }
        return resId != 0 ? context.getString(resId) : "BROKEN LOG";
    }

    // 2 yard moves, 1 CMV personal use, 0 cleared
    private int getIndicatorType() {
        // Yard moves is checked first, so an event flagged both ways reports 2.
        if (isYardMoves()) {
            return 2;
        }
        if (isCMVPersonalUse()) {
            return 1;
        }
        return 0;
    }

    /**
     * Copies every field, then clears the local id so that saving inserts a new row. It links the
     * copy to this event's server id, or to a negative id derived from this event's local id,
     * saving this event first if it has no local id. The transaction id is reset to 0.
     */
    public ELEventFinal copy() {
        ELEventFinal event = new ELEventFinal();
        ClientUtils.copyFields(event, this);
        event.setId(null);
        event.setServerId(this);
        event.setTransactionId(0L);
        return event;
    }

    @SuppressLint("SwitchIntDef")
    public static ELEventFinal parseSpecialEvent(Driver driver, List<String> eventData) {
        ELEventFinal event = new ELEventFinal();
        // Read before the type is known because each branch of the switch below applies it
        // differently.
        int statusCode = ListValues.getInt(eventData, 6);
        event.setDriver(driver);
        event.setServerId(ListValues.getLong(eventData, 0));
        event.setEventType(ListValues.getInt(eventData, 1));
        event.setSequenceId(ListValues.getInt(eventData, 10));

        // Index 3 is converted to milliseconds by ListValues.getDurationMillis before it becomes
        // the timestamp.
        event.setTimestamp(ListValues.getDurationMillis(eventData, 3));

        event.setCarrierId(ListValues.getString(eventData, 16));
        event.setCarrierName(ListValues.getString(eventData, 15));
        event.setAnnotation(ListValues.getString(eventData, 24));
        event.setTrailerNumber(ListValues.getString(eventData, 14));
        event.setCarId(ListValues.getInt(eventData, 2));
        event.setCarName(ListValues.getString(eventData, 13));
        event.setVin(ListValues.getString(eventData, 17));
        event.setCity(ListValues.getString(eventData, 11));
        event.setState(ListValues.getString(eventData, 12));
        event.setLat(ListValues.getDouble(eventData, 8));
        event.setLon(ListValues.getDouble(eventData, 9));
        event.setTotalVehicleMiles(ListValues.getDouble(eventData, 4));
        event.setAccumulatedVehicleMiles(ListValues.getDouble(eventData, 18));
        event.setTotalEngineHours(ListValues.getDouble(eventData, 5));
        event.setElapsedEngineHours(ListValues.getDouble(eventData, 19));
        event.setDistanceSinceLastValidCoordinates(ListValues.getDouble(eventData, 20));
        event.setCreatedUnderCMVPersonalUse(ListValues.getBoolean(eventData, 22));
        event.setRecordStatus(ListValues.getInt(eventData, 26));
        event.setCreatedUnderOutsideMode(ListValues.getBoolean(eventData, 27));
        event.setTransactionId(ListValues.getLong(eventData, 21));
        // Origin is 2 for types 5 and 3 and 1 for types 6, 7 and 2; types 1 and 4 get no origin or
        // sub-code here. Index 7 is read only for type 7, and with List.get rather than
        // ListValues.
        switch (event.getEventType()) {
            case 5:
                event.setLoginType(statusCode);
                event.setOrigin(2);
                break;
            case 6:
                event.setIgnitionType(statusCode);
                event.setOrigin(1);
                break;
            case 7:
                event.setOrigin(1);
                event.setDMEventCode(statusCode);
                event.setDMCode(parseDMCodeSymbol(eventData.get(7)));
                event.setTargetMissingTransferId(ListValues.getLong(eventData, 23));
                event.setEventChecked(true);
                break;
            case 3:
                // Status code 1 maps to subtype 1003 and code 2 to 1002. The value goes into the
                // ELD field when isEldCompliance is true and into the plain subtype field
                // otherwise; any other code sets neither.
                if (statusCode == 1) {
                    if (event.isEldCompliance()) {
                        event.setSubtypeIdELD(1003);
                    } else {
                        event.setSubtypeId(1003);
                    }
                } else if (statusCode == 2) {
                    if (event.isEldCompliance()) {
                        event.setSubtypeIdELD(1002);
                    } else {
                        event.setSubtypeId(1002);
                    }
                }
                event.setOrigin(2);
                break;
            case 2:
                event.setOrigin(1);
                // Only status code 2 sets a subtype, 1003, in whichever field isEldCompliance
                // selects.
                if (statusCode == 2 && event.isEldCompliance()) {
                    event.setSubtypeIdELD(1003);
                } else if (statusCode == 2) {
                    event.setSubtypeId(1003);
                }
                break;
        }
        return event;
    }

    /**
     * Uses the current time and also refreshes the last-edit timestamp.
     */
    public void fillStandardFields(Driver driver) {
        fillStandardFields(driver, System.currentTimeMillis(), true);
    }

    public void fillStandardFields(Driver driver, long timestamp) {
        fillStandardFields(driver, timestamp, true);
    }

    public void fillStandardFields(Driver driver, long timestamp, boolean fillLastEdit) {
        // The trailer number comes from the session's hitched trailer and is set to null when none
        // is hitched.
        final Trailer trailer = DriverSession2.getHitchedTrailer2();
        this.setTrailerNumber(trailer != null ? trailer.getName() : null);
        if (driver != null) {
            this.setDriver(driver);
            this.setDriverServerId(driver.getServerSideId());
            fillCarAndTrailerForDriver(driver);
            fillCoDriverData(getSecondDriver(driver));
            // Raw offset in whole hours, truncated by integer division: -18000000 ms gives -5, and
            // 19800000 ms gives 5. getRawOffset leaves out daylight saving.
            final int timeZoneOffset = (int) (driver.getTerminalTimeZone().getRawOffset() / 3600000L);
            setTimeZoneOffset(timeZoneOffset);
        } else {
            // Without a driver, the device's default zone replaces the driver's terminal zone.
            final int timeZoneOffset = (int) (TimeZone.getDefault().getRawOffset() / 3600000L);
            setTimeZoneOffset(timeZoneOffset);
        }

        // A zero or negative timestamp counts as not given and is replaced with the current time.
        if (timestamp <= 0) {
            this.setTimestamp(System.currentTimeMillis());
        } else {
            this.setTimestamp(timestamp);
        }

        if (fillLastEdit) {
            this.updateLastEditTimestampToNow();
        }
        fillCustomCarrier();
    }

    public void fillSequenceId() {
        // Takes the next value from SequenceIdGenerator once it is initialized. Any negative
        // sequence id, including the placeholder below, is drawn again by updateEventInDb before
        // saving.
        if (SequenceIdGenerator.isSequenceInitialized()) {
            this.sequenceId = SequenceIdGenerator.nextSequenceId();
        } else {
            Log.w(TAG, "fillStandardFields: sequence id from last reinstall isn't filled, better wait for it, InsertEventLogFactory will solve that");
            // placeholder until the sequence id is available
            this.sequenceId = -42;
        }
    }

    public String getDutyTypeHumanReadableName() {
        if (dutyType == null) {
            return "BROKEN LOG";
        }
        return dutyType.getHumanName();
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Type 1 shows the server id only when it is positive. It shows at most one origin marker,
        // checked in this order: created in IH, suggested edit, suggested id -44, then suggested
        // id -45.
        switch (eventType) {
            case 1:
                sb.append(getDutyTypeHumanReadableName()).append(" ");
                sb.append(DateUtils.formatDate(timestamp));
                if (endTimestamp > 0) {
                    sb.append(" - ").append(DateUtils.formatDate(endTimestamp));
                }
                if (serverId > 0) {
                    sb.append(" servId:").append(serverId);
                }
                sb.append(" ruleset:").append(ruleSetId);
                sb.append(" [").append(getExceptionDescription()).append("]");
                if (isCreatedByIntelliHub()) {
                    sb.append(" [created in IH]");
                } else if (isSuggestedChanges()) {
                    sb.append(" [suggested edit]");
                } else if (getSuggestedId() == -44L) {
                    sb.append(" [transfer from driver]");
                } else if (getSuggestedId() == -45L) {
                    sb.append(" [transfer to codriver]");
                }
                if (isYardMoves()) {
                    sb.append(" [yard moves]");
                }
                if (isCMVPersonalUse()) {
                    sb.append(" [cmv personal use]");
                }
                if (isAgriculturalExempt()) {
                    sb.append(" [exempt]");
                }
                break;
            case 2:
                sb.append("intermediate ").append(getDutyTypeHumanReadableName()).append(" ").append(DateUtils.formatDate(timestamp));
                break;
            case 4:
                // Prints the certified timestamp both as a raw number and formatted, followed by
                // the event's own time.
                sb.append("certification ").append(getCertifiedTimestamp()).append(" (utc:")
                        .append(DateUtils.formatDate(getCertifiedTimestamp())).append(") at").append(DateUtils.formatDate(timestamp));
                break;
            case 5:
                sb.append((loginType == 1) ? "Login Event " : "Logout Event ");
                sb.append(DateUtils.formatDate(timestamp));
                break;
            case 3:
                int indicatorType = getIndicatorType();
                if (indicatorType == 0) {
                    sb.append("CP or YM cleared ").append(DateUtils.formatDate(timestamp));
                } else if (indicatorType == 1) {
                    sb.append("CMV Personal Use Started ").append(DateUtils.formatDate(timestamp));
                } else if (indicatorType == 2) {
                    sb.append("Yard Moves Started ").append(DateUtils.formatDate(timestamp));
                }
                break;
            case 7: {
                sb.append(getDMEventCode());
                sb.append("-");
                sb.append(getDMCodeSymbol(getDMCode()));
                sb.append(" : ");
                if (isDMCodeMalfunction(getDMCode())) {
                    sb.append("Malfunction ");
                } else {
                    sb.append("Diagnostic ");
                }
                sb.append(DateUtils.formatDate(timestamp));
                break;
            }

            default: {
                sb.append("type ").append(eventType);
            }
        }
        return sb.toString();
    }

    public String infoToIdentifyEvent() {
        final StringBuilder sb = new StringBuilder();

        // Types outside 1–7 return "unknown" at once. Every other type gets sequence id, type,
        // event code and time appended.
        switch (eventType) {
            case 1:
                sb.append("Duty Status");
                sb.append(" DutyType: ").append(getDutyTypeHumanReadableName());
                break;
            case 2:
                sb.append("Intermediate");
                sb.append(" DutyType: ").append(getDutyTypeHumanReadableName());
                break;
            case 4:
                sb.append("Certification");
                break;
            case 5:
                sb.append("Login or logout");
                break;
            case 3:
                sb.append("Duty Status with Substatus");
                sb.append(" DutyType: ").append(getDutyTypeHumanReadableName());
                break;
            case 7:
                sb.append("DMEvent");
                sb.append(" Code:").append(getDMCodeSymbol(getDMCode()));
                sb.append(" Name:");
                if (isDMCodeMalfunction(getDMCode())) {
                    sb.append("Malfunction ");
                } else {
                    sb.append("Diagnostic ");
                }
                break;
            case 6:
                sb.append("Engine action");
                break;
            default:
                return "unknown";
        }

        sb.append(" SeqID:").append(sequenceId);
        sb.append(" Type:").append(eventType);
        sb.append(" EventCode:").append(getEventCode());
        sb.append(" Time:").append(TimeFormatter.DateFormatter2.format(timestamp));
        return sb.toString();
    }

    public boolean isVerified() {
        // verifiedDate is also a flag: its magnitude is the date, and a negative value marks
        // verification as pending. That is why getVerifiedDate returns the absolute value, or 0
        // when the field is null.
        return ClientUtils.isNotZero(verifiedDate);
    }

    public Long getVerifiedDate() {
        return verifiedDate != null ? Math.abs(verifiedDate) : 0l;
    }

    public boolean isVerificationPending() {
        // Pending means verified with a negative stored date.
        return isVerified() && verifiedDate < 0;
    }

    public ELEventFinal getPreviousDutyChangeLog() {
        // Latest duty status event (type 1, record status 1) of the same driver server id that is
        // strictly earlier. An event at the same millisecond is not a match.
        return Select.from(ELEventFinal.class).where(Condition.prop("record_status").eq(1),
                Condition.prop("driver_server_id").eq(getDriverServerId()),
                Condition.prop("event_type").eq(1),
                Condition.prop("timestamp").lt(getTimestamp())).orderBy("timestamp DESC").first();
    }

    public ELEventFinal getNextDutyChangeLog() {
        // Mirror of the previous query: strictly later, sorted ascending, first match.
        return Select.from(ELEventFinal.class).where(Condition.prop("record_status").eq(1),
                Condition.prop("driver_server_id").eq(getDriverServerId()),
                Condition.prop("event_type").eq(1),
                Condition.prop("timestamp").gt(getTimestamp())).orderBy("timestamp ASC").first();
    }


    // events without a server id get a negative id derived from the local id
    public void setServerId(ELEventFinal event) {
        // Positive server ids are copied as they are. Otherwise the local id is shifted below
        // -1000, so local id 7 gives -1007 and a derived id can never equal a real positive one.
        // An unsaved event is saved first only to obtain that local id.
        if (event.getServerId() > 0) {
            setServerId(event.getServerId());
        } else if (event.getId() != null) {
            setServerId(-event.getId() - 1000L);
        } else {
            long localId = event.save();
            setServerId(-localId - 1000L);
        }
    }

    /**
     * Replaces editingEvent with newEvent: saves the new event, then sets the edited one to record
     * status 2 and saves it too. When only the timestamp moved, the last-edit time is left alone
     * and certification is invalidated over the span between the old and new times. A null
     * editingEvent counts as a major change, so decertificateTimePeriod is never reached with
     * null.
     */
    public static void updateEventInDb(ELEventFinal editingEvent, ELEventFinal newEvent) {
        // Negative ids, such as the -42 placeholder from fillSequenceId, are drawn again here.
        if (newEvent.getSequenceId() < 0) {
            newEvent.fillSequenceId();
        }

        final boolean majorChange = notOnlyTimeChanged(editingEvent, newEvent);
        if (majorChange) {
            newEvent.updateLastEditTimestampToNow();
        } else {
            decertificateTimePeriod(editingEvent, newEvent);
        }
        newEvent.save();
        if (editingEvent != null) {
            // The server's answer may have stored the log's ids since this copy of it was read.
            final ELEventFinal stored = findByLocalId(editingEvent.getId());
            // Only a positive stored server id is copied, together with its transaction id, so
            // saving the old copy below keeps the ids the stored row already holds.
            if (stored != null && stored.getServerId() > 0) {
                editingEvent.setServerId(stored.getServerId());
                editingEvent.setTransactionId(stored.getTransactionId());
            }
            if (majorChange) {
                editingEvent.updateLastEditTimestampToNow();
            }
            // Status 2 takes the old event out of the duty-change queries, which match status 1
            // only.
            editingEvent.setRecordStatus(2);
            editingEvent.save();
        }
    }

    private static void decertificateTimePeriod(ELEventFinal editingEvent, ELEventFinal newEvent) {
        // Orders the two timestamps so the range runs forward: moving an event from 10:00 back to
        // 09:30 invalidates 09:30–10:00.
        long startDecetification = editingEvent.timestamp;
        long endDecetification = newEvent.timestamp;
        if (endDecetification < startDecetification) {
            startDecetification = newEvent.timestamp;
            endDecetification = editingEvent.timestamp;
        }
        DriverSession2.getLoginLog(newEvent.getDriver()).invalidateRange(startDecetification, endDecetification, System.currentTimeMillis(), editingEvent.isAgriculturalExempt());
    }

    private static boolean notOnlyTimeChanged(ELEventFinal oldEvent, ELEventFinal newEvent) {
        // Compares every field that makes an edit major, but not the timestamp. Strings are
        // compared ignoring case, so changing only the letter case of a city counts as a time-only
        // edit.
        if (oldEvent == null) return true;
        if (oldEvent.getDutyType() != newEvent.getDutyType()) return true;
        if (oldEvent.getSubtypeIdELD() != newEvent.getSubtypeIdELD()) return true;
        if (oldEvent.getSubtypeId() != newEvent.getSubtypeId()) return true;
        if (ClientUtils.notEqualsIgnoreCase(oldEvent.getCarName(), newEvent.getCarName())) return true;
        if (ClientUtils.notEqualsIgnoreCase(oldEvent.getTrailerNumber(), newEvent.getTrailerNumber())) return true;
        if (ClientUtils.notEqualsIgnoreCase(oldEvent.getState(), newEvent.getState())) return true;
        if (ClientUtils.notEqualsIgnoreCase(oldEvent.getCity(), newEvent.getCity())) return true;
        if (oldEvent.isSeatPassenger() != newEvent.isSeatPassenger()) return true;
        if (oldEvent.isExceed16hrUsed() != newEvent.isExceed16hrUsed()) return true;
        if (oldEvent.isAdverseConditions() != newEvent.isAdverseConditions()) return true;
        if (oldEvent.isOutsideVehicleMode() != newEvent.isOutsideVehicleMode()) return true;
        if (oldEvent.isOilfieldException() != newEvent.isOilfieldException()) return true;
        if (ClientUtils.notEqualsIgnoreCase(oldEvent.annotation, newEvent.annotation)) return true;
        return false;
    }

    public boolean isAutoDrivingWithoutIntermediates() {
        // True when getTimestampForNewDrivingManualLog finds a gap that needs an intermediate.
        return getTimestampForNewDrivingManualLog() > 0;
    }

    /**
     * @return timestamp when new intermediate shall be inserted
     * or 0 if no action required
     */
    public long getTimestampForNewDrivingManualLog() {
        // Only driving events with origin 1 are checked.
        if (getDutyType() != DutyType.DRIVING || getOrigin() != 1) {
            return 0;
        }
        List<ELEventFinal> events = EventLogQuery.findTypeTwoEventsBetween(getDriver(), this.getTimestamp(), this.getEndTimestamp());
        // Walks the type 2 events between start and end in the order the query returns them,
        // tracking the last time seen. Example: driving from 08:00 with intermediates at 09:00 and
        // 10:30. The 60-minute gap passes, the 90-minute gap exceeds 61 minutes, and 10:00 (09:00
        // plus one hour) is returned.
        long lastTimestamp = this.getTimestamp();
        if (ClientUtils.isNotEmpty(events)) {
            for (ELEventFinal e : events) {
                // a gap longer than one hour and one minute
                if (e.getTimestamp() - lastTimestamp > 3660000L) {
                    return lastTimestamp + 3600000L;
                } else {
                    lastTimestamp = e.getTimestamp();
                }
            }
        }
        return 0;
    }

    public static ELEventFinal findByLocalId(Long id) {
        // Returns null for a null id or when the lookup throws SQLException.
        if (id == null) {
            return null;
        }
        try {
            return findById(ELEventFinal.class, id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ELEventFinal getPreviousLog() {
        // Latest earlier event of type below 4 for the same driver, whatever its record status.
        return Select.from(ELEventFinal.class).where(Condition.prop("driver_server_id").eq(getDriverServerId()),
                Condition.prop("event_type").lt(4),
                Condition.prop("timestamp").lt(getTimestamp())).orderBy("timestamp DESC").first();
    }

    /**
     * WARNING! Never use this method inside loop over events from the same driver!
     * Every call runs a database query.
     */
    public ELEventFinal getNextLog() {
        return Select.from(ELEventFinal.class).where(Condition.prop("driver_server_id").eq(getDriverServerId()),
                Condition.prop("event_type").lt(4),
                Condition.prop("timestamp").gt(getTimestamp())).orderBy("timestamp").first();
    }

    /**
     * WARNING! Never use this method inside loop over events from the same driver!
     * Every call runs database queries.
     */
    public ELEventFinal getNearestLog() {
        // Returns whichever neighbour is closer. A missing side counts as Long.MAX_VALUE away and
        // ties go to the previous log, so neighbours 5 minutes back and 5 minutes ahead return the
        // previous one. When both are missing, the result is null.
        final ELEventFinal previousLog = getPreviousLog();
        final ELEventFinal nextLog = getNextLog();
        final long diffForNext = getNextLog() != null ? nextLog.getTimestamp() - getTimestamp() : Long.MAX_VALUE;
        final long diffForPrevious = getPreviousLog() != null ? getTimestamp() - previousLog.getTimestamp() : Long.MAX_VALUE;
        return diffForNext < diffForPrevious ? nextLog : previousLog;
    }

    public static int getLimitOfLogsDownloading() {
        return FieldWarriorApplication.isGarmin() ? LIMIT_OF_DUTY_LOGS_AT_DOWNLOADNG_GARMIN : LIMIT_OF_DUTY_LOGS_AT_DOWNLOADNG_SOCKETS;
    }

    public void copyNotSuggestedData(ELEventFinal eventFinal) {
        // Copies over fields that a suggested edit does not carry: verification date, co-driver
        // identity, elapsed and accumulated engine values, distance since the last valid
        // coordinates, and the malfunction and diagnostic indicators.
        verifiedDate = eventFinal.verifiedDate;
        codriverFirstName = eventFinal.codriverFirstName;
        codriverLastName = eventFinal.codriverLastName;
        codriverLicenceNumber = eventFinal.codriverLicenceNumber;
        codriverLicenceState = eventFinal.codriverLicenceState;
        codriverLogin = eventFinal.codriverLogin;
        elapsedEngineHours = eventFinal.elapsedEngineHours;
        accumulatedVehicleMiles = eventFinal.accumulatedVehicleMiles;
        distanceSinceLastValidCoordinates = eventFinal.distanceSinceLastValidCoordinates;
        malfunctionIndicatorStatus = eventFinal.malfunctionIndicatorStatus;
        diagnosticIndicatorStatus = eventFinal.diagnosticIndicatorStatus;
    }

    @Override
    public Long getVehicleServerId() {
        // Null when no car is attached; otherwise the car's server id widened to long.
        return getCar() != null ? (long) getCar().getServerId() : null;
    }

    @Override
    public boolean haveCodriver() {
        // A co-driver counts only with a positive server-side id; null or 0 means none.
        return getCodriverServerSideId() != null && getCodriverServerSideId() > 0;
    }

    @Override
    public String getVehicleName() {
        // Returns the stored car name, not a name looked up from the car.
        return carName;
    }

}
