/*
 * Wires the DVIR confirmation list to the form-list layout and to local broadcasts. onCreate
 * registers for view-change callbacks, reads the from-login argument and adds the
 * DOWNLOADING_SUCCESS action before registering dataReceiver with LocalBroadcastManager. onDestroy
 * unregisters the receiver. Each broadcast hands its DATA_TYPE extra to onDataTypeReceived in the
 * parent, which reloads only for DVIR confirmation data. Once the view exists, onViewChanged binds
 * the recycler view and done button, hooks the button to submitConfirmations and starts the list
 * through setupPullToRefresh.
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
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.DataType;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DvirConfirmationFragment extends DvirConfirmationListFragment implements HasViews, OnViewChangedListener {

    private View contentView;

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * init adds the DOWNLOADING_SUCCESS action before onCreate registers the receiver with this
     * filter.
     */
    private final IntentFilter receiverFilter = new IntentFilter();

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras become an empty bundle, so the cast yields a null data type.
            // onDataTypeReceived ignores null because it only matches DVIR_CONFIRMATION.
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final DataType dataType = (DataType) bundle.getSerializable("DATA_TYPE");

            onDataTypeReceived(dataType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        // Runs before super.onCreate, so fromLogin and the filter action are set before any parent
        // setup and before registration.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver stays active while
        // only the view is destroyed and recreated.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(dataReceiver, receiverFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_form_list, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Nulls the inherited view references, so code running between views must not touch
        // recyclerView or doneButton.
        recyclerView = null;
        doneButton = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        readArguments();
        receiverFilter.addAction("DOWNLOADING_SUCCESS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recycler_view);
        doneButton = (Button) hasViews.internalFindViewById(R.id.fragment_form_list_done_button);
        // The click handler is attached only when the layout provides the done button.
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitConfirmations();
                }
            });
        }
        // Called last, because setupPullToRefresh needs recyclerView to be assigned.
        setupPullToRefresh();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // The containsKey check keeps fromLogin at its current value when the argument is absent,
        // rather than resetting it to false.
        if (arguments != null && arguments.containsKey("DVIR_VERIFICATION_FROM_LOGIN")) {
            fromLogin = arguments.getBoolean("DVIR_VERIFICATION_FROM_LOGIN");
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, using the same activity-scoped
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(dataReceiver);
        super.onDestroy();
    }
}
