/*
 * Shows the driver's log as day rows in a list, or in a two-column grid in landscape, through the
 * inspection adapter. Setup chooses between loading, restoring earlier rows or rebuilding them
 * from loaded items. Each rebuild gives the adapter the driving-day buckets, the raw items and the
 * duty-day buckets, and keeps the rows it returns for span lookups. "Show all" opens the
 * export-method dialog.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.adapter.InspectionModeAdapter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.EmptyView;

import java.util.ArrayList;

public class EldLogsFragment extends AbstractEventsFragment implements InspectionModeAdapter.OnShowAllListener, StageProvider {

    private static final String TAG = "com.valnovo.mobileclient.fragment.al";

    /**
     * Rows last produced by the adapter. The grid's span lookup reads them, and they are passed
     * back to the adapter when restoring.
     */
    private ArrayList<InspectionModeAdapter.AdapterRow> adapterItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps `items` and `adapterItems` across configuration changes, which
        // is what lets setup take the restore branch.
        setRetainInstance(true);
    }

    @Override
    protected void onPullRefresh() {
        // A refresh that comes before the list and its adapter exist is logged and ignored.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            Log.e(TAG, "bind: screen don't exist");
            return;
        }
        adapterItems = ((InspectionModeAdapter) recyclerView.getAdapter()).setData(getActivity(), buildDrivingDayMaps(), items, buildDutyDayMaps());
        super.onPullRefresh();
    }

    private void refreshAdapterData() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            Log.e(TAG, "bind: screen don't exist");
            return;
        }
        // Reuses the previous rows instead of running setData.
        adapterItems = ((InspectionModeAdapter) recyclerView.getAdapter())
                .restoreData(buildDrivingDayMaps(), items, buildDutyDayMaps(), adapterItems);
        refreshEmptyState();
    }

    protected void refreshAdapter() {
        // A load is started only while a driver is logged in.
        if (DriverSession2.getCurrentDriver() != null) {
            startLoad();
        }
    }

    protected void setupPullToRefresh() {
        final InspectionModeAdapter adapter = new InspectionModeAdapter(this);
        if (ClientUtils.isLandscape(getContext())) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            // The lookup indexes `adapterItems`, so those rows must be filled before the grid lays
            // out any position.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header rows span both columns.
                    return adapterItems.get(position).getRowPosition() == 0 ? 2 : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        recyclerView.setAdapter(adapter);
        emptyView.setIcon(R.drawable.emptyview_inspection_mode);

        // There are three cases: no items means a fresh load, saved rows means a restore, and
        // items without rows means the rows are rebuilt now.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else if (ClientUtils.isNotEmpty(adapterItems)) {
            refreshAdapterData();
        } else {
            onPullRefresh();
        }
    }

    RecyclerView recyclerView;

    EmptyView emptyView;

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.HOS_LOGS;
    }

    @Override
    public void onShowAll() {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_CHOOSE_EXPORT_METHOD, new Object[0]);
    }

    @Override
    public String getName2() {
        // Returns a fixed name key for this screen.
        return "GPS.ANDROID_DOWNLOADELDLOGS";
    }
}
