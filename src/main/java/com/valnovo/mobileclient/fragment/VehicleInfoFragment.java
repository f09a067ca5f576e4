/*
 * Binds the views of the vehicle info layout into inherited fields and then calls
 * setupPullToRefresh. onCreate makes this fragment's own OnViewChangedNotifier current, registers
 * itself as its listener, runs super.onCreate and restores the previous notifier. Once the view
 * exists, onViewCreated makes that notifier call onViewChanged, which looks up each view through
 * internalFindViewById. onDestroyView drops every reference again, so a later view can be bound
 * afresh.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VehicleInfoFragment extends BaseVehicleListFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        // registerOnViewChangedListener in register() adds to whichever notifier is current, so
        // viewInjector is swapped in first and the previous notifier is put back once
        // super.onCreate has run.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewInjector);

        // Setup 'viewInjector'
        register(savedInstanceState);

        // Call super.onCreate
        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previous);

    }

    @Override
    public <T extends View> T internalFindViewById(
            int id) {

        // Null before onCreateView and after onDestroyView, so any lookup outside that span yields
        // null.
        if (rootView == null) {
            return null;
        } else {
            return rootView.findViewById(id);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        // A view from super.onCreateView takes priority; only when it is null is
        // fragment_vehicle_list_info inflated, using the container for layout params without
        // attaching to it.
        rootView = root != null ? root : inflater.inflate(R.layout.fragment_vehicle_list_info, container, false);
        return rootView;

    }

    @Override
    public void onDestroyView() {

        // super runs first; then the root and each bound field are cleared so none outlives the
        // destroyed view hierarchy.
        super.onDestroyView();
        rootView = null;
        bluetoothView = null;
        bluetoothDivider = null;
        cradlepointView = null;
        cradlepointDivider = null;
        primaryView = null;
        primaryDivider = null;
        secondaryView = null;
        secondaryDivider = null;
        dvirView = null;
        dvirDivider = null;
        firstIcon = null;
        secondIcon = null;
        thirdIcon = null;
        fourthIcon = null;
        fifthIcon = null;
        sixthIcon = null;
        menuIcon = null;
        titleText = null;
        subtitleText = null;

    }

    private void register(
            Bundle savedInstanceState) {

        // Register as listener for view changes
        OnViewChangedNotifier.registerOnViewChangedListener(this);

    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must follow onCreateView, which set rootView, because onViewChanged resolves every view
        // through internalFindViewById.
        viewInjector.notifyViewChanged(this);

    }

    @Override
    public void onViewChanged(
            HasViews view) {

        // An id absent from the layout leaves its field null, since findViewById returns null for
        // ids it does not find.
        bluetoothView = view.internalFindViewById(R.id.fragment_vehicle_list_info_title_contener_bluetooth);
        bluetoothDivider = view.internalFindViewById(R.id.fragment_vehicle_list_info_explanation_contener_bluetooth);
        cradlepointView = view.internalFindViewById(R.id.fragment_vehicle_list_info_title_contener_cradlepoint);
        cradlepointDivider = view.internalFindViewById(R.id.fragment_vehicle_list_info_explanation_contener_cradlepoint);
        primaryView = view.internalFindViewById(R.id.fragment_vehicle_list_info_title_contener_ftslink);
        primaryDivider = view.internalFindViewById(R.id.fragment_vehicle_list_info_explanation_contener_ftslink);
        secondaryView = view.internalFindViewById(R.id.fragment_vehicle_list_info_title_contener_fmi);
        secondaryDivider = view.internalFindViewById(R.id.fragment_vehicle_list_info_explanation_contener_fmi);
        dvirView = view.internalFindViewById(R.id.fragment_vehicle_list_info_title_contener_dvir);
        dvirDivider = view.internalFindViewById(R.id.fragment_vehicle_list_info_explanation_contener_dvir);
        firstIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_bluetooth);
        secondIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_cradlepoint);
        thirdIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_ftslink);
        fourthIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_fmi);
        fifthIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_cmv);
        sixthIcon = view.internalFindViewById(R.id.fragment_vehicle_list_info_icon_dvir);
        menuIcon = view.internalFindViewById(R.id.appbar_button_back);
        titleText = view.internalFindViewById(R.id.appbar_top_row);
        subtitleText = view.internalFindViewById(R.id.appbar_bottom_row);
        // Called last, so it sees every field above already assigned.
        setupPullToRefresh();

    }

}
