/*
 * Shows a DVIR inspection form's issues in a RecyclerView, keeps the filled report in sync with
 * the chosen car or trailer, saves it as a draft and submits it. getEmptyView starts
 * LoadReportTask: loadReport opens a saved draft or builds a new report off the main thread, then
 * initScreen builds the adapter, the header and the vehicle or trailer selection. Changing the
 * vehicle, trailer or hitch dialog result calls updateReport, which marks issues still faulty from
 * earlier inspections and then redraws the satisfactory state. refreshAdapter validates the
 * adapter and runs SubmitReportTask, which advances the login, exit or start-work stage and saves
 * the final form. The report, car, trailer and showVehicle fields are shared by all of these
 * paths; submitted and leaving decide whether pausing saves a draft and whether leaving is
 * allowed.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DvirIssueAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.DvirFormFooter;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.EmptyView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a base screen for all screens that have DVIR issues
 */
public class BaseRecyclerFragment extends BaseFragment implements DvirFormFooter.FooterListener {

    private static final String TAG = "com.valnovo.mobileclient.fragment.t";

    /**
     * Parent view that receives the lazily built footer in onToggleChanged and is passed to the
     * adapter in initScreen; it must be set before either runs.
     */
    ViewGroup container;
    /**
     * Id of the saved filled report; 0 means none yet, so loadReport builds a new report from
     * formId instead. It is kept across recreation through the saved state and the fragment
     * arguments.
     */
    long draftDvirId;
    /**
     * Template id, used only when draftDvirId is 0; it is cleared from the arguments once the new
     * report has been saved.
     */
    Integer formId;
    /**
     * Pre- or post-trip mode. It is stamped onto the report on save, picks which controller stage
     * applyExitAction advances, and gates the post-trip unhitch and logout dialogs.
     */
    PrePostTripMode mode;
    /** Indicates if the vehicle or the trailer was selected*/
    protected boolean showVehicle = true;
    /**
     * When non-null this car wins over the driver's own car in both loadReport and initSelection.
     */
    Car selectedCar;
    /**
     * Preferred over the hitched trailer in initSelection, and over the report's stored trailer
     * name in loadReport when no trailer is set yet.
     */
    Trailer pendingTrailer;
    /**
     * applyExitAction returns at once unless this is true.
     */
    boolean tripActive;
    /**
     * Car used in vehicle mode; trailer (next field) used in trailer mode. Both are also copied
     * into the report on save.
     */
    private Car car;
    private Trailer trailer;

