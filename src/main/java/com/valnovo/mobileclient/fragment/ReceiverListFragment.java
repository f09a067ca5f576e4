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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Form list fragment that refreshes when form reports are sent or drafts are saved
 */
public final class ReceiverListFragment extends FormHistoryFragment implements HasViews, OnViewChangedListener {
    // The view change notifier
    private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    // The root view
    private View rootView;

    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Any of the registered form actions reloads the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activating fragment view and activity.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.eventBus);

        // Registering events
        this.registerEvents(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts arriving while the
        // view is destroyed still call refresh().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        // Restoring
        OnViewChangedNotifier.replaceNotifier(oldInjector);
    }


    /**
     * Finds the correct view based on the id
     *
     * @param id The view id
     * @return The view, or null if there is no root view
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Find the correct view
        return rootView == null ? null : (T) rootView.findViewById(id);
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
        // These references are cleared so the destroyed view is not retained.
        rootView = null;
        recyclerView = null;
        emptyView = null;
    }


    /**
     * Registers the view listener and the broadcast actions that trigger a refresh
     *
     * @param savedBundle
     */
    private void registerEvents(Bundle savedBundle) {
        // Registering Events
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter.addAction("FORM_PART_SEND");
        intentFilter.addAction("FORM_DRAFT_SAVED");
        intentFilter.addAction("FORM_NEW_REPORT_FULLY_SEND");
    }

    /**
     * Notifies views the view has been created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injecting views
        this.eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The views are bound before setupPullToRefresh, which dereferences both.
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        emptyView = hasViews.internalFindViewById(R.id.empty_view_container);

        setupPullToRefresh();
    }


    @Override
    public void onDestroy() {
        // getActivity() must still be attached here, because the same manager instance must
        // unregister what onCreate registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
