/*
 * Binds the views of a recycler layout that has a logout banner and connects the fragment to local
 * broadcasts. onCreate fills the intent filters in registerActions and registers four receivers
 * that stay until onDestroy, while the dialog-result receiver is registered only between onResume
 * and onPause. Each receiver unpacks its extras and forwards them to an inherited handler. After
 * view creation busHelper calls onViewChanged, which finds the views by id, wires the logout
 * button and calls refreshAdapter; onDestroyView clears these references again.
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
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.view.EmptyView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LogoutableRecyclerFragment extends RecyclerBaseFragment implements HasViews, OnViewChangedListener {
    /**
     * Notifier that calls onViewChanged on this fragment; it becomes the current notifier during
     * onCreate so that registerActions registers the listener here.
     */
    private final OnViewChangedNotifier busHelper = new OnViewChangedNotifier();
    private View rootView;

    private final IntentFilter driverChangeFilter = new IntentFilter();
    private final BroadcastReceiver driverChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four driver or vehicle actions in driverChangeFilter triggers
            // onPullRefresh.
            onPullRefresh();
        }
    };

    private final IntentFilter engineRecalcFilter = new IntentFilter();
    private final BroadcastReceiver driverIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falling back to an empty Bundle lets the getters return their defaults when the
            // intent has no extras.
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Bundle.getLong yields 0 when the key is missing, so refreshIfSameDriver then
            // receives 0.
            Object extra = bundle.getLong("DRIVER_ID");
            refreshIfSameDriver(((Long)extra));
        }
    };

    private final IntentFilter downloadFilter = new IntentFilter();
    private final BroadcastReceiver dataTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // getSerializable yields null for a missing key, so onDataChanged can receive null.
            Object extra = bundle.getSerializable("DATA_TYPE");
            onDataChanged(((DataType)extra));
        }
    };

    private final IntentFilter suggestedEditsFilter = new IntentFilter();
    private final BroadcastReceiver suggestedEditsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLogs();
        }
    };

    private final IntentFilter dialogFilter = new IntentFilter();
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // When extras are missing, the type and bundle arrive as null and the action flag as
            // false.
            DialogType dialogType = (DialogType)bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle dialogBundle = bundle.getBundle("DIALOG_BUNDLE");
            boolean actionType = bundle.getBoolean("DIALOG_ACTION");
            onDialogResult(dialogType, dialogBundle, actionType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        // replaceNotifier swaps the process-wide current notifier; the previous one is restored at
        // the end so other view classes register with their own.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(busHelper);
        // Must run before the receivers are registered below, because the filters hold no actions
        // until registerActions fills them.
        registerActions(savedInstance);
        super.onCreate(savedInstance);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverChangeReceiver, driverChangeFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverIdReceiver, engineRecalcFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataTypeReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(suggestedEditsReceiver, suggestedEditsFilter);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made then leave the
        // fields null.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // A view supplied by the superclass wins; the logout layout is inflated only when it
        // returns null.
        this.rootView = super.onCreateView(inflater, container, savedInstance);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_recycler_view_logoutable, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields after super.onDestroyView makes later null checks see that the
        // views are gone.
        this.rootView = null;
        this.recyclerView = null;
        this.emptyView = null;
        this.progressBar = null;
        certifyBanner = null;
    }

    private void registerActions(Bundle savedInstance) {
        OnViewChangedNotifier.registerOnViewChangedListener(((OnViewChangedListener)this));

        // driverChangeFilter: four actions that all lead to onPullRefresh.
        driverChangeFilter.addAction("DRIVER_CHANGE");
        driverChangeFilter.addAction("UNASSIGNED_LOGS_DOWNLOADED");
        driverChangeFilter.addAction("VEHICLE_CHANGE");
        driverChangeFilter.addAction("PRESENTED_DRIVER_CHANGED");

        engineRecalcFilter.addAction("EL_ENGINE_RECALCULATED");

        downloadFilter.addAction("DOWNLOADING_SUCCESS");

        suggestedEditsFilter.addAction("SUGGESTED_EDITS_DOWNLOADED");

        // dialogFilter is filled here but registered only in onResume.
        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Triggers onViewChanged, which binds fields and then calls refreshAdapter; the views
        // must exist by this point.
        busHelper.notifyViewChanged(((HasViews)this));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup returns null if the id is absent from the inflated layout.
        this.recyclerView = (RecyclerView)finder.internalFindViewById(R.id.recycler_view);
        this.emptyView = (EmptyView)finder.internalFindViewById(R.id.empty_view_container);
        this.progressBar = (ProgressBar)finder.internalFindViewById(R.id.progress_circular);
        View certContener = finder.internalFindViewById(R.id.proceed_with_logout_contener);
        this.certifyBanner = certContener;
        View certifyButton = finder.internalFindViewById(R.id.proceed_with_logout_button);
        // The logout button is optional; without it no click handler is set.
        if (certifyButton != null) {
            certifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performLogout();
                }
            });
        }
        // refreshAdapter runs last so that it sees the bound recyclerView and emptyView.
        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the four registrations in onCreate; the
        // dialog receiver is handled in onPause instead.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverIdReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataTypeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(suggestedEditsReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialog results are received only while resumed, so any sent while paused never reach
        // onDialogResult.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogReceiver);
        super.onPause();
    }

}
