/*
 * Configures the DVIR form screen. onCreate copies fragment arguments into fields inherited from
 * BaseRecyclerFragment and gives the three broadcast filters their actions. onViewChanged looks up
 * the container, list, progress and empty views. Three local receivers forward dialog results,
 * vehicle changes and issue-state events to base-class handlers. The receivers are registered in
 * onResume and removed in onPause, so events sent while the fragment is paused never reach it.
 * View binding uses the same notifier swap as the template list: the fragment registers with its
 * own notifier during onCreate and fires it from onViewCreated.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DvirRecyclerFragment extends BaseRecyclerFragment implements HasViews, OnViewChangedListener {
    final private OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    private final IntentFilter dialogFilter = new IntentFilter();
    /**
     * Missing extras become an empty Bundle, so the dialog type and dialog bundle arrive as null
     * and the action as false.
     */
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DialogType dialogCustomType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle dialogBundle = extras.getBundle("DIALOG_BUNDLE");
            boolean dialogAction = extras.getBoolean("DIALOG_ACTION");
            onDialogResult(dialogCustomType, dialogBundle, dialogAction);
        }
    };
    private final IntentFilter vehicleFilter = new IntentFilter();
    /**
     * Without extras, car and trailer are null and reason is 0, the default that getInt returns.
     */
    private final BroadcastReceiver vehicleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Car car = (Car) extras.getSerializable("CAR_OBJECT");
            Trailer trailer = (Trailer) extras.getSerializable("TRAILER_OBJECT");
            int reason = extras.getInt("VEHICLE_CHANGE_SOURCE");
            onVehicleSelected(car, trailer, reason);
        }
    };
    private final IntentFilter issueFilter = new IntentFilter();
    /**
     * Listens on ON_CHANGE_ISSUE_STATE; the tag id defaults to 0 when the broadcast carries no
     * NFC_TAG_ID.
     */
    private final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            long nfcTagId = extras.getLong("NFC_TAG_ID");
            selectIssue(nfcTagId);
        }
    };
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so the registration in
        // initFragment attaches only to this fragment's eventBus.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(eventBus);
        initFragment(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) return null;
        // Returns null before onCreateView and after onDestroyView.
        return (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Clears every view reference bound in onViewChanged, so none of them outlives the
        // destroyed view.
        this.container = null;
        this.recyclerView = null;
        this.loadingView = null;
        this.emptyView = null;
    }


    /**
     * The filters get their actions once per instance here; the receivers that use them are
     * registered later, in onResume.
     */
    private void initFragment(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        hasLoginStage();
        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
        vehicleFilter.addAction("VEHICLE_CHANGE");
        issueFilter.addAction("ON_CHANGE_ISSUE_STATE");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        container = viewFinder.internalFindViewById(R.id.recycler_parent_view);
        recyclerView = viewFinder.internalFindViewById(R.id.recycler_view);
        loadingView = viewFinder.internalFindViewById(R.id.progress_circular);
        emptyView = viewFinder.internalFindViewById(R.id.empty_view_container);
        getEmptyView();
    }


    /**
     * Copies each argument that is present and leaves the inherited field untouched for each
     * absent key. DVIR_FORM_ID, DVIR_REPORT_MODE, ONE_ON_LIST, TRUE_FOR_VEHICLES and
     * TEMPORARY_SELECTED_TRAILER match the keys that openForm in DvirTemplateListFragment writes.
     * ONE_ON_LIST is written there with putSerializable and read here with getBoolean, which reads
     * the stored Boolean.
     */
    private void hasLoginStage() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("DVIR_FORM_ID")) {
                formId = (Integer) args.getSerializable("DVIR_FORM_ID");
            }
            if (args.containsKey("TEMPORARY_SELECTED_CAR")) {
                selectedCar = (Car) args.getSerializable("TEMPORARY_SELECTED_CAR");
            }
            if (args.containsKey("DRAFT_DVIR_ID")) {
                draftDvirId = args.getLong("DRAFT_DVIR_ID");
            }
            if (args.containsKey("DVIR_REPORT_MODE")) {
                mode = (PrePostTripMode) args.getSerializable("DVIR_REPORT_MODE");
            }
            if (args.containsKey("ONE_ON_LIST")) {
                tripActive = args.getBoolean("ONE_ON_LIST");
            }
            if (args.containsKey("TEMPORARY_SELECTED_TRAILER")) {
                pendingTrailer = (Trailer) args.getSerializable("TEMPORARY_SELECTED_TRAILER");
            }
            if (args.containsKey("TRUE_FOR_VEHICLES")) {
                showVehicle = args.getBoolean("TRUE_FOR_VEHICLES");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps each receiver registered once
        // per resumed period.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleReceiver, vehicleFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(nfcReceiver, issueFilter);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the order in onResume where registration
        // follows super.onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(nfcReceiver);
        super.onPause();
    }
}
