/*
 * Binds the vehicle list layout into inherited fields and routes local broadcasts to inherited
 * handlers. onCreate makes this fragment's notifier current and runs setup, which registers for
 * view changes, loads argument values and gives each IntentFilter its action. It then calls
 * super.onCreate, registers five receivers and restores the previous notifier. Those five stay
 * registered until onDestroy, while the device-found and VIN-change receivers are registered only
 * between onResume and onPause. When the view is created, onViewChanged looks up each widget and
 * ends with setupPullToRefresh.
 */
package com.valnovo.mobileclient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.utils.DataType;

import java.util.ArrayList;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VehicleListFragment2 extends VehicleListFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
    private final IntentFilter navigationFilter = new IntentFilter();
    /**
     * Any GPS_NAVIGATION_CAN_START broadcast calls onRescan; its extras are ignored.
     */
    private final BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRescan();
        }
    };
    private final IntentFilter dialogFilter = new IntentFilter();
    /**
     * With no extras an empty Bundle is used, so onDialogResult gets a null type, false for the
     * action and a null data bundle.
     */
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Converting extras
            Bundle extras = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            // A null value passes through, but a value that is not a DialogInfoType fails this
            // cast.
            DialogInfoType type = (DialogInfoType)extras.getSerializable("DIALOG_INFO_TYPE");
            boolean positive = extras.getBoolean("DIALOG_ACTION");
            Bundle data = extras.getBundle("DIALOG_BUNDLE");

            onDialogResult(type, positive, data);

        }
    };
    private final IntentFilter wirelessOperationFilter = new IntentFilter();
    private final BroadcastReceiver wirelessOperationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Converting extras
            Bundle extras = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            // Absent keys give type 0 and null data to onDeviceEvent.
            int type = extras.getInt("WIRELESS_OPERATION_TYPE");
            String data = extras.getString("WIRELESS_OPERATION_DATA");

            onDeviceEvent(type, data);
        }
    };
    private final IntentFilter deviceFoundFilter = new IntentFilter();
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Converting extras
            Bundle extras = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            // Absent keys give a null name and stage 0 to addDevice.
            String device = extras.getString("WIRELESS_DEVICE_NAME");
            int stage = extras.getInt("WIRELESS_DEVICE_TYPE");

            addDevice(device, stage);
        }
    };
    private final IntentFilter vinChangeFilter = new IntentFilter();
    /**
     * Registered only while resumed, so VIN_CHANGE_DETECTED broadcasts sent while paused never
     * reach checkVin.
     */
    private final BroadcastReceiver vinChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkVin();
        }
    };
    private final IntentFilter downloadFilter = new IntentFilter();
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = (intent.getExtras() != null ? intent.getExtras() : new Bundle());
            // A missing DATA_TYPE extra passes null to onDataUpdated.
            DataType stage = (DataType)extras.getSerializable("DATA_TYPE");
            onDataUpdated(stage);
        }
    };
    private final IntentFilter hideFilter = new IntentFilter();
    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // HIDE_VEHICLE_FRAGMENT calls closeScreen whatever extras it carries.
            closeScreen();
        }
    };

    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        // setup must run while viewInjector is current, because registerOnViewChangedListener adds
        // to the current notifier. It must also run before the registrations below, so each filter
        // already holds its action.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewInjector);

        // Setup 'viewInjector'
        setup(savedInstanceState);

        // Call super.onCreate
        super.onCreate(savedInstanceState);

        // Register 'navigationReceiver'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navigationReceiver, navigationFilter);

        // Register 'dialogReceiver'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);

        // Register 'wirelessOperationReceiver'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(wirelessOperationReceiver, wirelessOperationFilter);

        // Register 'downloadReceiver'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);

        // Register 'hideReceiver'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hideReceiver, hideFilter);

        OnViewChangedNotifier.replaceNotifier(previous);

    }

    @Override
    public <T extends View> T internalFindViewById(
            int id) {

        // Null outside the span from onCreateView to onDestroyView.
        if (rootView == null) {
            return null;
        } else {
            return rootView.findViewById(id);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        // A view from super.onCreateView wins; otherwise fragment_vehicle_list is inflated without
        // attaching it to the container.
        rootView = root != null ? root : inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        return rootView;

    }

    @Override
    public void onDestroyView() {

        // After super tears down the view, clears the root and every field that onViewChanged
        // binds.
        super.onDestroyView();
        rootView = null;
        recyclerView = null;
        defaultPanel = null;
        expandedPanel = null;
        searchField = null;
        clearSearchButton = null;
        expandIcon = null;
        nameSortIcon = null;
        distanceSortIcon = null;
        filterToggleIcon = null;
        backIcon = null;

    }

    /**
     * Called from onCreate before super.onCreate, so the argument values loaded through refreshUi
     * are already set when the base class's onCreate runs, and each filter gets exactly one
     * action.
     */
    private void setup(
            Bundle savedInstanceState) {

        // Register as listener for view changes
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Read fragment arguments
        refreshUi();

        // Add action to filters
        this.navigationFilter.addAction("GPS_NAVIGATION_CAN_START");
        this.dialogFilter.addAction("DIALOG_BUTTON_ACTION");
        this.wirelessOperationFilter.addAction("WIRELESS_OPERATION");
        this.deviceFoundFilter.addAction("WIRELESS_DEVICE_FOUND");
        this.vinChangeFilter.addAction("VIN_CHANGE_DETECTED");
        this.downloadFilter.addAction("DOWNLOADING_SUCCESS");
        this.hideFilter.addAction("HIDE_VEHICLE_FRAGMENT");

    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, which needs rootView from onCreateView.
        viewInjector.notifyViewChanged(this);

    }

    @Override
    public void onViewChanged(
            HasViews view) {

        // The casts assume each id names the matching widget type; an id missing from the layout
        // leaves its field null.
        recyclerView = (RecyclerView)view.internalFindViewById(R.id.recycler_view);
        defaultPanel = view.internalFindViewById(R.id.vehicle_header);
        expandedPanel = view.internalFindViewById(R.id.select_vehicle_edit_contener);
        searchField = (EditText)view.internalFindViewById(R.id.select_vehicle_edit_text);
        clearSearchButton = (ImageView)view.internalFindViewById(R.id.select_vehicle_edit_close);
        expandIcon = (ImageView)view.internalFindViewById(R.id.button_search);
        nameSortIcon = (TextView)view.internalFindViewById(R.id.proximity_button);
        distanceSortIcon = (TextView)view.internalFindViewById(R.id.a_z_button);
        filterToggleIcon = (ImageView)view.internalFindViewById(R.id.button_filter);
        backIcon = (ImageView)view.internalFindViewById(R.id.button_info);
        // Runs after all lookups, so it sees every bound field.
        setupPullToRefresh();

    }

    /**
     * Each field is copied only when its key is present, so absent keys leave it unchanged. For
     * arguments holding only CAN_LOGOUT=true, finished becomes true while vehicleSource, vehicles
     * and sessionActive keep their values.
     */
    private void refreshUi() {

        // Load 'vehicleSource', 'vehicles', 'sessionActive' and 'finished'
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("REASON_FOR_CHANGE")) {
                vehicleSource = arguments.getString("REASON_FOR_CHANGE");
            }
            if (arguments.containsKey("VEHICLE_LIST")) {
                // The cast to a raw ArrayList does not check element types; a value under
                // VEHICLE_LIST that is not an ArrayList fails the cast.
                vehicles = (ArrayList) arguments.getSerializable("VEHICLE_LIST");
            }
            if (arguments.containsKey("CANCELABLE")) {
                sessionActive = arguments.getBoolean("CANCELABLE");
            }
            if (arguments.containsKey("CAN_LOGOUT")) {
                finished = arguments.getBoolean("CAN_LOGOUT");
            }
        }

    }

    /**
     * Unregisters the five receivers added in onCreate, then calls super; the two resume-time
     * receivers were already removed in onPause.
     */
    @Override
    public void onDestroy(

    ) {

        // Call 'LocalBroadcastManager.unregisterReceiver(this.navigationReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.navigationReceiver);

        // Call 'LocalBroadcastManager.unregisterReceiver(this.dialogReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.dialogReceiver);

        // Call 'LocalBroadcastManager.unregisterReceiver(this.wirelessOperationReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.wirelessOperationReceiver);

        // Call 'LocalBroadcastManager.unregisterReceiver(this.downloadReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.downloadReceiver);

        // Call 'LocalBroadcastManager.unregisterReceiver(this.hideReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.hideReceiver);

        // Call super.onDestroy
        super.onDestroy();

    }

    /**
     * super.onResume runs first; onPause removes these two again, so each resume and pause pair
     * adds and removes them once.
     */
    @Override
    public void onResume(

    ) {

        // Call super.onResume
        super.onResume();

        // Call 'LocalBroadcastManager.registerReceiver(this.deviceFoundReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.deviceFoundReceiver, this.deviceFoundFilter);

        // Call 'LocalBroadcastManager.registerReceiver(this.vinChangeReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.vinChangeReceiver, this.vinChangeFilter);

    }

    /**
     * Removes the resume-time receivers before super.onPause, which is the reverse of the order in
     * onResume.
     */
    @Override
    public void onPause(

    ) {

        // Call 'LocalBroadcastManager.unregisterReceiver(this.deviceFoundReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.deviceFoundReceiver);

        // Call 'LocalBroadcastManager.unregisterReceiver(this.vinChangeReceiver)'
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.vinChangeReceiver);

        // Call super.onPause
        super.onPause();

    }

}
