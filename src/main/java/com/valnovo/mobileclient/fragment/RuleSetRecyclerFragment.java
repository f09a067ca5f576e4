/*
 * Binds the recycler view of the plain recycler layout for RuleSetListFragment and starts its list
 * setup once the view exists. onCreate registers this fragment on busHelper, and onViewCreated
 * triggers onViewChanged, which binds the view and calls setupPullToRefresh.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RuleSetRecyclerFragment extends RuleSetListFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier busHelper = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstance) {
        // Makes busHelper current while registerActions runs, then restores the previous notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(busHelper);
        registerActions(savedInstance);
        super.onCreate(savedInstance);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the window between onCreateView and onDestroyView.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        this.rootView = super.onCreateView(inflater, container, savedInstance);
        if (this.rootView == null) {
            // Inflated only when the superclass returns no view.
            this.rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Cleared so that nothing reaches a destroyed RecyclerView.
        this.recyclerView = null;
    }

    private void registerActions(Bundle savedInstance) {
        OnViewChangedNotifier.registerOnViewChangedListener(((OnViewChangedListener)this));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Triggers onViewChanged, which depends on rootView already being set.
        busHelper.notifyViewChanged(((HasViews)this));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.recyclerView = (RecyclerView)finder.internalFindViewById(R.id.recycler_view);
        // setupPullToRefresh uses recyclerView without a check, so the recycler_view id must be
        // present in the layout.
        setupPullToRefresh();
    }
}
