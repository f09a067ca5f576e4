/*
 * Shows the current driver's duty-status event logs as per-day groups in a RecyclerView and turns
 * row actions from ManageLogsAdapter2 into saved record changes, server requests and reloads.
 * RefreshTask reads events, alternatives, paired events, shipments and unassigned events on a pool
 * thread. On the main thread it stores them in the fragment's fields and calls bindEvents.
 * bindEvents splits them into day groups with buildEventMaps and buildUnassignedEventMaps and
 * hands those to the adapter. The refreshTask field allows only one load at a time; it is cleared
 * when a load finishes and cancelled in onPause. The nested Recap fragment shows a summary list
 * once the active log engine has finished its first load.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.adapter.ManageLogsAdapter2;
import com.valnovo.mobileclient.adapter.SummaryRecapAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.VinValidator;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.fragment.dialog.VinFromDriverDialog;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.logs.AbstractEventCertification;
import com.valnovo.mobileclient.logs.AbstractEventDuty;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.DriverEventReplacer;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.logs.EventLogUploader;
import com.valnovo.mobileclient.logs.IgnitionAssumptionManager;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;
import com.valnovo.mobileclient.view.EmptyView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the suggestion and log-event listener for its own adapter and reports HOS_LOGS as its
 * login stage; the list fields survive configuration changes because the instance is retained.
 */
