/*
 * Shows shipments in a recycler list and keeps it in step with local broadcasts. The constructor
 * builds two filter and receiver pairs. onCreate gives them their actions and registers them until
 * onDestroy, so a finished download passes its data type to onDataUpdated, and a saved shipment
 * passes the shipment and its edit flag to onShipmentUpdated. Views are bound through the
 * AndroidAnnotations notifier: onViewCreated notifies it, and onViewChanged looks up the empty
 * view and the recycler view, then calls refreshAdapter.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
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
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.utils.DataType;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class ShipmentListFragment extends ShipmentsFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    private final IntentFilter downloadFilter;
    private final BroadcastReceiver downloadReceiver;

    private final IntentFilter shipmentSavedFilter;
    private final BroadcastReceiver shipmentSavedReceiver;

    public ShipmentListFragment() {
        downloadFilter = new IntentFilter();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // Absent extras give a null DATA_TYPE, which is passed on unchanged to
                // onDataUpdated.
                final DataType dataType = (DataType) bundle.getSerializable("DATA_TYPE");
                onDataUpdated(dataType);
            }
        };

        shipmentSavedFilter = new IntentFilter();
        shipmentSavedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // Without extras SHIPMENT is null and ITS_EDIT reads as false; both are handed to
                // onShipmentUpdated as they are.
                final Shipment shipment = (Shipment) bundle.getSerializable("SHIPMENT");
                final boolean itsEdit = bundle.getBoolean("ITS_EDIT");
                onShipmentUpdated(shipment, itsEdit);
            }
        };
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no root view exists, that is before onCreateView and after
        // onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the plain recycler layout only when the parent returns no view; it must hold
        // the empty view container and the recycler view looked up in onViewChanged.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clears every view reference taken in onViewChanged, so none outlive the destroyed view.
        emptyView = null;
        recyclerView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier is current only while initFilters registers this listener; the
        // previous notifier is put back before returning.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initFilters(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Receivers live from onCreate to onDestroy, independent of the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(shipmentSavedReceiver, shipmentSavedFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void initFilters(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        downloadFilter.addAction("DOWNLOADING_SUCCESS");
        shipmentSavedFilter.addAction("SHIPMENT_SAVED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        emptyView = hasViews.internalFindViewById(R.id.empty_view_container);
        // Both views are assigned before refreshAdapter runs, which happens again on each view
        // creation.
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);

        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(shipmentSavedReceiver);

        super.onDestroy();
    }

}
