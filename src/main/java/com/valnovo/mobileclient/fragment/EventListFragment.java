/*
 * Shows the current driver's duty events and shipments as day groups in a RecyclerView and lets
 * the driver verify them, one at a time or all at once. Each time views are bound, refreshAdapter
 * installs a fresh ManageLogsAdapter, then either starts LoadEventsTask or redraws from the
 * retained events list. The task reads events and shipments off the main thread and hands them
 * back in onPostExecute, which rebuilds the adapter rows. Verification goes through confirmation
 * dialogs whose results arrive in onDialogAction, and during the CERTIFY exit stage the screen
 * offers a logout prompt.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.adapter.ManageLogsAdapter;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.logs.AbstractEventDuty;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.view.EmptyView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EventListFragment extends BaseFragment implements ManageLogsAdapter.LogListener {
    private static final String TAG6 = "com.valnovo.mobileclient.fragment.au";
    /**
     * View references are assigned by a subclass after inflation and cleared when the view is
     * destroyed; several methods here check them for null because a load can finish while no view
     * exists.
     */
    protected RecyclerView recyclerView;
    protected EmptyView emptyView;
    ProgressBar progressBar;
    View logoutContainer;
    /**
     * Holds the running load, or null; startLoading uses it to allow one task at a time, and it is
     * cleared in onPostExecute or when cancelled in onPause.
     */
    private AsyncTask<Void, Void, List<ELEventFinal>> loadTask;
    /**
     * Rows last returned by the adapter; when non-empty, a later redraw passes them back so the
     * adapter can keep existing rows.
     */
    private ArrayList<ManageLogsAdapter.Row> adapterItems;
    /**
     * Events newest first, as sorted by LoadEventsTask.
     */
    private List<ELEventFinal> events = new ArrayList();
    private List<Shipment> shipments = new ArrayList();

    public EventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps events, shipments and adapterItems across activity
        // recreation, so refreshAdapter can redraw without reloading.
        this.setRetainInstance(true);
    }

    /**
     * Replaces all adapter rows with freshly built day groups, then shows or hides the empty view;
     * with no view or adapter it only logs.
     */
    private void rebuildAdapterData() {
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            ManageLogsAdapter adapter = (ManageLogsAdapter)this.recyclerView.getAdapter();
            this.adapterItems = adapter.setData(this.buildDailyLogs(this.events), this.events);
            this.setupPullToRefresh();
        } else {
            Log.e(TAG6, "bind: screen don't exist");
        }

    }

    /**
     * Like rebuildAdapterData, but passes the previous rows to setDataPreservingRows so existing
     * rows can be kept.
     */
    private void updateAdapterData() {
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            ManageLogsAdapter adapter = (ManageLogsAdapter)this.recyclerView.getAdapter();
            this.adapterItems = adapter.setDataPreservingRows(this.buildDailyLogs(this.events), this.adapterItems, this.events);
            this.setupPullToRefresh();
        } else {
            Log.e(TAG6, "bind: screen don't exist");
        }

    }

    /**
     * A request made while a task is pending is dropped, not queued.
     */
    private void startLoading() {
        if (this.loadTask == null) {
            Log.i(TAG6, "Async requested [" + Thread.currentThread().getName() + "]");
            this.loadTask = new LoadEventsTask();
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            Log.i(TAG6, "Async ignored [" + Thread.currentThread().getName() + "]");
        }

    }

    /**
     * A new adapter is installed on every call, so existing data must be pushed into it: no events
     * triggers a load, otherwise rows are updated when earlier rows exist or rebuilt from scratch.
     */
    protected void refreshAdapter() {
        ManageLogsAdapter adapter = new ManageLogsAdapter(this.getActivity(), this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(adapter);
        this.emptyView.setIcon(R.drawable.emptyview_logs_icon);
        // The logout container is only made visible here, never hidden.
        if (DriverSession2.getActiveExitController().isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CERTIFY})) {
            this.logoutContainer.setVisibility(View.VISIBLE);
        }

        if (ClientUtils.isEmpty(this.events)) {
            this.startLoading();
        } else if (ClientUtils.isNotEmpty(this.adapterItems)) {
            this.updateAdapterData();
        } else {
            this.rebuildAdapterData();
        }

    }

    /**
     * Shows the empty view when there are no events and hides it otherwise; logs when the view is
     * gone.
     */
    protected void setupPullToRefresh() {
        if (this.emptyView == null) {
            Log.e(TAG6, "bindEmptyView: screen don't exist");
        } else {
            if (ClientUtils.isNotEmpty(this.events)) {
                this.emptyView.hideAnimated();
            } else {
                this.emptyView.show();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so this is where loadTask is reset for it;
        // the next refresh can then start a new load.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

    }

    /**
     * Reloads only while a driver is logged in.
     */
    protected void reloadEvents() {
        if (DriverSession2.getCurrentDriver() != null) {
            this.startLoading();
        }

    }

    /**
     * Ignores changes for any driver other than the current one.
     */
    protected void onDriverIdChanged(Long driverId) {
        if (driverId.equals(DriverSession2.getCurrentDriverId())) {
            this.startLoading();
        }

    }

    /**
     * Flips the matching event's verified date back to positive after onDialogAction stored it
     * negated, then redraws; only the first match is handled and an unknown id changes nothing.
     */
    protected void onEventLocalIdChanged(long eventLocalId) {
        Iterator eventIterator = this.events.iterator();

        while(eventIterator.hasNext()) {
            ELEventFinal event = (ELEventFinal)eventIterator.next();
            if (event.getId() == eventLocalId) {
                event.setVerifiedDate(Math.abs(event.getVerifiedDate()));
                this.rebuildAdapterData();
                break;
            }
        }

    }

    // One group per day, starting with the current day and going back in time.
    private SparseArray<ManageLogsAdapter.DayGroup> buildDailyLogs(List<ELEventFinal> events) {
        // Groups are keyed 0 for the newest day upward; the ruleset's days-shown count sets how
        // many, and a missing driver or ruleset yields an empty array.
        SparseArray<ManageLogsAdapter.DayGroup> dailyLogs = new SparseArray();
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            // The calendar for offset 1 gives the end of the first group; each loop pass steps it
            // back one day, so adjacent groups meet with no gap.
            Calendar c = DateUtils.getDayCalendar(driver, 1);
            long currentDayEndTime = c.getTime().getTime();

            for(int day = 0; driver.getRuleSet() != null && day < driver.getRuleSet().getDaysShownForInspection_d(); ++day) {
                c.add(Calendar.DAY_OF_YEAR, -1);
                long currentDayStartTime = c.getTime().getTime();
                ManageLogsAdapter.DayGroup dayGroup = new ManageLogsAdapter.DayGroup();
                dayGroup.startTime = currentDayStartTime;
                // Only the displayed end is capped at now; membership still tests the full day
                // range.
                dayGroup.endTime = Math.min(currentDayEndTime, System.currentTimeMillis());

                // Events are newest first; each one lasts until the timestamp of the event before it in the list.
                long prevEventTimestamp = System.currentTimeMillis();
                Iterator iterator = events.iterator();

                while(iterator.hasNext()) {
                    ELEventFinal event = (ELEventFinal)iterator.next();
                    // tmp is the end of this event's span, the timestamp of the next-newer event.
                    // Example: events at 09:00 today and 22:00 yesterday give spans 09:00 to now
                    // and 22:00 to 09:00, so the older one is added to both days' groups; this
                    // relies on newest-first order.
                    long tmp = prevEventTimestamp;
                    prevEventTimestamp = event.getTimestamp();
                    if (DateUtils.overlaps(event.getTimestamp(), tmp, currentDayStartTime, currentDayEndTime)) {
                        dayGroup.addEvent(event);
                    }
                }

                // Stored before shipments are added; it is the same object, so later additions and
                // sorting still show.
                dailyLogs.append(day, dayGroup);

                iterator = this.shipments.iterator();

                while(iterator.hasNext()) {
                    Shipment shipment = (Shipment)iterator.next();
                    // Shipments use their own start and end, so one spanning midnight appears in
                    // each day it touches.
                    if (DateUtils.overlaps(shipment.getStartTimestamp(), shipment.getEndTimestamp(), currentDayStartTime, currentDayEndTime)) {
                        dayGroup.addShipment(shipment);
                    }
                }

                // This day's start becomes the next older day's end.
                currentDayEndTime = currentDayStartTime;
                dayGroup.sortEvents();
            }
        } else {
            Log.e(TAG6, "createMapsOfEvents: driver is null");
        }

        return dailyLogs;
    }

    @Override
    public void onEditEvent(ELEventFinal event) {
        DialogManager.showDialog(this.getActivity(), DialogType.DIALOG_ADD_ANNOTATION, "EVENT_ARG", event);
    }

    @Override
    public void onVerifyEvent(ELEventFinal event) {
        DialogManager.showDialog(this.getContext(), DialogType.DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION, "DIALOG_MESSAGE", R.string.confirm_verify_log_statement, "ELD", false, "EVENT", event);
    }

    @Override
    public void onVerifyAll() {
        DialogManager.showDialog(this.getContext(), DialogType.DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION, "DIALOG_MESSAGE", R.string.confirm_verify_log_statement, "ELD", false, "ALL", true);
    }

    protected void onDialogAction(DialogType dialogType, Bundle data, boolean result) {
        if (dialogType == DialogType.DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION && result) {
            if (data.getBoolean("ALL")) {
                // End timestamps are recomputed first because the filter below compares them with
                // the inspection window start.
                AbstractEventDuty.assignEndTimestamp(this.events);
                long inspectionStart = this.getInspectionStartMillis(DriverSession2.getCurrentDriver());
                // Keeps unverified events ending at or after the window start, so an event that
                // began before the window but ran into it is included.
                Collection<ELEventFinal> filteredEvents = (new ItemFilter<ELEventFinal>(){
                    @Override
                    public boolean shouldRetain(ELEventFinal item) {
                        return !item.isVerified() && item.getEndTimestamp() >= inspectionStart;
                    }
                }).getFiltered(this.events);
                // With nothing to verify, no progress, redraw or count broadcast happens.
                if (ClientUtils.isEmpty(filteredEvents)) {
                    return;
                }

                ProgressDialogHelper.showProgressValue(this.getContext(), ProgressType.HOS_LOGS_VERIFICATION, filteredEvents.size());

                Iterator eventIterator = filteredEvents.iterator();
                while(eventIterator.hasNext()) {
                    ELEventFinal event = (ELEventFinal)eventIterator.next();
                    // The verified date is stored as the negated current time;
                    // onEventLocalIdChanged makes it positive when a LOG_VERIFIED broadcast names
                    // the event.
                    event.setVerifiedDate(-System.currentTimeMillis());
                    event.save();
                    FleetServerRequests.verifyEventLog(event);
                }

                this.rebuildAdapterData();
                if (DriverSession2.getActiveExitController().isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CERTIFY})) {
                    this.postLogoutConfirmation();
                }
            } else {
                ProgressDialogHelper.showProgressValue(this.getContext(), ProgressType.HOS_LOGS_VERIFICATION, 1);
                // A missing event still shows progress, redraws and posts the count change.
                ELEventFinal event = (ELEventFinal)data.getSerializable("EVENT");
                if (event != null) {
                    event.setVerifiedDate(-System.currentTimeMillis());
                    event.save();
                    FleetServerRequests.verifyEventLog(event);
                }

                this.rebuildAdapterData();
                if (DriverSession2.getActiveExitController().isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CERTIFY})) {
                    this.postLogoutConfirmation();
                }
            }

            // Posted after either branch so listeners can recount events not yet certified.
            EventBus.post("NON_CERTIFIED_COUNT_CHANGED", new Object[0]);
        }

    }

    /**
     * Start of the inspection window is the day calendar that many days back; without driver or
     * ruleset it falls back to a fixed offset before now.
     */
    private long getInspectionStartMillis(Driver driver) {
        if (driver != null && driver.getRuleSet() != null) {
            return DateUtils.getDayCalendar(driver, -driver.getRuleSet().getDaysShownForInspection_d()).getTimeInMillis();
        } else {
            Log.e(TAG6, "refreshFromDB: driver is null or ruleset is null");
            return System.currentTimeMillis() - 691200000L;
        }
    }

    /**
     * Besides answering, posts the logout prompt when in the CERTIFY stage, so calling it has a
     * visible side effect.
     */
    @Override
    public boolean isRefreshEnabled() {
        if (DriverSession2.getActiveExitController().isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CERTIFY})) {
            this.postLogoutConfirmation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread; the prompt shows on a later
     * message, not immediately.
     */
    protected void postLogoutConfirmation() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            this.showLogoutConfirmation();
        });
    }

    private void showLogoutConfirmation() {
        // Skipped when the view is gone, since the snackbar needs a view to attach to.
        if (this.getView() != null) {
            Snackbar.make(this.getView(), R.string.do_you_want_proceed_logout, Snackbar.LENGTH_LONG).setAction(R.string.proceed, (view) -> {
                this.onLogoutConfirmed(view);
            }).setActionTextColor(this.getResources().getColor(R.color.fw_orange)).show();
        }

    }

    /**
     * Confirming goes through getEmptyView, which asks the active exit controller to log out from
     * the CERTIFY stage.
     */
    private void onLogoutConfirmed(View view) {
        this.getEmptyView();
    }

    protected void getEmptyView() {
        DriverSession2.getActiveExitController().logout((Context) this.getActivity(), ExitController.Stage.CERTIFY);
    }

    /**
     * The constructor runs on the caller's thread and snapshots the driver ids, so a driver change
     * during the load does not alter what is queried.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadEventsTask extends AsyncTask<Void, Void, List<ELEventFinal>> {
        Integer serverSideId;
        Long driverLocalId;
        List<Shipment> newShipments;

        LoadEventsTask() {
            Driver currentDriver = DriverSession2.getCurrentDriver();
            if (currentDriver != null) {
                this.serverSideId = currentDriver.getServerSideId();
            }

            this.driverLocalId = DriverSession2.getCurrentDriverId();
        }

        @Override
        protected void onPreExecute() {
            // The spinner only appears when nothing is shown yet, so a reload over an existing
            // list shows no spinner.
            if (EventListFragment.this.progressBar != null && ClientUtils.isEmpty(EventListFragment.this.events)) {
                EventListFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected List<ELEventFinal> doInBackground(Void... params) {
            Log.i(EventListFragment.TAG6, "Async background");
            Thread.currentThread().setName(this.getClass().getSimpleName());
            // Without a driver id nothing is queried; null is returned and becomes events in
            // onPostExecute.
            if (this.driverLocalId == null) {
                return null;
            } else {
                // Events are looked up by the server-side id with status 1, while shipments below
                // use the local id.
                List<ELEventFinal> newEvents = EventLogQuery.findByDriverIdAndStatus(this.serverSideId, 1);
                // Newest first
                Collections.sort(newEvents, (lhs, rhs) -> {
                    if (lhs.getTimestamp() > rhs.getTimestamp()) {
                        return -1;
                    } else {
                        return lhs.getTimestamp() < rhs.getTimestamp() ? 1 : 0;
                    }
                });
                // Run after sorting so assignEndTimestamp sees events newest first.
                AbstractEventDuty.assignEndTimestamp(newEvents);
                // Loaded into a task-local list; the fragment's shipments are replaced on the UI
                // thread in onPostExecute.
                this.newShipments = Shipment.getForDriver(this.driverLocalId);
                Collections.sort(this.newShipments, (lhs, rhs) -> {
                    return Long.compare(lhs.getStartTimestamp(), rhs.getStartTimestamp());
                });
                return newEvents;
            }
        }

        @Override
        protected void onPostExecute(List<ELEventFinal> events) {
            // Cleared first so a request made during the redraw can start a new task.
            EventListFragment.this.loadTask = null;
            if (EventListFragment.this.progressBar != null) {
                EventListFragment.this.progressBar.setVisibility(View.GONE);
            }

            // Shipments stay unchanged when the load returned early without reading them.
            if (this.newShipments != null) {
                EventListFragment.this.shipments = this.newShipments;
            }
            EventListFragment.this.events = events;
            // Redraws from scratch; the null checks inside turn this into a log line if the view
            // was destroyed meanwhile.
            EventListFragment.this.rebuildAdapterData();
            Log.i(EventListFragment.TAG6, "Async finished");
        }
    }
}
