/*
 * Lists the form templates of one FormType for the session driver and opens the one picked in a
 * form-view fragment, or opens it at once when exactly one template is loaded. Templates come from
 * FormTemplate.getByType with the primary and secondary types. Each is marked completed when a
 * filled report exists for the route, stop or driver session that formType and entityId select.
 * For CLOCK_OUT and LOGOUT lists, the done button, the snackbar action and isRefreshEnabled tie
 * the list into the ExitController stages so the exit flow can go on.
 */
package com.valnovo.mobileclient.fragment;

import android.content.res.Resources;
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
import com.valnovo.mobileclient.adapter.FormTemplateAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class BaseFormListFragment extends AsyncListFragment<FormTemplate> implements DateSectionAdapter.ClickListener<FormTemplate>, StageProvider {

    protected RecyclerView recyclerView;
    protected View progressView;
    protected Button doneButton;

    /**
     * Route or stop id the list belongs to. Depending on formType it is sent as ROUTE_ID or
     * STOP_ID to the form view and used to look up filled reports.
     */
    protected int entityId = 0;
    protected FormType formType = FormType.GENERAL;
    /**
     * Optional second type passed to FormTemplate.getByType with formType; null when no second
     * type was given.
     */
    protected FormType secondaryFormType = null;
    /**
     * Set once completeExitFlow runs, after which isRefreshEnabled returns false and the
     * must-complete snackbar is not posted again.
     */
    private boolean exiting = false;

    /**
     * Builds a FormListFragment marked as retained, so the instance and its fields outlive
     * activity re-creation.
     */
    public static Fragment refreshAdapter() {
        final Fragment fragment = new FormListFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    protected void onPullRefresh() {
        // With exactly one template the list is skipped: the top fragment is popped from the host
        // activity and the single form opened with ONE_ON_LIST true. Any failure is only logged.
        if (items.size() == 1) {
            try {
                FragmentHostActivity.popTopFragment(getActivity());
                openForm(items.get(0), true);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error presenting the only form", e);
            }
        } else {
            // Here we know that we have 0 or 2+ forms, so the done button will be active
            if (formType != FormType.GENERAL) {
                // GENERAL lists never show the done button; for the other types it leads to
                // completeExitFlow.
                doneButton.setVisibility(View.VISIBLE);
            }
            super.onPullRefresh();
        }
    }

    protected void setupPullToRefresh() {
        final Resources resources = getResources();
        // The header fills form_type_header with the type's own description, or the generic label
        // when formType is null or GENERAL.
        final String header = getString(R.string.form_type_header,
                resources.getString(formType!= null && formType!= FormType.GENERAL ?
                        formType.getDescriptionResourceId() :
                        R.string.form_type_generic));
        final FormTemplateAdapter adapter = new FormTemplateAdapter(header, formType);
        adapter.setItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // An empty item list starts a fresh load; otherwise the loaded items go through
        // onPullRefresh, which may open a single form at once.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }
    }

    @Override
    protected List<FormTemplate> getEmptyView() {
        // Returns the templates matching formType and secondaryFormType, with completed set on
        // each that already has a filled report; the rest are returned unchanged.
        final List<FormTemplate> byType = FormTemplate.getByType(getSessionId(), formType, secondaryFormType);
        for (FormTemplate template : byType) {
            if (isFilled(template)) {
                template.setCompleted(true);
            }
        }
        return byType;
    }

    private boolean isFilled(final FormTemplate template) {
        // The filled-report check follows the entity the type refers to. Route types check
        // entityId as a route, and stop and job types check it as a stop. Every other type checks
        // the driver session id that DriverSession2 gives for this session id.
        switch (formType) {
            case ROUTE_STARTED:
            case ROUTE_ACCEPTED:
            case ROUTE_DECLINED:
            case ROUTE_COMPLETED:
                return FormReportFilled.isFilledReportForRoute(getSessionId(), template.getFormId(), entityId);
            case STOP:
            case STOP_COMPLETION:
            case JOB_DECLINE:
            case JOB_RELEASE:
            case STOP_STARTED:
            case JOB_ACCEPT:
            case STOP_ENROUTE:
            case STOP_ARRIVAL:
                return FormReportFilled.isFilledReportForStop(getSessionId(), template.getFormId(), entityId);
            case GENERAL:
            case CLOCK_OUT:
            case LOGOUT:
            default:
                return FormReportFilled.isFilledReportForSession(getSessionId(), template.getFormId(),
                        DriverSession2.getSessionIdByDriverId(getSessionId()));
        }
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.FORM_TEMPLATES_LOGIN_DOWNLOAD;
    }

    @Override
    public void onItemClick(View view, FormTemplate item) {
        openForm(item, false);
    }

    protected void onDoneClicked() {
        completeExitFlow();
    }

    protected void onDriverChanged(Long driverId) {
        Long sessionId = getSessionId();
        if (sessionId == null) {
            return;
        }

        // Reloads only when the broadcast driver id equals this fragment's session id; a null
        // session id returns before the comparison.
        if (driverId.longValue() == sessionId.longValue()) {
            startLoad();
        }
    }

    protected void onDataLoaded(final DataType dataType, final Boolean isPresenter) {
        // Only a FORM_TEMPLATES download flagged as presenter reloads; Boolean.TRUE.equals treats
        // a null flag as false.
        if (dataType == DataType.FORM_TEMPLATES && Boolean.TRUE.equals(isPresenter)) {
            startLoad();
        }
    }

    @Override
    protected void updateEmptyView(boolean isDownloading) {
        // While downloading, pending downloads are checked instead of hiding the empty view.
        if (isDownloading) {
            checkPendingDownloads();
        } else {
            hideEmptyView();
        }
    }

    private void openForm(FormTemplate item, boolean onlyOne) {
        Bundle args = new Bundle();
        // The entity id goes under ROUTE_ID for route types or STOP_ID for stop and job types;
        // GENERAL, CLOCK_OUT and LOGOUT send none.
        switch (formType) {

            case ROUTE_STARTED:
            case ROUTE_ACCEPTED:
            case ROUTE_DECLINED:
            case ROUTE_COMPLETED:
                args.putInt("ROUTE_ID", entityId);
                break;
            case STOP:
            case STOP_COMPLETION:
            case JOB_DECLINE:
            case JOB_RELEASE:
            case STOP_STARTED:
            case JOB_ACCEPT:
            case STOP_ENROUTE:
            case STOP_ARRIVAL:
                args.putInt("STOP_ID", entityId);
                break;
            case GENERAL:
            case CLOCK_OUT:
            case LOGOUT:
            default:
        }

        args.putSerializable("FORM", item);
        args.putSerializable("REQUEST_FORM_TYPE_POSITION", formType);
        // True only when opened from onPullRefresh with a one-item list; a tap on an item passes
        // false.
        args.putSerializable("ONE_ON_LIST", onlyOne);
        FragmentHostActivity.showFragment(getActivity(), FragmentType.FORM_VIEW, args);
    }

    /**
     * Implement this so we can use base class logic for loading items to a list.
     */
    @Override
    protected void reloadData() {
        // The download only starts here; the list reloads once a FORM_TEMPLATES data broadcast
        // reaches onDataLoaded.
        FleetServerRequests.downloadFormsWithTimestamp(Driver.getDriver(getSessionId()));
    }

    /**
     * Override to direct show a SnackBar to user telling they must complete the form.
     */
    @Override
    public boolean isRefreshEnabled() {
        final ExitController controller = DriverSession2.getExitController(getSessionId());
        // Returns true, after posting the must-complete snackbar, only when not exiting and the
        // session's exit controller has a logout or clock-out form stage pending. A null
        // controller or no such stage gives false.
        if (exiting || controller == null ||
                !controller.isAnyStagePending(new ExitController.Stage[] {
                    ExitController.Stage.SHOW_LOGOUT_FORMS,
                    ExitController.Stage.SHOW_CLOCK_OUT_FORMS})) {
            return false;
        }

        showMustCompleteMessage();
        return true;
    }

    protected void showMustCompleteMessage() {
        // Posting to the main looper builds the snackbar on the UI thread even when this is called
        // from another thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> BaseFormListFragment.this.showSnackbar());
    }

    private void showSnackbar() {
        // Without a view, for example after onDestroyView, no snackbar is shown.
        if (getView() != null) {
            Snackbar.make(getView(), R.string.this_form_must_be_completed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.proceed_anyway, v -> BaseFormListFragment.this.onProceedAnyway(v))
                    .setActionTextColor(getResources().getColor(R.color.fw_orange))
                    .show();
        }
    }

    private void onProceedAnyway(View view) {
        completeExitFlow();
    }

    private void completeExitFlow() {
        // Setting exiting first stops isRefreshEnabled from prompting again during the exit.
        exiting = true;
        resetActivityState();

        if (formType == FormType.CLOCK_OUT) {
            // For clock-out, the SEND stage is forwarded only when the controller has recorded no
            // failures, and SHOW_CLOCK_OUT_FORMS is tried either way. Types other than CLOCK_OUT
            // and LOGOUT only reset the activity state.
            if (DriverSession2.getExitController(getSessionId()).failureCount == 0) {
                forwardExitStage(ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
            }
            tryExitStage(ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
        } else if (formType == FormType.LOGOUT) {
            // For logout, the SEND stage is forwarded only while no steps are completed, and
            // SHOW_LOGOUT_FORMS is tried either way.
            if (DriverSession2.getExitController(getSessionId()).completedSteps == 0) {
                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
            }
            tryExitStage(ExitController.Stage.SHOW_LOGOUT_FORMS);
        }
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_GETFORMS";
    }
}
