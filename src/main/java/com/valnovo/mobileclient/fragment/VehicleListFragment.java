/*
 * Shows the vehicles a driver can choose from, merges them with devices found by cradlepoint and
 * bluetooth scans, and passes the chosen car to the driver's login controller. setupPullToRefresh
 * wires the list and starts the scans. Device events then flow through onDeviceEvent and addDevice
 * into scannedItems, and each change triggers a reload. getEmptyView and buildItems turn the
 * cached vehicles and scanned devices into rows, and filterAndSort applies the search text and the
 * sort flags. onProceed picks a car, possibly after a DVIR warning dialog answered in
 * onDialogResult, and closeScreen sends the connect broadcasts before leaving.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.ToastHelper;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.VehicleListAdapter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.WrapContentLinearLayoutManager;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VehicleListFragment extends AsyncListFragment implements DateSectionAdapter.FilterListener, StageProvider {
    /**
     * This field is static, so every instance shares it. onAttach sets it true and onDetach sets
     * it false, so it reflects the most recent attach or detach of any instance.
     */
    public static boolean attached;
    /**
     * Only isRefreshEnabled reads this. Together with finished, it decides whether a refresh check
     * also runs connectDevices.
     */
    protected boolean sessionActive;
    protected boolean finished;

    protected RecyclerView recyclerView;
    protected EditText searchField;
    protected ImageView filterToggleIcon;
    protected TextView nameSortIcon;
    protected TextView distanceSortIcon;
    protected View defaultPanel;
    protected View expandedPanel;
    protected ImageView backIcon;
    protected ImageView expandIcon;
    protected ImageView clearSearchButton;

    private View.OnClickListener backListener;

    private View.OnClickListener closeListener;

    /**
     * proceedWithCar passes this to the vehicle selector as the second argument of select,
     * alongside the chosen car.
     */
    protected String vehicleSource;

    /**
     * Holds the devices found by wireless scans. addDevice, isDownloadComplete, findItemForCar and
     * startDeviceScans all lock on this list itself.
     */
    protected final ArrayList<VehicleListAdapter.VehicleListItem> scannedItems = new ArrayList<>();
    /**
     * Cache of the driver's vehicles. getEmptyView reloads it from Car.getAllFromIH when it is
     * null or empty, and onDataUpdated sets it to null to force that reload.
     */
    protected ArrayList<Car> vehicles = new ArrayList<>();
    /**
     * closeScreen sets this. Once it is true, isRefreshEnabled returns false whenever the session
     * branch does not apply.
     */
    private boolean backDisabled;
    /**
     * Current search text. filterAndSort keeps only rows whose title contains it, ignoring case,
     * and skips filtering when it is blank.
     */
    private String searchFilter;

    /**
     * Set when the DVIR warning dialog is shown and cleared on any result of that dialog.
     * onDialogResult therefore proceeds only for a warning this fragment raised.
     */
    private boolean dvirWarningPending;

    private WrapContentLinearLayoutManager layoutManager;

    /**
     * Builds a VehicleListFragment2 with setRetainInstance(true), so the instance and its fields,
     * including scannedItems and vehicles, survive configuration changes.
     */
    public static Fragment refreshAdapter() {
        VehicleListFragment f = new VehicleListFragment2();
        f.setRetainInstance(true);
        return f;
    }

    /**
     * Builds a VehicleListAdapter whose rescan callback restarts device scans and attaches it to
     * the recycler view. It then sets up the icons and panels, starts scans and loads the data.
     */
    protected void setupPullToRefresh() {
        VehicleListAdapter adapter = new VehicleListAdapter(this, this::onRescanClicked);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The "VEHICLE_LIST" entry is dropped both from the arguments and from the host activity's
        // stored fragment parameter, so neither source still holds it afterwards.
        if (getArguments() != null) {
            getArguments().remove("VEHICLE_LIST");
            FragmentHostActivity h = FragmentHostActivity.findActivity(getActivity());
            if (h != null) {
                h.setCurrentFragmentParameter("VEHICLE_LIST", (Serializable) null);
            }
        }

        applyIconTint();
        setSearchIcon();

        startDeviceScans();

        refreshUi();

        // With no items yet, a full load starts. Otherwise the existing items are refreshed
        // through onPullRefresh.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }
    }

    private void onRescanClicked(View view) {
        startDeviceScans();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * The default panel shows only when neither the filter panel nor the sort row is open. The
     * toggle handlers keep filterExpanded and sortExpanded from both being true. This method also
     * binds every click, text and editor listener.
     */
    private void refreshUi() {
        if (filterExpanded) {
            expandedPanel.setVisibility(View.VISIBLE);
            expandIcon.setVisibility(View.GONE);
        } else {
            expandedPanel.setVisibility(View.GONE);
            expandIcon.setVisibility(View.VISIBLE);
        }
        // The sort toggle icon stays visible in both states. Its rotation, 90 degrees when open
        // and 0 when closed, shows whether the sort icons are open.
        if (sortExpanded) {
            nameSortIcon.setVisibility(View.VISIBLE);
            distanceSortIcon.setVisibility(View.VISIBLE);
            filterToggleIcon.setVisibility(View.VISIBLE);
            filterToggleIcon.setRotation(90);
        } else {
            nameSortIcon.setVisibility(View.GONE);
            distanceSortIcon.setVisibility(View.GONE);
            filterToggleIcon.setVisibility(View.VISIBLE);
            filterToggleIcon.setRotation(0);
        }
        if (!filterExpanded && !sortExpanded) {
            defaultPanel.setVisibility(View.VISIBLE);
        } else {
            defaultPanel.setVisibility(View.GONE);
        }

        backIcon.setOnClickListener(backListener);
        filterToggleIcon.setOnClickListener(this::onSortToggleClick);
        expandIcon.setOnClickListener(this::onFilterToggleClick);
        clearSearchButton.setOnClickListener(this::onClearSearchClick);
        setSortIndicator(nameSortIcon, nameSortOrder);
        setSortIndicator(distanceSortIcon, distanceSortOrder);
        nameSortIcon.setOnClickListener(this::onNameSortClick);
        distanceSortIcon.setOnClickListener(this::onDistanceSortClick);
        // Every text change stores the value and rebuilds the list, so filtering updates while the
        // user types.
        searchField.addTextChangedListener(new ClientUtils.StringTextWatcher(){
            @Override
            public void onTextValue(String value) {
                searchFilter = value;
                onFilterClick(searchField);
            }
        });
        searchField.setOnEditorActionListener(this::onSearchAction);

    }

    /**
     * Opening or closing the sort row always closes the filter panel; the filter toggle below does
     * the reverse.
     */
    private void onSortToggleClick(View view) {
        sortExpanded ^= true;
        filterExpanded = false;
        refreshUi();
    }

    private void onFilterToggleClick(View view) {
        filterExpanded ^= true;
        sortExpanded = false;
        refreshUi();
    }

    /**
     * A press on non-empty search text clears it and rebuilds the list. A press on an already
     * empty field closes the filter panel instead.
     */
    private void onClearSearchClick(View view) {
        if (ClientUtils.isNotEmpty(searchField.getText())) {
            searchField.setText("");
            onFilterClick(searchField);
        } else {
            filterExpanded = false;
            refreshUi();
        }
    }


    /**
     * Sort state is held as nullable flags, where null means that sort is inactive. After a sort
     * click only one of the two is non-null. distanceSortOrder starts as false, which
     * filterAndSort uses for the first list.
     */
    private Boolean nameSortOrder = null;
    private Boolean distanceSortOrder = false;
    private boolean filterExpanded = false;
    private boolean sortExpanded = false;

    /**
     * Clears the other sort and flips this one. A null or false value becomes true, so the first
     * click yields true and the next one false. The list is then rebuilt with the new order.
     */
    private void onNameSortClick(View v) {
        distanceSortOrder = null;
        nameSortOrder = nameSortOrder == null || !nameSortOrder;
        setSortIndicator(nameSortIcon, nameSortOrder);
        setSortIndicator(distanceSortIcon, null);

        onFilterClick(v);
    }

    private void onDistanceSortClick(View v) {
        nameSortOrder = null;
        distanceSortOrder = distanceSortOrder == null || !distanceSortOrder;
        setSortIndicator(distanceSortIcon, distanceSortOrder);
        setSortIndicator(nameSortIcon, null);
        onFilterClick(v);
    }

    /**
     * Only the Go and Search keyboard actions are consumed. Returning false lets any other action
     * fall through to default handling.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchFilter = searchField.getText().toString();
            this.onFilterClick(searchField);
            return true;
        }
        return false;
    }

    /**
     * Tints the fixed icons only in night mode. The sort arrows and the search icon are tinted
     * separately when their drawables are created.
     */
    private void applyIconTint() {
        if (FragmentHostActivity.nightMode) {
            int tintColor = ThemeResources.getThemeColor(getContext(), R.attr.icon_color);
            backIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            filterToggleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            expandIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            clearSearchButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * A null order removes the indicator. True shows an upward arrow and false a downward arrow,
     * both placed at the end of the label.
     */
    private void setSortIndicator(TextView icon, Boolean order){
        if (order == null) {
            icon.setCompoundDrawablesWithIntrinsicBounds(null,null, null,null);
        } else {
            Drawable icn = getResources().getDrawable(order ? R.drawable.ic_arrow_upward_grey_16dp : R.drawable.ic_arrow_downward_grey_16dp);
            if (FragmentHostActivity.nightMode) {
                int tintColor = ThemeResources.getThemeColor(getContext(), R.attr.icon_color);
                icn.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            icon.setCompoundDrawablesWithIntrinsicBounds(null, null, icn, null);
        }
    }

    private void setSearchIcon() {
        Drawable icn = getResources().getDrawable(R.drawable.ic_search_grey_multidp);
        if (FragmentHostActivity.nightMode) {
            int tintColor = ThemeResources.getThemeColor(getContext(), R.attr.icon_color);
            icn.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        searchField.setCompoundDrawablesWithIntrinsicBounds(icn, null, null, null);
    }

    /**
     * A rescan first empties the previous results and, only if there were any, reloads the list so
     * stale devices disappear. Then, for each technology the driver and the app flags allow, it
     * broadcasts the start operations and puts the adapter into its connecting state.
     * onDeviceEvent clears that state later.
     */
    private void startDeviceScans(){
        synchronized (scannedItems){
            if (ClientUtils.isNotEmpty(scannedItems)) {
                scannedItems.clear();
                startLoad();
            }
        }
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            if (driver.isCradlepointUsage() && !FeatureFlags.isCradlepointDisabled()) {
                Log.w(LOG_TAG, "cradlepoint scanning started");
                EventBroadcaster.sendWirelessOperation(3, null);
                EventBroadcaster.sendWirelessOperation(8, null);
                DateSectionAdapter apt = getItemAdapter();
                if (apt instanceof VehicleListAdapter) {
                    ((VehicleListAdapter) apt).setWirelessConnecting(true);
                }
            }
            // Bluetooth scanning needs API level 19 or higher in addition to the driver and app
            // flags.
            if (Build.VERSION.SDK_INT >= 19 && driver.isBluetoothUsage() && !FeatureFlags.isBluetoothDisabled()) {
                Log.w(LOG_TAG, "bluetooth scanning started");
                EventBroadcaster.sendWirelessOperation(105, null);
                EventBroadcaster.sendWirelessOperation(101, null);
                DateSectionAdapter apt = getItemAdapter();
                if (apt instanceof VehicleListAdapter) {
                    ((VehicleListAdapter) apt).setWirelessConnecting(true);
                }
            }
        }
    }

    @Override
    public String getName2() {
        return "GPS.android_getvehicles";
    }

    /**
     * The logout request is built with the current session id before clearAllSessions runs, so the
     * id is still available. The method then resets the active login controller, if there is one,
     * and leaves the screen.
     */
    public void logout(){
        RequestDispatcher.forNoDriver(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.ANDROID_LOGOUT")
                .addArgument(DriverSession2.getSessionId(), "SESSION_ID")).dispatch();
        if(DriverSession2.getActiveLoginController()!=null){
            DriverSession2.getActiveLoginController().resetSession(true);
        }
        DriverSessionHolder.INSTANCE.clearAllSessions();
        closeScreen();
    }

    /**
     * Proceeds with the selected row. If the selected car has an open DVIR issue and the driver
     * may inspect, a warning is shown first and onDialogResult continues from there. Otherwise a
     * row without a car is resolved to a locally created car of the same name, or a new local car
     * is created and saved, before proceedWithCar.
     */
    public void onProceed() {
        VehicleListAdapter.VehicleListItem item = getSelectedItem();
        if (item != null) {
            Driver driver = DriverSession2.getCurrentDriver();

            Car car = getSelectedCar();
            if (car != null && car.isIssue() && driver != null && driver.isDvirInspectionAllowed()) {
                // potvrdit vyber auta, ktere ma neopravena dvir data
                dvirWarningPending = true;
                InfoDialogs.display(getActivity(), DialogInfoType.DVIR_ISSUE_IN_CAR_WARNING, ClientUtils.toBundle("DRIVER_ARG", driver));
            } else {
                if (car == null) {
                    car = Car.findByNameInLocallyCreated(DriverSession2.getCurrentDriverId(), item.getDescription());
                    if (car != null) {
                        Log.w(LOG_TAG, "car don't exist but we found fake one: " + item.getDescription());
                    }
                }
                if (car == null) {
                    Log.w(LOG_TAG, "car don't exist we need to create fake one: " + item.getDescription());
                    // The local placeholder gets server id -1, the current driver as owner, the
                    // device description as its name, and an ESN from stripDevicePrefix.
                    car = new Car();
                    car.setServerId(-1);
                    car.setDriverId(DriverSession2.getCurrentDriverId());
                    car.setName(item.getDescription());
                    car.setCommercial(true);
                    car.setEsn(stripDevicePrefix(item.getDescription()));
                    car.save();
                }
                proceedWithCar(driver, car);
            }
        } else {
            Log.w(LOG_TAG, "onProceedClicked: nothing selected");
        }
    }
    /**
     * Returns the digits after a leading F when the string is F followed by 6 to 15 digits; for
     * example, F1523257 gives 1523257. Any other string gives null.
     */
    private String stripDevicePrefix(String s) {
        // F1523257
        if (s.matches("^F\\d{6,15}$")) {
            return s.substring(1);
        }
        return null;
    }

    /**
     * Hands the car back in two ways: as a parameter for the previous fragment in the host
     * activity, and as an OK result intent when the activity was started for a result.
     */
    private void returnSelectedCar(Car car) {

        Activity act = getActivity();
        if (act instanceof FragmentHostActivity) {
            ((FragmentHostActivity) act).setPreviousFragmentParameter("TEMPORARY_SELECTED_CAR", car);
        }
        if (act != null && act.getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("TEMPORARY_SELECTED_CAR", car);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * For each enabled technology, sends a connect operation carrying the selected row's
     * description when that row is of the same kind, then a start operation. Both branches send
     * the same start code, so it goes out twice when both are enabled. Bluetooth also needs API
     * 19, and a null driver stops here with only a log line.
     */
    private void connectDevices(){
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            Log.w(LOG_TAG, "cradlepoint and bluetooth option not enabled - driver is null");
            return;
        }
        if (driver.isCradlepointUsage()) {
            if (!FeatureFlags.isCradlepointDisabled()) {
                VehicleListAdapter.VehicleListItem item = getSelectedItem();
                if (item != null && item.isCradlepoint()) {
                    Log.w(LOG_TAG, "cradlepoint connect send " + item.getDescription());
                    EventBroadcaster.sendWirelessOperation(6, item.getDescription());
                }
                Log.w(LOG_TAG, "cradlepoint start send");
                EventBroadcaster.sendWirelessOperation(106, null);
            } else {
                Log.w(LOG_TAG, "cradlepoint option not enabled (in app)");
            }
        } else {
            Log.w(LOG_TAG, "cradlepoint option not enabled (in server)");
        }
        if (Build.VERSION.SDK_INT >= 19) {
            if (driver.isBluetoothUsage()) {
                if (!FeatureFlags.isBluetoothDisabled()) {
                    VehicleListAdapter.VehicleListItem item = getSelectedItem();
                    if (item != null && item.isBluetooth()) {
                        Log.w(LOG_TAG, "bluetooth connect send " + item.getDescription());
                        EventBroadcaster.sendWirelessOperation(104, item.getDescription());
                    }
                    Log.w(LOG_TAG, "bluetooth start send");
                    EventBroadcaster.sendWirelessOperation(106, null);
                } else {
                    Log.w(LOG_TAG, "bluetooth option not enabled (in app)");
                }
            } else {
                Log.w(LOG_TAG, "bluetooth option not enabled (in server)");
            }
        } else {
            Log.w(LOG_TAG, "bluetooth option not enabled (API 19 needed)");
        }
    }

    protected void onRescan(){
        startDeviceScans();
    }

    /**
     * Only the DVIR warning is handled. On OK it proceeds with the currently selected car and the
     * driver stored in the dialog bundle, but only if this fragment raised the warning. The
     * pending flag is cleared for OK and cancel alike.
     */
    protected void onDialogResult(DialogInfoType t, boolean okPressed, Bundle b) {
        if(t == null) return;
        switch (t) {
            case DVIR_ISSUE_IN_CAR_WARNING:
                if (okPressed && dvirWarningPending && b != null) {
                    Driver driver = (Driver) b.getSerializable("DRIVER_ARG");
                    Car car = getSelectedCar();
                    if (driver != null) {
                        proceedWithCar(driver, car);
                    }
                }
                dvirWarningPending = false;
                break;
            default:
                break;
        }
    }

    /**
     * Without a login controller for the driver, nothing is selected or returned. Otherwise the
     * car goes to the vehicle selector first and then back to the caller.
     */
    private void proceedWithCar(Driver driver, Car car) {
        LoginController lc = DriverSession2.getLoginController(driver);
        if (lc == null) return;
        lc.getVehicleSelector().select(car, vehicleSource);
        returnSelectedCar(car);//in case we are opening this fragment from other fragment and we wanna return changes back to the other fragment
    }

    /**
     * Event 10 adds the device as a bluetooth entry through type 6 in addDevice. Events 9 and 103
     * end the adapter's connecting state, and other events are ignored.
     */
    @SuppressLint("SwitchIntDef")
    protected void onDeviceEvent(int devEventType, String data) {
        DateSectionAdapter apt = getItemAdapter();
        switch (devEventType) {
            case 10:
                addDevice(data, 6);
                break;
            case 9:
            case 103:
                if (apt instanceof VehicleListAdapter) {
                    ((VehicleListAdapter) apt).setWirelessConnecting(false);
                }
                break;
        }
    }

    @SuppressLint("SwitchIntDef")
    protected void addDevice(String data, int type) {
        VehicleListAdapter.VehicleListItem item = findItemByDevice(data);
        if (item == null) {
            item = new VehicleListAdapter.VehicleListItem(12);
        }
        if (item.getCar() == null) {
            Car car = Car.getByPartialEsn(DriverSession2.getCurrentDriverId(), data);
            if (car != null) {
                LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Found match for vehicle " + car.getName() + " and device " + data);
                item.setCar(car);
            }
        }
        switch (type) {
            case 5: {
                item.setDescription(data);
                item.setCradlepoint(true);

                break;
            }
            case 6: {
                item.setDescription(data);
                item.setBluetooth(true);
                break;
            }
        }


        if (isDownloadComplete(item)) {
            synchronized (scannedItems) {
                scannedItems.add(item);
            }
            startLoad();
        }
    }

    /**
     * Returns false when scannedItems already holds a row with the same description and the same
     * bluetooth and cradlepoint flags. addDevice uses this as its duplicate check.
     */
    private boolean isDownloadComplete(VehicleListAdapter.VehicleListItem item) {
        synchronized (scannedItems) {
            for (VehicleListAdapter.VehicleListItem vehicle : scannedItems) {
                if (vehicle.getDescription().equals(item.getDescription()) && vehicle.isBluetooth() == item.isBluetooth() && vehicle.isCradlepoint() == item.isCradlepoint()) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * A blank device name never matches. Otherwise returns the first current row whose description
     * or car ESN matches, and searches only while the adapter is a VehicleListAdapter.
     */
    private VehicleListAdapter.VehicleListItem findItemByDevice(String data) {
        if (ClientUtils.isBlank(data)) {
            return null;
        }
        DateSectionAdapter apt = getItemAdapter();
        if (apt instanceof VehicleListAdapter) {
            for(Object o : items) {
                if (o instanceof VehicleListAdapter.VehicleListItem) {
                    VehicleListAdapter.VehicleListItem item = (VehicleListAdapter.VehicleListItem) o;
                    if (matchesDevice(data, item)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries an exact description match first, then the row's car ESN. Device F1523257 matches ESN
     * 991523257 by suffix. FTS followed by 9 to 15 digits must equal the ESN without the FTS
     * prefix, and anything else must equal the ESN exactly. A row without a car, or with a blank
     * ESN, never matches.
     */
    private boolean matchesDevice(String device, VehicleListAdapter.VehicleListItem item) {
        if (device.equals(item.getDescription())) {
            return true;
        }
        Car car = item.getCar();
        if (car == null) return false;
        String esn = car.getEsn();
        if (ClientUtils.isBlank(esn)) return false;

        // F1523257
        if (device.matches("^F\\d{6,15}$")) {
            return esn.endsWith(device.substring(1));
        } else
        // FTS523257
        if (device.matches("^FTS\\d{9,15}$")) {
            return esn.equals(device.substring(3));
        } else {
            return esn.equals(device);
        }
    }

    /**
     * Broadcasts the VIN check progress, then leaves through closeScreen, which also sends the
     * device connect operations.
     */
    protected void checkVin() {
        EventBroadcaster.sendProgress(ProgressType.CHECKING_VIN);
        closeScreen();
    }


    /**
     * A company vehicle update drops the cached vehicles so the next getEmptyView reloads them. It
     * also turns off manual selecting and cancels the running load.
     */
    protected void onDataUpdated(DataType dataType) {
        if (dataType == DataType.COMPANY_VEHICLES) {
            vehicles = null;
            DateSectionAdapter apt = getItemAdapter();
            if (apt instanceof VehicleListAdapter) {
                ((VehicleListAdapter) apt).setManualSelecting(false);
            }
            cancelLoad();
        }
    }


    /**
     * This check has a side effect. While the session is active and not finished, each call sends
     * the device connect operations before deferring to the superclass. Otherwise refresh stays
     * enabled until closeScreen sets backDisabled.
     */
    @Override
    public boolean isRefreshEnabled() {
        if(!finished && sessionActive){
            connectDevices();
            return super.isRefreshEnabled();
        }
        return !backDisabled;

    }

    /**
     * backDisabled is set before onBackPressed, so isRefreshEnabled, outside its session branch,
     * reports false from then on. The close listener runs even without an activity and receives a
     * null view.
     */
    protected void closeScreen() {
        if (getActivity() != null) {
            backDisabled = true;
            connectDevices();
            getActivity().onBackPressed();
        }
        if (closeListener != null) {
            closeListener.onClick(null);
        }
    }


    /**
     * Prefers the current driver's non-blank car name, then the stored SELECTED_CAR preference,
     * then the no-vehicle string.
     */
    public static String getSelectedCarName() {
        if (DriverSession2.getCurrentDriver() != null
                && ClientUtils.isNotBlank(DriverSession2.getCurrentDriver().getCarName())) {
            return DriverSession2.getCurrentDriver().getCarName();
        } else {
            return SharedPrefs.getPrefs().getString("SELECTED_CAR", FieldWarriorApplication.getAppContext().getString(R.string.no_vehicle));
        }
    }

    /**
     * This lookup and getSelectedItem both return null unless the adapter is a VehicleListAdapter.
     */
    private Car getSelectedCar() {
        DateSectionAdapter apt = getItemAdapter();
        if (apt instanceof VehicleListAdapter) {
            return ((VehicleListAdapter) apt).findSelectedCar();
        }
        return null;
    }

    private VehicleListAdapter.VehicleListItem getSelectedItem() {
        DateSectionAdapter apt = getItemAdapter();
        if (apt instanceof VehicleListAdapter) {
            return ((VehicleListAdapter) apt).getSelectedItem();
        }
        return null;
    }



    /**
     * Returns the rows to display. It loads the current driver's vehicles when the cache is empty,
     * then builds the rows from them.
     */
    @Override
    protected List getEmptyView() {
        if (ClientUtils.isEmpty(vehicles)) {
            vehicles = new ArrayList<>(Car.getAllFromIH(DriverSession2.getCurrentDriverId()));
        }
        return buildItems();
    }

    /**
     * Finds the scanned row for a car by server id. Rows without a car are linked to one by
     * partial ESN along the way, so this changes scannedItems while holding its lock.
     */
    private VehicleListAdapter.VehicleListItem findItemForCar(Car car) {
        synchronized (scannedItems) {
            for (VehicleListAdapter.VehicleListItem item : scannedItems) {
                if (item.getCar() == null) {
                    Car c = Car.getByPartialEsn(DriverSession2.getCurrentDriverId(), item.getDescription());
                    if (c != null) {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Found match for vehicle " + c.getName() + " and device " + item.getDescription());
                        item.setCar(c);
                    }
                }
                if (item.getCar() != null && item.getCar().getServerId() == car.getServerId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Wireless mode applies when the driver has cradlepoint or bluetooth enabled and it is not
     * disabled in the app. It builds two headed sections, detected rows and then remaining
     * vehicles. Otherwise the result is a flat, filtered and sorted vehicle list. Both modes
     * return an empty list when there are no vehicles.
     */
    private ArrayList<VehicleListAdapter.VehicleListItem> buildItems(){
        ArrayList<VehicleListAdapter.VehicleListItem> result = new ArrayList<>();
        int i;
        Driver d = DriverSession2.getLegacyDriver();
        if (d != null && ((d.isCradlepointUsage() && !FeatureFlags.isCradlepointDisabled())
                || (d.isBluetoothUsage() && !FeatureFlags.isBluetoothDisabled()))) {
            List<VehicleListAdapter.VehicleListItem> unused = new ArrayList<>();
            List<VehicleListAdapter.VehicleListItem> used = new ArrayList<>();

            long assignedCarId = d.getAssignedCarId();

            if (ClientUtils.isEmpty(vehicles)) return new ArrayList<>();
            for(Car c : vehicles) {
                VehicleListAdapter.VehicleListItem item = findItemForCar(c);
                if (item != null) {
                    used.add(item);
                } else {
                    // With an assigned car (id above 0), only that car is offered among the
                    // undetected vehicles. Without one, every undetected vehicle is offered.
                    if (assignedCarId > 0L) {
                        if (c.getServerId() == assignedCarId) {
                            unused.add(new VehicleListAdapter.VehicleListItem(c));
                        }
                    } else {
                        unused.add(new VehicleListAdapter.VehicleListItem(c));
                    }
                }
            }
            List<VehicleListAdapter.VehicleListItem> usedSorted;
            // If no vehicle matched a scanned row, all scanned rows are shown instead, so
            // unmatched devices still appear.
            if (ClientUtils.isEmpty(used)) {
                usedSorted = filterAndSort(scannedItems);
            } else {
                usedSorted = filterAndSort(used);
            }
            List<VehicleListAdapter.VehicleListItem> unusedSorted = filterAndSort(unused);

            // section heading for the detected devices
            result.add(new VehicleListAdapter.VehicleListItem(10, true));
            if(ClientUtils.isNotEmpty(usedSorted)){
                result.addAll(usedSorted);
            } else {
                result.add(new VehicleListAdapter.VehicleListItem(14, true));
            }
            // Selects only the last row of the first section. For example, heading, A, B leaves B
            // selected; with no detections, the placeholder row is selected.
            for(i = 0; i < result.size(); i++) {
                if (i == result.size() - 1) {
                    result.get(i).select();
                } else {
                    result.get(i).deselect();
                }
            }
            result.get(result.size()-1).select();

            // section heading for the remaining vehicles
            result.add(new VehicleListAdapter.VehicleListItem(10, false));
            if(ClientUtils.isNotEmpty(unusedSorted)){
                result.addAll(unusedSorted);
            } else {
                result.add(new VehicleListAdapter.VehicleListItem(14, false));
            }

        } else {
            if (ClientUtils.isEmpty(vehicles)) return new ArrayList<>();
            for(Car c : vehicles){
                result.add(new VehicleListAdapter.VehicleListItem(c));
            }
            List<VehicleListAdapter.VehicleListItem> sorted = filterAndSort(result);
            // Keeps the ArrayList return type, copying only when filterAndSort returned some other
            // list type.
            return (sorted instanceof ArrayList) ? (ArrayList<VehicleListAdapter.VehicleListItem>)sorted : new ArrayList<>(sorted);
        }

        return result;
    }

    /**
     * Filters by search text and then sorts the result. With no search text, a new ArrayList is
     * sorted, so the input order is left untouched. Without a VehicleListAdapter the input is only
     * copied.
     */
    private List<VehicleListAdapter.VehicleListItem> filterAndSort(List<VehicleListAdapter.VehicleListItem> toFilter) {
        List<VehicleListAdapter.VehicleListItem> sorted;
        DateSectionAdapter apt = getItemAdapter();
        if (apt instanceof VehicleListAdapter) {

            if (ClientUtils.isNotBlank(searchFilter)) {
                ItemFilter filter = new ItemFilter() {

                    @Override
                    public boolean shouldRetain(Object obj) {
                        VehicleListAdapter.VehicleListItem item = (VehicleListAdapter.VehicleListItem) obj;
                        return matchesSearch(item);
                    }

                    public boolean matchesSearch(VehicleListAdapter.VehicleListItem item) {

                        return item.getTitle().toLowerCase().contains(searchFilter.toLowerCase());
                    }
                };
                sorted = filter.getFiltered(toFilter);
            } else {
                sorted = new ArrayList<>(toFilter);
            }


            Comparator<VehicleListAdapter.VehicleListItem> comparator;
            // A set distanceSortOrder selects a Collator title order: true is descending and false
            // is ascending. Because it starts as false, the first list is ascending by title.
            if (distanceSortOrder != null) {
                if (distanceSortOrder) {
                    comparator = (left, right) -> compareNameDescending(left, right);
                } else {
                    comparator = (left, right) -> compareNameAscending(left, right);
                }
            } else {
                // With no distance sort set, every cached car gets its distance to the current GPS
                // fix. nameSortOrder true then gives nearest first and false gives farthest first.
                // Without a fix, a toast is shown and titles are ordered descending.
                Location currentLocation = GpsLocationService.getCurrentLocation();
                if (currentLocation != null) {
                    for (Car c : vehicles) {
                        c.setDistanceInRelationTo(currentLocation);
                    }
                    if (nameSortOrder) {//ascending
                        comparator = (left, right) -> compareDistanceAscending(left, right);
                    } else {//descending
                        comparator = (left, right) -> compareDistanceDescending(left, right);
                    }
                } else {
                    ToastHelper.showToastForContextRes(getContext(), R.string.cannot_determine_position_toast);
                    comparator = (left, right) -> compareNameReversed(left, right);
                }
            }
            Collections.sort(sorted, comparator);
        } else {
            sorted = new ArrayList<>(toFilter);
        }
        return sorted;
    }

    /**
     * Collator.getInstance uses the default locale, so title order follows that locale's collation
     * rules. Passing right before left gives descending order.
     */
    private static int compareNameDescending(VehicleListAdapter.VehicleListItem left, VehicleListAdapter.VehicleListItem right) {
        Collator collator = Collator.getInstance();
        int sortKey = collator.compare(right.getTitle(), left.getTitle());
        return sortKey;
    }

    private static int compareNameAscending(VehicleListAdapter.VehicleListItem left, VehicleListAdapter.VehicleListItem right) {
        Collator collator = Collator.getInstance();
        int sortKey = collator.compare(left.getTitle(), right.getTitle());
        return sortKey;
    }

    /**
     * Double.compare orders by distance with the smaller first and places NaN after every number.
     */
    private static int compareDistanceAscending(VehicleListAdapter.VehicleListItem left, VehicleListAdapter.VehicleListItem right) {
        return Double.compare(left.getDistance(), right.getDistance());

    }

    private static int compareDistanceDescending(VehicleListAdapter.VehicleListItem left, VehicleListAdapter.VehicleListItem right) {
        return Double.compare(right.getDistance(), left.getDistance());
    }

    private static int compareNameReversed(VehicleListAdapter.VehicleListItem left, VehicleListAdapter.VehicleListItem right) {
        Collator collator = Collator.getInstance();
        int sortKey = collator.compare(right.getTitle(), left.getTitle());
        return sortKey;
    }

    /**
     * Rebuilds the rows from scratch and refreshes the list. It then scrolls to the top at once
     * and again after 100 ms on a Handler for the current thread, so the top position also holds
     * after the refreshed rows are laid out.
     */
    @Override
    public void onFilterClick(View view) {

        this.items = getEmptyView();
        onPullRefresh();
        layoutManager.scrollToPositionWithOffset(0,0);
        Handler h = new Handler();
        h.postDelayed(() -> scrollToTop(), 100);
    }
    private void scrollToTop(){
        layoutManager.scrollToPositionWithOffset(0,0);
    }

    /**
     * Reports this screen's stage in the login flow to StageProvider callers.
     */
    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DOWNLOAD_VEHICLE_IF_CODRIVER;
    }

    /**
     * Restores the selection saved by onSaveInstanceState, provided the adapter is already a
     * VehicleListAdapter at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Car car = (Car) savedInstanceState.getSerializable("LASTLY_SELECTED_CAR_IN_LIST");
            if (getItemAdapter() instanceof VehicleListAdapter) {
                ((VehicleListAdapter) getItemAdapter()).setSelectedCar(car);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the selected car, which may be null, under the same key that onActivityCreated
        // reads.
        super.onSaveInstanceState(outState);
        outState.putSerializable("LASTLY_SELECTED_CAR_IN_LIST", getSelectedCar());
    }

    /**
     * The back listener is bound to backIcon on each refreshUi call, so a listener set after
     * setupPullToRefresh takes effect only at the next refreshUi.
     */
    public void setBackListener(View.OnClickListener backListener) {
        this.backListener = backListener;
    }

    /**
     * closeScreen calls this listener after the back press, passing a null view.
     */
    public void setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }


}
