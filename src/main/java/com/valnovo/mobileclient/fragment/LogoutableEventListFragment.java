/*
 * Event-list screen that inflates its own layout, binds the view fields of EventListFragment and
 * feeds it broadcasts and dialog results. Driver-change, engine-recalculation and log-verified
 * broadcasts are subscribed from onCreate to onDestroy, while dialog button results are subscribed
 * only between onResume and onPause. Once the view exists, onViewChanged fills the parent's view
 * fields and calls refreshAdapter, which reuses retained events or starts a load.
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
import com.valnovo.mobileclient.view.EmptyView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LogoutableEventListFragment extends EventListFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    private final IntentFilter driverChangeFilter = new IntentFilter();
    /**
     * Either DRIVER_CHANGE or PRESENTED_DRIVER_CHANGED reloads the list for whichever driver is
     * current.
     */
    private final BroadcastReceiver driverChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogoutableEventListFragment.this.reloadEvents();
        }
    };
    private final IntentFilter recalculatedFilter = new IntentFilter();
    /**
     * Wired to EL_ENGINE_RECALCULATED; passes the DRIVER_ID extra on, and the parent reloads only
     * when it equals the current driver.
     */
    private final BroadcastReceiver driverSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Long driverId = (Long)extras.getSerializable("DRIVER_ID");
            LogoutableEventListFragment.this.onDriverIdChanged(driverId);
        }
    };
    private final IntentFilter logVerifiedFilter = new IntentFilter();
    private final BroadcastReceiver logVerifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // A missing extra reads as id 0, which changes nothing unless some event has that id.
            long eventLocalId = extras.getLong("EVENT_LOCAL_ID");
            LogoutableEventListFragment.this.onEventLocalIdChanged(eventLocalId);
        }
    };
    private final IntentFilter dialogFilter = new IntentFilter();
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hands the dialog type, the arguments bundle given to showDialog and the button
            // result to onDialogAction.
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DialogType dialogType = (DialogType)extras.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle data = extras.getBundle("DIALOG_BUNDLE");
            boolean result = extras.getBoolean("DIALOG_ACTION");
            LogoutableEventListFragment.this.onDialogAction(dialogType, data, result);
        }
    };
    private View rootView;

    public LogoutableEventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier scope = OnViewChangedNotifier.replaceNotifier(this.binder);
        // setUp fills the filters before they are registered just below; dialogFilter is
        // registered later, in onResume.
        this.setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.driverChangeReceiver, this.driverChangeFilter);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.driverSelectedReceiver, this.recalculatedFilter);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.logVerifiedReceiver, this.logVerifiedFilter);
        OnViewChangedNotifier.replaceNotifier(scope);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return this.rootView == null ? null : this.rootView.findViewById(viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            // Used only when the parent supplies no view.
            this.rootView = inflater.inflate(R.layout.fragment_recycler_view_logoutable, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // The parent's load can outlive the view because the instance is retained; these nulls
        // make its redraw log instead of touching old views.
        super.recyclerView = null;
        super.emptyView = null;
        super.progressBar = null;
        super.logoutContainer = null;
    }

    private void setUp(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.driverChangeFilter.addAction("DRIVER_CHANGE");
        this.driverChangeFilter.addAction("PRESENTED_DRIVER_CHANGED");
        this.recalculatedFilter.addAction("EL_ENGINE_RECALCULATED");
        this.logVerifiedFilter.addAction("LOG_VERIFIED");
        this.dialogFilter.addAction("DIALOG_BUTTON_ACTION");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any view absent from the layout leaves its field null.
        super.recyclerView = (RecyclerView)hasViews.internalFindViewById(R.id.recycler_view);
        super.emptyView = (EmptyView)hasViews.internalFindViewById(R.id.empty_view_container);
        super.progressBar = (ProgressBar)hasViews.internalFindViewById(R.id.progress_circular);
        super.logoutContainer = hasViews.internalFindViewById(R.id.proceed_with_logout_contener);
        View logoutButton = hasViews.internalFindViewById(R.id.proceed_with_logout_button);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The logout button calls getEmptyView, which logs out through the exit
                    // controller.
                    LogoutableEventListFragment.this.getEmptyView();
                }
            });
        }

        // Called last, after every field is set, because refreshAdapter uses recyclerView,
        // emptyView and logoutContainer directly.
        this.refreshAdapter();
    }

    @Override
    public void onDestroy() {
        // Removes the three receivers registered in onCreate; dialogReceiver is removed in
        // onPause.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.driverChangeReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.driverSelectedReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.logVerifiedReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialog results are received only while the screen is resumed; any sent while paused do
        // not reach onDialogAction.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.dialogReceiver, this.dialogFilter);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, which cancels any running load.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialogReceiver);
        super.onPause();
    }
}
