/*
 * Hosts a pull-to-refresh list screen on top of FuelLogListFragment and binds its views through an
 * AndroidAnnotations notifier. In onCreate this fragment registers as a listener with its own
 * notifier. Once the view exists, onViewCreated fires onViewChanged, which looks up the empty view
 * and the recycler view and then refreshes the adapter. Download and driver-change broadcasts are
 * received from onCreate until onDestroy. Dialog results are received only between onResume and
 * onPause.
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
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.utils.DataType;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PullRefreshRecyclerFragment extends FuelLogListFragment implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView. It is null before that call and after onDestroyView.
     */
    private View _rootView;
    /**
     * Notifier that delivers onViewChanged to this fragment once its view is ready.
     */
    private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while initialising, then restore the previous one
        final OnViewChangedNotifier originaleventBus = OnViewChangedNotifier.replaceNotifier(eventBus);

        // registerOnViewChangedListener attaches to whichever notifier is current, so this call
        // must run while eventBus is installed. It also adds the filter actions before the
        // receivers below are registered with those filters.
        registerFilters(savedInstanceState);
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataTypeReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDriverChangeReceiver, driverFilter);

        OnViewChangedNotifier.replaceNotifier(originaleventBus);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so lookups made before onCreateView or after
        // onDestroyView yield null.
        return _rootView == null ? null : (T) _rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Falls back to this fragment's own layout when the superclass supplies no view.
        if (_rootView == null) {
            _rootView = inflater.inflate(R.layout.fragment_recycler_view_pull_refresh, container, false);
        }
        return _rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root view and the bound views so the fragment keeps no references into the
        // destroyed hierarchy. They are bound again on the next onViewChanged.
        _rootView = null;
        emptyView = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged below, with this fragment acting as the view finder.
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        emptyView = finder.internalFindViewById(R.id.empty_view_container);
        recyclerView = finder.internalFindViewById(R.id.recycler_view);
        // Runs only after both fields are assigned, so the adapter refresh sees the current views.
        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        // Matches the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataTypeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDriverChangeReceiver);
        super.onDestroy();
    }

    private void registerFilters(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        downloadFilter.addAction("DOWNLOADING_SUCCESS");
        driverFilter.addAction("DRIVER_CHANGE");
        driverFilter.addAction("PRESENTED_DRIVER_CHANGED");
        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
    }

    private final IntentFilter downloadFilter = new IntentFilter();

    private final BroadcastReceiver mDataTypeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the intent has no extras, an empty Bundle is used instead, so dataType becomes
            // null and no exception is thrown.
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DataType dataType = (DataType) extras.getSerializable("DATA_TYPE");
            onDataUpdated(dataType);
        }
    };

    private final IntentFilter driverFilter = new IntentFilter();

    private final BroadcastReceiver mDriverChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent content is ignored, and every driver change rebuilds pull-to-refresh.
            setupPullToRefresh();
        }
    };

    private final IntentFilter dialogFilter = new IntentFilter();

    private final BroadcastReceiver mDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DialogInfoType infoType = (DialogInfoType) extras.getSerializable("DIALOG_INFO_TYPE");
            DialogType customType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");

            Bundle bundle = extras.getBundle("DIALOG_BUNDLE");
            // Defaults to false when the extra is absent.
            boolean dialogAction = extras.getBoolean("DIALOG_ACTION");
            onDialogResult(infoType, customType, bundle, dialogAction);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so dialog results arrive only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDialogReceiver, dialogFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDialogReceiver);
        super.onPause();
    }
}
