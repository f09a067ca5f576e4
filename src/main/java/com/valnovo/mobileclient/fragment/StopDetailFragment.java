/*
 * Wires StopDetailBaseFragment to the stops layout. onCreate reads the STOP_EVENT argument into
 * stopEventId and registers a local receiver for dialog button actions. onViewCreated triggers
 * onViewChanged, which binds every protected view field and then runs refreshAdapter. Dialog
 * results arriving as broadcasts are unpacked and handed to onDialogAction. The receiver stays
 * registered from onCreate until onDestroy, so dialog results are handled even while the fragment
 * is paused or has no view.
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
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StopDetailFragment extends StopDetailBaseFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private View rootView;
    private final IntentFilter filter = new IntentFilter();
    /**
     * Missing extras become an empty Bundle, so the type reads as null and onDialogAction returns
     * early. A missing DIALOG_ACTION reads as false.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = ((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
            final DialogInfoType dialogType = (DialogInfoType) bundle.getSerializable("DIALOG_INFO_TYPE");
            final Bundle dialogBundle = bundle.getBundle("DIALOG_BUNDLE");
            final boolean isConfirmed = bundle.getBoolean("DIALOG_ACTION");
            onDialogAction(dialogType, dialogBundle, isConfirmed);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerLifecycle runs while lifecycleHelper is the current notifier, so the listener
        // lands on it. It also reads the arguments before the base onCreate runs.
        final OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        registerLifecycle(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The filter already holds its action from registerLifecycle. This registration lasts
        // until onDestroy, not just while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null whenever no view exists, for example after onDestroyView. The cast to the caller's
        // type is unchecked.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The stops layout is inflated only when the superclass provides no view.
            rootView = inflater.inflate(R.layout.fragment_stops_view, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained across configuration changes, so every view reference is
        // cleared to avoid keeping the old view tree alive.
        rootView = null;
        titleLabel = null;
        imageView = null;
        timeIcon = null;
        timeLabel = null;
        locationIcon = null;
        locationLabel = null;
        phoneIcon = null;
        phoneLabel = null;
        emailIcon = null;
        emailLabel = null;
        commentLabel = null;
        actionContainer = null;
        commentContainer = null;
        actionsLabel = null;
        gridLayout = null;
        guideline = null;
    }

    private void registerLifecycle(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        filter.addAction("DIALOG_BUTTON_ACTION");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        titleLabel = finder.internalFindViewById(R.id.stops_label_title);
        imageView = finder.internalFindViewById(R.id.stops_image);
        timeIcon = finder.internalFindViewById(R.id.stops_icon_time);
        timeLabel = finder.internalFindViewById(R.id.stops_label_time);
        locationIcon = finder.internalFindViewById(R.id.stops_icon_localization);
        locationLabel = finder.internalFindViewById(R.id.stops_label_localization);
        phoneIcon = finder.internalFindViewById(R.id.stops_icon_phone);
        phoneLabel = finder.internalFindViewById(R.id.stops_label_phone);
        emailIcon = finder.internalFindViewById(R.id.stops_icon_email);
        emailLabel = finder.internalFindViewById(R.id.stops_label_email);
        commentLabel = finder.internalFindViewById(R.id.stops_label_comment);
        actionContainer = finder.internalFindViewById(R.id.stops_label_action_container);
        commentContainer = finder.internalFindViewById(R.id.stops_contener_comment);
        actionsLabel = finder.internalFindViewById(R.id.stops_label_actions);
        gridLayout = finder.internalFindViewById(R.id.stops_grid);
        guideline = finder.internalFindViewById(R.id.guideline);
        // Runs last so that refreshAdapter sees every field bound. A view missing from the layout
        // would leave its field null when refreshAdapter uses it.
        refreshAdapter();
    }

    private void readArguments() {
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without the key, stopEventId keeps its current value, which is 0 on a fresh
            // instance.
            if (bundle.containsKey("STOP_EVENT")) {
                stopEventId = bundle.getLong("STOP_EVENT");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering this receiver object removes it
        // for every filter it was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
