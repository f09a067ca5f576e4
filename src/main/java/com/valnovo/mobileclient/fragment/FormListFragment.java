/*
 * Reads its type and entity id from arguments or saved state, inflates fragment_form_list, binds
 * the recycler, progress and done-button views, and routes local broadcasts to the reload hooks of
 * BaseFormListFragment. onCreate swaps in its own OnViewChangedNotifier while setup registers this
 * fragment, so onViewCreated can later notify it. onViewChanged then looks up the views and calls
 * setupPullToRefresh. DOWNLOADING_SUCCESS broadcasts reach onDataLoaded from onCreate to
 * onDestroy. FORM_WAS_UPLOADED broadcasts reach onDriverChanged only between onResume and onPause.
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
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.utils.DataType;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views, arguments and broadcast receivers of {@link BaseFormListFragment}.
 */
public final class FormListFragment extends BaseFormListFragment implements HasViews, OnViewChangedListener {

    /**
     * Holds this fragment as the listener notified from onViewCreated; it is the current notifier
     * only during onCreate.
     */
    private final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

    /**
     * Gets the FORM_WAS_UPLOADED action in setup and is used for driverReceiver while resumed.
     */
    private final IntentFilter formUploadedFilter = new IntentFilter();

    private View rootView;

    /**
     * A receiver for intent broadcasts to reload the forms when the broadcast is for the current driver.
     */
    private final BroadcastReceiver driverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras gives an empty bundle, so DRIVER_ID reads as null.
            final Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Long driverId = (Long) args.getSerializable("DRIVER_ID");
            onDriverChanged(driverId);
        }
    };

    /**
     * Gets the DOWNLOADING_SUCCESS action in setup and is used for dataReceiver.
     */
    private final IntentFilter downloadFilter = new IntentFilter();

    /**
     * A receiver for intent broadcasts to reload the forms after form templates were downloaded.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Missing extras give a null type and flag, which onDataLoaded ignores.
            final DataType dataType = (DataType) args.getSerializable("DATA_TYPE");
            Boolean isPresenter = (Boolean) args.getSerializable("IS_PRESENTER");
            onDataLoaded(dataType, isPresenter);
        }
    };

    public FormListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and put back at the end, so the registration done in
        // setup goes to this fragment's own eventRegistry.
        OnViewChangedNotifier oldRegistry = OnViewChangedNotifier.replaceNotifier(eventRegistry);
        // Arguments and saved state are read before super.onCreate, so formType and entityId are
        // set when the parent's onCreate runs.
        setup(savedInstanceState);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, downloadFilter);
        OnViewChangedNotifier.replaceNotifier(oldRegistry);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, and every lookup returns
        // null.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent is kept; otherwise the form-list layout is inflated
        // without attaching it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Instantiate the layout XML file
            rootView = inflater.inflate(R.layout.fragment_form_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped because a retained instance outlives its views;
        // onViewChanged sets them again for the next view.
        rootView = null;
        recyclerView = null;
        progressView = null;
        doneButton = null;
    }

    private void setup(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        restoreState(savedInstanceState);
        formUploadedFilter.addAction("FORM_WAS_UPLOADED");
        downloadFilter.addAction("DOWNLOADING_SUCCESS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the source of views.
        eventRegistry.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        progressView = hasViews.internalFindViewById(R.id.progress_circular);
        doneButton = hasViews.internalFindViewById(R.id.fragment_form_list_done_button);
        // The done button gets its click listener only when it is found. setupPullToRefresh then
        // sets the adapter and either loads or reuses the items.
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FormListFragment.this.onDoneClicked();
                }
            });
        }

        setupPullToRefresh();
    }

    private void readArguments() {
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("FORM_DATA")) {
                // Keys that are absent leave the defaults: entity 0, GENERAL type and no secondary
                // type.
                entityId = args.getInt("FORM_DATA");
            }
            if (args.containsKey("FORM_TYPE_REQUEST")) {
                formType = (FormType) args.getSerializable("FORM_TYPE_REQUEST");
            }
            if (args.containsKey("FORM_TYPE_REQUEST2")) {
                secondaryFormType = (FormType) args.getSerializable("FORM_TYPE_REQUEST2");
            }
        }
    }

    /** Saves the state of the fragment. */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys differ from the argument keys; restoreState reads the same keys back.
        outState.putInt("formData", entityId);
        outState.putSerializable("requestFormType", formType);
        outState.putSerializable("requestFormType2", secondaryFormType);
    }

    /** Restores proper fragment state. */
    private void restoreState(final Bundle savedInstanceState) {
        // Runs after readArguments, so saved values replace the arguments when the fragment is
        // re-created.
        if (savedInstanceState == null) {
            return;
        }

        entityId = savedInstanceState.getInt("formData");
        formType = (FormType) savedInstanceState.getSerializable("requestFormType");
        secondaryFormType = (FormType) savedInstanceState.getSerializable("requestFormType2");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for the particular broadcast based on ACTION string
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverReceiver, formUploadedFilter);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, matching the onResume registration, so uploads are
        // tracked only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }
}
