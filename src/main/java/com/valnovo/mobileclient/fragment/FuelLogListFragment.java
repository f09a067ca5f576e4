/*
 * Lists the current driver's fuel log entries on top of BaseListFragment. refreshAdapter installs
 * a FuelLogAdapter2 and either starts a load or reuses the items already held. getEmptyView
 * supplies the entries from FuelLogEntry and reloadData asks the server for the fuel history. The
 * add button checks duty status before opening the add dialog. Dialog results either update
 * matching entries in place or insert a new one at the top, then refresh the list.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.FuelLogAdapter2;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.view.EmptyView;

import java.util.List;

public class FuelLogListFragment extends BaseListFragment<FuelLogEntry> implements DateSectionAdapter.ClickListener<FuelLogEntry>, StageProvider {
    protected RecyclerView recyclerView;
    protected EmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    protected void refreshAdapter() {
        // emptyView and recyclerView must already be bound when this runs.
        emptyView.setIcon(R.drawable.emptyview_barrel);

        FuelLogAdapter2 adp = new FuelLogAdapter2(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adp);

        adp.setItemClickListener(FuelLogListFragment.this);

        // Empty or null items trigger a load; otherwise the items already held go through
        // onPullRefresh instead of loading again.
        if (ClientUtils.isEmpty(items)) {
            //automatically start first request
            startLoad();
        } else {
            onPullRefresh();
        }
    }

    @Override
    protected void reloadData() {
        FleetServerRequests.downloadFuelHistory(DriverSession2.getCurrentDriver());
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DOWNLOAD_FUEL_LOGS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The click listener is attached on every resume; onPause resets the activity state again.
        attachClickListener(view -> onAddFuelClick(view));
    }

    private void onAddFuelClick(View view) {
        Driver driver = DriverSession2.getCurrentDriver();

        // Only applies when the driver has elog allowed and the on-duty prompt enabled. A driver
        // who is not on duty, not exempt and not in a proceeding exit gets the switch-to-on-duty
        // dialog, and no fuel log dialog opens.
        if (driver != null && driver.isElogAllowed() && driver.isPromptOnDutyWhenFueling()) {
            if (driver.getCurrentDutyType() != DutyType.ON_DUTY && !driver.isExempt() && !DriverSession2.getActiveExitController().isProceeding()) {
                InfoDialogs.display(getActivity(), DialogInfoType.FUEL_SWITCH_TO_ONDUTY);
                return;
            }
        }

        // A carId of -1 shows the local-vehicle info dialog instead of the add dialog.
        if (DriverSession2.getCurrentDriver() != null && DriverSession2.getCurrentDriver().getCarId() != -1) {
            DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_FUEL_LOG);
        } else {
            InfoDialogs.display(getActivity(), DialogInfoType.LOCAL_VEHICLE_CANNOT_CREATE_FUELLOG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resetActivityState();
    }

    @Override
    protected List<FuelLogEntry> getEmptyView() {
        return FuelLogEntry.fetchLogsForDriver(DriverSession2.getCurrentDriverId());
    }

    @Override
    public void onItemClick(View v, FuelLogEntry elem) {
        // Editing reuses the add dialog, passing the entry id under FUEL_LOG_ID.
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_FUEL_LOG, "FUEL_LOG_ID", elem.getId());
    }

    protected void onDataUpdated(DataType type) {
        // Only fuel log updates trigger a reload; other data types are ignored.
        if (type == DataType.FUEL_LOGS) {
            startLoad();
        }
    }

    protected void setupPullToRefresh() {
        if (DriverSession2.getCurrentDriver() != null) {
            //automatically start first request
            startLoad();
        }
    }

    protected void onDialogResult(DialogInfoType infoType, DialogType dialogType, Bundle result, boolean add) {
        if (infoType != null) {
            switch (infoType) {
                case FUEL_SWITCH_TO_ONDUTY:
                    if (add) {
                        // Accepting the switch dialog only requests the ON_DUTY change; the fuel
                        // log dialog is not opened here.
                        EventBroadcaster.sendDutyTypeChangeRequest(DutyType.ON_DUTY, null, null);
                    }
                    break;
            }
        } else if (dialogType != null) {
            switch (dialogType) {
                case DIALOG_ADD_FUEL_LOG:
                    if (add) {
                        // An edit applies the returned values to every listed entry with the same
                        // id, and an id not in the list changes nothing. A new entry is inserted
                        // at index 0 so it shows first, and a null entry is logged and dropped.
                        // items must be non-null here.
                        boolean isEdit = result.getBoolean("ITS_EDIT", false);

                        FuelLogEntry entry = (FuelLogEntry) result.getSerializable("FUEL_LOG_PRIM");

                        if (entry == null) {
                            Log.e(LOG_TAG, "on save of Fuel Log: received empty from dialog");
                            return;
                        }

                        if (isEdit) {
                            for (FuelLogEntry ent : items) {
                                if (ent.getId().equals(entry.getId())) {
                                    ent.applyValues(entry);
                                }
                            }
                            onPullRefresh();
                        } else {
                            items.add(0, entry);
                            onPullRefresh();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_GETFUELLOGS";
    }
}
