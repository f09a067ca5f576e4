/*
 * Binds the driver profile layout to the base class's view fields using the AndroidAnnotations
 * notifier pattern. onCreate registers this fragment as a view-change listener while its own
 * notifier is installed. onCreateView inflates fragment_driver_profile unless the superclass
 * already returned a view. onViewCreated fires onViewChanged, which looks up every field by id and
 * then calls refreshAdapter to fill them. onDestroyView nulls the content view and all view
 * references, so lookups after it return null.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.view.StandardAbstract;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DriverProfileFragment extends DriverProfileBaseFragment implements HasViews, OnViewChangedListener {

    private View contentView;

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init so that registerOnViewChangedListener attaches this listener
        // to this fragment's own notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        // Before onCreateView or after onDestroyView there is no content view, so every lookup
        // returns null.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept as is. The layout is inflated only when that view is
        // null, with attachToRoot false so the fragment manager does the attaching.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_driver_profile, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained across activity recreation, so clearing these references drops
        // the destroyed view hierarchy while the fragment object lives on.
        contentView = null;
        titleView = null;
        driverNameView = null;
        userNameView = null;
        appVersionView = null;
        carrierNameField = null;
        carrierIdField = null;
        licenseNumberField = null;
        expirationDateField = null;
        licenseStateField = null;
        vehicleField = null;
        trailerField = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Dispatches to the onViewChanged listener registered in init, and so only after the view
        // exists and can be searched.
        onViewChangedNotifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = (TextView) hasViews.internalFindViewById(R.id.driver_profile_title);
        driverNameView = (TextView) hasViews.internalFindViewById(R.id.driver_name);
        userNameView = (TextView) hasViews.internalFindViewById(R.id.driver_user_name);
        appVersionView = (TextView) hasViews.internalFindViewById(R.id.app_version);
        carrierNameField = (StandardAbstract) hasViews.internalFindViewById(R.id.carrier_name);
        carrierIdField = (StandardAbstract) hasViews.internalFindViewById(R.id.carrier_id);
        licenseNumberField = (StandardAbstract) hasViews.internalFindViewById(R.id.license_number);
        expirationDateField = (StandardAbstract) hasViews.internalFindViewById(R.id.expiration_date);
        licenseStateField = (StandardAbstract) hasViews.internalFindViewById(R.id.license_state);
        vehicleField = (StandardAbstract) hasViews.internalFindViewById(R.id.vehicle);
        trailerField = (StandardAbstract) hasViews.internalFindViewById(R.id.trailer);
        // Called only after every field is assigned, since setupPullToRefresh dereferences all of
        // them without null checks.
        refreshAdapter();
    }
}
