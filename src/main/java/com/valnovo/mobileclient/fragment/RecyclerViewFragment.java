/*
 * Hosts the full-screen log list from EldLogsFragment and keeps it current. onCreate makes this
 * instance's injector the active notifier while registering the view listener and the filter
 * actions, and registers a local broadcast receiver after super.onCreate; onDestroy unregisters
 * it. Once the view exists, onViewChanged copies the recycler and empty views into the inherited
 * fields and sets up pull-to-refresh. Any of the three filtered broadcasts triggers
 * refreshAdapter.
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecyclerViewFragment extends EldLogsFragment implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private View rootView;

 @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // These are copied into the inherited fields that the parent class uses, and cleared again
        // in onDestroyView.
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        emptyView = hasViews.internalFindViewById(R.id.empty_view_container);
     
        // Called only after both views are looked up.
        setupPullToRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_recycler_view_fullscreen, container, false);
        }
        return rootView;

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        recyclerView = null;
        emptyView = null;
    }

    @Override
    public void onDestroy()
    {
         // Mirrors the registration in onCreate, so the receiver stops calling refreshAdapter once
         // the fragment is destroyed.
         LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
         super.onDestroy();
    }

    /**
     * The field initializers run before onCreate, so both the filter and the receiver exist when
     * registration happens.
     */
    private final IntentFilter filter = new IntentFilter();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshAdapter();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(injector);
        // Actions are added before registerReceiver so the receiver is registered with the full
        // filter.
        registerFilterActions(savedInstanceState);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    private void registerFilterActions(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        filter.addAction("UNASSIGNED_LOGS_DOWNLOADED");
        filter.addAction("VEHICLE_CHANGE");
        filter.addAction("CODRIVER_CHANGE");
    }


}
