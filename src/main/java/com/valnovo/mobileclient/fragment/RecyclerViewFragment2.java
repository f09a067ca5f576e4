/*
 * Binds the event list screen on top of EldEventLogFragment. After the view is created, it looks
 * up the empty-state and recycler views into the inherited fields and refreshes the adapter. It
 * reloads events whenever one of three local broadcast actions arrives. The receiver lives from
 * onCreate to onDestroy, so it stays registered across pauses and view recreation, unlike the view
 * references that onDestroyView clears.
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
import com.valnovo.mobileclient.view.EmptyView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecyclerViewFragment2 extends EldEventLogFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private final IntentFilter eventFilter = new IntentFilter();
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the events on each broadcast.
            RecyclerViewFragment2.this.reloadEvents();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes lifecycleHelper current so registerEventReceiver registers this fragment on it;
        // the receiver is registered only after the filter holds its actions, and the old notifier
        // is restored last.
        OnViewChangedNotifier registrant = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        this.registerEventReceiver(savedInstanceState);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.eventReceiver, eventFilter);
        OnViewChangedNotifier.replaceNotifier(registrant);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the standard recycler layout when the superclass supplies no
        // view.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Drops the bound views so the destroyed hierarchy is not retained; the broadcast receiver
        // stays registered until onDestroy.
        this.emptyView = null;
        this.recyclerView = null;
    }

    private void registerEventReceiver(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The filter must hold these actions before onCreate registers the receiver with it.
        this.eventFilter.addAction("DM_EVENT_CREATED");
        this.eventFilter.addAction("DRIVER_CHANGE");
        this.eventFilter.addAction("PRESENTED_DRIVER_CHANGED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {

        // The cast assumes the view with this id is an EmptyView.
        this.emptyView = (EmptyView) finder.internalFindViewById(R.id.empty_view_container);
        this.recyclerView = (RecyclerView) finder.internalFindViewById(R.id.recycler_view);
        this.refreshAdapter();
    }

    @Override
    public void onDestroy() {
        // Removes the receiver that was registered in onCreate.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.eventReceiver);
        super.onDestroy();
    }

}
