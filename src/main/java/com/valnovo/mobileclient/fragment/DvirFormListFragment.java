/*
 * Binds the template-list screen to its layout and fragment arguments, and reloads the list when a
 * download broadcast reports that DVIR templates changed. onCreate makes this fragment's own
 * notifier current, registers the fragment as its listener and copies the arguments into the
 * inherited fields. It then registers the local broadcast receiver. onViewCreated fires that
 * notifier, so onViewChanged looks up the recycler view and done button and then calls
 * setupPullToRefresh. The receiver stays registered from onCreate until onDestroy, not only while
 * the view exists.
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
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DvirFormListFragment extends DvirTemplateListFragment implements HasViews, OnViewChangedListener {

    final private OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    private final IntentFilter filter = new IntentFilter();
    /**
     * Missing extras are replaced with an empty Bundle, so dataType becomes null and
     * onDataTypeChanged, which acts only on DVIR_TEMPLATES, ignores it.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DataType dataType = (DataType) extras.getSerializable("DATA_TYPE");
            onDataTypeChanged(dataType);
        }
    };
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current so it can be restored at the end;
        // the listener registered in initFragment in between attaches to eventBus.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(eventBus);
        initFragment(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The filter holds DOWNLOADING_SUCCESS only after initFragment has run, so this
        // registration has to come after it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, filter);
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
        // The fragment_form_list layout is inflated only when the superclass supplies no view.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_form_list, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every view reference here means a later view is bound again through
        // onViewChanged instead of reusing widgets from the destroyed hierarchy.
        this.rootView = null;
        recyclerView = null;
        doneButton = null;
    }


    private void initFragment(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectArguments();
        filter.addAction("DOWNLOADING_SUCCESS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        recyclerView = viewFinder.internalFindViewById(R.id.recycler_view);
        doneButton = viewFinder.internalFindViewById(R.id.fragment_form_list_done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoneClicked();
                }
            });
        }
        // Runs after recyclerView is assigned, because setupPullToRefresh sets its layout manager
        // and adapter.
        setupPullToRefresh();
    }

    /**
     * Each key is read only when present, so absent arguments keep the defaults declared in
     * DvirTemplateListFragment: ANY mode, vehicles, no trailer and an empty completed list.
     */
    private void injectArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("PRE_POST_TRIP_MODE")) {
                tripMode = (PrePostTripMode) args.getSerializable("PRE_POST_TRIP_MODE");
            }
            if (args.containsKey("TRUE_FOR_VEHICLES")) {
                forVehicles = args.getBoolean("TRUE_FOR_VEHICLES");
            }
            if (args.containsKey("TEMPORARY_SELECTED_TRAILER")) {
                trailer = (Trailer) args.getSerializable("TEMPORARY_SELECTED_TRAILER");
            }
            if (args.containsKey("LIST_OF_COMPLETED_DVIR")) {
                completedDvirIds = args.getIntegerArrayList("LIST_OF_COMPLETED_DVIR");
            }
        }
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

}
