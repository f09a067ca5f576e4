/*
 * Builds a full-screen list on top of RecyclerBaseFragment.Recap. onCreateView supplies the root
 * view, and onViewCreated fires this fragment's own OnViewChangedNotifier. onViewChanged then
 * binds the recycler and progress views and calls refreshAdapter. While the fragment is resumed, a
 * local broadcast receiver listens for the HOS refresh action and reruns setupPullToRefresh.
 * rootView backs every view lookup, so it is set in onCreateView and cleared together with the
 * bound views in onDestroyView.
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

public final class RecyclerFullscreenFragment extends RecyclerBaseFragment.Recap implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private View rootView;
    private final IntentFilter filter = new IntentFilter();
    /**
     * Listens only between onResume and onPause. Any matching local broadcast reruns the inherited
     * setupPullToRefresh, whatever extras it carries.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupPullToRefresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in lifecycleHelper makes registerLifecycle attach this fragment to its own
        // notifier rather than to whichever notifier was current. The previous notifier is
        // restored once the base onCreate has run.
        final OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        registerLifecycle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. The cast is unchecked, so
        // asking for the wrong view type fails only where the caller assigns the result.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The full-screen layout is inflated only when the superclass returns no view.
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_recycler_view_fullscreen, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references stops the instance from holding a destroyed view tree. Lookups
        // return null until the next onCreateView.
        rootView = null;
        recyclerView = null;
        progressView = null;
    }

    private void registerLifecycle(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The action has to be on the filter before onResume registers the receiver with it.
        filter.addAction("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Both views must be bound before refreshAdapter runs, because it dereferences them.
        recyclerView = finder.internalFindViewById(R.id.recycler_view);
        progressView = finder.internalFindViewById(R.id.progress_circular);
        refreshAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired on every resume
        // and pause cycle.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }
}
