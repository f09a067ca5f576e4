/*
 * Keeps outgoing socket requests in a persistent queue of QueuedRequest records and decides which
 * one may be sent next. enqueue serializes a request into a record keyed by its fingerprint, and
 * dequeue fetches the next record due for the start or end driver. dequeue then runs it through
 * throttling, logout, session, obsolescence, missing-id and ordering checks, each of which may
 * delete or defer the record and move on to the next one through popRecursive. Lookups and updates
 * that read and then change records take the engine lock, while lastGetApkDischarge is shared
 * state that dequeue reads and writes without it.
 */
package com.valnovo.mobileclient.storeforward;

import android.database.SQLException;
import android.util.Log;

import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.DateUtils;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.AbstractEventDuty;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.DeleteSfRequestsTask;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An enum with one INSTANCE, so every synchronized(this) block in this class locks the same object
 * for all callers in the process.
 */
public enum StoreForwardEngine implements StoreForwardQueue {
    INSTANCE;

    /**
     * Wall-clock time in ms when a getapk request was last let through dequeue. It starts at 0, so
     * the first one always passes the 30-minute throttle.
     */
    private long lastGetApkDischarge = 0L;
    private final String TAG = StoreForwardEngine.class.getName();

    /**
     * Runs clear when INSTANCE is first initialised, so the listed function records are handed for
     * deletion before any queue call is served.
     */
    StoreForwardEngine() {
        clear();
    }

    /**
     * Pushes back the discharge time of the record matching the request's fingerprint and returns
     * true if one was found. Recurring calls are deleted instead of deferred, and the result of
     * deleteWithReason is returned. With atLeast the delay is added to the record's stored
     * discharge time, otherwise to now. For example, with atLeast false, now = 1,000,000 and
     * timeAfter = 10000, the new discharge time is 1,010,000. timeAfter is unboxed, so it must not
     * be null.
     */
    @Override
    public boolean tryDefer(SocketRequest request, Long timeAfter, boolean atLeast) {
        if (request == null) {
            Log.w(TAG, "SocketRequest to update not found");
            return false;
        }

        Log.d(TAG, "Looking for the request by fingerprint: " + request.getFingerprint());

        if (isRecurring(request)) {
            Log.i(TAG, "Deferring call " + request.getFunctionName() + " makes no sense, deleting instead");
            return deleteWithReason(request, "deferring not rational");
        } else {
            synchronized (this) {
                // Lookup and update happen inside the lock, so a concurrent dequeue or delete
                // cannot see the record between the two steps.
                List<QueuedRequest> queuedRequests = findByFingerprint(request.getFingerprint());

                if (!ClientUtils.isEmpty(queuedRequests)) {
                    if (queuedRequests.size() > 1) {
                        Log.w(TAG, "More than one record with fingerprint " + request.getFingerprint() + " found: " + queuedRequests);
                    }
                    // Only the first record is deferred, further duplicates are removed
                    boolean deleted = false;
                    // The first record in the list is rescheduled. Each later one with the same
                    // fingerprint is deleted by id, because the flag is set once the first one has
                    // been handled.
                    for (QueuedRequest queuedRequest: queuedRequests) {
                        if (deleted) {
                            QueuedRequest.Companion.deleteById(queuedRequest.getId());
                        }
                        else {
                            // On every tenth deferral (counter 10, 20, 30…) the delay is raised to
                            // at least 60015 ms. For example, counter 20 with timeAfter 1000 gives
                            // 60015, while counter 0 never triggers it. The check reads the
                            // counter before incrementDeferCounter is called in the update below.
                            if (queuedRequest.getDeferCounter() != 0 && (queuedRequest.getDeferCounter() % 10) == 0) {
                                timeAfter = Math.max(timeAfter, 60015L);
                            }

                            QueuedRequest.Companion.updateDischargeAfter(
                                    (atLeast ? queuedRequest.getDischargeAfterTimestamp() : System.currentTimeMillis()) + timeAfter,
                                    queuedRequest.incrementDeferCounter(),
                                    queuedRequest.getFingerprint());
                            deleted = true;
                        }
                    }
                    return true;
                } else {
                    Log.w(TAG, "Record to update not found");
                }
            }
            return false;
        }
    }

    /**
     * Same as tryDefer with atLeast set, so the delay is counted from the record's existing
     * discharge time rather than from now.
     */
    @Override
    public boolean deferUntil(SocketRequest request, Long timeAfter) {
        return tryDefer(request, timeAfter, true);
    }

    /**
     * Deletes every record sharing the request's fingerprint and writes one connectivity log line
     * per record with the reason. Returns false when the request is null or nothing matches.
     */
    @Override
    public boolean deleteWithReason(SocketRequest request, String reason) {
        if (request == null) {
            Log.w(TAG, "Cannot delete socket request with reason: " + reason);
            return false;
        }
        synchronized (this) {
            List<QueuedRequest> queuedRequests = findByFingerprint(request.getFingerprint());
            if (!ClientUtils.isEmpty(queuedRequests)) {
                for (QueuedRequest queuedRequest: queuedRequests) {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Record deleted: (" + reason + ") " + queuedRequest);
                }
                QueuedRequest.Companion.deleteRequests(queuedRequests);
                return true;
            } else {
                Log.w(TAG, "Record to delete not found, fingerprint " + request.getFingerprint());
            }
        }
        return false;
    }