    /** The issues of the report*/
    private DvirReportFilled report;
    /**
     * Built on first toggle, dropped in onDestroyView; every use checks it for null.
     */
    private DvirFormFooter footerView;
    /**
     * Created in initScreen; initSelection dereferences it without a check, so selection must
     * follow header creation.
     */
    private DvirFormHeader headerView;
    /**
     * Set only after a successful submit; from then on onPause skips the draft save and
     * isRefreshEnabled stops asking to stay.
     */
    private boolean submitted = false;
    private boolean leaving = false;
    /**
     * Passed to saveFilledForm for drafts: 2 by default, 1 once the user chooses to leave from the
     * snackbar. A submit saves with 0.
     */
    private int leaveChoice = 2;
    private String comment;
    /**
     * Null until a draft is loaded or the footer reports a change; updateSatisfactoryState
     * overwrites it with the report's computed value.
     */
    private Boolean issuesFound;
    /**
     * The recycler view
     */
    RecyclerView recyclerView;
    /**
     * The loading view
     */
    protected View loadingView;
    /**
     * The empty view
     */
    protected EmptyView emptyView;
    /**
     * Non-null while a submit is running, so a second request shows a toast instead of starting
     * another task.
     */
    private SubmitReportTask submitTask;
    /**
     * Only the background update is tracked here; a new background update cancels the previous one
     * first.
     */
    private UpdateReportTask updateTask;
    private LoadReportTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it report, car, trailer and running tasks, across
        // configuration changes; this is why loadReport does nothing once report is set.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The id is taken from saved state only when the key is present, so an id already set on
        // the field is kept otherwise.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DRAFT_DVIR_ID")) {
                draftDvirId = savedInstanceState.getLong("DRAFT_DVIR_ID", 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key is read back in onActivityCreated and written into the arguments by loadReport.
        outState.putLong("DRAFT_DVIR_ID", draftDvirId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only a confirmed DIALOG_HITCH_TRAILER is handled; its bundle must carry the trailer under
     * TRAILER_ARG. The trailer is stored regardless of mode, unlike setTrailer, then shown in the
     * header, named on the report, and the issue statuses are refreshed in the background.
     */
    protected void onDialogResult(DialogType dialogType, Bundle bundle, boolean ok) {
        if (dialogType == null) {
            return;
        }
        switch (dialogType) {
            case DIALOG_HITCH_TRAILER:
                if (ok) {
                    trailer = (Trailer) bundle.getSerializable("TRAILER_ARG");

                    if (headerView != null) {
                        headerView.setVehicleNameByTrailer(this.trailer);
                    }
                    if (trailer != null && report != null) {
                        report.setTrailerName(trailer.getName());
                    }
                    updateReport(true);

                    // The trailer is compared with the session's hitched trailer by reference.
                    // When the driver has a car and they are different objects, the user is
                    // offered DIALOG_SELECT_TRAILER_POSSIBILITY for the chosen trailer.
                    if (!DriverSession2.hasNoCar() && trailer != DriverSession2.getHitchedTrailer2()) {
                        DialogManager.showDialog(getActivity(), DialogType.DIALOG_SELECT_TRAILER_POSSIBILITY, "TRAILER_ARG", trailer);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for submitting. In trailer mode with no trailer it asks for one and returns.
     * Otherwise the AsyncTask's background step only names its thread; validation and the start of
     * SubmitReportTask happen in onPostExecute on the main thread.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void refreshAdapter() {
        if (isTrailerMode() && trailer == null) {
            DialogManager.showDialog(getActivity(), DialogType.DIALOG_HITCH_TRAILER);
            return;
        }

        new AsyncTask<Void, String, Void>(){


            @Override
            protected Void doInBackground(Void... voids) {
                Thread.currentThread().setName("SaveAllOpenedDvirSignatures");
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                submitIfValid(param);
            }

            protected void submitIfValid(Void result) {

                if (recyclerView == null) {
                    //View has been destroyed
                    return;
                }

                DvirIssueAdapter adapter = (DvirIssueAdapter) recyclerView.getAdapter();

                // initScreen sets the adapter only when a report was loaded and the list was
                // attached, so in any other case this shows a generic error toast.
                if (adapter == null) {
                    ToastHelper.showToastRes(getActivity(), R.string.error);
                    return;
                }

                // The adapter decides whether every required field has an answer; if any is
                // missing, nothing is submitted.
                if (adapter.validate()) {
                    if (submitTask == null) {
                        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (submit)");
                        submitTask = new SubmitReportTask();
                        submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recyclerView);
                    } else {
                        ToastHelper.showToastRes(getActivity(), R.string.sending_in_progress);
                        Log.i(TAG, "Async ignored [" + Thread.currentThread().getName() + "] (submit)");
                    }


                } else {
                    ToastHelper.showToastRes(getActivity(), R.string.not_all_fields_are_filled);
                }
            }

        }.execute();
    }

    /**
     * True only when the session has a login controller currently at one of its two DVIR stages
     * (vehicle or trailer).
     */
    private boolean hasLoginStage() {
        final LoginController loginController = DriverSession2.getLoginController(getSessionId());
        return loginController != null && loginController.isCurrentStage(
                LoginController.Stage.DVIR_SHOW_VEHICLE,
                LoginController.Stage.DVIR_SHOW_TRAILER);
    }

    /**
     * True only when the session's exit controller is at the vehicle or trailer logout DVIR stage.
     */
    private boolean hasExitStage() {
        final ExitController exitController = DriverSession2.getExitController(getSessionId());

        return exitController != null && exitController.isCurrentStage(
                ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE,
                ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
    }

    /**
     * True only when the session's start-work controller is at the vehicle or trailer DVIR stage.
     */
    private boolean hasStartWorkStage() {
        final StartWorkController startWorkController = DriverSession2.getStartWorkController(getSessionId());
        return startWorkController != null && startWorkController.isCurrentStage(
                StartWorkController.Stage.SHOW_DVIR_VEHICLE,
                StartWorkController.Stage.SHOW_DVIR_TRAILER);
    }

    @Override
    public String setupPullToRefresh() {
        return comment;
    }

    @Override
    public Boolean getSatisfactory() {
        return issuesFound;
    }

    @Override
    public void onCommentChanged(String comment) {
        // Changes that arrive before a report exists are dropped, so the field and the report
        // never disagree.
        if (report == null) {

            return;
        }

        this.comment = comment;
        report.setComment(this.comment);
    }

    @Override
    public void onSatisfactoryChanged(boolean isSatisfactory) {
        // As with the comment, this is ignored until a report is loaded.
        if (report == null) {
            return;
        }

        this.issuesFound = isSatisfactory;
        report.setIssuesFound(this.issuesFound);
    }

    @Override
    public int getStatusCode() {
        // Pixel height of the footer, or 0 while it has not been created.
        return footerView != null? footerView.getHeight(): 0;
    }

    /**
     * The footer is built and added to the container only on the first check, pinned to the
     * bottom, and is reused afterwards. Unchecking hides it but keeps it in the container.
     */
    @Override
    public void onToggleChanged(boolean checked) {

        if (checked) {
            if (footerView == null) {
                footerView = new DvirFormFooter(getActivity());
                footerView.setDvirFooterListener(this);
                footerView.populate();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                footerView.setLayoutParams(lp);
                container.addView(footerView);
            }

            footerView.setVisibility(View.VISIBLE);
        } else if (footerView != null){
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the current selection into the report just before it is saved; it does nothing
     * without a report. The trailer log id comes from the trailer's own non-zero id, otherwise
     * from the car's trailerLogId text. Long.parseLong throws NumberFormatException when that text
     * is not a number.
     */
    private void saveFormFields() {

        if (report == null) {
            return;
        }

        report.setTimestamp(System.currentTimeMillis());
        report.setMode(mode);

        // CAR
        if (car != null) {
            report.setCarId(car.getServerId());
        }

        // TRAILER
        if (trailer != null) {
            report.setTrailerName(trailer.getName());

            if (ClientUtils.isNotZero(trailer.getTrailerId())) {
                report.setTrailerLogId(trailer.getTrailerId());
            } else if (car != null && ClientUtils.isNotBlank(car.getTrailerLogId())) {
                report.setTrailerLogId(Long.parseLong(car.getTrailerLogId()));
            }
        }
    }

    /**
     * This is how we get trailer or car id depending on which vehicle is not hide (show)
     * @return trailer or car id
     */
    private long getTrailerOrCarId() {
        // Vehicle this form is tied to. Example: in trailer mode with a trailer whose id is null,
        // and a car whose trailerLogId is "42", the result is 42. In vehicle mode it is the car's
        // server id. Otherwise it is 0.
        if (isTrailerMode()) {
            if (trailer != null) {
                if (trailer.getTrailerId() != null && this.trailer.getTrailerId() > 0) {

                    return this.trailer.getTrailerId();
                } else if (car != null && ClientUtils.isNotBlank(car.getTrailerLogId())) {
                    // fall back to the trailer id stored on the car
                    return Long.parseLong(car.getTrailerLogId());
                }
            }
        } else if (car != null) {
            // we are using car tab, we are not interested in the trailer
            return car.getServerId();
        }

        return 0;
    }

    /**
     * The background step only renames the thread. On the main thread the report is saved with
     * leaveChoice, and its id is stored as a fragment parameter on the host activity so the screen
     * can reopen on this draft.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveDraft() {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (saveDraft)");
        new AsyncTask<RecyclerView, String, Void>(){

            @Override
            protected Void doInBackground(RecyclerView... recyclerViews) {
                Log.i(TAG, "Async background (saveDraft)");
                Thread.currentThread().setName("saveDvirDraft");
                return null;
            }

            @Override
            protected void onPostExecute(Void deviceIds) {
                onSaved(deviceIds);
            }

            protected void onSaved(Void result) {
                if (report == null) {
                    return;
                }

                report.saveFilledForm(leaveChoice);
                if (getActivity() instanceof FragmentHostActivity) {
                    ((FragmentHostActivity) getActivity()).setCurrentFragmentParameter("DRAFT_DVIR_ID", report.getId());
                }
                Log.i(TAG, "Async finished (saveDraft)");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recyclerView);
    }

    private boolean isTrailerMode() {
        return !showVehicle;
    }

    /**
     * True only for post-trip in trailer mode; a vehicle post-trip form returns false. This gates
     * the unhitch dialog.
     */
    private boolean isPostTrip() {
        return isTrailerMode() && mode == PrePostTripMode.POST_TRIP;
    }

    @Override
    public void onPause() {
        // Fields are copied first, even after a submit, so any draft saved next holds the latest
        // car and trailer.
        saveFormFields();
        if (!submitted) {
            saveDraft();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the views makes the later null checks skip them; initScreen builds a new header
        // next time.
        footerView = null;
        headerView = null;
    }

    /**
     * For each checkbox issue, finds the newest "not fine" answer in the last inspection and in
     * the linked issues. Linked issues count only when they come from non-draft forms of the same
     * vehicle. The fault is kept only if no later satisfactory or resolved timestamp exists and no
     * related id was marked corrected. A kept fault gives the issue FAULT_LAST_FAULT status with
     * its time and value. Every other issue, including any non-checkbox one, reverts to its
     * original status.
     */
    private void refreshIssueStatuses(DvirReportFilled lastInspection) {

        // Computed before the null check. It is the vehicle id that linked inspections must match
        // and the id used in the corrected-mark lookup.
        long trailerOrCarId = getTrailerOrCarId();

        if (report == null) {
            return;
        }

        for (DvirIssueFilled iss: report.getIssues()) {
            DvirIssueFilled lastIss = null;
            // 0 means no fault seen yet; any fault with a later inspection time replaces the
            // candidate.
            long reportedTimestamp = 0;

            if (iss.getType() == InputItem.InputType.CHECKBOX) {

                // timestamps at which the issue was found satisfactory or resolved
                Set<Long> ansIdsToTrailerOrCar = new HashSet<>();
                // Starts with the issue's own id; each linked issue id is added, and all of them
                // are checked for a corrected mark.
                Set<Integer> consecutiveIssueIds = new HashSet<>(Collections.singletonList(iss.getIssueId()));

                // The last inspection is not filtered by draft state or vehicle here. A "not fine"
                // answer there becomes the first candidate fault; a "fine" answer adds its report
                // time as clearing evidence.
                DvirIssueFilled lastInspectionIssue = findIssueById(iss.getIssueId(), lastInspection);
                if (lastInspectionIssue != null) {
                    if (lastInspectionIssue.isNotFine()) {
                        lastIss = lastInspectionIssue;
                        reportedTimestamp = lastInspection.getTimestamp();
                    } else if (lastInspectionIssue.isFine()) {
                        ansIdsToTrailerOrCar.add(lastInspection.getTimestamp());
                    }
                    // The resolution timestamp is collected whether the answer was fine or not.
                    ansIdsToTrailerOrCar.add(lastInspectionIssue.getResolutionTimestamp());
                }

                for (DvirIssueFilled linkedIssue: iss.getLinkedIssues()) {
                    consecutiveIssueIds.add(linkedIssue.getIssueId());
                    DvirReportFilled linkedInspection =
                            DvirReportFilled.getHistoricForm(linkedIssue.getParentFormReportId());

                    // Linked answers from drafts, from forms of another vehicle, or from forms
                    // that cannot be found are skipped entirely.
                    if (linkedInspection != null && !linkedInspection.isDraft()
                            && linkedInspection.isCreatedUnderVehicle(trailerOrCarId)) {

                        if (linkedIssue.isNotFine()) {
                            // Only a strictly later inspection replaces the candidate, so on equal
                            // times the first one found stays.
                            if (linkedInspection.getTimestamp() > reportedTimestamp) {
                                lastIss = linkedIssue;
                                reportedTimestamp = linkedInspection.getTimestamp();
                            }
                        } else if (linkedIssue.isFine()) { //satisfactory
                            ansIdsToTrailerOrCar.add(linkedInspection.getTimestamp());
                        }

                        ansIdsToTrailerOrCar.add(linkedIssue.getResolutionTimestamp());
                    } //else ignore draft form
                }

                // the last fault is dropped when it was later found satisfactory, resolved or marked as corrected
                if (lastIss != null) {
                    // The comparison includes equality. Example: fault at 1000 and a fine answer
                    // at 1500 clears it; a clearing time of 1000 also clears it; only 900 leaves
                    // it standing unless a corrected mark exists.
                    if (hasTimestampAtOrAfter(ansIdsToTrailerOrCar, reportedTimestamp)) {
                        lastIss = null;
                    } else {
                        for (Integer issueId : consecutiveIssueIds) {
                            // Any positive result for any of the related ids clears the fault, and
                            // the loop stops at the first hit.
                            if (DvirIssueForConfirmation.getWhenItWasMarkedAsCorrected(reportedTimestamp, issueId, trailerOrCarId) > 0) {
                                lastIss = null;
                                break;
                            }
                        }
                    }
                }
            }

            if (lastIss == null) {
                //Apply default status
                iss.revertToOriginalStatus();
            } else {
                iss.setCurrentStatus(DvirStatus.FAULT_LAST_FAULT);
                iss.setReportedTimestamp(reportedTimestamp);
                // The fault's own answer text is copied so that the earlier value is shown.
                iss.setStringValue(lastIss.getStringValue());
            }
        }
    }

    /**
     * True when any collected timestamp is at or after the fault time; an empty set gives false.
     */
    private boolean hasTimestampAtOrAfter(Set<Long> timestamps, long reportedTimestamp) {
        for (Long timestamp : timestamps) {
            if (timestamp >= reportedTimestamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by issue id: the first match wins, and a null inspection or no match gives
     * null.
     */
    private DvirIssueFilled findIssueById(int issueId, DvirReportFilled inspection) {

        if (inspection == null) {
            return null;
        }

        for (DvirIssueFilled iss2: inspection.getIssues()) {
            if (iss2.getIssueId() == issueId) {
                return iss2;
            }
        }

        return null;
    }

    /**
     * Runs on LoadReportTask's background thread and only when no report exists yet. A draft id
     * opens the stored form; otherwise the template id creates and saves a new report. If the
     * report cannot be found, it returns with report still null, which initScreen shows as "does
     * not exist".
     */
    private void loadReport() {

        if (report == null) {
            if (draftDvirId != 0) {
                report = DvirReportFilled.getHistoricForm(draftDvirId);
                if (report == null) {
                    return;
                }
                report.getIssues();

                comment = report.getComment();
                // A stored count above zero reads as true.
                issuesFound = report.getIssuesFound() > 0;

                // The pending trailer is used only when no trailer is set yet. In every other case
                // a non-blank stored name replaces the trailer, looked up in the session or, if
                // not found, built as a bare Trailer carrying just that name.
                if (trailer == null && pendingTrailer != null) {
                    trailer = pendingTrailer;
                } else {
                    if (ClientUtils.isNotBlank(report.getTrailerName())) {
                        trailer = Trailer.getTrailer(getSessionId(), report.getTrailerName());
                        if (trailer == null) {
                            trailer = new Trailer();
                            trailer.setName(report.getTrailerName());
                        }
                    }
                }

                // The car is restored only when the report stores a non-zero car id.
                if (ClientUtils.isNotZero(report.getCarId())) {
                    car = Car.getByServerId(getSessionId(), report.getCarId());
                }
            } else if (formId != null) {

                report = DvirReportFilled.createReportForDisplay(formId);
                if (report == null) {
                    return; //the form does not exist
                }

                // Car choice follows the same order as initSelection: selected car, then existing
                // car, then the driver's car.
                Driver driver = DriverSession2.getDriverByLegacyId(getSessionId());

                //choose the car (vehicle)
                if (selectedCar != null) {
                    car = selectedCar;
                } else if (this.car == null && driver != null) {
                    this.car = driver.getCar();
                }

                // choose the trailer
                if (isTrailerMode() && this.trailer == null) {
                    // The session's hitched trailer is taken only in trailer mode, so a vehicle
                    // form carries no trailer name unless one was already set.
                    this.trailer = DriverSession2.getHitchedTrailer2();
                }

                if (this.car != null) {
                    this.report.setCarId(this.car.getServerId());
                }

                if (this.trailer != null) {
                    this.report.setTrailerName(this.trailer.getName());
                }

                // Runs synchronously on this background thread, so statuses are computed before
                // the first save.
                updateReport(false);

                // The id returned by the save becomes draftDvirId, so later pauses and reopenings
                // take the draft path.
                draftDvirId = report.save();

                //now we don't need the dvir form template id
                // (so the logic can distinguish that this is loading of the report/existing form)
                if (getArguments() != null) {
                    getArguments().putLong("DRAFT_DVIR_ID", draftDvirId);
                    getArguments().putSerializable("DVIR_FORM_ID", null);
                }
            }

            // Reached on both load paths once a report exists.
            requestMissingPhotos();
        }
    }

    /**
     * Re-registers the photo listener for issues whose requested photo was not attached yet.
     */
    private void requestMissingPhotos() {
        if (report != null) {
            for (DvirIssueFilled dvirIssueFilled: report.getIssues()) {
                // Re-binds only when the photo listener has been cleared, so the pending photo is
                // attached to this issue and saved.
                if (dvirIssueFilled.isPhotoRequested() && PhotoUtils.getPhotoListener() == null) {
                    Log.v(TAG, "Found issue that requested photo but has been cleared");
                    // The lambda captures this issue, so a photo that arrives later is attached to
                    // it and saved.
                    PhotoUtils.setPhotoListener(uri -> attachPhoto(dvirIssueFilled, uri));
                }
            }
        }
    }

    private static void attachPhoto(DvirIssueFilled dvirIssueFilled, Uri uri) {
        //attaching the photo to issue
        dvirIssueFilled.setImageUriString(uri.toString());
        //save newly added info into DB
        dvirIssueFilled.save();

        Log.i(TAG, "Found issue that requested photo but has been cleared - photo filled correctly");
    }

    /**
     * Called from initScreen after the header exists. The car comes from the selected car, then
     * the current car, then the driver's car; if there is none and the fragment is not yet
     * created, the vehicle list opens. In trailer mode the trailer comes from the pending trailer,
     * then the hitched one; if there is none, the hitch dialog opens.
     */
    private void initSelection() {

        Driver driver = DriverSession2.getDriverByLegacyId(getSessionId());

        if (selectedCar != null) {
            car = selectedCar;
        } else if (car == null && driver != null) {
            car = driver.getCar();
            if (car == null && !isCreated()) {
                Bundle args = new Bundle();
                // Always false here because this branch is reached only with no car, so the
                // vehicle list cannot be dismissed.
                args.putBoolean("CANCELABLE", car != null);
                args.putString("REASON_FOR_CHANGE", "R");
                EventBroadcaster.changeFragment(FragmentType.VEHICLE_LIST, args);
            }
        }

        // choose the trailer
        if (isTrailerMode()) {
            if (trailer == null) {

                if (pendingTrailer != null) {
                    this.trailer = pendingTrailer;
                } else {
                    this.trailer = DriverSession2.getHitchedTrailer2();
                }
            }

            headerView.setVehicleNameByTrailer(trailer);

            if (trailer == null && !isCreated()) {
                DialogManager.showDialog(getActivity(), DialogType.DIALOG_HITCH_TRAILER);
            }
        }

        // Called in both modes; the following lines then show either the trailer or the car name.
        headerView.enableTrailerMode();

        if (!showVehicle) {
            headerView.setVehicleNameByTrailer(trailer);
        } else {
            headerView.setVehicleNameByCar(car);
        }
    }

    /**
     * Starts a new load and keeps a reference to it so that isRefreshEnabled can cancel it.
     */
    void getEmptyView() {
        loadTask = new LoadReportTask();
        loadTask.start();
    }

    /**
     * Runs on the main thread after loading. Without a report the empty view shows "does not
     * exist". If the list is missing or detached, it only logs, leaving no adapter, so a later
     * submit shows the error toast. Otherwise it builds the adapter and header, chooses the
     * vehicle or trailer, and draws the satisfactory state.
     */
    private void initScreen() {

        if (report == null) {
            emptyView.setDescription(R.string.dvir_dont_exist);
            emptyView.show();
            return;
        }

        if (recyclerView == null || !recyclerView.isAttachedToWindow()) {
            Log.e(TAG, "initScreen: Not attached to window");
            return;
        }

        DvirIssueAdapter dvirIssueAdapter = new DvirIssueAdapter(report.getIssues());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(dvirIssueAdapter);
        // Each change to an item recomputes the satisfactory state from the report.
        dvirIssueAdapter.setItemStateListener(this::refreshSatisfactoryUi);

        headerView = new DvirFormHeader(getActivity());
        dvirIssueAdapter.setDvirFooterListener(this);

        // An application-level flag decides whether the header becomes the adapter's header row or
        // is handed to the adapter together with the container.
        if (FieldWarriorApplication.isGarmin()) {
            dvirIssueAdapter.setHeaderView(headerView);
        } else {
            dvirIssueAdapter.setFooterView(container, headerView, recyclerView);
        }
        // The header shows today's date, not the report's stored timestamp.
        headerView.setHeaderDate(new Date());
        headerView.setFormName(report.getFormName());
        headerView.setUpdateMode(mode);

        headerView.setSpinner(this::chooseVehicleOrTrailer);
        initSelection();

        updateSatisfactoryState(report.isSatisfactory());
    }

    private void refreshSatisfactoryUi() {
        // Safe to dereference report, because this listener is registered only after initScreen's
        // null check.
        updateSatisfactoryState(report.isSatisfactory());
    }

    /**
     * Header spinner click: in trailer mode it opens the hitch dialog, whose result arrives in
     * onDialogResult. In vehicle mode it opens the vehicle list, cancelable only when a car is
     * already chosen.
     */
    private void chooseVehicleOrTrailer(View v) {
        if (isTrailerMode()) {
            DialogManager.showDialog(getActivity(), DialogType.DIALOG_HITCH_TRAILER);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("CANCELABLE", car != null);
            args.putString("REASON_FOR_CHANGE", "R");
            EventBroadcaster.changeFragment(FragmentType.VEHICLE_LIST, args);
        }
    }

    private void cancelUpdateTask() {
        if (updateTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its finish
            // handler does not run.
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    /**
     * With true, any running update is cancelled and a new one runs on the thread pool. With
     * false, the same update body runs on the calling thread (loadReport's background thread),
     * with no progress event. The UI refresh is then posted to the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateReport(boolean runInBackground) {

        if (runInBackground) {
            cancelUpdateTask();
            updateTask = new UpdateReportTask();
            updateTask.start();
        } else {
            new UpdateReportTask().updateReportInBackground();

            // When no activity can be found from the context, the statuses are still updated but
            // the UI is not refreshed.
            Activity activity = FragmentHostActivity.findAppCompatActivity(getContext());
            if (report != null && activity != null) {
                activity.runOnUiThread(() -> refreshSatisfactoryUiOnMain());
            }
        }
    }

    private void refreshSatisfactoryUiOnMain() {
        updateSatisfactoryState(report.isSatisfactory());
    }

    /**
     * Only textual issues whose value is exactly this placeholder get the current miles text from
     * EngineDataCache.
     */
    private void replaceOdometerPlaceholder(DvirReportFilled inspection) {
        for (DvirIssueFilled issue : inspection.getIssues()) {
            if (issue.isTextual() && "[sys:odometer]".equals(issue.getStringValue())) {
                issue.setStringValue(EngineDataCache.getInstance().getVehicleMilesText());
            }
        }
    }



    /**
     * Stores the computed flag. A visible footer repopulates itself; otherwise the adapter's last
     * position is redrawn.
     */
    private void updateSatisfactoryState(boolean isSatisfactory) {
        this.issuesFound = isSatisfactory;

        if (footerView != null && footerView.getVisibility() == View.VISIBLE) {
            footerView.populate();
        } else if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
            }
        }
    }

    public void onVehicleSelected(Car selectedCar, Trailer hitchedTrailer, int pos) {
        // Position 0 means the car; anything else means the trailer. Each setter ignores the value
        // when the screen is in the other mode.
        if (pos == 0) {
            setCar(selectedCar);
        } else {
            setTrailer(hitchedTrailer);
        }
    }

    /**
     * recyclerView is dereferenced without a check, so it must exist; no adapter means nothing
     * happens.
     */
    protected void selectIssue(long vertextId) {

        DvirIssueAdapter dvirIssueAdapter = (DvirIssueAdapter) recyclerView.getAdapter();
        if (dvirIssueAdapter != null) {
            dvirIssueAdapter.updateStatusById(vertextId);
        }
    }

    private void setTrailer(Trailer trailer) {
        // Ignored in vehicle mode. A null trailer clears the field and header but leaves the
        // report's stored trailer name unchanged.
        if (isTrailerMode()) {
            this.trailer = trailer;
            if (headerView != null) {
                headerView.setVehicleNameByTrailer(trailer);
            }
            if (trailer != null && report != null) {
                report.setTrailerName(trailer.getName());
            }

            updateReport(true);
        }
    }

    private void setCar(Car car) {
        // we are in the car tab, so we set the car.
        if (!isTrailerMode()) {
            this.car = car;

            if (this.car != null && report != null) {
                this.report.setCarId(this.car.getServerId());
            }
            if (headerView != null) {
                this.headerView.setVehicleNameByCar(this.car);
            }

            updateReport(true);
        }
    }

    /**
     * Acts as the leave gate. After a submit or a chosen leave it cancels the load and update
     * tasks and returns false. Otherwise it shows the "must be completed" snackbar and returns
     * true.
     */
    @Override
    public boolean isRefreshEnabled() {

        if (leaving || submitted) {
            cancelLoadTask();
            cancelUpdateTask();
            return false;
        } else {
            showLeaveSnackbar();
            return true;
        }
    }

    public void onPullRefresh() {

        // With animations off it navigates back at once. With a non-empty adapter, the list and
        // header slide up and the footer slides down over 300 ms, and navigation happens when the
        // list's slide ends.
        if (!ViewAnimationHelper.animationsEnabled) {
            navigateBack();
            return;
        }

        if (recyclerView != null && ClientUtils.isNotEmpty(recyclerView.getAdapter())) {
            ViewAnimationHelper.slideOutVertical(recyclerView,0, "UP", 300, this::navigateBack);
            ViewAnimationHelper.slideOutVertical(headerView, 0, "UP", 300);
            ViewAnimationHelper.slideOutVertical(footerView, 0, "DOWN", 300);
        } else {
            navigateBack();
        }
    }

    protected void showLeaveSnackbar() {

        // Posting to the main looper lets this be called from any thread, such as an AsyncTask's
        // background.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(BaseRecyclerFragment.this::showIncompleteSnackbar);
    }
    private void showIncompleteSnackbar() {
        if (getView() != null) {
            // The action reads "proceed anyway" only at an exit or login DVIR stage; a start-work
            // stage gets "go back anyway".
            boolean isProceed = hasExitStage() || hasLoginStage();
            Snackbar snackbar = Snackbar.make(getView(), R.string.this_form_must_be_completed, Snackbar.LENGTH_LONG)
                    .setAction(isProceed ? R.string.proceed_anyway : R.string.go_back_anyway, v -> onSnackbarAction(isProceed, v))
                    .setActionTextColor(getResources().getColor(R.color.fw_orange));
            snackbar.show();
        }
    }

    private void onSnackbarAction(boolean isProceed, View v) {
        // Setting leaving makes isRefreshEnabled return false afterwards, and leaveChoice 1 is
        // stored with the draft saved when the screen pauses.
        leaving = true;
        leaveChoice = 1;
        if (isProceed) {
            applyExitAction();
        }
        navigateBack();
    }

    /**
     * Advances the active flow past its DVIR stage, and only while a trip is active and a report
     * exists. Login and start-work flows need PRE_TRIP, while exit needs POST_TRIP. The trailer or
     * vehicle stage is chosen by the current mode.
     */
    private void applyExitAction() {

        if (!tripActive) {
            return;
        }

        if (hasLoginStage() && mode == PrePostTripMode.PRE_TRIP && report != null) {
            if (!showVehicle) {
                tryLoginStage(LoginController.Stage.DVIR_SHOW_TRAILER);
            } else {
                tryLoginStage(LoginController.Stage.DVIR_SHOW_VEHICLE);
            }

        } else if (hasExitStage() && mode == PrePostTripMode.POST_TRIP && report != null) {

            if (!showVehicle) {
                ExitController ec = DriverSession2.getExitController(getSessionId());
                if (ec != null) {
                    // The extra SEND stage is forwarded only while the counter is 0. On the submit
                    // path the counter was just incremented; for example retryCount 0 becomes 1
                    // and the SEND stage is skipped. From the snackbar the counter is unchanged.
                    if (ec.retryCount == 0) {
                        //this stage is for having a recorded log for this fact
                        forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                    }
                }

                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
            } else {
                ExitController ec = DriverSession2.getExitController(getSessionId());
                if (ec != null) {
                    if (ec.pendingRequests == 0) {
                        //this stage is for having a recorded log for this fact
                        forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                    }
                }

                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
            }
        } else if (hasStartWorkStage() && mode == PrePostTripMode.PRE_TRIP && report != null) {
            if (!showVehicle) {
                tryStartWorkStage(StartWorkController.Stage.SHOW_DVIR_TRAILER);
            } else {
                tryStartWorkStage(StartWorkController.Stage.SHOW_DVIR_VEHICLE);
            }

        }
    }

    /**
     * Shows the unhitch hint only when the driver has that option on, the form is a trailer
     * post-trip, and its trailer is the one hitched to the driver's car.
     */
    private void maybeShowUnhitchDialog() {

        Driver currentDriver = DriverSession2.getDriverByLegacyId(getSessionId());
        if (currentDriver == null) {
            return;
        }

        if (currentDriver.isUnhitchTrailerAfterPostTrip() && isPostTrip() && isTrailerHitchedToCar()) {
            EventBroadcaster.showInfoDialog(DialogInfoType.UNHITCH_TRAILER_AFTER_POST_TRIP);
        }
    }

    /**
     * Matches by trailer name with isEqualSafe; no trailer, no current driver, no car or no
     * hitched trailer all give false.
     */
    private boolean isTrailerHitchedToCar() {

        if (trailer == null) {
            return false;
        }

        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return false;
        }

        //driver has logged in with car and [trailer is hitched/active]

        if (currentDriver.haveCar() && currentDriver.getCar().getHitchedTrailer() != null) {
            return ClientUtils.isEqualSafe(trailer.getName(), currentDriver.getCar().getHitchedTrailer().getName());
        }

        return false;
    }

    /**
     * Sends an UPDATE_DVIR progress event, then in the background fetches the last report for the
     * same car, form, trailer name and mode. It recomputes the issue statuses and fills the
     * odometer placeholder. On the main thread it redraws the satisfactory state and the list,
     * then hides the progress.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateReportTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            EventBroadcaster.sendProgress(ProgressType.UPDATE_DVIR);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return updateReportInBackground();
        }

        @Override
        protected void onPostExecute(Void result) {
            onUpdateFinished(result);
        }

        protected Void updateReportInBackground() {
            Log.i(TAG, "Async background (update)");
            Thread.currentThread().setName(getClass().getSimpleName());

            if (report == null) {
                Log.i(TAG, "Async background, report is null");
                return null;
            }

            try {
                // The last argument is true in trailer mode, so the lookup matches the kind of
                // form shown.
                DvirReportFilled lastInspection = DvirReportFilled.getLastReport(report.getCarId(), report.getFormId(), report.getTrailerName(), !showVehicle);
                refreshIssueStatuses(lastInspection);
                replaceOdometerPlaceholder(report);
            } catch (Exception ex) {
                // Failures are only logged; the issues keep whatever statuses were set before the
                // exception.
                Log.i(TAG, "Async background exception (update)", ex);
            }

            return null;
        }

        protected void onUpdateFinished(Void result) {

            try {
                if (report != null) {
                    updateSatisfactoryState(report.isSatisfactory());
                }
                refreshRecyclerView();

                Log.i(TAG, "Async finished (update)");
            } catch (Exception ex) {
                Log.i(TAG, "Async finished exception (update)", ex);
            }

            // Cleared even when the refresh above throws, so a later background update does not
            // try to cancel this finished task.
            updateTask = null;

            EventBroadcaster.hideProgress(ProgressType.UPDATE_DVIR);
        }

        public void start() {
            Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows the loading view, runs loadReport on the thread pool, then hides the view and builds
     * the screen on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadReportTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadReportInBackground();
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        protected Void loadReportInBackground() {
            Log.i(TAG, "Async background (update)");
            Thread.currentThread().setName(getClass().getSimpleName());
            loadReport();
            return null;
        }

        protected void onLoadFinished(Void result) {

            try {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                Log.i(TAG, "Async finished (update)");
            } catch (Exception ex) {
                Log.i(TAG, "Async finished exception (update)", ex);
            }

            // Runs even if hiding the loading view failed, and also when no report was loaded, so
            // the empty view can appear.
            initScreen();
            loadTask = null;
        }

        public void start() {
            Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The background step records which controller stage was active and reports success. All
     * follow-up work runs in onSubmitFinished on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitReportTask extends AsyncTask<RecyclerView, String, Boolean> {

        /**
         * Stage flags are captured before onSubmitFinished advances any stage, so they reflect the
         * state at submit time.
         */
        private boolean hadLogin;
        private boolean hadExit;
        private boolean hadStartWork;

        @Override
        protected Boolean doInBackground(RecyclerView... recyclerViews) {

            hadLogin = hasLoginStage();
            hadExit = hasExitStage();
            hadStartWork = hasStartWorkStage();

            Thread.currentThread().setName(getClass().getSimpleName());
            Log.i(TAG, "Async background (submit)");

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onSubmitFinished(success);

        }

        /**
         * submitTask is cleared first, allowing a new submit. The exit counters are bumped before
         * applyExitAction reads them. The form is then copied, saved with choice 0 and passed to
         * FleetServerRequests.insertDvirHeader before submitted is set and the screen animates
         * away.
         */
        protected void onSubmitFinished(Boolean success) {
            submitTask = null;
            if (success) {
                if (report == null) {
                    Log.e(TAG, "onPostExecute: inspection report is null");
                    return;
                }

                final ExitController exitController = DriverSession2.getExitController(getSessionId());

                if (hadExit && exitController != null) {

                    if (!showVehicle) {
                        // Trailer submits increment retryCount and vehicle submits increment
                        // pendingRequests; applyExitAction compares each with 0 to decide whether
                        // to forward the SEND stage.
                        exitController.retryCount++;
                    } else {
                        exitController.pendingRequests++;
                    }

                    applyExitAction();
                } else if (hadLogin || hadStartWork) {
                    applyExitAction();
                }

                maybeShowUnhitchDialog();

                saveFormFields();
                report.saveFilledForm(0);
                FleetServerRequests.insertDvirHeader(report);

                // From here on onPause saves no draft and isRefreshEnabled allows leaving without
                // the snackbar.
                submitted = true;

                ToastHelper.showToastRes(getActivity(), R.string.sending_report);

                onPullRefresh();

                Driver currentDriver = DriverSession2.getDriverByLegacyId(getSessionId());
                if (currentDriver != null && currentDriver.isLogoutAfterDvir()
                        && mode == PrePostTripMode.POST_TRIP) {

                    // The logout option dialog needs an exit controller that is not already
                    // proceeding; without a controller no dialog is shown.
                    if (exitController != null && !exitController.isProceeding()) {
                        InfoDialogs.display(getActivity(), DialogInfoType.LOGOUT_OPTION_AFTER_POST_TRIP);
                    }
                }
            } else {
                ToastHelper.showToastRes(getActivity(), R.string.signatures_didnt_saved_correctly);
            }

            Log.i(TAG, "Async finished (submit)");
        }
    }
}
