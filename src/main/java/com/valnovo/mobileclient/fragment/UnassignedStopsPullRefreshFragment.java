/*
 * Shows the unassigned stop list in a pull-to-refresh layout and keeps it in step with local
 * broadcasts. The constructor builds three filter and receiver pairs. onCreate gives them their
 * actions and registers them, and they stay registered until onDestroy. A vehicle change reloads
 * the list, a finished download reloads it when the data type is unassigned stops, and a dialog
 * button result goes to onDialogResult. Views are bound through the AndroidAnnotations notifier:
 * onViewCreated notifies it, and onViewChanged looks up the recycler view and calls
 * setupPullToRefresh.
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnassignedStopsPullRefreshFragment extends UnassignedStopsListFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance; onCreate registers this fragment with it, and onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();
    private final IntentFilter refreshFilter;
    private final BroadcastReceiver refreshReceiver;
    private final IntentFilter downloadFilter;
    private final BroadcastReceiver downloadReceiver;
    private final IntentFilter dialogFilter;
    private final BroadcastReceiver dialogReceiver;

    public UnassignedStopsPullRefreshFragment() {
        refreshFilter = new IntentFilter();
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };

        downloadFilter = new IntentFilter();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras become an empty bundle, so DATA_TYPE reads as null; onDataChanged
                // matches null to neither list type and ignores it.
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                final DataType dataType = (DataType) bundle.getSerializable("DATA_TYPE");
                onDataChanged(dataType);
            }
        };

        dialogFilter = new IntentFilter();
        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // With no extras the type is null and onDialogResult returns at once; a missing
                // DIALOG_ACTION reads as false.
                final DialogInfoType dialogInfoType = (DialogInfoType) bundle.getSerializable("DIALOG_INFO_TYPE");
                final Bundle data = bundle.getBundle("DIALOG_BUNDLE");
                final boolean action = bundle.getBoolean("DIALOG_ACTION");
                onDialogResult(dialogInfoType, data, action);
            }
        };
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made outside the
        // view lifetime find nothing.
        return rootView == null ? null : rootView.findViewById(id);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the pull-to-refresh layout only when the parent supplies no view; that layout
        // must hold R.id.recycler_view for onViewChanged.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_recycler_view_pull_refresh, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so the retained instance does not hold the destroyed views;
        // recyclerView is set again by the next onViewChanged.
        rootView = null;
        recyclerView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier is current only while initFilters runs, so the listener
        // registration there lands on it; the previous notifier is restored at the end.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initFilters(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registration is tied to onCreate and onDestroy rather than to the view, so broadcasts
        // still arrive while the view is being rebuilt.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, refreshFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void initFilters(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        refreshFilter.addAction("VEHICLE_CHANGE");

        downloadFilter.addAction("DOWNLOADING_SUCCESS");

        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }



    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        setupPullToRefresh();
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver registered in onCreate before the parent tears down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogReceiver);
        super.onDestroy();
    }
}
