/*
 * Binds a fullscreen list screen on top of RecyclerListFragment. After the view is created, it
 * looks up the recycler and progress views into the inherited fields and calls refreshAdapter.
 * While resumed, it reacts to one local broadcast action by calling setupPullToRefresh. An
 * OnViewChangedNotifier joins the steps: onCreate registers the fragment with its own notifier,
 * and onViewCreated fires that notifier to run onViewChanged.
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

public final class FullscreenRecyclerFragment extends RecyclerListFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    /**
     * The fragment registers with this notifier in onCreate, and calling notifyViewChanged on it
     * runs onViewChanged.
     */
    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private final IntentFilter refreshFilter = new IntentFilter();
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FullscreenRecyclerFragment.this.setupPullToRefresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes lifecycleHelper current so that the registration inside
        // registerRefreshReceiver lands on it; the previous notifier is restored after
        // super.onCreate.
        OnViewChangedNotifier registrant = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        this.registerRefreshReceiver(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(registrant);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView has stored the root view, and again after onDestroyView.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass view when it supplies one and inflates the fullscreen layout only
        // otherwise.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_recycler_view_fullscreen, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old view hierarchy be collected and makes lookups
        // return null until the next view exists.
        this.rootView = null;
        this.recyclerView = null;
        this.progressView = null;
    }

    private void registerRefreshReceiver(Bundle savedInstanceState) {

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Only fills the filter; the receiver itself is registered in onResume.
        this.refreshFilter.addAction("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {

        // refreshAdapter runs only after both inherited fields have been set from the inflated
        // layout.
        this.recyclerView = (RecyclerView) finder.internalFindViewById(R.id.recycler_view);
        this.progressView = finder.internalFindViewById(R.id.progress_circular);
        this.refreshAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so refresh broadcasts are handled only
        // while the fragment is resumed, and each registration has exactly one matching removal.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.refreshReceiver, this.refreshFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.refreshReceiver);
        super.onPause();
    }

}
