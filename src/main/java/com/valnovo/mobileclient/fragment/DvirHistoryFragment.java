/*
 * Lists the current vehicle's DVIR reports from the last ten days, newest first. Tapping a draft
 * reopens it in the DVIR form, and tapping any other report opens the last-DVIR screen.
 * setupPullToRefresh attaches the adapter, loads or refreshes, and starts deletion of old DVIRs
 * for the driver's car. When neither the login nor the exit flow is proceeding, it also shows a
 * dialog if issues still await confirmation. The list reloads on LAST_DVIR data, on refresh calls
 * and after a report is sent.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.FormHistoryAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.LoginController.Stage;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.DeleteOldDvirTask;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.view.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvirHistoryFragment extends AsyncListFragment<DvirReportFilled> implements DateSectionAdapter.ClickListener<DvirReportFilled>, StageProvider {
    protected RecyclerView recyclerView;
    protected EmptyView emptyView;

    /**
     * Returns a BroadcastRecyclerFragment with its instance retained.
     */
    public static Fragment refreshAdapter() {
        BroadcastRecyclerFragment f = new BroadcastRecyclerFragment();
        f.setRetainInstance(true);
        return f;
    }

    protected void setupPullToRefresh() {
        FormHistoryAdapter adapter = new FormHistoryAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Item taps are routed to onItemClick on this fragment.
        adapter.setItemClickListener(this);


        emptyView.setIcon(R.drawable.emptyview_dvir_history);

        // Existing items get a pull refresh, and an empty list triggers a full load.
        if (ClientUtils.isNotEmpty(items)) {
            onPullRefresh();
        } else {
            startLoad();
        }

        if (DriverSession2.getCurrentDriver() != null) {
            // The old-DVIR cleanup starts each time the list is set up, but only when a current
            // driver exists, using that driver's car id.
            new DeleteOldDvirTask(DriverSession2.getCurrentDriver().getCarId()).startDelete();
        }

        final LoginController loginController = DriverSession2.getLoginController(getSessionId());
        final ExitController exitController = DriverSession2.getExitController(getSessionId());
        // Both controllers must exist and be idle. If either is missing or proceeding, the
        // confirmation check is skipped so no dialog interrupts those flows.
        if (loginController != null && !loginController.isProceeding() && exitController != null && !exitController.isProceeding()) {
            checkConfirmationsNeeded();
        }
    }

    protected void onDataTypeReceived(DataType dataType) {
        if(dataType == DataType.LAST_DVIR) {
            startLoad();
        }
    }

    public void refresh() {
        startLoad();
    }

    protected void onReportSent() {
        ToastHelper.showToastForContextRes(getContext(), R.string.report_send_successfully);
        startLoad();
    }

    @Override
    public Stage getStage() {
        return Stage.DVIR_HISTORY_SAVE;
    }

    @Override
    protected List<DvirReportFilled> getEmptyView() {
        // With no driver or no car the list is empty, and no database query runs.
        if (DriverSession2.getCurrentDriver() == null || !DriverSession2.getCurrentDriver().haveCar()) {
            return new ArrayList<>();
        }
        // The cutoff is now minus 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, which is ten days;
        // the L suffix keeps the product in long arithmetic.
        List<DvirReportFilled> items = DvirReportFilled.getLastDvirsForCurrentVehiclesAndAfterTime(System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L);
        Collections.sort(items, (lhs, rhs) -> compareByTimestamp(lhs, rhs));
        return items;
    }

    private static int compareByTimestamp(DvirReportFilled lhs, DvirReportFilled rhs) {
        // rhs minus lhs orders descending. For example, lhs at 2000 and rhs at 5000 gives 3000,
        // which is positive, so rhs comes first.
        return (int) (rhs.getTimestamp() - lhs.getTimestamp()); // latest first
    }

    @Override
    public void onItemClick(View view, DvirReportFilled item) {
        // A draft reopens DVIR_FORM with its id, its mode, and TRUE_FOR_VEHICLES set to the
        // inverse of isTrailerReport. Other reports open DVIR_LAST by form id.
        if (item.isDraft()) {
            Bundle args = new Bundle();
            args.putLong("DRAFT_DVIR_ID", item.getId());
            args.putSerializable("DVIR_REPORT_MODE", item.getMode());
            args.putBoolean("TRUE_FOR_VEHICLES", !item.isTrailerReport());
            BaseNavigationActivity.showFragment(getContext(), FragmentType.DVIR_FORM, args);
        } else {
            long formId = item.getId();
            Bundle arguments = new Bundle();
            arguments.putLong("LAST_DVIR_FORM_ID_EXTRA", formId);
            FragmentHostActivity.showFragment(getContext(), FragmentType.DVIR_LAST, arguments);
        }
    }

    private void checkConfirmationsNeeded() {
        // Uses the same database query as the confirmation list, so the dialog appears only when
        // that list would have rows.
        if (ClientUtils.isNotEmpty(DvirIssueForConfirmation.getDvirsForConfirmationFromDB())) {
            EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.DVIR_CONFIRMATION);
        }
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_GETDVIRHISTORY";
    }
}
