/*
 * Lists the current driver's recent shipments and ties shipment changes to the exit and start-work
 * flows. refreshAdapter builds the list adapter, whose callbacks save, copy or open a shipment
 * dialog, then either loads data or refreshes. getEmptyView supplies the driver's shipments within
 * the rule set's time window, while onShipmentUpdated merges a single changed shipment into items.
 * When the active exit controller is at REMIND_ABOUT_SHIPMENTS or the start-work controller at
 * CHECK_SHIPMENTS, a snackbar offers to proceed; tapping it clears the filling-started preference
 * and advances whichever controllers are active.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.adapter.ShipmentListAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.view.EmptyView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

@SuppressLint("Registered")
public class ShipmentsFragment extends BaseListFragment<Shipment> implements StageProvider {
    public static final String TAG = "com.valnovo.mobileclient.fragment.bh";

    protected RecyclerView recyclerView;

    protected EmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the held items survive
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_DOWNLOADSHIPMENTS";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The add-shipment handler is attached again on every resume, and onPause resets the
        // activity state each time.
        attachClickListener(this::showAddShipmentDialog);
    }

    private void showAddShipmentDialog(View v) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_SHIPMENT, "DRIVER_ID", DriverSession2.getCurrentDriverId());
    }

    @Override
    public void onPause() {
        super.onPause();
        resetActivityState();
    }

    public void refreshAdapter() {
        emptyView.setIcon(R.drawable.emptyview_shipments_icon);

        // onAccept saves the shipment locally before sending it to the server, then refreshes the
        // list.
        ShipmentListAdapter adapter = new ShipmentListAdapter(getContext(), new ShipmentListAdapter.ShipmentActionListener() {
            @Override
            public void onAccept(Shipment item) {
                item.save();
                FleetServerRequests.insertShipment(item);
                onPullRefresh();
            }

            @Override
            public void onCopyToCoDriver(Shipment item) {
                item.createCopyForCodriver();
                ToastHelper.showToastForContextRes(getContext(), R.string.shipment_copied_message);
            }

            @Override
            public void onEdit(Shipment shipment) {
                DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_SHIPMENT,
                        "SHIPMENT_ID", shipment.getId(),
                        "DRIVER_ID", DriverSession2.getCurrentDriverId());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // An empty or unset list triggers a full load; otherwise the items already held are
        // refreshed.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }
    }


    @Override
    protected List<Shipment> getEmptyView() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            return null;
        }

        // Example: a window of 7 days is 604800000 ms, so only shipments after now minus 604800000
        // ms are returned; with no current driver the method returns null instead.
        long shownDaysBeforeToday_ms = driver.getRuleSet().getDaysShownForInspection_ms();
        long date_ms = System.currentTimeMillis() - shownDaysBeforeToday_ms;

        return Shipment.getForDriverAndAfterTimestamp(driver.getId(), date_ms);
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DOWNLOAD_SHIPMENT_HISTORY;
    }

    protected void onDataUpdated(DataType type) {
        // Only a SHIPMENTS change reloads this list; any other data type is ignored.
        if (type == DataType.SHIPMENTS)
            startLoad();
    }


    protected void onShipmentUpdated(final Shipment shipment, boolean update) {
        // For an update the server id picks the held shipment to overwrite in place and the method
        // returns early; if none matches, the whole list is reloaded and the stage check at the
        // end still runs.
        if (update) {
            for (Shipment existingShipment : items) {
                if (existingShipment.getServerId() == shipment.getServerId()) {
                    existingShipment.applyValues(shipment);
                    onPullRefresh();
                    ExitController controller = DriverSession2.getActiveExitController();
                    StartWorkController workController = DriverSession2.getActiveStartWorkController();
                    if (controller != null && controller.isCurrentStage(ExitController.Stage.REMIND_ABOUT_SHIPMENTS)) {
                        showLogoutPrompt(true);
                    } else if (workController != null && workController.isCurrentStage(StartWorkController.Stage.CHECK_SHIPMENTS)) {
                        showLogoutPrompt(false);
                    }
                    return;
                }
            }
            startLoad();
        } else {
            // A new shipment is appended to the held list and shown by refreshing, without a
            // reload.
            items.add(shipment);
            onPullRefresh();
        }

        ExitController controller = DriverSession2.getActiveExitController();
        StartWorkController workController = DriverSession2.getActiveStartWorkController();
        if (controller != null && controller.isCurrentStage(ExitController.Stage.REMIND_ABOUT_SHIPMENTS)) {
            showLogoutPrompt(true);
        } else if (workController != null && workController.isCurrentStage(StartWorkController.Stage.CHECK_SHIPMENTS)) {
            showLogoutPrompt(false);
        }
    }

    @Override
    public boolean isRefreshEnabled() {

        ExitController controller = DriverSession2.getActiveExitController();
        StartWorkController workController = DriverSession2.getActiveStartWorkController();

        // The exit stage is checked first, so when both controllers are at their stages the logout
        // wording is shown.
        if (controller != null && controller.isCurrentStage(ExitController.Stage.REMIND_ABOUT_SHIPMENTS)) {
            showLogoutPrompt(true);
            return true;

        }

        if (workController != null && workController.isCurrentStage(StartWorkController.Stage.CHECK_SHIPMENTS)) {
            showLogoutPrompt(false);
            return true;
        }
        return false;
    }


    protected void showLogoutPrompt(boolean logout) {
        // The snackbar is shown from the main thread
        new Handler(Looper.getMainLooper()).post(() -> showSnackbar(logout));
    }

    private void showSnackbar(boolean logout) {

        // No snackbar is shown when the fragment has no view, for example when the view is gone by
        // the time the posted task runs.
        if (getView() != null) {
            Snackbar.make(getView(), (logout ? com.brisazo.fieldwarrior.R.string.do_you_want_proceed_logout : com.brisazo.fieldwarrior.R.string.do_you_want_proceed), Snackbar.LENGTH_LONG)
                    .setAction(com.brisazo.fieldwarrior.R.string.proceed, this::onProceedClicked)
                    .setActionTextColor(getResources().getColor(com.brisazo.fieldwarrior.R.color.fw_orange))
                    .show();
        }
    }

    private void onProceedClicked(View v) {
        completeShipmentStages();
    }

    private void completeShipmentStages() {
        AppPreferences prefs = AppPreferences.getInstance();
        // The preference is cleared before either controller is advanced, and both controllers are
        // advanced when both are active.
        prefs.setFillingShipmentsStarted(false);

        ExitController controller = DriverSession2.getActiveExitController();
        if (controller != null) {
            controller.logout((Context) getActivity(), ExitController.Stage.REMIND_ABOUT_SHIPMENTS);
        }
        StartWorkController shipmentsController = DriverSession2.getActiveStartWorkController();
        if (shipmentsController != null) {
            shipmentsController.markStageCompletedInContext(getActivity(), StartWorkController.Stage.CHECK_SHIPMENTS);
        }
    }
}