public class RecyclerBaseFragment extends BaseFragment implements ManageLogsAdapter2.SuggestionListener, ManageLogsAdapter2.LogEventListener, StageProvider {
    private static final String TAG = "com.valnovo.mobileclient.fragment.aw";
    protected EmptyView emptyView;
    protected RecyclerView recyclerView;
    View certifyBanner;
    ProgressBar progressBar;
    /**
     * Starts empty rather than null so the isEmpty/isNotEmpty checks in refreshAdapter and
     * setupPullToRefresh work before the first load.
     */
    private List<Shipment> shipments = new ArrayList<>();
    /**
     * Held newest first after RefreshTask sorts it, so index 0 is treated as the latest,
     * still-open event; it is replaced wholesale by each load result.
     */
    private List<ELEventFinal> events = new ArrayList<>();
    private List<ELEventFinal> unassignedEvents = new ArrayList<>();
    /**
     * Loaded by RefreshTask only while empty, so after the first non-empty load these are not read
     * again.
     */
    private List<Car> cars;
    private List<Trailer> trailers;
    /**
     * Non-null while a load is pending; startRefreshTask uses it to drop duplicate requests.
     */
    private AsyncTask<Void, Void, List<ELEventFinal>> refreshTask;
    private BroadcastReceiver vinReceiver;
    /**
     * Rows last returned by the adapter; reused by rebindEventsKeepingItems and edited in place by
     * replaceSuggestedInList.
     */
    private ArrayList<ManageLogsAdapter2.LogRow> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps events and items across configuration changes, which lets
        // refreshAdapter rebind without a reload.
        setRetainInstance(true);
    }

    /**
     * Rebuilds every row from the current lists; does nothing but log when the list view or its
     * adapter is not set up yet.
     */
    private void bindEvents() {
        RecyclerView scrollPlace = recyclerView;
        if (scrollPlace != null && scrollPlace.getAdapter() != null) {
            // The latest event has no following event to close it, so its end is stretched to now;
            // e.g. an event starting 08:00 viewed at 14:30 then overlaps today's group up to
            // 14:30.
            if (ClientUtils.isNotEmpty(events)) {
                ELEventFinal latestEvent = events.get(0);
                latestEvent.setEndTimestamp(System.currentTimeMillis());
            }
            // The returned rows are kept so a later refreshAdapter can restore them instead of
            // rebuilding.
            items = ((ManageLogsAdapter2) scrollPlace.getAdapter()).loadGroups(getActivity(), buildEventMaps(events), buildUnassignedEventMaps(unassignedEvents));
            setupPullToRefresh();
        } else {
            Log.e(TAG, "bind: screen don't exist");
        }
    }

    /**
     * Same as bindEvents, but passes the previously built rows to restoreItems together with the
     * fresh groups.
     */
    private void rebindEventsKeepingItems() {
        RecyclerView scrollPlace = recyclerView;
        if (scrollPlace != null && scrollPlace.getAdapter() != null) {
            if (ClientUtils.isNotEmpty(events)) {
                ELEventFinal latestEvent = events.get(0);
                latestEvent.setEndTimestamp(System.currentTimeMillis());
            }
            items = ((ManageLogsAdapter2) scrollPlace.getAdapter()).restoreItems(buildEventMaps(events), buildUnassignedEventMaps(unassignedEvents), items);
            setupPullToRefresh();
        } else {
            Log.e(TAG, "bind: screen don't exist");
        }
    }

    /**
     * A request made while a load is pending is logged and not queued, so the pending task's
     * result is what gets shown.
     */
    private void startRefreshTask() {
        if (refreshTask == null) {
            Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            refreshTask = new RefreshTask();
            // The thread pool executor is used, so this load does not wait behind other AsyncTasks
            // on the default serial executor.
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "Async ignored [" + Thread.currentThread().getName() + "]");
        }
    }

    /**
     * Creates a fresh adapter each time with this fragment as both listeners, then picks how to
     * fill it: no events yet starts a load, events plus kept rows restores them, events without
     * rows builds them.
     */
    protected void refreshAdapter() {
        ManageLogsAdapter2 adapter = new ManageLogsAdapter2(getContext(), this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyView.setIcon(R.drawable.emptyview_logs_icon);
        ExitController ec = DriverSession2.getActiveExitController();
        // In the exit flow's CERTIFY stage the certify banner is shown and 48 dp of bottom inset
        // is reserved for it.
        if (ec != null && ec.isCurrentStage(ExitController.Stage.CERTIFY)) {
            certifyBanner.setVisibility(View.VISIBLE);
            bottomInset = ClientUtils.dpToPx(48);
        }
        if (ClientUtils.isEmpty(events)) {
            startRefreshTask();
        } else if (ClientUtils.isNotEmpty(items)) {
            rebindEventsKeepingItems();
        } else {
            bindEvents();
        }
    }

    /**
     * Shows the empty view only when both the driver's events and the unassigned events are empty.
     */
    protected void setupPullToRefresh() {
        if (emptyView != null) {
            if (ClientUtils.isNotEmpty(events) || ClientUtils.isNotEmpty(unassignedEvents)) {
                emptyView.hideAnimated();
            } else {
                updateEmptyView(true);
            }
        } else {
            Log.e(TAG, "bindEmptyView: screen don't exist");
        }
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.HOS_LOGS;
    }

    @Override
    public void onResume() {
        super.onResume();
        attachClickListener(view -> onResumeClicked(view));
    }

    /**
     * The click listener attached in onResume opens the add-log dialog.
     */
    private void onResumeClicked(View view) {
        getEmptyView();
    }

    @Override
    public void onPause() {
        // The recalculating progress is hidden first, so leaving the screen does not leave it
        // showing.
        EventBroadcaster.hideProgress(ProgressType.RECALCULATING);
        super.onPause();
        resetActivityState();
        // A cancelled AsyncTask does not run onPostExecute, so onEventsLoaded would never clear
        // refreshTask; it is cleared here so the next refresh can start.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops any listener still waiting for the VIN dialog before the fragment goes away.
        unregisterVinReceiver();
        super.onDestroy();
    }

    public void getEmptyView() {
        DialogManager.showDialog(getContext(), DialogType.DIALOG_ADD_ELD_LOG);
    }

    /**
     * Without a current driver no load is started, and the progress indicator is hidden so it does
     * not stay up.
     */
    protected void onPullRefresh() {
        if (DriverSession2.getCurrentDriver() != null) {
            startRefreshTask();
        } else {
            EventBroadcaster.hideProgress(ProgressType.RECALCULATING);
        }
    }

    protected void refreshIfSameDriver(long intendedDriverId) {
        Long currentId = DriverSession2.getCurrentDriverId();
        // The null check must come first, because comparing with the long parameter unboxes
        // currentId; e.g. intended 42 with current 42 reloads, while current 7 or no driver only
        // hides progress.
        if ((currentId != null) && (intendedDriverId == currentId)) {
            startRefreshTask();
        } else {
            EventBroadcaster.hideProgress(ProgressType.RECALCULATING);
        }
    }

    /**
     * Only changes of type CERTIFICATION_LOGS reload this list; other data types are ignored.
     */
    protected void onDataChanged(DataType dataType) {
        if (dataType == DataType.CERTIFICATION_LOGS) {
            startRefreshTask();
        }
    }

    protected void refreshLogs() {
        startRefreshTask();
    }

    @Override
    public void onAddAnnotation(ELEventFinal eventToAnnotate) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_ANNOTATION, "EVENT_ARG", eventToAnnotate);
    }

    @Override
    public void onCertifyTime(View certifyButton, long fromTime, long toCertifyTime) {
        ClientUtils.disableTemporarily(certifyButton);

        Driver driver = DriverSession2.getCurrentDriver();
        // Start of today in the driver's own day boundaries.
        long currTime = DateUtils.getStartOfDay(driver, System.currentTimeMillis()).getTimeInMillis();
        // A range reaching past the start of today gets the warning text; e.g. with today starting
        // at 00:00, toCertifyTime 10:00 today picks the warning, while 23:59 yesterday picks the
        // plain certification statement.
        Integer messageId = toCertifyTime > currTime ? R.string.warning_confirmation_message : R.string.confirm_verify_log_certification_statement;

        DialogManager.showDialog(getContext(), DialogType.DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION, "START", fromTime, "ELD", true, "DIALOG_MESSAGE", messageId);
    }

    /**
     * Handles only the two dialog types below and only when confirmed; a null type or any other
     * type does nothing.
     */
    protected void onDialogResult(DialogType dialogType, Bundle dialogBundle, boolean result) {
        if (dialogType != null) {
            switch (dialogType) {
                case DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION:
                    if (result) {

                        // onCertifyTime shows this dialog with fromTime under the START key, and
                        // the certification is created from that value.
                        long fromCertTime = dialogBundle.getLong("START");

                        AbstractEventCertification.createCertificationEventAndSend(DriverSession2.getCurrentDriver(), fromCertTime);

                        // Reloads so the group's certified flag, read from the login log cache in
                        // buildEventMaps, reflects the new certification.
                        startRefreshTask();

                        // During the CERTIFY exit stage the driver is offered logout right after
                        // certifying.
                        ExitController ec = DriverSession2.getActiveExitController();
                        if (ec != null && ec.isCurrentStage(ExitController.Stage.CERTIFY)) {
                            postLogoutPrompt();
                        }

                        EventBus.send("NON_CERTIFIED_COUNT_CHANGED");
                    }
                    break;
                case DIALOG_ADD_ELD_LOG:
                    if (result) {
                        ELEventFinal editedEvent = (ELEventFinal) dialogBundle.getSerializable("EDITED_EVENT");
                        ELEventFinal event = (ELEventFinal) dialogBundle.getSerializable("EVENT_PRIM");

                        // A bundle without this flag counts as a new event, which makes
                        // saveEditedEvent upload it with the edit flag false.
                        final boolean isNewEvent = dialogBundle.getBoolean("ITS_NEW_EVENT", true);

                        saveEditedEvent(editedEvent, event, isNewEvent);

                        DiagnosticService.checkMissingFields(event);

                        // Ignition processing runs only for newly created events, and only when
                        // the primary event came back in the bundle.
                        if (isNewEvent && event != null) {
                            new IgnitionAssumptionManager().processDutyEventAndFindNext(event);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onTransferToCoDriver(ELEventFinal currEvent) {
        Driver currentDriver = currEvent.getDriver();
        Driver teamDriver = currEvent.getCoDriver();
        if ((currentDriver != null) && (teamDriver != null)) {
            // The copy gets a fresh sequence id so it is stored as a separate record from the
            // original.
            ELEventFinal transferedEvent = currEvent.copy();
            transferedEvent.fillSequenceId();
            // an automatic driving event keeps its origin, anything else becomes manual
            if ((currEvent.getDutyType() == DutyType.DRIVING) && (currEvent.getOrigin() == 1)) {
                transferedEvent.setOrigin(1);
            } else {
                transferedEvent.setOrigin(2);
            }
            transferedEvent.updateLastEditTimestampToNow();
            // The drivers are swapped on the copy: the team driver becomes its driver and the
            // former driver is filled in as co-driver.
            transferedEvent.setDriver(teamDriver);
            transferedEvent.fillCoDriverData(currentDriver);
            transferedEvent.setTransferredFromDriver();
            transferedEvent.setRecordStatus(3);

            transferedEvent.save();

            // The copy is saved first, then the original is marked as transferred, and both are
            // passed to the server request.
            currEvent.setTransferredToCoDriver();
            currEvent.save();

            FleetServerRequests.initiateHosTransfer(currentDriver, teamDriver, currEvent, transferedEvent);

            startRefreshTask();
        } else {
            Log.e(TAG, "transferToSecondDriver: some of needed drivers is null");
        }
    }

    @Override
    public void onAcceptEvent(ELEventFinal originalEvent) {
        EventBroadcaster.sendProgress(ProgressType.RECALCULATING);
        // The counterpart is looked up before the original is changed and saved.
        ELEventFinal copiedEvent = originalEvent.findOriginalTransferred();

        originalEvent.updateLastEditTimestampToNow();
        // The accepted event goes to record status 1 and its counterpart, if found, to status 2;
        // both lose their suggestion.
        originalEvent.setRecordStatus(1);
        originalEvent.clearSuggestion();
        originalEvent.save();

        if (copiedEvent != null) {
            Log.v(TAG, "Original log from codriver found");
            copiedEvent.clearSuggestion();
            copiedEvent.setRecordStatus(2);
            copiedEvent.updateLastEditTimestampToNow();
            copiedEvent.save();
        } else {
            Log.w(TAG, "Original log from codriver not found");
        }

        FleetServerRequests.completeHosTransferAccept(originalEvent);

        Driver currentDriver = DriverSession2.getCurrentDriver();
        Driver coDriver = DriverSession2.getSessionDriver();
        // Both the current driver and the session driver get their engine events reset and their
        // diagnostic durations reset, since a transfer touches both logs.
        resetDriverEngine(currentDriver);
        resetDriverEngine(coDriver);
        persistDriverLogs(currentDriver);
        persistDriverLogs(coDriver);

        new IgnitionAssumptionManager().processDutyEventAndFindNext(originalEvent);
    }

    @Override
    public void onRejectEvent(ELEventFinal originalEvent) {
        EventBroadcaster.sendProgress(ProgressType.RECALCULATING);
        ELEventFinal copyEvent = originalEvent.findOriginalTransferred();

        if (copyEvent != null) {
            copyEvent.clearSuggestion();
            copyEvent.save();
        }

        originalEvent.updateLastEditTimestampToNow();
        originalEvent.setRecordStatus(4);
        originalEvent.clearSuggestion();
        originalEvent.save();

        FleetServerRequests.completeHosTransferReject(originalEvent);

        startRefreshTask();
    }

    @Override
    public void onEditLogData(ELEventFinal currEvent) {

        DialogManager.showDialog(getContext(), DialogType.DIALOG_ADD_ELD_LOG, "EDITED_EVENT", currEvent, "EDITED_EVENT_ID", currEvent.getId());
    }

    /**
     * The upload's second argument is the negation of isNewEvent, so new events are sent with
     * false and edits with true.
     */
    private void saveEditedEvent(ELEventFinal editedEvent, ELEventFinal event, boolean isNewEvent) {
        EventBroadcaster.sendProgress(ProgressType.RECALCULATING);
        ELEventFinal.updateEventInDb(editedEvent, event);

        EventLogUploader.sendEventLog(event, !isNewEvent);

        DiagnosticService.checkMissingFields(event);

        // Reloads the current driver's engine events in the background and resets the active
        // certification log's diagnostic durations.
        resetCurrentDriverEngine();
        resetCoDriverEngine();
    }

    @Override
    public void onAcceptSuggestion(ELEventFinal event) {
        if (event.isCreatedByIntelliHub()) {
            // Such an event needs a vehicle: it borrows the driver's car when there is one,
            // otherwise it shows an info dialog and returns before anything is saved or reset.
            if (event.getCar() == null) {
                if ((event.getDriver() != null) && event.getDriver().haveCar()) {
                    event.setCar(event.getDriver().getCar());
                } else {
                    InfoDialogs.display(getActivity(), DialogInfoType.COULDNT_ACCEPT_LOG_WITHOUT_VEHICLE);
                    return;
                }
            }

            event.setRecordStatus(1);
            event.updateLastEditTimestampToNow();
            event.clearSuggestion();
            event.save();
            FleetServerRequests.acceptHosSuggestion(DriverSession2.getCurrentDriver(), event);

            // The local record with the same server id, found with a local id of 0, is set to
            // status 2 once the suggestion is accepted.
            ELEventFinal localEvent = EventLogQuery.findEventByServerOrLocalId(0L, event.getServerId());
            if (localEvent != null) {
                localEvent.setRecordStatus(2);
                localEvent.save();
            }

            IgnitionAssumptionManager ignitionAssumptionManager = new IgnitionAssumptionManager();
            ignitionAssumptionManager.processDutyEventAndFindNext(event);

        } else if (event.isSuggestedChanges()) {
            // For a suggested change the original goes to status 2 and the alternative to status
            // 1; a missing alternative only shows a toast.
            ELEventFinal alter = event.findSuggestedChange();
            if (alter != null) {
                event.setRecordStatus(2);
                event.updateLastEditTimestampToNow();
                event.clearSuggestion();
                event.save();
                alter.setRecordStatus(1);
                alter.updateLastEditTimestampToNow();
                alter.save();

                // No reload happens on this path, so the rows are repointed to the alternative to
                // keep the list matching the saved records.
                replaceSuggestedInList(event, alter);

                FleetServerRequests.acceptHosSuggestion(DriverSession2.getCurrentDriver(), alter);

                IgnitionAssumptionManager ignitionAssumptionManager = new IgnitionAssumptionManager();
                ignitionAssumptionManager.processDutyEventAndFindNext(alter);
            } else {
                ToastHelper.showToastRes(getActivity(), R.string.suggested_change_not_found);
            }
        }

        resetCurrentDriverEngine();
        resetCoDriverEngine();
    }

    /**
     * Compares by reference, so only rows holding this exact event object are changed; the adapter
     * is not notified here.
     */
    private void replaceSuggestedInList(ELEventFinal suggestedEvent, ELEventFinal alterEvent) {
        for (ManageLogsAdapter2.LogRow row : items) {
            if (row.event == suggestedEvent)
            row.event = alterEvent;
        }
    }

    @Override
    public void onRejectSuggestion(ELEventFinal event) {
        EventBroadcaster.sendProgress(ProgressType.RECALCULATING);
        if (event.isCreatedByIntelliHub()) {
            event.setRecordStatus(4);
            event.updateLastEditTimestampToNow();
            event.clearSuggestion();
            event.save();
            FleetServerRequests.rejectHosSuggestion(DriverSession2.getCurrentDriver(), event);
        } else if (event.isSuggestedChanges()) {
            // The original's suggestion is cleared before the alternative is looked at, so it is
            // cleared even when the alternative is missing; the missing case is reported with the
            // event's server id.
            ELEventFinal alter = event.findSuggestedChange();
            event.clearSuggestion();
            event.save();
            if (alter != null) {
                alter.setRecordStatus(4);
                alter.updateLastEditTimestampToNow();
                alter.save();

                FleetServerRequests.rejectHosSuggestion(DriverSession2.getCurrentDriver(), alter);
            } else {
                ErrorReporter.report("Suggested change not found", "hosid", event.getServerId());
            }
        }
        startRefreshTask();
    }

    @Override
    public void onDrivingWithoutIntermediates(ELEventFinal currEvent) {
        ELEventFinal nearestLog = currEvent.getNearestLog();
        ELEventFinal manualEvent = currEvent.copy();
        manualEvent.setTotalVehicleMiles(nearestLog.getTotalVehicleMiles());
        manualEvent.setTotalEngineHours(nearestLog.getTotalEngineHours());
        manualEvent.setAccumulatedVehicleMiles(nearestLog.getAccumulatedVehicleMiles());
        manualEvent.setElapsedEngineHours(nearestLog.getElapsedEngineHours());
        // A server id of 0 and a fresh sequence id keep the new record from sharing identity with
        // the source event; it is uploaded with the edit flag false.
        manualEvent.setServerId(0L);
        manualEvent.updateLastEditTimestampToNow();
        manualEvent.fillSequenceId();
        manualEvent.setOrigin(2);
        manualEvent.setTimestamp(currEvent.getTimestampForNewDrivingManualLog());
        // Coordinates of -1 together with setManualLocation(true) mark the location as manual
        // rather than measured.
        manualEvent.setLat(-1d);
        manualEvent.setLon(-1d);
        manualEvent.setManualLocation(true);

        manualEvent.save();

        EventLogUploader.sendEventLog(manualEvent, false);

        resetCurrentDriverEngine();
        resetCoDriverEngine();
    }

    /**
     * Keys are day offsets from today: 0 is today, 1 yesterday, and so on; an empty map comes back
     * when there is no driver or no event.
     */
    private SparseArray<ManageLogsAdapter2.EventGroup> buildEventMaps(List<ELEventFinal> allEvents) {
        SparseArray<ManageLogsAdapter2.EventGroup> eventsFromGivenDays = new SparseArray<>();
        SparseArray<ManageLogsAdapter2.EventGroup> shipmentsFromGivenDays = new SparseArray<>();

        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            Log.e(TAG, "createMapsOfEvents: driver is null");
            return eventsFromGivenDays;
        }

        if (ClientUtils.isEmpty(allEvents)) {
            Log.i(TAG, "createMapsOfEvents: list is empty");
            return eventsFromGivenDays;
        }

        // Each window runs from one driver-local day boundary to the next, starting with the
        // window that ends at the end of today.
        Calendar cal = DateUtils.getEndOfDay(driver, System.currentTimeMillis());
        long endTime = cal.getTime().getTime();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        long startTime = cal.getTime().getTime();

        // The list is newest first, so its last element is the oldest event and bounds how far
        // back groups are built.
        ELEventFinal lastEvent = allEvents.get(allEvents.size() - 1);
        long limit = lastEvent.getTimestamp();
        int i = 0;
        // Example: viewing on day 10 with the oldest event on day 8 at 09:00 builds groups 0, 1
        // and 2; afterwards endTime is day 8 00:00, which is not after 09:00, so the loop stops.
        while (limit < endTime) {
            ManageLogsAdapter2.EventGroup eventGroup = new ManageLogsAdapter2.EventGroup();
            eventGroup.startTime = startTime;
            // Today's group ends at the current time; older groups end at their day boundary.
            eventGroup.endTime = Math.min(endTime, System.currentTimeMillis());

            for (ELEventFinal e : allEvents) {
                // Overlap is tested, so an event spanning midnight lands in both days' groups.
                if (DateUtils.overlaps(e.getTimestamp(), e.getEndTimestamp(), startTime, endTime)) {
                    eventGroup.addEvent(e);
                }
            }

            // Both flags are read from the driver's login log cache at the group's start time;
            // without a cache they keep the group's defaults.
            CertificationCache certLog = DriverSession2.getLoginLog(driver);
            if (certLog != null) {
                eventGroup.filterSuggestions = certLog.isCertifiedAt(startTime);
                eventGroup.certified = certLog.hasTimestampAtTime(startTime);
            }

            // Days with no events still get a group, so every day back to the oldest event
            // appears.
            eventsFromGivenDays.append(i, eventGroup);

            for (Shipment shipment : shipments) {
                if (DateUtils.overlaps(shipment.getStartTimestamp(), shipment.getEndTimestamp(), startTime, endTime)) {
                    eventGroup.addShipment(shipment);
                }
            }
            shipmentsFromGivenDays.append(i, eventGroup);

            // Steps the window back one day; the old start becomes the new end so consecutive
            // windows share their boundary.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            endTime = startTime;
            startTime = cal.getTime().getTime();

            eventGroup.sortEvents();

            i++;
        }
        return eventsFromGivenDays;
    }

    /**
     * Unlike buildEventMaps the number of days comes from the driver's rule set, and empty days
     * are skipped, so keys can have gaps such as 0 and 2 without 1.
     */
    private SparseArray<ManageLogsAdapter2.EventGroup> buildUnassignedEventMaps(List<ELEventFinal> allEvents) {
        SparseArray<ManageLogsAdapter2.EventGroup> eventsFromGivenDays = new SparseArray<>();

        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            Log.e(TAG, "createMapsOfUnassignedEvents: driver is null");
            return eventsFromGivenDays;
        }

        if (driver.getRuleSet() == null) {
            Log.e(TAG, "createMapsOfUnassignedEvents: ruleset is null");
            return eventsFromGivenDays;
        }

        // Returns an empty map when the driver, the rule set or the event list is missing.
        if (ClientUtils.isEmpty(allEvents)) {
            Log.e(TAG, "createMapsOfUnassignedEvents: list is null");
            return eventsFromGivenDays;
        }

        Calendar cal = DateUtils.getEndOfDay(driver, System.currentTimeMillis());
        long endTime = cal.getTime().getTime();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        long startTime = cal.getTime().getTime();

        for (int i = 0; i < driver.getRuleSet().getDaysShownForInspection_d(); ++i) {
            ManageLogsAdapter2.EventGroup eventGroup = new ManageLogsAdapter2.EventGroup();
            eventGroup.startTime = startTime;
            eventGroup.endTime = Math.min(endTime, System.currentTimeMillis());

            for (ELEventFinal e : allEvents) {
                if (DateUtils.overlaps(e.getTimestamp(), e.getEndTimestamp(), startTime, endTime)) {
                    eventGroup.addEvent(e);
                }
            }
            if (eventGroup.hasEvents()) {
                eventsFromGivenDays.append(i, eventGroup);
                eventGroup.sortEvents();
            }

            cal.add(Calendar.DAY_OF_YEAR, -1);
            endTime = startTime;
            startTime = cal.getTime().getTime();
        }

        return eventsFromGivenDays;
    }

    @Override
    public void onAcceptChange(ELEventFinal event) {
        if (VinValidator.isValidVin(event.getVin())) {
            applyVin(event, event.getVin());
        } else {
            String vinFromDriver = VinFromDriverDialog.getIncorrectVin(event.getVin());
            if (ClientUtils.isNotBlank(vinFromDriver)) {
                applyVin(event, vinFromDriver);
            } else {
                DialogManager.showDialog(getActivity(), DialogType.DIALOG_VIN_FROM_DRIVER, "VIN_FROM_ENGINE", event.getVin(), "SHOULD_UPDATE_ENGINE_DATA", false);
                // Any receiver from an earlier dialog is unregistered first, so only one listens
                // for a VIN at a time.
                unregisterVinReceiver();
                vinReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        DialogType dialogType = (DialogType) intent.getSerializableExtra("DIALOG_CUSTOM_TYPE");
                        boolean buttonAction = intent.getBooleanExtra("DIALOG_ACTION", false);
                        // Broadcasts for other dialog types are ignored; for this type the
                        // receiver unregisters itself whatever button was pressed, applying the
                        // VIN only on the positive action with a non-blank value.
                        if ((dialogType == DialogType.DIALOG_VIN_FROM_DRIVER)) {
                            if (buttonAction) {
                                Bundle bundle = intent.getBundleExtra("DIALOG_BUNDLE");
                                if (bundle != null) {
                                    String vinFromDriver = bundle.getString("VIN_FROM_DRIVER");
                                    if (ClientUtils.isNotBlank(vinFromDriver)) {
                                        applyVin(event, vinFromDriver);
                                    }
                                }
                            }
                            unregisterVinReceiver();
                        }
                    }
                };
                EventBus.register(vinReceiver, "DIALOG_BUTTON_ACTION");
            }
        }
    }

    private void unregisterVinReceiver() {
        if (vinReceiver != null) {
            EventBus.unregister(vinReceiver);
        }
    }

    @Override
    public void onRejectChange(ELEventFinal event) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            ELEventFinal newEvent = event.copy();
            event.setLastModificationTimestamp(System.currentTimeMillis());
            event.setRecordStatus(2);
            event.save();

            newEvent.setServerId(event.getServerId());
            newEvent.setLastModificationTimestamp(System.currentTimeMillis());
            newEvent.setSequenceId(SequenceIdGenerator.nextSequenceId());
            newEvent.setRecordStatus(4);
            newEvent.save();

            // Both records go to the server, then the list reloads; without a current driver
            // nothing happens.
            FleetServerRequests.rejectUnassignedLog(driver, event, newEvent);

            startRefreshTask();
        }
    }

    /**
     * Same split as onRejectChange, but the copy goes to the current driver with the chosen VIN
     * and status 1, and takes the rule set in force at its timestamp.
     */
    private void applyVin(ELEventFinal event, String vinToApply) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            ELEventFinal newEvent = event.copy();
            event.updateLastEditTimestampToNow();
            event.setRecordStatus(2);
            event.save();

            newEvent.setServerId(event.getServerId());
            int ruleSetId = findRuleSetId(newEvent.getTimestamp());
            newEvent.setRuleSetId(ruleSetId);
            newEvent.updateLastEditTimestampToNow();
            newEvent.setDriver(driver);
            newEvent.setVin(vinToApply);
            newEvent.setSequenceId(SequenceIdGenerator.nextSequenceId());
            newEvent.setRecordStatus(1);
            newEvent.save();

            // The reload starts before the engine resets and the server request, which all follow
            // the local saves.
            startRefreshTask();

            resetCurrentDriverEngine();
            resetCoDriverEngine();

            FleetServerRequests.acceptUnassignedLog(driver, event, newEvent);
        }
    }

    /**
     * Uses the rule set of the last engine log before the timestamp, and 0 when there is no active
     * engine or no earlier log.
     */
    private int findRuleSetId(long timestamp) {
        HosLogEngine<ELEventFinal, Driver> driverEngineEvents = DriverSession2.getActiveEngineEvents();
        if (driverEngineEvents != null) {
            ELEventFinal lastSystemEventBeforeKill = driverEngineEvents.getLogBefore(timestamp);
            if (lastSystemEventBeforeKill != null) {
                return lastSystemEventBeforeKill.getRuleSetId();
            }
        }
        return 0;
    }

    @Override
    public void onUnassign(ELEventFinal event) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            ELEventFinal newEvent = event.copy();
            event.updateLastEditTimestampToNow();
            event.setRecordStatus(2);
            event.save();

            newEvent.setServerId(event.getServerId());
            newEvent.updateLastEditTimestampToNow();
            newEvent.setRecordStatus(1);
            newEvent.setDriver(null);
            newEvent.setSequenceId(SequenceIdGenerator.nextSequenceId());
            newEvent.save();

            startRefreshTask();

            resetCurrentDriverEngine();
            resetCoDriverEngine();

            // In local-only mode the change stays on the device and no server request is made.
            if (!FeatureFlags.isLocalOnly()) {
                FleetServerRequests.undoHosUnassigned(driver, event, newEvent);
            }
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        ExitController ec = DriverSession2.getActiveExitController();
        if (ec != null && ec.isCurrentStage(ExitController.Stage.CERTIFY)) {
            postLogoutPrompt();
            return true;
        }
        return false;
    }

    private void postLogoutPrompt() {
        // Posting to the main looper puts the snackbar on the UI thread and after the current
        // work, whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> showLogoutSnackbar());
    }

    private void showLogoutSnackbar() {
        View v = getView();
        // The posted call can run after the view is gone, so a missing view skips the snackbar.
        if (v != null) {
            Snackbar.make(v, R.string.do_you_want_proceed_logout, Snackbar.LENGTH_LONG)
                    .setAction(R.string.proceed, view -> onLogoutClicked(view))
                    .setActionTextColor(getResources().getColor(R.color.fw_orange)).show();
        }
    }

    private void onLogoutClicked(View view) {
        performLogout();
    }

    /**
     * Logs out through the active exit controller with the CERTIFY stage; without a controller
     * nothing happens.
     */
    protected void performLogout() {
        ExitController ec = DriverSession2.getActiveExitController();
        if (ec != null) {
            ec.logout((Context) getActivity(), ExitController.Stage.CERTIFY);
        }
    }

    /**
     * The reset runs on its own named thread and the caller does not wait, so engine state may
     * still be rebuilding when the reload reads events.
     */
    private void resetDriverEngine(Driver driver) {
        final DriverEventReplacer.DriverEventEngine engineEvents = (DriverEventReplacer.DriverEventEngine) DriverSession2.getEngineEvents(driver);
        if (engineEvents != null) {
            new Thread(() -> {
                Thread.currentThread().setName("ResetOfELEngine");
                engineEvents.resetEvents();
            }).start();
        }
    }

    /**
     * Resets diagnostic durations in the given driver's certification log, if one exists.
     */
    private void persistDriverLogs(Driver driver) {
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog != null) {
            certificationLog.resetDiagnosticDurations();
        }
    }

    private void resetCurrentDriverEngine() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        resetDriverEngine(currentDriver);
    }

    /**
     * Resets diagnostic durations in the active certification log, if one exists.
     */
    private void resetCoDriverEngine() {
        DiagnosticEngine certificationLog = DriverSession2.getActiveCertificationLog();
        if (certificationLog != null) {
            certificationLog.resetDiagnosticDurations();
        }
    }


    @Override
    public String getName2() {
        return "GPS.ANDROID_DOWNLOADELDLOGS";
    }

    /**
     * The inner class holds the fragment, hence the suppressed lint warning; it runs loadEvents
     * off the main thread and binds the result in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshTask extends AsyncTask<Void, Void, List<ELEventFinal>> {
        Long driverId;
        Integer serverSideId;
        String carName;

        RefreshTask() {
            // Without a current driver the ids stay null and loadEvents returns null.
            if (DriverSession2.getCurrentDriver() == null) {
                Log.e(RecyclerBaseFragment.TAG, "RefreshTask: driver is null");
                return;
            }
            // Driver values are captured when the task is created, so the background query uses
            // the driver that was current when the refresh was requested.
            this.driverId = DriverSession2.getCurrentDriverId();
            this.serverSideId = DriverSession2.getCurrentDriver().getServerSideId();
            this.carName = DriverSession2.getCurrentDriver().getCarName();
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only when nothing is shown yet, so refreshing an already filled
            // list does not show it.
            if (progressBar != null && ClientUtils.isEmpty(events)) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ELEventFinal> doInBackground(Void... voids) {
            Log.i(RecyclerBaseFragment.TAG, "Async background");

            Thread.currentThread().setName(this.getClass().getSimpleName());

            List<ELEventFinal> events = loadEvents(voids);
            return events;
        }

        /**
         * Writes shipments, unassignedEvents, cars and trailers straight onto the fragment from
         * the background thread; only the event list goes back through the result.
         */
        protected List<ELEventFinal> loadEvents(Void... voids) {
            if (driverId == null) {
                return null;
            }
            if (ClientUtils.isEmpty(RecyclerBaseFragment.this.cars)) {
                RecyclerBaseFragment.this.cars = Car.getAll(this.driverId);
            }
            if (ClientUtils.isEmpty(RecyclerBaseFragment.this.trailers)) {
                RecyclerBaseFragment.this.trailers = Trailer.getAllTrailers(this.driverId);
            }

            // Events are queried by the server-side id, while cars, trailers and shipments use the
            // local driver id.
            List<ELEventFinal> events = EventLogQuery.findByDriverIdAndStatus(serverSideId, 1);

            List<ELEventFinal> alternatives = EventLogQuery.findAlternativesByDriver(serverSideId);

            events.addAll(alternatives);

            List<ELEventFinal> pairedEvents = EventLogQuery.findPairedByDriver(serverSideId);
            events.addAll(pairedEvents);

            // Sorting must come first: end timestamps are assigned from each event's neighbour in
            // the newest-first order.
            AbstractEventDuty.sortReversed(events);

            AbstractEventDuty.assignEndTimestamp(events);

            // Shipments are ordered by start time, oldest first.
            shipments = Shipment.getForDriver(this.driverId);
            Collections.sort(shipments, (Shipment o1, Shipment o2) ->
                    Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp())
            );

            // Unassigned events are matched by the driver's car name with status 1 and put in
            // their natural order.
            RecyclerBaseFragment.this.unassignedEvents = EventLogQuery.findByCarNameAndStatus(carName, 1);
            Collections.sort(RecyclerBaseFragment.this.unassignedEvents);

            return events;
        }

        @Override
        protected void onPostExecute(List<ELEventFinal> result) {
            onEventsLoaded(result);
        }

        protected void onEventsLoaded(List<ELEventFinal> result) {
            // Cleared first so the next startRefreshTask can run; a null result leaves events
            // null, which bindEvents and setupPullToRefresh treat as empty.
            refreshTask = null;
            events = result;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            bindEvents();

            EventBroadcaster.hideProgress(ProgressType.RECALCULATING);
            Log.i(RecyclerBaseFragment.TAG, "Async finished");
        }
    }

    /**
     * Summary screen that shows the recap adapter once the active log engine has finished its
     * first load, and a progress view until then.
     */
    public static class Recap extends BaseFragment {

        RecyclerView recyclerView;
        protected View progressView;
        private SummaryRecapAdapter adapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setRetainInstance(true);
        }

        protected void refreshAdapter() {
            adapter = new SummaryRecapAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Change animations are turned off, so item updates redraw in place without a
            // cross-fade.
            recyclerView.setAdapter(adapter);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            setupPullToRefresh();
        }

        protected void setupPullToRefresh() {

            // With no active engine this returns before touching either view.
            final HosLogEngine<ELEventFinal, Driver> currentLogEngine = DriverSession2.getActiveEngineEvents();
            if (currentLogEngine == null) {
                return;
            }
            final boolean firstLoadCompleted = currentLogEngine.isFirstLoadCompleted();
            if (firstLoadCompleted) {
                progressView.setVisibility(View.GONE);
                adapter.loadItems();
            } else {
                progressView.setVisibility(View.VISIBLE);
            }
        }

    }
}
