package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Form history fragment that binds its views and reads its arguments
 */
public final class FormHistoryListFragment extends FormHistoryBaseFragment implements HasViews, OnViewChangedListener {

    // The view change notifier
    private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    // The root view
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activating fragment view and activity.
        OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        // Registering events
        this.registerEvents(savedInstanceState);
        // Creating the fragment
        super.onCreate(savedInstanceState);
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
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        }

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        parentView = null;
        recyclerView = null;
        progressView = null;
        emptyView = null;
    }

    /**
     * Registers the view listener and reads the arguments
     *
     * @param savedBundle
     */
    private void registerEvents(Bundle savedBundle) {
        // Registering Events
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // We need to load here
        loadReport();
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
        // The views are assigned before setupPullToRefresh, which uses recyclerView, emptyView and
        // parentView.
        parentView = hasViews.internalFindViewById(R.id.recycler_parent_view);

        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        progressView = hasViews.internalFindViewById(R.id.progress_circular);
        emptyView = hasViews.internalFindViewById(R.id.empty_view_container);

        setupPullToRefresh();
    }

    /**
     * Reads the form history id from the fragment arguments
     */
    private void loadReport()
    {
        Bundle args = getArguments();
        // Without the argument, the id keeps its default of 0.
        if (args != null && args.containsKey("FORM_HISTORY_ID")) {
            this.formHistoryId = args.getLong("FORM_HISTORY_ID");
        }
    }

}
