/*
 * Shows DVIR issues awaiting confirmation, read from the local database, and lets the driver mark
 * each one corrected or not before moving on. setupPullToRefresh attaches a
 * DvirConfirmationAdapter and either loads or refreshes. The done button calls
 * submitConfirmations, which requires every row to be answered and sends one stored-procedure
 * request per issue. It saves resolution timestamps, then stamps linked unresolved filled issues
 * with the same time on a background executor. When opened from login, isRefreshEnabled offers a
 * snackbar to skip the form. Skip and submit both complete the DVIR_CONFIRMATION_SHOW stage, pop
 * this fragment and reset activity state.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DvirConfirmationAdapter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.LoginController.Stage;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.util.LinkedList;
import java.util.List;

public class DvirConfirmationListFragment extends AsyncListFragment<DvirIssueForConfirmation> implements StageProvider {

    protected RecyclerView recyclerView;
    protected Button doneButton;

    protected boolean fromLogin;

    /**
     * Set only by the snackbar action and never cleared, so after the driver proceeds,
     * isRefreshEnabled defers to the parent.
     */
    private boolean proceedAnyway = false;

    private DvirConfirmationAdapter adapter;

    /**
     * Creates the concrete DvirConfirmationFragment, which does the view binding and broadcast
     * registration, with its instance retained.
     */
    public static Fragment refreshAdapter() {
        final DvirConfirmationFragment f = new DvirConfirmationFragment();
        f.setRetainInstance(true);
        return f;
    }

    protected void setupPullToRefresh() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            // not attached to an activity
            return;
        }

        adapter = new DvirConfirmationAdapter(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // An empty item list triggers a full load. Existing items only get a pull refresh, which
        // also shows the done button.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }
    }

    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();

        // The done button is made visible on every pull refresh.
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<DvirIssueForConfirmation> getEmptyView() {
        // The list source is the local database, the same query DvirHistoryFragment uses to decide
        // whether to prompt for confirmation.
        return DvirIssueForConfirmation.getDvirsForConfirmationFromDB();
    }

    protected void onDataTypeReceived(DataType dataType) {
        if (dataType == DataType.DVIR_CONFIRMATION) {
            startLoad();
        }
    }

    @Override
    public Stage getStage() {
        return Stage.DVIR_CONFIRMATION_SHOW;
    }

    @Override
    public boolean isRefreshEnabled() {
        // From login, until the driver chooses to proceed, each call posts the warning and returns
        // true without consulting the parent.
        if (!proceedAnyway && fromLogin) {
            showIncompleteWarning();
            return true;
        }

        return super.isRefreshEnabled();
    }

    protected void showIncompleteWarning() {
        // Posting to the main looper lets this run from any thread while the snackbar is built on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            showProceedSnackbar();
        });
    }

    private void showProceedSnackbar() {
        // Without a view there is nothing to anchor the snackbar, so no warning appears.
        if (getView() != null) {
            Snackbar.make(getView(), R.string.this_form_must_be_completed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.proceed_anyway, (v) -> onProceedAnyway(v))
                    .setActionTextColor(getResources().getColor(R.color.fw_orange)).show();
        }
    }

    private void onProceedAnyway(View v) {
        proceedAnyway = true;

        // The stage is completed before the fragment is popped, while getActivity still refers to
        // the host.
        completeLoginStage();

        FragmentHostActivity.popTopFragment(getActivity());
        resetActivityState();
    }

    private void completeLoginStage() {
        final LoginController controller = DriverSession2.getLoginController(getSessionId());
        // Marks completion only when the controller is at this stage, so a missing controller or a
        // different current stage leaves the login flow unchanged.
        if (controller != null && controller.isCurrentStage(new Stage[]{Stage.DVIR_CONFIRMATION_SHOW})) {
            controller.markStageCompletedInContext(getActivity(), Stage.DVIR_CONFIRMATION_SHOW);
        }
    }

    protected void submitConfirmations() {
        // If any row is unanswered, nothing is sent or saved and only a toast is shown.
        if (adapter.allChecked()) {
            List<DvirIssueForConfirmation> confirmationsChecked = new LinkedList<>();
            for (DvirIssueForConfirmation issue : adapter.getItems()) {
                // Checked rows are reported corrected, stamped with the current time, saved and
                // queued for relinking. Unchecked rows are only reported as not corrected.
                if (issue.getIsChecked()) {
                    confirmationsChecked.add(issue);

                    markIssueCorrected(issue);

                    // Set before save so the background task can read this same timestamp back
                    // from each issue.
                    issue.setResolutionTimestamp(System.currentTimeMillis());
                    issue.save();
                } else {
                    markIssueNotCorrected(issue);
                }
            }

            // Not awaited: stage completion and navigation below proceed while relinking still
            // runs.
            relinkIssuesAsync(confirmationsChecked); // async

            completeLoginStage();

            FragmentHostActivity.popTopFragment(getActivity());
            resetActivityState();
        } else {
            ToastHelper.showToastRes(getActivity(), R.string.not_all_fields_are_filled);
        }
    }

    private void markIssueCorrected(DvirIssueForConfirmation issue) {
        // Sends the presented session key labelled SESSION_ID, then the issue id and vehicle id,
        // through the active session's dispatcher.
        RequestDispatcher.forActiveSession(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.ANDROID_DVIRISSUE_CORRECTED")
                .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
                .addArgument(issue.getIssueId())
                .addArgument(issue.getVehicleId())
        ).dispatch();
    }

    private void markIssueNotCorrected(DvirIssueForConfirmation issue) {
        RequestDispatcher.forActiveSession(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.ANDROID_DVIRISSUE_NOTCORRECTED")
                .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
                .addArgument(issue.getIssueId())
                .addArgument(issue.getVehicleId())
        ).dispatch();
    }

    @SuppressLint("StaticFieldLeak")
    private void relinkIssuesAsync(final List<DvirIssueForConfirmation> issues) {
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.i(LOG_TAG, "Async background");
                // Renames the pool thread so log output from this work can be told apart.
                Thread.currentThread().setName("findRelatedIssuesAndFillForConfirmation");
                int issueIdToBeCorrected;
                long resolutionTimestamp;
                int vehicleId;

                for (DvirIssueForConfirmation issueForConfirmation : issues) {
                    issueIdToBeCorrected = issueForConfirmation.getIssueId();
                    resolutionTimestamp = issueForConfirmation.getResolutionTimestamp();
                    vehicleId = issueForConfirmation.getVehicleId();
                    DvirIssueFilled issueForCorrecting = DvirIssueFilled.getByIssueId(issueIdToBeCorrected);
                    // The list to update starts with the unresolved filled issues sharing this
                    // issue id.
                    List<DvirIssueFilled> relatedIssuesList = DvirIssueFilled.getUnresolvedByIssueId(issueIdToBeCorrected);

                    // Links are followed only when the filled issue exists and has a non-blank
                    // link.
                    if (issueForCorrecting != null && ClientUtils.isNotBlank(issueForCorrecting.getIssueLink())) {
                        List<DvirIssueFilled> unresolvedIssuesWithSimilarLinks = DvirIssueFilled.getUnresolvedLinked(issueForCorrecting.getIssueLink(), issueIdToBeCorrected);
                        for (DvirIssueFilled linkedIssue : unresolvedIssuesWithSimilarLinks) {
                            DvirReportFilled parentForm = DvirReportFilled.getHistoricForm(linkedIssue.getParentFormReportId());
                            // A linked issue is added only if its parent form exists, is not a
                            // draft and was created under the same vehicle as the confirmation.
                            if (parentForm != null && !parentForm.isDraft() && parentForm.isCreatedUnderVehicle(vehicleId))
                                relatedIssuesList.add(linkedIssue);
                        }
                    }

                    for (DvirIssueFilled issue : relatedIssuesList) {
                        issue.setResolutionTimestamp(resolutionTimestamp);
                    }

                    // Saved in one transaction per confirmed issue, so an empty related list still
                    // makes one call.
                    SugarRecord.saveInTx(relatedIssuesList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.i(LOG_TAG, "Async finished");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_GETDVIRCONFIRMATION";
    }
}
