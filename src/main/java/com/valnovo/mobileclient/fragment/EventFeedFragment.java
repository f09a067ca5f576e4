/*
 * Binds the event log's views and reloads the list on local broadcasts. onCreate fills the intent
 * filter and registers the receiver through LocalBroadcastManager, and onDestroy unregisters it.
 * Because newInstance retains the instance, those two calls are skipped across configuration
 * changes, and the receiver stays registered for the fragment's whole life. Each new view rebinds
 * recyclerView through the view-change notifier and calls setupRecyclerView, which loads or
 * redisplays items.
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Event log fragment with bound views that reloads on driver and event broadcasts.
 */
public final class EventFeedFragment extends EventLogFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * Filled in registerReceivers before registration in onCreate; registering first would leave
     * the receiver matching no actions.
     */
    private final IntentFilter receiverFilter = new IntentFilter();
    /**
     * Every matching broadcast triggers onEventReceived whatever its action; intent extras are
     * ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventReceived();
        }
    };


    /**
     * Registers for view changes and the local broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final OnViewChangedNotifier parent = OnViewChangedNotifier.replaceNotifier(eventBus);
        registerReceivers(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Uses getActivity, so the fragment must be attached when onCreate runs.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, receiverFilter);
        OnViewChangedNotifier.replaceNotifier(parent);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Used when the superclass returns no view, which is what EventLogFragment inherits
            // here.
            rootView = inflater.inflate(R.layout.fragment_recycler_view_pull_refresh, container, false);
        }

        return rootView;
    }

    /**
     * Called when the Fragment's View has been detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Cleared with the view; onViewChanged sets it again for the next view.
        recyclerView = null;
    }

    private void registerReceivers(Bundle savedInstanceState) {

        // register for view changes
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Any of these three actions triggers a reload.
        receiverFilter.addAction("DM_EVENT_CREATED");
        receiverFilter.addAction("DRIVER_CHANGE");
        receiverFilter.addAction("PRESENTED_DRIVER_CHANGED");

    }

    /**
     * Called immediately after onCreateView method has returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        // Each new view gets a fresh adapter through setupRecyclerView.
        this.recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recycler_view);
        setupRecyclerView();
    }


    /**
     * Called when the fragment is destroyed. Clean up anything necessary for garbage collection.
     */
    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, using the activity still attached at this point.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

}
