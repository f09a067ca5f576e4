/*
 * Shows the data-management settings screen and clears app data when a matching local broadcast
 * arrives. In onCreate the instance's own notifier is made current while the fragment registers as
 * its listener. onViewCreated then fires that notifier, so onViewChanged binds the clear-data row
 * and sets up pull-to-refresh, and onDestroyView drops those references again. Two local
 * receivers, one for dialog button results and one for the clear-data action, are active only
 * between onResume and onPause.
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
import com.valnovo.mobileclient.view.StandardAbstract;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataManagementFragment extends ClearDataFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier eventBus;
    private final IntentFilter clearDataFilter;
    private final IntentFilter dialogFilter;
    private final BroadcastReceiver dialogReceiver;
    private final BroadcastReceiver clearDataReceiver;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while the base class is created, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        // Must run while eventBus is the current notifier, because registerOnViewChangedListener
        // attaches the fragment to whichever notifier is current; after the restore it would go to
        // the previous notifier and onViewChanged would not fire.
        registerFilters(savedInstanceState);

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(final int id) {
        // Null until onCreateView has run and again after onDestroyView, so a lookup outside that
        // window returns null instead of throwing.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may supply the view; only when it returns null is this screen's layout
        // inflated, with attachToRoot false because the fragment manager adds it to the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings_data_management, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and the bound row lets the destroyed view tree be released while the
        // fragment instance lives on.
        rootView = null;
        clearDataRow = null;
    }

    {
        eventBus = new OnViewChangedNotifier();
        dialogFilter = new IntentFilter();
        dialogReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without extras is read from an empty Bundle, so onDialogResult then
                // gets a null info type and accept false.
                Bundle extras = (intent.getExtras() != null)
                    ? intent.getExtras()
                    : new Bundle();
                DialogInfoType infoType = (DialogInfoType)extras.getSerializable("DIALOG_INFO_TYPE");
                boolean accept = extras.getBoolean("DIALOG_ACTION");

                onDialogResult(infoType, accept);
            }
        };
        clearDataFilter = new IntentFilter();
        clearDataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                clearAppData();
            }
        };
    }

    private void registerFilters(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
        clearDataFilter.addAction("SOCKET_RESPONSE_OCCUREDGPS.ANDROID_CLEARAPPDATA");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        clearDataRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.clear_app_data);
        setupPullToRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are paired with the unregistrations in onPause, so dialog results and
        // clear-data requests are handled only while the screen is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearDataReceiver, clearDataFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearDataReceiver);
        super.onPause();
    }
}
