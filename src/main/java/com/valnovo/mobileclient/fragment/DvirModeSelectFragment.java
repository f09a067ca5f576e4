/*
 * Binds the trip-mode selection screen to its layout and connects it to local broadcasts; the
 * selection logic itself stays in PrePostTripFragment. View lookup follows the AndroidAnnotations
 * pattern. onCreate registers this fragment on a private notifier, and onViewCreated fires that
 * notifier so onViewChanged can fetch each widget and call refreshAdapter. Template downloads and
 * driver changes are heard from onCreate until onDestroy. Dialog button results are heard only
 * while the fragment is resumed. Each receiver turns its intent into a call on onDataTypeChanged,
 * setupPullToRefresh or onDialogResult.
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
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DvirModeSelectFragment extends PrePostTripFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewFinder = new OnViewChangedNotifier();

    private View rootView;

    private final IntentFilter downloadFilter = new IntentFilter();

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with no extras is read through an empty bundle, so the data type comes
            // out null and onDataTypeChanged ignores it; only DVIR_TEMPLATES starts a refresh.
            Bundle extras = intent.getExtras() != null
                    ? intent.getExtras()
                    : new Bundle();

            DataType dataType = (DataType) extras.getSerializable("DATA_TYPE");

            onDataTypeChanged(dataType);
        }
    };

    private final IntentFilter driverFilter = new IntentFilter();

    private final BroadcastReceiver driverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both driver actions land here and request a template refresh, which is dropped if a
            // refresh is already running.
            setupPullToRefresh();
        }
    };

    private final IntentFilter dialogFilter = new IntentFilter();

    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras give a null dialog type, which onDialogResult discards, and a false
            // button flag, the getBoolean default.
            Bundle extras = intent.getExtras() != null
                    ? intent.getExtras()
                    : new Bundle();

            DialogInfoType dialogInfoType = (DialogInfoType) extras.getSerializable("DIALOG_INFO_TYPE");

            boolean positiveButton = extras.getBoolean("DIALOG_ACTION");

            onDialogResult(dialogInfoType, positiveButton);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The private notifier must be current before registerReceivers, because the static
        // registration there attaches this fragment to whichever notifier is current; the previous
        // notifier is put back at the end of onCreate.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(viewFinder);

        // Runs before super.onCreate, so tripMode from the arguments and the filter actions are in
        // place before the receivers below are registered.
        registerReceivers(savedInstanceState);

        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverReceiver, driverFilter);

        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists, that is before onCreateView or after onDestroyView
        // clears rootView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view from the parent takes precedence; the layout is inflated only when the parent
        // returns none.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dvir_mode_select, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Clearing the view references lets the retained fragment outlive its view without holding
        // on to it; a RefreshTask finishing later sees the null progressView and skips
        // updateButtons.
        rootView = null;
        preTripVehicleButton = null;
        postTripVehicleButton = null;
        preTripTrailerButton = null;
        postTripTrailerButton = null;
        titleView = null;
        descriptionView = null;
        progressView = null;
        emptyViewContainer = null;
    }

    private void registerReceivers(Bundle savedInstanceState) {

        OnViewChangedNotifier.registerOnViewChangedListener(this);

        injectFragmentArguments();

        downloadFilter.addAction("DOWNLOADING_SUCCESS");
        driverFilter.addAction("DRIVER_CHANGE");
        driverFilter.addAction("PRESENTED_DRIVER_CHANGED");
        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewFinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // The widgets must be bound before refreshAdapter, which uses descriptionView and the
        // buttons directly.
        preTripVehicleButton = viewFinder.internalFindViewById(R.id.pre_trip_vehicle_button);
        postTripVehicleButton = viewFinder.internalFindViewById(R.id.post_trip_vehicle_button);
        preTripTrailerButton = viewFinder.internalFindViewById(R.id.pre_trip_trailer_button);
        postTripTrailerButton = viewFinder.internalFindViewById(R.id.post_trip_trailer_button);
        titleView = viewFinder.internalFindViewById(R.id.title);
        descriptionView = viewFinder.internalFindViewById(R.id.description);
        progressView = viewFinder.internalFindViewById(R.id.progress_circular);
        emptyViewContainer = viewFinder.internalFindViewById(R.id.empty_view_container);
        refreshAdapter();
    }

    private void injectFragmentArguments() {
        Bundle arguments = this.getArguments();
        // Without the key, tripMode keeps its ANY default; a saved state restored in
        // onActivityCreated overrides the value set here.
        if (arguments != null && arguments.containsKey("PRE_POST_TRIP_MODE")) {
            tripMode = (PrePostTripMode) arguments.getSerializable("PRE_POST_TRIP_MODE");
        }
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialog results are received only between onResume and onPause, so an answer broadcast
        // while paused is not acted on.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.dialogReceiver, this.dialogFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialogReceiver);
        super.onPause();
    }
}
