/*
 * Lets a driver pick a pre-trip or post-trip inspection for the vehicle or a trailer, then
 * launches the chosen one. RefreshTask resolves a template id for each of up to four buttons off
 * the main thread and stores them in shared fields. updateButtons then shows a button only when
 * its id names one template or many. A click goes through startDvir, which stores the request and
 * may show a warning dialog instead of launching. onDialogResult, fed by a subclass receiver,
 * records the answer and replays the stored request; tripMode restricts both the resolved ids and
 * the description text.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.DvirLaunchTask;
import com.valnovo.mobileclient.utils.CheckUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.EmptyView;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

public class PrePostTripFragment extends BaseFragment implements StageProvider {

    private final static String TAG = "com.valnovo.mobileclient.fragment.p";

    /**
     * ANY lists both modes; PRE_TRIP or POST_TRIP makes resolveReportId return LIST_IS_EMPTY for
     * the other mode.
     */
    protected PrePostTripMode tripMode = PrePostTripMode.ANY;

    /**
     * Non-null while a refresh runs; startRefreshTask relies on it to allow one task at a time.
     */
    private RefreshTask refreshTask;

    private boolean trailerDvirPresent;

    /**
     * Each id holds a template key as text, MANY_DVIR or LIST_IS_EMPTY. It is written by
     * RefreshTask on a pool thread and read by updateButtons on the main thread.
     */
    private String preTripVehicleId;

    private String postTripVehicleId;

    private String preTripTrailerId;

    private String postTripTrailerId;

    /**
     * These views are bound by the subclass once its view exists; hideViews and updateButtons
     * assume they are non-null.
     */
    View titleView;

    View postTripVehicleButton;

    View preTripTrailerButton;

    View postTripTrailerButton;

    TextView descriptionView;

    View preTripVehicleButton;

    View progressView;

    protected EmptyView emptyViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its resolved ids and acknowledgement flags, across activity
        // recreation.
        setRetainInstance(true);
    }

    void refreshAdapter() {
        // Ids kept from an earlier refresh are shown at once; otherwise the buttons stay hidden
        // until a new RefreshTask completes.
        if (CheckUtils.isNotEmpty(preTripVehicleId) && CheckUtils.isNotEmpty(postTripVehicleId)) {
            updateButtons();
        } else {
            hideViews();
            startRefreshTask("afterViews");
        }
        onPullRefresh();
        checkDvirConfirmations();
    }

    private void onPullRefresh() {
        // Only the description text is chosen here; ANY and any other mode fall through to the
        // generic prompt.
        switch (tripMode) {
            case PRE_TRIP:
                descriptionView.setText(R.string.force_dvir_pre);
                break;
            case POST_TRIP:
                descriptionView.setText(R.string.force_dvir_post);
                break;
            default:
                descriptionView.setText(R.string.please_specify_if_this_is_a_pre_or_post_trip_dvir);
                break;
        }
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD;
    }

    @Override
    public void onPause() {

        // A cancelled AsyncTask skips onPostExecute, so the field is cleared here; otherwise
        // refreshTask would stay non-null and block every later refresh.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (dvirTask != null) {
            dvirTask.cancel(true);
            dvirTask = null;
        }

        super.onPause();
    }

    private void hideViews() {
        titleView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        preTripVehicleButton.setVisibility(View.GONE);
        postTripVehicleButton.setVisibility(View.GONE);
        preTripTrailerButton.setVisibility(View.GONE);
        postTripTrailerButton.setVisibility(View.GONE);
    }

    @Override
    protected void updateEmptyView(boolean visibiltyFlag) {
        // True means no button ended up visible, and checkPendingDownloads is asked to handle the
        // empty screen.
        if (visibiltyFlag) {
            checkPendingDownloads();
        } else {
            hideEmptyView();
        }
    }

    protected void onDataTypeChanged(DataType dataType) {
        // A null or any other data type is ignored.
        if (dataType == DataType.DVIR_TEMPLATES) {
            startRefreshTask("download");
        }
    }

    protected void setupPullToRefresh() {
        startRefreshTask("driver changed");
    }

    @SuppressLint("StaticFieldLeak")
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        private final boolean trailerAllowed;

        RefreshTask(Driver driver) {
            // Decided when the task is built; a missing driver counts as allowed, so trailer ids
            // are still resolved.
            trailerAllowed = driver == null || driver.isHitchTrailerAllowed();
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {

            Log.i(TAG, "Async background");

            // Renames the pool thread after the task so log lines from it can be told apart.
            Thread.currentThread().setName(getClass().getSimpleName());

            preTripVehicleId = resolveReportId(tripMode, PrePostTripMode.PRE_TRIP, true);
            postTripVehicleId = resolveReportId(tripMode, PrePostTripMode.POST_TRIP, true);
            trailerDvirPresent = DvirReportTemplate.isAnyTrailerDvirPresent();
            // Trailer ids are resolved only when some trailer template exists and the driver may
            // hitch one.
            if (trailerDvirPresent && trailerAllowed) {
                preTripTrailerId = resolveReportId(tripMode, PrePostTripMode.PRE_TRIP, false);
                postTripTrailerId = resolveReportId(tripMode, PrePostTripMode.POST_TRIP, false);
            }

            return null;
        }

        protected void onPostExecute(Void unused) {

            // Cleared first so a request arriving after this point starts a fresh task.
            refreshTask = null;

            // A null progressView means the subclass cleared its views in onDestroyView, so the
            // buttons are left alone; stopRefreshing still runs.
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
                updateButtons();
            } else {
                Log.w(TAG, "RefreshTask finished on detached fragment");
            }

            stopRefreshing();

            Log.i(TAG, "Async finished");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startRefreshTask(String caller) {
        // A request made while a task runs is dropped rather than queued. THREAD_POOL_EXECUTOR
        // lets the task run alongside other AsyncTasks instead of waiting on the default serial
        // executor.
        if (refreshTask == null) {
            Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] [" + caller + "]");
            refreshTask = new RefreshTask(Driver.getDriver(getSessionId()));
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "Async ignored [" + Thread.currentThread().getName() + "]");
        }
    }

    private void updateButtons() {

        try {

            boolean visibleScreen = false;
            // Each view that fades in takes the next delay step, so a hidden title, description
            // and pre-trip button animate at 0, 1 and 2. Views already visible are not animated
            // again.
            int animationDelay = 0;

            if (ViewAnimationHelper.animationsEnabled && titleView.getVisibility() == View.GONE) {
                ListItemAnimator.fadeIn(titleView, animationDelay++);
            }
            titleView.setVisibility(View.VISIBLE);

            if (ViewAnimationHelper.animationsEnabled && descriptionView.getVisibility() == View.GONE) {
                ListItemAnimator.fadeIn(descriptionView, animationDelay++);
            }
            descriptionView.setVisibility(View.VISIBLE);

            // MANY_DVIR passes this test, so the button shows and its click hands MANY_DVIR to
            // DvirLaunchTask as the form selection.
            if (CheckUtils.isNotEmpty(preTripVehicleId) && !preTripVehicleId.equals("LIST_IS_EMPTY")) {
                if (ViewAnimationHelper.animationsEnabled && preTripVehicleButton.getVisibility() == View.GONE) {
                    ListItemAnimator.fadeIn(preTripVehicleButton, animationDelay++);
                }
                preTripVehicleButton.setVisibility(View.VISIBLE);
                preTripVehicleButton.setOnClickListener(this::onPreTripVehicleClick);
                visibleScreen = true;
            } else {
                preTripVehicleButton.setVisibility(View.GONE);
            }

            if (CheckUtils.isNotEmpty(postTripVehicleId) && !postTripVehicleId.equals("LIST_IS_EMPTY")) {

                if (ViewAnimationHelper.animationsEnabled && postTripVehicleButton.getVisibility() == View.GONE) {
                    ListItemAnimator.fadeIn(postTripVehicleButton, animationDelay++);
                }

                postTripVehicleButton.setVisibility(View.VISIBLE);
                postTripVehicleButton.setOnClickListener(this::onPostTripVehicleClick);
                visibleScreen = true;
            } else {
                postTripVehicleButton.setVisibility(View.GONE);
            }

            Driver driver = DriverSession2.getDriverByLegacyId(getSessionId());

            // Entering this branch counts as a visible screen even if both trailer ids are
            // LIST_IS_EMPTY; with a null driver the trailer buttons are left as they were.
            if (trailerDvirPresent && driver != null && driver.isHitchTrailerAllowed()) {

                if (CheckUtils.isNotEmpty(preTripTrailerId) && !preTripTrailerId.equals("LIST_IS_EMPTY")) {
                    if (ViewAnimationHelper.animationsEnabled && preTripTrailerButton.getVisibility() == View.GONE) {
                        ListItemAnimator.fadeIn(preTripTrailerButton, animationDelay++);
                    }
                    preTripTrailerButton.setVisibility(View.VISIBLE);
                    preTripTrailerButton.setOnClickListener(this::onPreTripTrailerClick);
                } else {
                    preTripTrailerButton.setVisibility(View.GONE);
                }

                if (CheckUtils.isNotEmpty(postTripTrailerId) && !postTripTrailerId.equals("LIST_IS_EMPTY")) {
                    if (ViewAnimationHelper.animationsEnabled && postTripTrailerButton.getVisibility() == View.GONE) {
                        // The last possible fade uses the current delay without incrementing it,
                        // since nothing follows.
                        ListItemAnimator.fadeIn(postTripTrailerButton, animationDelay);
                    }
                    postTripTrailerButton.setVisibility(View.VISIBLE);
                    postTripTrailerButton.setOnClickListener(this::onPostTripTrailerClick);
                } else {
                    postTripTrailerButton.setVisibility(View.GONE);
                }

                visibleScreen = true;
            }

            // The empty view is requested only when no vehicle button is shown and the trailer
            // branch was skipped.
            updateEmptyView(!visibleScreen);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPreTripVehicleClick(View view) {
        startDvir(PrePostTripMode.PRE_TRIP, true, preTripVehicleId);
    }

    private void onPostTripVehicleClick(View view) {
        startDvir(PrePostTripMode.POST_TRIP, true, postTripVehicleId);
    }

    private void onPreTripTrailerClick(View view) {
        startDvir(PrePostTripMode.PRE_TRIP, false, preTripTrailerId);
    }

    private void onPostTripTrailerClick(View view) {
        startDvir(PrePostTripMode.POST_TRIP, false, postTripTrailerId);
    }

    /**
     * Last launch task; a new launch cancels it, and onPause cancels and clears it.
     */
    DvirLaunchTask dvirTask;

    /**
     * The request stored by startDvir, so a positive dialog answer can replay it through
     * onDialogResult.
     */
    private String pendingReportId;

    private PrePostTripMode pendingMode;

    private boolean pendingVehicle;

    /**
     * Once set by a positive answer these stay true for the retained instance, because nothing in
     * this class clears them; the matching warning is therefore shown only until acknowledged.
     */
    private boolean twoPreTripAcknowledged;

    private boolean twoPostTripAcknowledged;

    private void startDvir(PrePostTripMode mode, boolean vehicle, String id) {

        Driver driver = DriverSession2.getDriverByLegacyId(getSessionId());

        if (driver == null) {
            ToastHelper.showToastRes(getActivity(), R.string.driver_is_empty);
            return;
        }

        // Stored before any check, because each dialog below ends the call and its answer arrives
        // later through onDialogResult.
        pendingMode = mode;
        pendingVehicle = vehicle;
        pendingReportId = id;

        boolean trailerAttached = DriverSession2.getPresentedTrailer() != null;
        // getLastDvirType takes forTrailer, so lastPreOrPost reads the same unit as the request
        // and switchedLastPreOrPost the other one.
        PrePostTripMode lastPreOrPost = DvirReportFilled.getLastDvirType(!vehicle, driver);
        PrePostTripMode switchedLastPreOrPost = DvirReportFilled.getLastDvirType(vehicle, driver);

        // The checks run in order, and the first match shows its dialog and stops. A replay after
        // one acknowledgement can still stop at a later check, such as the on-duty prompt.
        if (lastPreOrPost == PrePostTripMode.PRE_TRIP
                && mode == PrePostTripMode.PRE_TRIP
                && !twoPreTripAcknowledged) {

            InfoDialogs.display(getActivity(), DialogInfoType.DVIR_TWO_PRE_TRIP_IN_ROW);

        } else if (switchedLastPreOrPost != PrePostTripMode.POST_TRIP
                && mode == PrePostTripMode.POST_TRIP
                && vehicle
                && trailerAttached
                && driver.isPostTripOfTrailerBeforeTractorRequired()) {

            // A vehicle post-trip with a trailer attached stops here while the trailer's last DVIR
            // is not POST_TRIP. onDialogResult has no case for this dialog, so no answer replays
            // the request.
            InfoDialogs.display(getActivity(), DialogInfoType.POST_TRIP_OF_TRAILER_BEFORE_TRACKTOR_REQUIRED_WARNING);

        } else if (lastPreOrPost != PrePostTripMode.PRE_TRIP
                && mode == PrePostTripMode.POST_TRIP
                && !twoPostTripAcknowledged) {

            // Any last type other than PRE_TRIP, null included, triggers this warning for a
            // post-trip request until acknowledged.
            InfoDialogs.display(getActivity(), DialogInfoType.DVIR_TWO_POST_TRIP_IN_ROW);

        } else if (driver.isElogAllowed()
                && driver.getCurrentDutyType() != DutyType.ON_DUTY
                && !driver.isExempt()) {

            // Applies to drivers with electronic logs who are neither exempt nor on duty; a
            // positive answer sends a duty change instead of launching.
            InfoDialogs.display(getActivity(), DialogInfoType.DVIR_SWITCH_TO_ONDUTY);

        } else {

            // Only one launch task is kept, so one still held is cancelled before it is replaced.
            if (dvirTask != null) {
                dvirTask.cancel(true);
            }

            dvirTask = new DvirLaunchTask(getActivity(), mode, vehicle)
                    .setFormSelection(id)
                    .launch();
        }
    }

    protected void onDialogResult(DialogInfoType type, boolean positiveButton) {

        // A switch on a null enum would throw, so results without a type are dropped.
        if (type == null) {
            return;
        }

        switch (type) {
            case DVIR_TWO_PRE_TRIP_IN_ROW:
                if (positiveButton) {
                    twoPreTripAcknowledged = true;
                    startDvir(pendingMode, pendingVehicle, pendingReportId);
                }
                break;
            case DVIR_TWO_POST_TRIP_IN_ROW:
                if (positiveButton) {
                    twoPostTripAcknowledged = true;
                    startDvir(pendingMode, pendingVehicle, pendingReportId);
                }
                break;
            case DVIR_SWITCH_TO_ONDUTY:
                if (positiveButton) {
                    // The stored request travels with the duty change request; startDvir is not
                    // called from this case.
                    EventBroadcaster.sendDutyTypeChangeRequest(DutyType.ON_DUTY, pendingMode, pendingVehicle);
                    EventBus.send("NEW_DVIR_WITH_WRONG_DUTY_STATUS");
                }
                break;
        }
    }

    /**
     * Resolves the report id for the given mode without filtering by the screen's trip mode.
     */
    public static String getReportIdForMode(PrePostTripMode mode, boolean vehicle) {
        // ANY disables the screen filter, so only the requested mode and unit decide the id.
        return resolveReportId(PrePostTripMode.ANY, mode, vehicle);
    }

    /**
     * tripMode - list DVIR of this mode only (when in ANY mode - display all)
     * requestMode - resolve DVIR for this mode
     *
     * @return the id of the single matching template, "MANY_DVIR" or "LIST_IS_EMPTY"
     */

    private static String resolveReportId(PrePostTripMode tripMode, PrePostTripMode requestMode, boolean vehicle) {

        // For example, a PRE_TRIP screen asking for POST_TRIP gets LIST_IS_EMPTY without any
        // templates being read.
        if (tripMode != PrePostTripMode.ANY && tripMode != requestMode) {
            return "LIST_IS_EMPTY";
        }

        final SparseArray reports = DvirReportTemplate.getReportsSimpleDataByMode(
                requestMode,
                vehicle);

        if (CheckUtils.isEmpty(reports)) {
            return "LIST_IS_EMPTY";
        }

        if (reports.size() == 1) {
            // The single template's integer key becomes the id as text, so key 42 gives "42".
            return reports.keyAt(0) + "";
        }

        return "MANY_DVIR";
    }

    @Override
    public void clearAndNotifyEnd(ViewAnimationHelper.EndCallback callback) {

        // Without animations the callback fires at once. Otherwise only the title's slide-out
        // carries it, while the other views slide up at stagger steps 1 to 5.
        if (!ViewAnimationHelper.animationsEnabled) {
            callback.onEnd();
            return;
        }

        ViewAnimationHelper.slideOutVertical(titleView, 0, "UP", 600, callback);
        ListItemAnimator.slideUp(descriptionView, 1);
        ListItemAnimator.slideUp(preTripVehicleButton, 2);
        ListItemAnimator.slideUp(postTripVehicleButton, 3);
        ListItemAnimator.slideUp(preTripTrailerButton, 4);
        ListItemAnimator.slideUp(postTripTrailerButton, 5);
    }

    @Override
    protected void reloadData() {
        final Driver driver = DriverSession2.getDriverByLegacyId(getSessionId());
        FleetServerRequests.downloadDvirIssues(driver);
        FleetServerRequests.downloadDvirConfirmation(driver);
    }

    private void checkDvirConfirmations() {
        // Runs on every refreshAdapter, so pending confirmations prompt again whenever the view is
        // rebuilt.
        if (CheckUtils.isNotEmpty(DvirIssueForConfirmation.getDvirsForConfirmationFromDB())) {
            EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.DVIR_CONFIRMATION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so a saved mode overrides one from the fragment arguments; a null
        // saved value falls back to ANY.
        if (savedInstanceState != null) {
            tripMode = (PrePostTripMode) savedInstanceState.getSerializable("PRE_POST_TRIP_MODE");
            if (tripMode == null) {
                tripMode = PrePostTripMode.ANY;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key the arguments use, and read back in onActivityCreated.
        savedInstanceState.putSerializable("PRE_POST_TRIP_MODE", tripMode);
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_DVIR_GETISSUES";
    }
}
