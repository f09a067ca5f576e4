package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valnovo.mobileclient.adapter.SummaryRecapAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.brisazo.hosengine.HosLogEngine;

/**
 * Lists recap items and shows a progress view until the log engine finishes its first load.
 */
public class RecyclerBaseFragment extends BaseFragment {

    RecyclerView recyclerView;
    protected View progressView;
    private SummaryRecapAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    protected void refreshAdapter() {
        adapter = new SummaryRecapAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Run once here so data shows right away if the first load already finished.
        setupPullToRefresh();
    }

    protected void setupPullToRefresh() {

        final HosLogEngine<ELEventFinal, Driver> currentLogEngine = DriverSession2.getActiveEngineEvents();
        // With no active engine the progress view keeps its current state and nothing loads.
        if (currentLogEngine == null) {
            return;
        }
        final boolean firstLoadCompleted = currentLogEngine.isFirstLoadCompleted();
        if (firstLoadCompleted) {
            progressView.setVisibility(View.GONE);
            adapter.loadItems();
        } else {
            progressView.setVisibility(View.VISIBLE);
        }
    }

}
