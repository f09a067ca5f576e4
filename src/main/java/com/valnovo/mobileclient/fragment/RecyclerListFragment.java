/*
 * Shows a summary status list in a RecyclerView and toggles a progress view depending on whether
 * the active HOS log engine has finished its first load. refreshAdapter builds the list, then
 * setupPullToRefresh either loads items or shows the spinner.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valnovo.mobileclient.adapter.SummaryStatusAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.brisazo.hosengine.HosLogEngine;

public class RecyclerListFragment extends BaseFragment {

    private static final String TAG = "com.valnovo.mobileclient.fragment.bw";
    RecyclerView recyclerView;
    protected View progressView;
    private SummaryStatusAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so its fields can outlive the
        // views they point to.
        this.setRetainInstance(true);
    }

    protected void refreshAdapter() {
        adapter = new SummaryStatusAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        setupPullToRefresh();
    }


    protected void setupPullToRefresh() {

        // refreshAdapter must have run first, since this dereferences progressView and adapter.
        // With no engine, or an unfinished first load, only the spinner shows and nothing loads.
        HosLogEngine<ELEventFinal, Driver> currentLogEngine = DriverSession2.getActiveEngineEvents();
        if (currentLogEngine != null && currentLogEngine.isFirstLoadCompleted()) {
            progressView.setVisibility(View.GONE);
            adapter.loadItems();
        } else {
            progressView.setVisibility(View.VISIBLE);
        }
    }

}
