/*
 * Lists the DVIR report templates for the current trip mode and for vehicles or trailers, opens
 * the chosen form, and moves the driver's login, logout or start-work flow to its next stage when
 * the list is finished or skipped. setupPullToRefresh wires the adapter and then either shows
 * existing items again or starts a load. onPullRefresh opens a single template directly or groups
 * the list by the completed form ids. Three session controllers, found through getSessionId,
 * decide whether the list blocks the flow: while any of them is at a DVIR stage, the done button
 * is visible and isRefreshEnabled prompts with a snackbar until the driver proceeds.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.ReportTemplateAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class DvirTemplateListFragment extends AsyncListFragment<DvirReportTemplate> implements
        DateSectionAdapter.ClickListener<DvirReportTemplate>, StageProvider {

    /**
     * These defaults apply when the arguments omit a key; with ANY mode, neither the PRE_TRIP nor
     * the POST_TRIP checks in proceedToNextStep match, so no stage is forwarded.
     */
    protected PrePostTripMode tripMode = PrePostTripMode.ANY;
    protected boolean forVehicles = true;
    RecyclerView recyclerView;
    protected Button doneButton;
    protected Trailer trailer;
    protected ArrayList<Integer> completedDvirIds = new ArrayList<>();
    /**
     * Set once the driver proceeds; after that, isRefreshEnabled returns false and stops
     * prompting.
     */
    private boolean actionTaken = false;



    /**
     * Returns a new DvirFormListFragment with instance retention on, so its fields, including
     * completedDvirIds, survive configuration changes.
     */
    public static Fragment refreshAdapter() {
        Fragment fragment = new DvirFormListFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * recyclerView must already be bound. Existing items are shown again through onPullRefresh
     * without a load; an empty or null list starts a load.
     */
    protected void setupPullToRefresh() {
        ReportTemplateAdapter adapter = new ReportTemplateAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
        if (ClientUtils.isNotEmpty(items)) {
            onPullRefresh();
        } else {
            startLoad();
        }
        // Confirmations are checked only outside the pre-trip, post-trip and start-work DVIR
        // stages, so the confirmation dialog is not raised during those stages.
        if (!isPreTripPending() && !isPostTripPending() && !isStartWorkPending()) {
            checkPendingConfirmations();
        }
    }


    protected void onDataTypeChanged(DataType dataType) {
        if (dataType == DataType.DVIR_TEMPLATES) {
            startLoad();
        }
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD;
    }

    @Override
    protected void reloadData() {
        // Both downloads are for the driver looked up by this fragment's legacy session id.
        Driver activeDriver = DriverSession2.getDriverByLegacyId(getSessionId());
        FleetServerRequests.downloadDvirIssues(activeDriver);
        FleetServerRequests.downloadDvirConfirmation(activeDriver);
    }

    @Override
    protected List<DvirReportTemplate> getEmptyView() {
        // Builds the list from stored templates, filtered by tripMode and forVehicles.
        return DvirReportTemplate.getDvirReportsByMode(tripMode, forVehicles);
    }

    @Override
    protected void onPullRefresh() {
        // a single template is opened directly instead of being listed
        if (items.size() == 1) {
            // Popping the list before showing the form takes the one-item list off the stack; an
            // exception from either call is logged and not rethrown.
            try {
                FragmentHostActivity.popTopFragment(getActivity());
                openForm(items.get(0), true);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error presenting the only form", e);
            }
        } else {
            // The done button is shown only while one of the three flows is at its DVIR stage.
            if (isPreTripPending() || isPostTripPending() || isStartWorkPending()) {
                doneButton.setVisibility(View.VISIBLE);
            }
            // Groups the list using the ids already opened, when an adapter has been set.
            if (recyclerView.getAdapter() != null) {
                ((ReportTemplateAdapter) recyclerView.getAdapter()).groupByDate(completedDvirIds);
            }
            super.onPullRefresh();
        }
    }

    @Override
    public void onItemClick(View view, DvirReportTemplate item) {
        // The id is recorded before the form opens, so a form counts as completed once it is
        // opened; tapping the same template twice adds its id twice.
        completedDvirIds.add(item.getFormId());
        // Stored on the host activity under LIST_OF_COMPLETED_DVIR, the same key
        // DvirFormListFragment reads from its arguments.
        getHostActivity().setCurrentFragmentParameter("LIST_OF_COMPLETED_DVIR", completedDvirIds);
        openForm(item, false);
    }


    protected void onDoneClicked() {
        proceedToNextStep();
    }

    /**
     * oneOnTheList is true only for the single template that opens directly. The keys written here
     * are the ones DvirRecyclerFragment reads into its fields.
     */
    private void openForm(DvirReportTemplate item, boolean oneOnTheList) {
        Bundle params = new Bundle();
        params.putSerializable("DVIR_FORM_ID", item.getFormId());
        params.putSerializable("DVIR_REPORT_MODE", tripMode);
        params.putSerializable("ONE_ON_LIST", oneOnTheList);
        params.putBoolean("TRUE_FOR_VEHICLES", forVehicles);
        params.putSerializable("TEMPORARY_SELECTED_TRAILER", trailer);
        FragmentHostActivity.showFragment(getContext(), FragmentType.DVIR_FORM, params);
    }



    private void checkPendingConfirmations() {
        // Reads pending confirmations from the local database; the info dialog is shown only when
        // at least one exists.
        List<DvirIssueForConfirmation> dvirIssueForConfirmations = DvirIssueForConfirmation.getDvirsForConfirmationFromDB();
        if (ClientUtils.isNotEmpty(dvirIssueForConfirmations)) {
            EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.DVIR_CONFIRMATION);
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        // Returns true only while a flow stage is pending and the driver has not proceeded; every
        // call in that state posts another snackbar.
        if (!actionTaken && (isPreTripPending() || isPostTripPending() ||
                isStartWorkPending())) {
            promptCompleteForm();
            return true;
        } else {
            return false;
        }
    }

    private boolean isPostTripPending() {
        // Each of the three pending checks returns false when the session has no controller of
        // that kind.
        ExitController exitController = DriverSession2.getExitController(getSessionId());
        return exitController != null && exitController.isCurrentStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER,
                ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
    }

    private boolean isPreTripPending() {
        LoginController loginController = DriverSession2.getLoginController(getSessionId());
        return loginController != null && loginController.isCurrentStage(LoginController.Stage.DVIR_SHOW_TRAILER, LoginController.Stage.DVIR_SHOW_VEHICLE);
    }

    private boolean isStartWorkPending() {
        StartWorkController startWorkController = DriverSession2.getStartWorkController(getSessionId());
        return startWorkController != null && startWorkController.isCurrentStage(StartWorkController.Stage.SHOW_DVIR_TRAILER, StartWorkController.Stage.SHOW_DVIR_VEHICLE);
    }

    protected void promptCompleteForm() {
        final DvirTemplateListFragment self = this;
        // Posting to the main looper lets this run from any thread; the snackbar appears on a
        // later main-thread pass.
        new Handler(Looper.getMainLooper()).post(() -> self.showMustCompleteSnackbar());
    }

    private void showMustCompleteSnackbar() {
        // Without a view, no snackbar is shown and nothing else happens.
        if (getView() != null) {
            final DvirTemplateListFragment self = this;
            Snackbar.make(getView(), R.string.this_form_must_be_completed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.proceed_anyway, view -> self.onProceedAnyway(view)
                    ).setActionTextColor(getResources().getColor(R.color.fw_orange)).show();
        }
    }

    private void onProceedAnyway(View view) {
        proceedToNextStep();
    }

    /**
     * Branches are tried in order, so when several controllers are pending, only the first one
     * whose trip mode matches acts. Example: with pre-trip pending, tripMode PRE_TRIP and
     * forVehicles false, the login flow is forwarded from DVIR_SHOW_TRAILER.
     */
    private void proceedToNextStep() {
        actionTaken = true;
        resetActivityState();
        if (isPreTripPending() && tripMode == PrePostTripMode.PRE_TRIP) {
            if (forVehicles) {
                forwardLoginStage(LoginController.Stage.DVIR_SHOW_VEHICLE);
            } else {
                forwardLoginStage(LoginController.Stage.DVIR_SHOW_TRAILER);
            }
        } else if (isPostTripPending() && tripMode == PrePostTripMode.POST_TRIP) {
            if (forVehicles) {
                // The controller is not null-checked here because isPostTripPending returned true,
                // which it does only for a non-null controller. The vehicle SEND stage is
                // forwarded first only when pendingRequests is 0, and SHOW_LOGOUT_DVIR_VEHICLE is
                // forwarded in either case.
                if (DriverSession2.getExitController(getSessionId()).pendingRequests == 0) {
                    forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                }
                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
            } else {

                // In the trailer branch, the SEND stage depends on retryCount being 0, and
                // SHOW_LOGOUT_DVIR_TRAILER is forwarded in either case.
                if (DriverSession2.getExitController(getSessionId()).retryCount == 0) {
                    forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                }
                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
            }
        } else if (isStartWorkPending() && tripMode == PrePostTripMode.PRE_TRIP) {
            if (forVehicles) {
                tryStartWorkStage(StartWorkController.Stage.SHOW_DVIR_VEHICLE);
            } else {
                tryStartWorkStage(StartWorkController.Stage.SHOW_DVIR_TRAILER);
            }
        }
    }

    @Override
    public String getName2(){
        // Returns a fixed request name.
        return "GPS.ANDROID_DVIR_GETISSUES";
    }
}
