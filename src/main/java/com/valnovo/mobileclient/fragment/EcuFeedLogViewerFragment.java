/*
 * Binds the ECU feed viewer layout to the reader fragment and moves each text update onto the UI
 * thread. During onCreate, the fragment registers with its own view notifier. onViewCreated fires
 * that notifier, and onViewChanged looks up the text view and enables scrolling. setContent is
 * overridden because the reader calls it from its executor thread.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EcuFeedLogViewerFragment extends EcuFeedLogReaderFragment implements HasViews, OnViewChangedListener {

    final private OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so the registration in
        // registerEventBus attaches only to eventBus.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(eventBus);
        registerEventBus(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        if (rootView == null) return null;
        return (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_ecu_feed_log_viewer, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Clearing textView makes later setContent calls do nothing until a new view is bound.
        this.textView = null;
    }


    private void registerEventBus(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        textView = viewFinder.internalFindViewById(R.id.ecuViewerText);
        refreshAdapter();
    }

    @Override
    protected void setContent(final String text) {
        // The base setContent runs inside the task, so its null check sees textView as it is on
        // the UI thread when the task runs.
        final Runnable r = new Runnable() {
            public void run() {
                EcuFeedLogViewerFragment.super.setContent(text);
            }
        };
        // Posts r to the main thread with no delay.
        UiThreadExecutor.runTask("", r, 0L);
    }

}