    /**
     * A SQLException becomes an empty list, so callers treat a failed query exactly like "no
     * record found".
     */
    private List<QueuedRequest> findByFingerprint(String fingerprint) {
        try {
            return QueuedRequest.Companion.findByFingerprint(fingerprint);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Same swallowing rule as findByFingerprint. enqueue and purgeRecurring use it to find records
     * of one function for one driver id.
     */
    private List<QueuedRequest> findByFunctionAndDriver(String functionName, Long driverId) {
        try {
            return QueuedRequest.Companion.findByFunctionAndDriver(functionName, driverId);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Calls that are re-issued periodically. Only one of each is kept per driver (see enqueue);
     * they are deleted rather than deferred, and purged in clearForSession.
     */
    private final List<String> RECURRING_CALLS = Collections.unmodifiableList(Arrays.asList(
            "GPS.ANDROID_GETMESSAGES",
            "!N",
            "GPS.ANDROID_GETINCABINFEEDBACK",
            "GPS.ANDROID_GETMILESTODAY",
            "GPS.android_getdistances",
            "GPS.android_insertsessioninfo"
    ));

    /**
     * Exact, case-sensitive match against RECURRING_CALLS.
     */
    boolean isRecurring(SocketRequest request) {
        return RECURRING_CALLS.contains(request.getFunctionName());
    }

    /**
     * Exact, case-sensitive comparison with the lowercase name, whereas dequeue's throttle check
     * ignores case.
     */
    boolean isGetApk(SocketRequest request) {
        String functionName = request.getFunctionName();
        List<String> getApkStrings = Collections.singletonList("gps.androidgetapk");
        return getApkStrings.contains(functionName);
    }

    /**
     * Tells dequeue to hold a request back so earlier calls go first. A GPS log insert is held
     * when countByFunction finds a record of the same function for the end key at the request's
     * timestamp. Both transfer calls are delegated to isTransferOrdered. A null request or any
     * other function gives false.
     */
    private boolean hasPendingTransfer(SocketRequest request) {
        if (request == null) {
            return false;
        }
        switch (request.getFunctionName()) {
            case "gps.android_insertgpslog":
                return QueuedRequest.Companion.countByFunction(request.getFunctionName(),
                        CoreAccessor.getEndKey(),
                        request.getTimestamp()) > 0;
            case "GPS.ANDROID_HOSINITIATETRANSFER":
            case "GPS.ANDROID_HOSCOMPLETETRANSFER":
                return isTransferOrdered(request);
            default:
                return false;
        }
    }

    /**
     * Fills ids that transfer calls need before sending. For initiate transfer, a non-numeric
     * HOS_ID_DATA2 or one that is missing and can't be recovered causes a 10 s deferral. In that
     * case the method returns whatever popRecursive yields, which is a different, already fully
     * checked request. Complete transfer never defers; it only tries to fill TRANSACTION_ID.
     * Returns null for a null request or a null function name.
     */
    private SocketRequest prepareRequest(SocketRequest socketRequest) {
        if (socketRequest != null && socketRequest.getFunctionName() != null) {
            switch (socketRequest.getFunctionName()) {
                case "GPS.ANDROID_HOSINITIATETRANSFER":
                    Log.d(TAG, "popSocketRequest: TRANSFER_TO_CODRIVER - checking missing logId");
                    ELEventFinal logEntry = socketRequest.getSugarData(ELEventFinal.class);
                    long hosIdData2;
                    try {
                        hosIdData2 = Long.parseLong(socketRequest.getArgumentByNameNotNull("HOS_ID_DATA2"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "popSocketRequest: TRANSFER_TO_CODRIVER - problem with getting serverSideId deffering", e);
                        tryDefer(socketRequest, 10000L, false);
                        return popRecursive();
                    }
                    // A value of 0 or below counts as missing. The replacement comes from the
                    // attached log entry's server id, and the request is deferred when that is
                    // also 0 or below.
                    if (hosIdData2 <= 0) {
                        if (logEntry == null || logEntry.getServerId() <= 0) {
                            Log.e(TAG, "popSocketRequest: TRANSFER_TO_CODRIVER - don't have serverSideId deffering ");
                            tryDefer(socketRequest, 10000L, false);
                            return popRecursive();
                        } else {
                            Log.e(TAG, "popSocketRequest: TRANSFER_TO_CODRIVER - found serverSideId: " + logEntry.getServerId());
                            socketRequest.addArgument(Long.valueOf(logEntry.getServerId()), "HOS_ID_DATA2");
                        }
                    }
                    break;
                case "GPS.ANDROID_HOSCOMPLETETRANSFER":
                    Log.d(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER - checking missing transactionId ");
                    logEntry = socketRequest.getSugarData(ELEventFinal.class);
                    Long transactionId = 0L;
                    try {
                        transactionId = Long.parseLong(socketRequest.getArgumentByNameNotNull("TRANSACTION_ID"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER - problem with getting transactionId ", e);
                    }
                    // A parse failure leaves transactionId at 0 and so lands here too. The
                    // argument is replaced only when the log entry has a nonzero transaction id;
                    // otherwise the request is sent as it is.
                    if (transactionId == null || transactionId == 0L) {
                        Log.e(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER - transaction id not found looking for proper one...");
                        if (logEntry != null && logEntry.getTransactionId() != 0L) {
                            Log.e(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER - found proper transactionId: " + logEntry.getTransactionId());
                            socketRequest.addArgument(Long.valueOf(logEntry.getTransactionId()), "TRANSACTION_ID");
                        }
                    }
                    break;
            }
        } else {
            return null;
        }

        return socketRequest;
    }

    /**
     * Returns true if any initiate or complete transfer record is counted at this request's
     * timestamp, for either the driver or the co-driver of the attached log entry. An id that
     * can't be read stays 0 and is still queried, so a failure to read the entry does not skip the
     * check.
     */
    private boolean isTransferOrdered(SocketRequest socketRequest) {
        Log.d(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER checking order of calls ");
        Long secondDriverId = 0L;
        Long driverId = 0L;
        try {
            final ELEventFinal elef = socketRequest.getSugarData(ELEventFinal.class);
            final Driver codriver = elef.getCoDriver();
            final Driver driver = elef.getDriver();
            if (codriver != null && codriver.getId() != null) {
                secondDriverId = codriver.getId();
            }
            if (driver != null && driver.getId() != null) {
                driverId = driver.getId();
            }
        } catch (Exception e) {
            Log.e(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER - problem with getting driverId ", e);
        }
        Log.d(TAG, "popSocketRequest: ACCEPT_REJECT_TRANSFER checking order of calls " + driverId + ", " + secondDriverId);

        boolean hasPendingInitTransfer = QueuedRequest.Companion.countByFunction("GPS.ANDROID_HOSINITIATETRANSFER", driverId,
                socketRequest.getTimestamp()) > 0;
        boolean hasPendingInitTransfer2 = QueuedRequest.Companion.countByFunction("GPS.ANDROID_HOSINITIATETRANSFER", secondDriverId,
                socketRequest.getTimestamp()) > 0;
        boolean hasPendingComplTransfer = QueuedRequest.Companion.countByFunction("GPS.ANDROID_HOSCOMPLETETRANSFER", driverId,
                socketRequest.getTimestamp()) > 0;
        boolean hasPendingComplTransfer2 = QueuedRequest.Companion.countByFunction("GPS.ANDROID_HOSCOMPLETETRANSFER", secondDriverId,
                socketRequest.getTimestamp()) > 0;

        return hasPendingInitTransfer || hasPendingInitTransfer2 || hasPendingComplTransfer || hasPendingComplTransfer2;
    }

    /**
     * For ELD log downloads, holds the download while any transfer call is queued, but only when
     * none of the listed HOS login stages is pending. During those login stages the download
     * passes. For stop downloads, holds it while any listed dispatch update is queued. Every other
     * function returns false.
     */
    private boolean hasDependentInserts(SocketRequest socketRequest) {
        if (socketRequest == null) {
            return false;
        }
        switch (socketRequest.getFunctionName()) {
            case "GPS.ANDROID_DOWNLOADELDLOGS":
            case "GPS.ANDROID_DOWNLOADELDLOGSHIST":
                return QueuedRequest.Companion.existsForAnyFunction("GPS.ANDROID_HOSCOMPLETETRANSFER",
                        "GPS.ANDROID_HOSINITIATETRANSFER")
                        && !DriverSession2.getLoginController(socketRequest.getDriver()).isAnyStagePending(
                        LoginController.Stage.HOS_LOGS,
                        LoginController.Stage.HOS_LOGS_CHECK,
                        LoginController.Stage.HOS_LOGS_GENERATE_FAKE,
                        LoginController.Stage.HOS_LOGS_HISTORY);
            case "GPS.ANDROID_GETALLUNASSIGNEDSTOPS":
            case "GPS.ANDROID_GETSTOPS":
                return QueuedRequest.Companion.existsForFunctions(
                        "GPS.ANDROID_JOB_RELEASE",
                        "GPS.ANDROID_STOP_ACCEPTED",
                        "GPS.ANDROID_STOP_DECLINED",
                        "GPS.ANDROID_STOP_VIEWED",
                        "GPS.ANDROID_STOP_COMPLETE",
                        "GPS.ANDROID_STOP_NAVIGATE",
                        "GPS.ANDROID_STOP_TRANSMITTED",
                        "GPS.ANDROID_REQUESTJOB",
                        "GPS.ANDROID_REQUESTMANIFEST",
                        "GPS.ANDROID_CHECKIN",
                        "GPS.ANDROID_CHECKOUT");
        }
        return false;
    }

    /**
     * Runs the id checks in a fixed order and returns true at the first argument still missing. A
     * check that finds a usable id rewrites the argument in the request in place. An exception
     * thrown here, outside checkMissing's own catch, is logged and treated as nothing missing.
     */
    private boolean haveMissingData(SocketRequest request) {
        if (request == null) return false;

        try {
            // lowerBound 1 means ids from 1 up are accepted. -1000 is the one value below that
            // which is also accepted as it stands. If the attached entry has no server id,
            // fillHosServerId may take one from an ancestor.
            if (checkMissing("HOS_ID_DATA", ELEventFinal.class, 1L, -1000L, request, r -> getHosServerId(r), r -> fillHosServerId(r))) return true;
            // The same check on HOS_ID_DATA2, except the entry is read through getSugarData2, the
            // request's second attached object.
            if (checkMissingSecond("HOS_ID_DATA2", ELEventFinal.class, 1L, -1000L, request, r -> getHosServerId2(r), r -> fillHosServerId2(r))) return true;
            // With no update checker these checks use isNotRequired, so an id still below the
            // bound on the attached item is reported missing with no attempt to fill it.
            if (checkMissing("FUEL_LOG_SERVER_ID", FuelLogEntry.class, 1L, -1L, request, FuelLogEntry::getServerId)) return true;
            if (checkMissing("SHIPMENT_SERVER_ID", Shipment.class, 1L, -1L, request, Shipment::getServerId)) return true;
            if (checkMissing("TRANSACTION_ID", ELEventFinal.class, 1L, null, request, AbstractEventDuty::getTransactionId)) return true;
            // lowerBound 0 here, so a SEQUENCE_ID of 0 is accepted. No upper sentinel is allowed.
            if (checkMissing("SEQUENCE_ID", ELEventFinal.class, 0L, null, request, r -> getSequenceId(r), r -> fillSequenceId(r))) return true;
            if (checkMissing("STOP_ID", StopEvent.class, 1L, null, request, StopEvent::getStopId)) return true;
            if (checkMissing("JOB_ID", StopEvent.class, 1L, null, request, StopEvent::getJobId)) return true;
            if (checkMissing("ROUTE_ID", Route.class, 1L, null, request, Route::getRouteId)) return true;

            if (checkMissing("TARGET_TRANSFER_ID", ELEventFinal.class, 1L, null, request,
                    AbstractEventDM::getTargetMissingTransferId, AbstractEventDM::fillTransferIdFromTarget))
                return true;

            if (checkMissing("TRAILER_LOG_ID", Car.class, 1L, null, request,
                    request1 -> getTrailerLogId(request1), (request1, allowedClass) -> findTrailerCar(request1, allowedClass)))
                return true;
        }
        catch (Exception exc) {
            Log.e(TAG, "haveMissingData: exception occurred", exc);
        }

        return false;
    }

    /**
     * Always false, so the default update checker never recovers a value and the argument is
     * simply reported missing.
     */
    private static boolean isNotRequired(Object item) {
        return false;
    }

    private static long getHosServerId(ELEventFinal item) {
        return item.getServerId();
    }

    private static boolean fillHosServerId(ELEventFinal item) {
        return item.fillServerIdFromAncestor();
    }

    /**
     * Always false, like isNotRequired. It is the default checker for the overload that takes a
     * custom data source.
     */
    private static boolean isNotRequiredSecond(Object item) {
        return false;
    }

    private static long getHosServerId2(ELEventFinal item) {
        return item.getServerId();
    }

    private static boolean fillHosServerId2(ELEventFinal item) {
        return item.fillServerIdFromAncestor();
    }

    private static long getSequenceId(ELEventFinal item) {
        return item.getSequenceId();
    }

    private static boolean fillSequenceId(ELEventFinal item) {
        return item.fillSequenceIdIfPossible();
    }

    /**
     * A trailer log id that isn't numeric throws NumberFormatException. checkMissing catches it,
     * reports it and counts the argument as missing.
     */
    private static long getTrailerLogId(Car item) {
        return Long.parseLong(item.getTrailerLogId());
    }

    /**
     * Used as the data source for TRAILER_LOG_ID. It returns the first car whose name equals the
     * request's data2 string, or null, which checkMissing treats as nothing to check.
     */
    private static Car findTrailerCar(SocketRequest item, Class<Car> allowedClass) {
        List<Car> cars = Car.getAllByName((String)item.getData2());
        if (ClientUtils.isNotEmpty(cars)) {
            return cars.get(0);
        }

        return null;
    }

    private <T> boolean checkMissing(String tag, Class<T> allowedClass, long lowerBound, Long upperBound, SocketRequest request, ValueGetter<T> vg, SugarDataSource<T> ds) {
        return checkMissing(tag, allowedClass, lowerBound, upperBound, request, vg, ds, item -> isNotRequiredSecond(item));
    }

    private <T> boolean checkMissing(String tag, Class<T> allowedClass, long lowerBound, Long upperBound, SocketRequest request, ValueGetter<T> vg) {
        return checkMissing(tag, allowedClass, lowerBound, upperBound, request, vg, SocketRequest::getSugarData, item -> isNotRequired(item));
    }

    private <T> boolean checkMissing(String tag, Class<T> allowedClass, long lowerBound, Long upperBound, SocketRequest request, ValueGetter<T> vg, UpdateChecker<T> uc) {
        return checkMissing(tag, allowedClass, lowerBound, upperBound, request, vg, SocketRequest::getSugarData, uc);
    }

    private <T> boolean checkMissingSecond(String tag, Class<T> allowedClass, long lowerBound, Long upperBound, SocketRequest request, ValueGetter<T> vg, UpdateChecker<T> uc) {
        return checkMissing(tag, allowedClass, lowerBound, upperBound, request, vg, SocketRequest::getSugarData2, uc);
    }

    /**
     * Decides whether one id argument is missing. A blank argument, an id at or above lowerBound,
     * or an id equal to upperBound means not missing. Otherwise the attached item is read: a valid
     * id from it replaces the argument, and an invalid one is either filled through uc or reported
     * missing. For example, with HOS_ID_DATA "-5", bounds 1 and -1000, and an item server id of
     * 4321, the argument becomes 4321 and the result is false. A null item also gives false.
     */
    private <T> boolean checkMissing(String tag, Class<T> allowedClass, long lowerBound, Long upperBound, SocketRequest request, ValueGetter<T> vg, SugarDataSource<T> ds, UpdateChecker<T> uc) {
        try {
            String idStr = request.getArgumentByNameNullable(tag);
            if (ClientUtils.isNotBlank(idStr)) {
                long id = Long.parseLong(idStr);
                if (id >= lowerBound || (upperBound != null && id == upperBound)) return false;

                T item = ds.getSugarData(request, allowedClass);
                if (item != null) {
                    long correctId = vg.getValue(item);
                    if (correctId < lowerBound) {
                        // The value is read again after uc succeeds, because filling can change
                        // the item and the new id is what gets written into the request.
                        if (uc.isUpdate(item)) {
                            Log.i(TAG, "Request updated with found " + tag + " in ancestor: " + request.getFunctionName());
                            request.replaceArgumentByName(tag, vg.getValue(item));
                            return false;
                        }

                        Log.i(TAG, "We have missing " + tag + " data in: " + request.getFunctionName());
                        return true;
                    } else {
                        Log.i(TAG, "Request updated with found " + tag + ": " + request.getFunctionName());
                        request.replaceArgumentByName(tag, correctId);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "We have missing " + tag + " data in: " + request.getFunctionName() + " (exception)", e);
            ErrorReporter.report(e);
            return true;
        }

        return false;
    }

    /**
     * Supplies the object whose id is checked, either from one of the request's attached data
     * slots or from a custom lookup such as findTrailerCar.
     */
    private interface SugarDataSource<T> {
        public T getSugarData(SocketRequest request, Class<T> allowedClass);
    }

    /**
     * Tries to fill a missing id on the item and returns whether it succeeded. checkMissing
     * re-reads the value only on true.
     */
    private interface UpdateChecker<T> {
        public boolean isUpdate(T item);
    }

    /**
     * Reads the id from the item as a long, which checkMissing compares against the bounds.
     */
    interface ValueGetter<T> {
        long getValue(T object);
    }

    /**
     * Marks the stored records matching this request's fingerprint as delivered offline; they stay
     * queued to be sent later. Duplicates are logged but marked together.
     */
    @Override
    public void enqueue(SocketRequest request) {
        // Runs without taking the engine lock, unlike tryDefer and deleteWithReason. A null
        // request fails at getFingerprint.
        List<QueuedRequest> queuedRequests = findByFingerprint(request.getFingerprint());

        if (ClientUtils.isEmpty(queuedRequests)) {
            Log.w(TAG, "Record to update not found");
        } else {
            if (queuedRequests.size() > 1) {
                Log.w(TAG, "More than one record with fingerprint " + request.getFingerprint() + " found: " + queuedRequests);
            }
            // All matching records go to removeRequests together, including any duplicates.
            QueuedRequest.Companion.removeRequests(queuedRequests);
        }
    }

    @Override
    public void clear() {
        // Passes these function names to DeleteSfRequestsTask.startDelete. Because the constructor
        // calls this method, the handoff happens once per process when the enum is first
        // initialised.
        new DeleteSfRequestsTask().startDelete(
                "androidlogin",
                "GPS.ANDROID_DOWNLOADHOSLOGS",
                "GPS.ANDROID_DOWNLOADHOSEVENTLOGS",
                "REQUESTECUDATA",
                "GPS.ANDROID_LOGOUT",
                "GPS.fw_setvehicle",
                "GPS.ANDROID_INSERTGPSSERVICESTATUS",
                "GPS.android_inserteldmalfunction"
        );
    }

    /**
     * Stores a new record and returns true, or returns false without storing. Recurring and getapk
     * calls are refused when any record of that function already exists for endDriverId. Any call
     * is refused when its fingerprint is already queued. The record carries terminalId, the
     * base64-serialized request, its fingerprint, priority, function name, endDriverId and whether
     * it has LOGOUT_CONTEXT.
     */
    @Override
    public boolean enqueue(SocketRequest request, Long terminalId, Long endDriverId) {
        if (isRecurring(request) || isGetApk(request)) {
            if (ClientUtils.isNotEmpty(findByFunctionAndDriver(request.getFunctionName(), endDriverId))) {
                Log.i(TAG, "Call for function " + request.getFunctionName() + " already exists, not storing another");
                return false;
            }
        }
        Log.i(TAG, "Storing request: " + request.getFunctionName() + " with fingerprint: " + request.getFingerprint());

        List<QueuedRequest> queuedRequests = findByFingerprint(request.getFingerprint());

        if (ClientUtils.isNotEmpty(queuedRequests)) {
            Log.w(TAG, "Request with given fingerprint already exists: " + queuedRequests);
            return false;
        }

        final QueuedRequest qr = new QueuedRequest(terminalId, request.serializeToBase64(),
                request.getFingerprint(), request.getCallPriority(),
                 request.getFunctionName(),
                endDriverId,
                request.haveOperationContext("LOGOUT_CONTEXT"));
        qr.refresh();
        Log.i(TAG, "Record saved: " + qr);

        return true;
    }

    /**
     * Returns right away. Purging runs on a new thread without the engine lock, so records may
     * still exist for a short time after this call.
     */
    @Override
    public void clearForSession(Long terminalId) {
        final StoreForwardEngine engine = this;
        new Thread(() -> engine.purgeRecurring(terminalId)).start();
    }

    /**
     * Deletes every record of each recurring function found for terminalId, logs each one to the
     * connectivity logger and then logs the total count.
     */
    private void purgeRecurring(Long terminalId) {
        int purged = 0;
        for (String function: RECURRING_CALLS) {
            List<QueuedRequest> requests = findByFunctionAndDriver(function, terminalId);
            for (QueuedRequest request: requests) {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("purged recurring call " + request);
                request.delete();
                ++purged;
            }
        }
        Log.i(TAG, "Purged " + purged + "  recurring calls before pausing");
    }

    private void flushPending() {

    }

    /**
     * Returns the next request that may be sent, or null. After popRequest, it checks the getapk
     * throttle, logout, a session rule chosen by function name, obsolescence, missing ids,
     * transfer order and dependent inserts. Each rejection deletes or defers the record and
     * returns the result of popRecursive, so one call may walk through several records.
     */
    @Override
    public SocketRequest dequeue() {
        SocketRequest request = popRequest();

        if (request == null) {
            return null;
        }
        // At most one getapk is allowed per 1,800,000 ms (30 minutes). For example, with the last
        // one at 0, a request at 1,000,000 is deferred by 60 s, while one at 1,900,000 passes and
        // stamps 1,900,000. The stamp is set before the later checks, which can still drop this
        // request.
        if ("gps.androidgetapk".equalsIgnoreCase(request.getFunctionName())) {
            if ((System.currentTimeMillis() - lastGetApkDischarge) < 1800000L) {
                tryDefer(request, 60000L, false);
                return popRecursive();
            } else {
                lastGetApkDischarge = System.currentTimeMillis();
            }
        }

        final LoginController loginController = DriverSession2.getLoginController(request.getDriverId());
        final ExitController exitController =  DriverSession2.getExitController(request.getDriverId());
        // Requests marked as not to run after logout are deleted while the driver's exit
        // controller reports a pending logout. Both controllers must exist for this rule to apply.
        if (request.shoudntBeCalledAfterLogout() &&
                loginController != null && exitController != null && exitController.isLogoutPending()) {
            deleteWithReason(request, "called after logout");
            return popRecursive();
        }

        final String requestSessionId = request.getArgumentByNameNotNull("SESSION_ID");
        final String currentSessionId = CoreAccessor.getCurrentId();
        final String backupSessionId = DriverSession2.getPresentedSessionId();

        // Marks the request as belonging to the driver under the start key, or to the presented
        // driver.
        final boolean isDrivingCall = CoreAccessor.getStartKey() != null &&
                request.getDriverId() == CoreAccessor.getStartKey();

        final boolean isCurrentCall = DriverSession2.getPresentedDriverId() != null &&
                request.getDriverId() == DriverSession2.getPresentedDriverId();

        // Two candidate sessions are tracked: current, from CoreAccessor, and backup, the
        // presented session. A session whose id starts with "Local session" is an offline one.
        boolean currentSessionIdInvalid = isInvalidSession(currentSessionId);
        boolean backupSessionIdInvalid = isInvalidSession(backupSessionId);
        final boolean noValidSession = currentSessionIdInvalid && backupSessionIdInvalid;
        final boolean openLocal = !currentSessionIdInvalid && currentSessionId.startsWith("Local session");
        final boolean backupLocal = !backupSessionIdInvalid && backupSessionId.startsWith("Local session");
        final boolean anyLocal = openLocal || backupLocal;
        final boolean forcematch = ClientUtils.isEqualSafe(requestSessionId, currentSessionId) && !isInvalidSession(currentSessionId);
        final boolean backupmatch = ClientUtils.isEqualSafe(requestSessionId, backupSessionId) && !isInvalidSession(backupSessionId);
        // True when the request's session id equals a valid current or backup id, or the request
        // belongs to the driving or presented driver.
        final boolean orphanedUpstream = forcematch || backupmatch || isDrivingCall || isCurrentCall;

        final boolean localSession = requestSessionId != null && requestSessionId.startsWith("Local session");
        // True when the request carries a local session id, or a non-blank invalid one such as "0"
        // or "null".
        final boolean orphanedRequest = localSession || (isInvalidSession(requestSessionId) && ClientUtils.isNotBlank(requestSessionId));

        switch (request.getFunctionName()) {
            case "!N":
                // Kept only when its session id matches the current or backup session and is not
                // local or invalid; otherwise it is deleted.
                if ((!forcematch && !backupmatch) || orphanedRequest) {
                    deleteWithReason(request, "we need current session");
                    request = popRecursive();
                }
                break;
            case "GPS.ANDROID_GETINCABINFEEDBACK":
            case "GPS.ANDROID_GETDRIVERACCESS":
            case "GPS.android_getvehicles":
            case "GPS.ANDROID_GETTRACKINGPROFILE":
            case "GPS.ANDROID_AOBRDPROFILEREQUEST":
            case "GPS.ANDROID_HOSGETSUBTYPES":
            case "GPS.android_reviewmidnights":
            case "GPS.ANDROID_GETHOSSTATUSES":
            case "GPS.ANDROID_GETCANNEDMESSAGES":
            case "GPS.ANDROID_GETFORMS":
            case "GPS.ANDROID_GETALLUNASSIGNEDSTOPS":
            case "GPS.ANDROID_GETSTOPS":
            case "GPS.ANDROID_GETLOGINGEOFENCES":
            case "GPS.ANDROID_GETAOBRDPROFILESRULES":
            case "GPS.ANDROID_DVIR_GETISSUES":
            case "GPS.ANDROID_GETDVIRHISTORY":
            case "GPS.ANDROID_GETDVIRCONFIRMATION":
            case "GPS.ANDROID_DOWNLOADSHIPMENTS":
            case "GPS.ANDROID_GETTRAILERS":
            case "GPS.ANDROID_REVIEWTIMECLOCK":
            case "GPS.ANDROID_GETFUELLOGS":
            case "GPS.ANDROID_DOWNLOADETLDRANSMISION":
            case "GPS.android_getformdatabases":
            case "GPS.ANDROID_DOWNLOADELDLOGS":
            case "GPS.ANDROID_DOWNLOADHOSLOGSUGGEST":
            case "GPS.ANDROID_DOWNLOADUNASSIGNED":
            case "GPS.ANDROID_DOWNLOADELDEVENTLOGS":
            case "GPS.ANDROID_DOWNLOADELDLOGSHIST":
            case "GPS.ANDROID_DOWNLOADCERTIFICATIONS":
            case "GPS.android_getdistances":
            case "android.getsystemmessages":
            case "GPS.ANDROID_GETMILESTODAY":
            case "GPS.android_checkforbeta":
            case "gps.androidgetapk":
                // Setup and download calls pass when some valid session exists and the request is
                // tied to it. A failure to rewrite an orphaned session id is only logged, and the
                // request is still returned. Otherwise the call is deleted as belonging to a
                // switched session.
                if (!noValidSession && orphanedUpstream) {
                    if (orphanedRequest && !ensureSession(request)) {
                        if (anyLocal) {
                            Log.w(TAG, "SessionId cannot be replaced with valid online one, but there is local session");
                        } else {
                            Log.e(TAG, "SessionId cannot be replaced with valid online one, and there is no local session");
                        }
                    }
                    break;
                }
                Log.w(TAG, "Session appears switched and we're repeating setup call, discarding...");
                deleteWithReason(request, "session switched");
                request = popRecursive();
                break;
            case "GPS.fw_setvehicle":
            case "GPS.ANDROID_SETVEHICLEBYVIN":
                // With no valid session, the result becomes null while the record stays queued.
                // Every later check accepts null, so dequeue returns null. With a session, a tied
                // request with no local session is deferred 10 s when its id can't be rewritten.
                if (noValidSession) {
                    Log.d(TAG, "Setting vehicle in a local session, doing nothing");
                    request = null;
                } else if (orphanedUpstream && !anyLocal && !ensureSession(request)) {
                    tryDefer(request, 10000L, false);
                    request = popRecursive();
                }
                break;
            case "GPS.ANDROID_LOGOUT":
                // Logout is never held or deleted by the session rules; the local-session case is
                // only logged.
                if (localSession || noValidSession) {
                    Log.d(TAG, "Logging out from a local session");
                }
                break;
            case "GPS.android_requesteldtransmission":
            case "GPS.ANDROID_INSERTFORM":
            case "GPS.ANDROID_DVIR_INSERTHEADER":
            case "GPS.android_invalidate_special":
            case "GPS.ANDROID_INSERTELDLOGV2":
            case "GPS.ANDROID_INSERTELDLOGV3":
            case "GPS.android_inserteldhosstatus":
            case "GPS.android_inserteldevent":
                // Inserts are deferred only when three things hold together: the request is
                // orphaned or untied while a valid session exists, ensureSession fails, and the
                // request was dispatched offline. In every other case they go out with the id they
                // carry.
                if ((orphanedRequest || (!noValidSession && !orphanedUpstream))
                        && !ensureSession(request) && request.wasDispatchedOffline()) {
                    tryDefer(request, 10000L, false);
                    request = popRecursive();
                }
                break;
            case "androidlogin":
                final String userName = request.getArgumentByNameNotNull("USERNAME");
                // A login is deleted as a duplicate when the username belongs to the start driver
                // and the current session is valid and online. The same applies when it belongs to
                // the held driver and the backup session is valid and online. Otherwise it falls
                // through to the default rule.
                if ((!currentSessionIdInvalid && !currentSessionId.startsWith("Local session") && isStartDriverLogin(userName))
                        || (!backupSessionIdInvalid && !backupSessionId.startsWith("Local session") && isEndDriverLogin(userName))) {
                    deleteWithReason(request, "second androidlogin on logged driver");
                    request = popRecursive();
                    break;
                }
                // otherwise handled like any other call
            default:
                // With no valid session, a request that carries a session id and lacks
                // LOGOUT_CONTEXT makes dequeue return null, and its record is left in place.
                // Otherwise an orphaned or untied request whose session can't be rewritten is
                // deferred 10 s.
                if (noValidSession && ClientUtils.isNotBlank(requestSessionId)
                        && !request.haveOperationContext("LOGOUT_CONTEXT")) {
                    Log.i(TAG, "Session seems to be inactive yet, doing nothing");
                    request = null;
                } else if ((orphanedRequest || (!noValidSession && !orphanedUpstream))
                        && !ensureSession(request)) {
                    Log.i(TAG, "There is no valid session, defer: " + request.getFunctionName());
                    tryDefer(request, 10000L, false);
                    request = popRecursive();
                }
                break;
        }
        // This also applies to a request obtained from popRecursive above, so the post-switch
        // checks run on whichever request is now held.
        if (request != null && request.isObsolete()) {
            deleteWithReason(request, "call is obsolete");
            request = popRecursive();
        }
        // haveMissingData returns false for null, so a null result from the switch reaches the end
        // unchanged.
        if (haveMissingData(request)) {
            tryDefer(request, 10000L, false);
            return popRecursive();
        }

        // May swap in a different request from popRecursive when an initiate transfer has to be
        // deferred.
        request = prepareRequest(request);

        if (hasPendingTransfer(request)) {
            Log.i(TAG, "There are pending that need to be send in chronological order: " + request.getFunctionName());
            // Uses the shortest delay, 1 s, so ordered transfer and GPS log calls are retried soon
            // after the earlier ones drain.
            tryDefer(request, 1000L, false);
            return popRecursive();

        }

        if (hasDependentInserts(request)) {
            Log.i(TAG, "There are pending inserts that download depends on: " + request.getFunctionName());
            tryDefer(request, 10000L, false);
            return popRecursive();
        }

        return request;
    }

    /**
     * Blank, "0" or "null" in any letter case counts as no session. The callers test for this
     * before calling startsWith on the same id.
     */
    private boolean isInvalidSession(final String sessionId) {
        return ClientUtils.isBlank(sessionId) || sessionId.equals("0") || sessionId.equalsIgnoreCase("null");
    }

    /**
     * Re-enters dequeue for the next record. Each caller deletes or defers the current record
     * first. Every skipped record adds stack depth, and if the stack overflows the error is caught
     * here and null is returned.
     */
    private SocketRequest popRecursive() {
        try {
            Log.i(TAG, "Recursive pop");
            return dequeue();
        }
        catch (StackOverflowError e) {
            Log.w(TAG, "There was to many recursive pops, we need to break loop");
        }

        return null;
    }

    /**
     * A request with a blank SESSION_ID needs no rewrite and passes. Otherwise SESSION_ID is
     * replaced with the id from resolveSessionId, and false means no usable online id was found.
     */
    private boolean ensureSession(SocketRequest socketRequest) {
        if (ClientUtils.isBlank(socketRequest.getArgumentByNameNotNull("SESSION_ID"))) {
            // no session, ok
            return true;
        } else {
            String sessionId = resolveSessionId(socketRequest);
            if (ClientUtils.isNotBlank(sessionId)) {
                Log.d(TAG, "Replacing session id on call " + socketRequest.getFunctionName() + " to: " + sessionId);
                socketRequest.replaceArgumentByName("SESSION_ID", sessionId);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Picks the replacement session in priority order. First comes the request driver's own online
     * session, then the online session of the driver named in a local id. After that come the
     * current session and then the backup session, each used only if it is online and the request
     * may use another driver or has driver id 0. A blank result makes ensureSession return false.
     */
    private String resolveSessionId(SocketRequest socketRequest) {
        String requestSessionId = socketRequest.getArgumentByNameNotNull("SESSION_ID");
        String driverSessionId = getDriverSessionId(socketRequest);
        String localSessionId = resolveLocalSessionId(requestSessionId);
        String currentSessionId = CoreAccessor.getCurrentId();
        String backupSessionId = DriverSession2.getPresentedSessionId();

        // Driver id 0 is treated like the request's explicit flag for using another driver's
        // session.
        final boolean canUseAnotherDriver = socketRequest.getCouldUseAnotherDriver() || socketRequest.getDriverId() == 0;

        if (ClientUtils.isNotBlank(driverSessionId)) {
            requestSessionId = driverSessionId;
        } else if (ClientUtils.isNotBlank(localSessionId)) {
            requestSessionId = localSessionId;
        } else if (!isInvalidSession(currentSessionId) && !currentSessionId.startsWith("Local session") && canUseAnotherDriver) {
            requestSessionId = currentSessionId;
        } else if (!isInvalidSession(backupSessionId) && !backupSessionId.startsWith("Local session") && canUseAnotherDriver) {
            requestSessionId = backupSessionId;
        } else {
            requestSessionId = "";
        }

        // a local session id is never returned, null marks it as unresolved
        return ClientUtils.isNotBlank(requestSessionId) && requestSessionId.startsWith("Local session") ? null : requestSessionId;
    }

    /**
     * Returns the driver's session only when it is valid and online. Otherwise it returns "",
     * which resolveSessionId treats as not found.
     */
    private String getDriverSessionId(SocketRequest socketRequest) {
        String sessionId = DriverSession2.getSessionIdByDriverId(socketRequest.getDriverId());
        if (isInvalidSession(sessionId) || sessionId.startsWith("Local session")) {
            sessionId = "";
        }

        return sessionId;
    }

    private String resolveLocalSessionId(String requestSessionId) {
        // a local session id carries the driver id after the first '#'
        if (isInvalidSession(requestSessionId)) {
            return "";
        }
        String localSessionId = "";
        // For example, "Local session#42" splits so that token 1 is "42", and driver 42's session
        // is returned if it is valid and online. A negative or non-numeric id, or a missing '#',
        // gives "". Parse errors are swallowed.
        if (requestSessionId.startsWith("Local session")) {
            String[] tokens = requestSessionId.split("#");
            if (tokens.length > 1) {
                try {
                    long driverId = Long.parseLong(tokens[1]);
                    if (driverId >= 0) {
                        String sessionId = DriverSession2.getSessionIdByDriverId(driverId);
                        if (!isInvalidSession(sessionId) && !sessionId.startsWith("Local session")) {
                            localSessionId = sessionId;
                        }
                    }
                } catch (Exception ignored) { }
            }
        }

        return localSessionId;
    }

    /**
     * True when the username equals the login of the driver held in DriverSession2. androidlogin
     * pairs this check with the backup session.
     */
    private boolean isEndDriverLogin(String username) {
        Driver driver = DriverSession2.getHeldDriver();
        return driver != null && driver.getLogin().equals(username);
    }

    /**
     * The start terminal is cast to Driver and its login compared. androidlogin pairs this check
     * with the current session.
     */
    private boolean isStartDriverLogin(String username) {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        return driver != null && driver.getLogin().equals(username);
    }

    /**
     * Under the lock, asks for the next record for the start and end driver ids at the current
     * time and deserializes it. A failed deserialization returns null, so dequeue returns null. A
     * record whose function name is null makes this throw IllegalArgumentException.
     */
    private SocketRequest popRequest() {
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            flushPending();
            QueuedRequest request = QueuedRequest.Companion.findNextRequest(getStartDriverId(), getEndDriverId(),
                    currentTime);
            if (request == null) {
                return null;
            }
            Log.d(TAG, "Popping socket from " + DateUtils.formatTimestamp(request.getCreateTimestamp())
                            + " / discharge: " + DateUtils.formatTimestamp(request.getDischargeAfterTimestampOrZero()));

            SocketRequest socketRequest = SocketRequest.getSocketRequest(request);
            if (socketRequest == null) {
                return null;
            } else if (socketRequest.getFunctionName() == null) {
                throw new IllegalArgumentException("Request null or function name null");
            }

            return socketRequest;
        }
    }

    /**
     * The presented driver id is used only when the presented session id is non-blank and the id
     * is nonzero; otherwise it is 0.
     */
    private Long getEndDriverId() {
        String endSessionId = DriverSession2.getPresentedSessionId();
        Long endDriverId = DriverSession2.getPresentedDriverId();
        if (ClientUtils.isNotBlank(endSessionId) && ClientUtils.isNotZero(endDriverId)) {
            return endDriverId;
        }
        return 0L;
    }

    /**
     * When a current session id exists but the start key is null, the driving driver id from
     * DriverSessionHolder is used instead. For example, session "abc" with a null key and holder
     * id 7 gives 7. A blank session or a zero id gives 0.
     */
    private Long getStartDriverId() {
        String startSessionId = CoreAccessor.getCurrentId();
        Long startDriverId = CoreAccessor.getStartKey();
        if (startSessionId != null && startDriverId == null) {
            startDriverId = DriverSessionHolder.INSTANCE.getDrivingDriverId();
        }
        if (ClientUtils.isNotBlank(startSessionId) && ClientUtils.isNotZero(startDriverId)) {
            return startDriverId;
        }
        return 0L;
    }

}
