/*
 * Runs Sugar ORM queries against the ELEventFinal table, filtering on columns such as
 * driver_server_id, event_type, record_status, timestamp, car_name and suggested_id. It also
 * provides helpers that load a row by local id, set its server and transaction ids, and save it.
 * Every method that runs a Select catches SQLException, and some catch any Exception, then returns
 * an empty list, null, false or 0. A caller therefore cannot tell a failed query from one that
 * matched nothing. The class holds no state beyond a log tag and cannot be instantiated. Each call
 * builds a fresh query, so methods can be called in any order.
 */
package com.valnovo.mobileclient.logs;

import android.annotation.SuppressLint;
import android.database.SQLException;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EventLogQuery {
    /**
     * Tag passed to Log.e when an update helper cannot find a row by local id.
     */
    private static final String logTag = "com.valnovo.mobileclient.logs.g";

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private EventLogQuery() {
    }

    /**
     * Returns rows for this driver id with record_status 1 and any event type. Passing a null id
     * goes straight into the eq condition; no null guard is applied here.
     */
    public static List<ELEventFinal> findActiveByDriverServerId(Integer driverServerId) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("record_status").eq(1)).list();
        } catch (SQLException e) {
            // A SQL failure is printed and reported as an empty list rather than thrown.
            e.printStackTrace();
            return new ArrayList<>();
        } catch (NullPointerException e) {
            // Only the Sugar "not initialized" NullPointerException is turned into an empty list,
            // so queries made before the ORM context is set up fail softly. Any other NPE,
            // including one with a null message, is rethrown unchanged.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("SugarContext has not been initialized properly")) {
                    return new ArrayList<>();
                }
            }
            throw e;
        }
    }

    /**
     * Matches rows on driver and event type, with no ordering. Driver must be non-null, because
     * only SQLException is caught and a null driver throws before the query runs.
     */
    public static List<ELEventFinal> findByDriverAndEventType(Driver driver,
                                                              int eventType){
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(eventType)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a caught SQLException; the successful path returns inside the try.
        return new ArrayList<>();
    }

    /**
     * Like findByDriverAndEventType but keyed by a raw id. Rows are sorted by timestamp, then by
     * sequence_id, so rows with equal timestamps still come back in a stable order.
     */
    public static List<ELEventFinal> findByDriverAndEventTypeOrdered(
            long driverServerId, int eventType) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(eventType))
                    .orderBy("timestamp,sequence_id").list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Adds a record_status filter and sorts by timestamp only, so ties on timestamp have no
     * defined order. Driver must be non-null.
     */
    public static List<ELEventFinal> findByDriverEventTypeAndStatus(
            Driver driver, int driverEventType, int recordStatus) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq( driverEventType),
                            Condition.prop("record_status").eq( recordStatus))
                    .orderBy("timestamp").list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Picks the newest event_type 1 row with record_status 1 by sorting timestamp then sequence_id
     * descending and taking the first. It returns null when nothing matches or on SQL failure, so
     * callers must null-check the result.
     */
    public static ELEventFinal findLatestActiveEvent(Driver driver) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(1))
                    .orderBy( "timestamp DESC,sequence_id DESC").first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Timestamp bound is strict: with timestamp 1000, a row at exactly 1000 is excluded and a row
     * at 1001 is included.
     */
    public static List<ELEventFinal> findByDriverTypeSinceTimestamp(
            int driverServerId, int eventType, long timestamp) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(eventType),
                            Condition.prop("timestamp").gt(timestamp)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same strict timestamp bound as findByDriverTypeSinceTimestamp, but it keeps every event type
     * except the given one.
     */
    public static List<ELEventFinal> findOtherTypeSinceTimestamp(
            int driverServerId, int eventType, long timestamp) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").notEq(eventType),
                            Condition.prop("timestamp").gt(timestamp)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Null driver yields an empty list. The driver's server id is unboxed with intValue, so a
     * driver with a null server id throws NullPointerException.
     */
    public static List<ELEventFinal> findExcludingEventTypeForDriver(
            Driver driver, int eventType) {
        if (driver == null) {
            return new ArrayList<>();
        }
        return findExcludingEventType(driver.getServerSideId().intValue(), eventType);
    }

    /**
     * Returns every row for the driver whose event_type differs from the argument.
     */
    public static List<ELEventFinal> findExcludingEventType(
            int driverServerId, int eventType) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").notEq(eventType)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Null-driver guard, then delegates with the unboxed server id. As in
     * findExcludingEventTypeForDriver, a null server id throws.
     */
    public static List<ELEventFinal> findExcludingStatusesForDriver(
            Driver driver, int eventType, int excludedStatus1, int excludedStatus2) {
        if (driver == null) {
            return new ArrayList<>();
        }
        return findByDriverTypeExcludingStatuses(
                driver.getServerSideId().intValue(), eventType,
                excludedStatus1, excludedStatus2);
    }

    /**
     * Both exclusions apply together. With excludedStatus1 2 and excludedStatus2 3, a row with
     * status 1 or 4 is kept, and a row with status 2 or 3 is dropped. Passing the same value twice
     * excludes only that one status.
     */
    public static List<ELEventFinal> findByDriverTypeExcludingStatuses(
            int driverServerId, int eventType, int excludedStatus1, int excludedStatus2) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(eventType),
                            Condition.prop("record_status").notEq(excludedStatus1),
                            Condition.prop("record_status").notEq(excludedStatus2)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Finds the newest event_type 4 row whose certified_timestamp equals the argument exactly,
     * with ties broken by sequence_id descending. It returns null on no match or on SQL failure,
     * and driver must be non-null.
     */
    public static ELEventFinal findCertifiedAtTimestamp(Driver driver, long certifiedTimestamp) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(4),
                            Condition.prop("certified_timestamp").eq(certifiedTimestamp))
                    .orderBy("timestamp DESC,sequence_id DESC").first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Restricted to rows with driver_server_id 0 and event_type 1, matched by car name and status.
     * Unlike most methods here, a SQL failure is swallowed silently without printing the stack
     * trace.
     */
    public static List<ELEventFinal> findByCarNameAndStatus(String carName,
                                                            int recordStatus){
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(0),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("car_name").eq(carName),
                            Condition.prop("record_status").eq(recordStatus))
                    .list();
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The comparison is strict, so event types 4 and up match and type 3 does not. Null driver
     * yields an empty list.
     */
    public static List<ELEventFinal> findEventsWithTypeAboveThree(Driver driver) {
        if (driver == null) {
            return new ArrayList<>();
        }
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").gt(3)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Every event_type 1 row for the driver, regardless of record_status.
     */
    public static List<ELEventFinal> findStartEvents(Driver driver) {
        if (driver == null) {
            return new ArrayList<>();
        }
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(1)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Only rows strictly before the timestamp, with event_type 1 and record_status 1.
     */
    public static List<ELEventFinal> findActiveBeforeTimestamp(Driver driver, long timestamp) {
        if (driver == null) {
            return new ArrayList<>();
        }
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("timestamp").lt(timestamp),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(1)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The int argument is a record status, not an event type. Event type is fixed at 1 inside
     * findByDriverIdAndStatus.
     */
    public static List<ELEventFinal> findEventsOfTypeForDriver(Driver driver, int recordStatus) {
        if (driver == null) {
            return new ArrayList<>();
        }
        return findByDriverIdAndStatus(driver.getServerSideId(), recordStatus);
    }

    /**
     * A null id returns an empty list before the query runs. Otherwise it matches event_type 1
     * rows with the given record_status.
     */
    public static List<ELEventFinal> findByDriverIdAndStatus(Integer driverServerId, int recordStatus) {
        if (driverServerId == null) {
            return new ArrayList<>();
        }
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(recordStatus)).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Looks the row up by local id and saves the new server id. A missing row is only logged, so
     * the caller gets no signal that nothing was updated.
     */
    public static void updateServerId(Long localId, Long serverId) {
        ELEventFinal elef = ELEventFinal.findByLocalId(localId);
        if(elef!=null) {
            elef.setServerId(serverId);
            elef.save();
        }
        else{
            Log.e(logTag, "updateServerId: log with local id "+ localId +" not found");
        }
    }

    /**
     * Sets both ids on the same loaded object before a single save, so they are written together.
     * The log message reuses the updateServerId prefix.
     */
    public static void updateServerIdAndTransactionId(Long localId, Long serverId, Long transactionId) {
        ELEventFinal elef = ELEventFinal.findByLocalId(localId);
        if(elef!=null) {
            elef.setServerId(serverId);
            elef.setTransactionId(transactionId);
            elef.save();
        }
        else{
            Log.e(logTag, "updateServerId: log with local id "+ localId +" not found");
        }
    }

    /**
     * Changes only the transaction id; the server id already on the row is left as it is.
     */
    public static void updateTransferTransactionId(Long localId, Long transactionId) {
        ELEventFinal elef = ELEventFinal.findByLocalId(localId);
        if(elef!=null) {
            elef.setTransactionId(transactionId);
            elef.save();
        }
        else{
            Log.e(logTag, "updateTransactionId: log with local id "+ localId +" not found");
        }
    }

    /**
     * Shorthand for the id-based check, without the one-second window.
     */
    public static boolean isDuplicateEvent(ELEventFinal elef) {
        return isDuplicateEvent(elef, false);
    }

    @SuppressLint("SwitchIntDef")
    public static boolean isDuplicateEvent(ELEventFinal elef, boolean within_one_second) {
        boolean duplicateExists = false;
        // Time-window mode compares only timestamp and event type, not driver. Because the bounds
        // are strict, timestamp t matches stored values t to t+999; for example, 5000 matches 5000
        // through 5999. A SQL failure reports no duplicate.
        if (within_one_second) {
            try {
                if (Select.from(ELEventFinal.class)
                        .where(Condition.prop("timestamp").gt(elef.getTimestamp() - 1),
                                Condition.prop("timestamp").lt(elef.getTimestamp() + 1000),
                                Condition.prop("event_type").eq(elef.eventType)).count() > 0) {
                    duplicateExists = true;
                }
            } catch (SQLException e) {
                return false;
            }
        } else {
            // Id mode: event_type 1 must also match transaction_id, while other types match on
            // driver, server_id and event type alone.
            switch (elef.eventType) {
                case 1:
                    try {
                        if (Select.from(ELEventFinal.class)
                                .where(Condition.prop("driver_server_id").eq(elef.getDriverServerId()),
                                        Condition.prop("server_id").eq(elef.getServerId()),
                                        Condition.prop("transaction_id").eq(elef.getTransactionId()),
                                        Condition.prop("event_type").eq(elef.eventType)).count() > 0) {
                            duplicateExists = true;
                            break;
                        }
                    } catch (SQLException e) {
                        return false;
                    }
                    break;
                default:
                    try {
                        if (Select.from(ELEventFinal.class)
                                .where(Condition.prop("driver_server_id").eq(elef.getDriverServerId()),
                                        Condition.prop("server_id").eq(elef.getServerId()),
                                        Condition.prop("event_type").eq(elef.eventType)).count() > 0) {
                            duplicateExists = true;
                            break;
                        }
                    } catch (SQLException e) {
                        return false;
                    }
                    break;
            }
        }
        // Stays false when no branch found a matching count.
        return duplicateExists;
    }

    /**
     * Gets list of log items which have specific record status
     */
    public static List<ELEventFinal> findPendingEvents() {
        // Besides record_status 1, rows must have sequence_id equal to -42; both conditions must
        // hold.
        try {
            return Select.from(ELEventFinal.class).where(
                    Condition.prop("record_status").eq(1),
                    Condition.prop("sequence_id").eq(-42)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static ELEventFinal findEventByServerOrLocalId(
            long driverServerSideId, long eventServerOrLocalId) {
        // A positive value is treated as a server id and looked up with record_status 1. Zero or a
        // negative value is mapped to a local id as -1000 minus the value; for example, -5 gives
        // -995 and 0 gives -1000.
        if (eventServerOrLocalId > 0) {
            return findByDriverServerIdAndServerId(
                    driverServerSideId, eventServerOrLocalId, 1);
        }
        return ELEventFinal.findByLocalId(
                -1000 + -eventServerOrLocalId);
    }

    /**
     * First event_type 1 row matching driver, server id and status, with no ordering, so if
     * several match, which one is returned is not defined. It returns null on no match or on SQL
     * failure.
     */
    public static ELEventFinal findByDriverServerIdAndServerId(
            long driverServerId, long serverId, int recordStatus) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(recordStatus),
                            Condition.prop("server_id").eq(serverId))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ELEventFinal findEventByServerId(long eventServerId) {
        // The positive branch does not filter by driver; it requires suggested_id -45 and
        // event_type 1, and swallows SQL errors silently. Non-positive values use the same -1000
        // minus value local-id mapping as findEventByServerOrLocalId.
        if (eventServerId > 0) {
            try {
                return Select.from(ELEventFinal.class)
                        .where(Condition.prop("suggested_id").eq(-45),
                                Condition.prop("event_type").eq(1),
                                Condition.prop("server_id").eq(eventServerId))
                        .first();
            } catch (SQLException e) {
                return null;
            }
        } else {
            return ELEventFinal.findByLocalId(-1000 + -eventServerId);
        }
    }

    /**
     * Checks that no event from this batch exists yet
     */
    public static boolean isBatchEmpty(ELEventFinal event) {
        // Counts event_type 1, record_status 3 rows sharing the event's driver and update batch
        // id. A SQL failure returns false, so an error reads as "batch not empty".
        try {
            long c = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(event.getDriverServerId()),
                            Condition.prop("update_batch_id").eq(event.getUpdateBatchId()),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(3)).count();
            return c <= 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Event_type 1, record_status 3 rows whose suggested_id is -44.
     */
    public static List<ELEventFinal> findPairedByDriver(long driverServerId){
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(3),
                            Condition.prop("suggested_id").eq(-44)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same filter as findPairedByDriver except suggested_id must be -42.
     */
    public static List<ELEventFinal> findAlternativesByDriver(long driverServerId){
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(3),
                            Condition.prop("suggested_id").eq(-42)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The DutyType value is handed straight to the condition. Like findByCarNameAndStatus, it only
     * covers rows with driver_server_id 0 and event_type 1.
     */
    public static List<ELEventFinal> findByCarNameAndDutyType(
            String carName, DutyType dutyType){
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(0),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("duty_type").eq(dutyType),
                            Condition.prop("car_name").eq(carName)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Both bounds are exclusive: with start 100 and end 200, rows at 101 through 199 count, and
     * rows at 100 or 200 do not. Only rows with driver_server_id 0 and event_type 1 are
     * considered.
     */
    public static boolean hasCarEventsBetween(String carName,
                                              long timestampStart,
                                              long timestampEnd) {
        try {
            long c = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(0),
                            Condition.prop("car_name").eq(carName),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("timestamp").gt(timestampStart),
                            Condition.prop("timestamp").lt(timestampEnd)).count();
            return c > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *
     * @param driverServerId server-side id of the driver
     * @param eventType type of driver's event
     * @param recordStatus status of event in a database
     * @return count of events with given params
     */
    public static long countByDriverTypeAndStatus(
            int driverServerId, int eventType, int recordStatus) {
        // Returns 0 on SQL failure, the same value as a real zero count.
        try {
            //noinspection UnnecessaryLocalVariable
            long c = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(eventType),
                            Condition.prop("record_status").eq(recordStatus)).count();
            return c;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Counts event_type 1, record_status 1 rows strictly after the timestamp whose verified_date
     * equals an empty string. A SQL failure returns 0.
     */
    public static long countUnverifiedSince(int driverServerId, long timestamp) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(1),
                            Condition.prop("timestamp").gt(timestamp),
                            Condition.prop("verified_date").eq("")).count();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Checks whether unverified events exist after the given timestamp
     */
    public static boolean hasUnverifiedSince(int driverServerId, long timestamp) {
        // Same filter as countUnverifiedSince, reduced to whether the count is positive. A SQL
        // failure returns false.
        try {
            long c = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driverServerId),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("record_status").eq(1),
                            Condition.prop("timestamp").gt(timestamp),
                            Condition.prop("verified_date").eq("")).count();
            return c > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects car ids from event_type 1, record_status 1 rows through findEventsOfTypeForDriver,
     * which also covers a null driver. The HashSet removes duplicate ids, so the returned list has
     * no defined order.
     */
    public static List<Long> listCarIdsForDriver(Driver driver) {
        List<ELEventFinal> events = findEventsOfTypeForDriver(driver, 1);
        Set<Long> carIds = new HashSet<>();
        for (ELEventFinal evt : events) {
            carIds.add(evt.getCarId());
        }
        return new ArrayList<>(carIds);
    }

    /**
     * Because any Exception is caught, a null driver, a query failure, or no event_type 2 row (a
     * null result then dereferenced) all return 0.
     */
    public static long getLastEventTimestamp(Driver driver) {
        try {
            ELEventFinal last = Select.from(ELEventFinal.class)
                    .where( Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(2))
                    .orderBy("timestamp DESC,sequence_id DESC").first();
            return last.getTimestamp();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Catches any Exception, so a null driver also yields an empty list. Timestamp bounds are
     * exclusive on both ends.
     */
    public static List<ELEventFinal> findTypeTwoEventsBetween(Driver driver,
                                                              long timestampStart,
                                                              long timestampEnd) {
        try {
            return Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(2),
                            Condition.prop("timestamp").gt(timestampStart),
                            Condition.prop("timestamp").lt(timestampEnd))
                    .list();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Newest event_type 1 row for the same driver strictly before the given event's timestamp. It
     * sorts by timestamp only, so equal timestamps have no defined order. It returns null on no
     * match or on any exception, including a null argument.
     */
    public static ELEventFinal findPreviousEvent(ELEventFinal firstStartEvent) {
        try {
            ELEventFinal last = Select.from(ELEventFinal.class)
                    .where( Condition.prop("driver_server_id").eq(
                            firstStartEvent.getDriverServerId()),
                        Condition.prop("event_type").eq(1),
                        Condition.prop("timestamp").lt(firstStartEvent.getTimestamp()))
                    .orderBy("timestamp DESC").first();
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the latest event whose duty type is neither off duty nor sleeper for the given rule set
     */
    public static ELEventFinal findLatestRuleSetEvent(Driver driver, Integer ruleSetId) {
        // The null-driver guard is redundant with the broad catch below, but it returns null
        // before any query is built.
        if (driver == null) {
            return null;
        }
        try {
            ELEventFinal last = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").
                            eq(driver.getServerSideId()),
                            Condition.prop("event_type").eq(1),
                            Condition.prop("duty_type").notEq(DutyType.OFF_DUTY),
                            Condition.prop("duty_type").notEq(DutyType.SLEEPER),
                            Condition.prop("rule_set_id").eq(ruleSetId))
                    .orderBy( "timestamp DESC").first();
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same matching rules as isDuplicateEvent, but returns the rows and also drops any
     * row whose record_status equals the argument's. An argument already stored is therefore
     * excluded from its own results.
     */
    public static List<ELEventFinal> findMatchingEvents(ELEventFinal elef, boolean within_one_second) {
        if (within_one_second) {
            try {
                return Select.from(ELEventFinal.class)
                        .where(Condition.prop("timestamp").gt(elef.getTimestamp() - 1),
                                Condition.prop("timestamp").lt(elef.getTimestamp() + 1000),
                                Condition.prop("event_type").eq(elef.eventType),
                                Condition.prop("record_status").notEq(elef.recordStatus)).list();
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        } else {
            // Each case returns inside its try, so no case falls through to the next, and a SQL
            // failure yields an empty list.
            switch (elef.eventType) {
                case 1:
                    try {
                        return Select.from(ELEventFinal.class)
                                .where(Condition.prop("driver_server_id").eq(elef.getDriverServerId()),
                                        Condition.prop("server_id").eq(elef.getServerId()),
                                        Condition.prop("transaction_id").eq(elef.getTransactionId()),
                                        Condition.prop("event_type").eq(elef.eventType),
                                        Condition.prop("record_status").notEq(elef.recordStatus)).list();
                    } catch (SQLException e) {
                        return new ArrayList<>();
                    }
                default:
                    try {
                        return Select.from(ELEventFinal.class)
                                .where(Condition.prop("driver_server_id").eq(elef.getDriverServerId()),
                                        Condition.prop("server_id").eq(elef.getServerId()),
                                        Condition.prop("event_type").eq(elef.eventType),
                                        Condition.prop("record_status").notEq(elef.recordStatus)).list();
                    } catch (SQLException e) {
                        return new ArrayList<>();
                    }
            }
        }

    }
}
