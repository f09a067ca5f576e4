/*
 * Binds the pager screen's layout, attaches its button clicks and then builds the pager. Before
 * super.onCreate, onCreate makes this fragment's notifier current, registers for view changes and
 * reads the cancel and logout flags from the arguments; it then restores the previous notifier.
 * After the view is created, onViewChanged assigns viewPager and the buttons, hooks logout, cancel
 * and OK to dispatchLogout, goBack and getEmptyView, and calls setupPullToRefresh, which needs the
 * flags read earlier.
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

public final class VehiclePagerFragment extends PagerBaseFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        // registerOnViewChangedListener in setup adds to whichever notifier is current, so
        // viewInjector is swapped in first and the previous notifier is restored afterwards.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewInjector);

        // Setup 'viewInjector'
        setup(savedInstanceState);

        // Call super.onCreate
        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previous);

    }

    @Override
    public <T extends View> T internalFindViewById(
            int id) {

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
        // fragment_vehicle_list_view_pager is inflated only when super.onCreateView returns null.
        rootView = root != null ? root : inflater.inflate(R.layout.fragment_vehicle_list_view_pager, container, false);
        return rootView;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // okButton is never stored in a field, so only the root, the pager and two buttons are
        // cleared.
        rootView = null;
        viewPager = null;
        logoutButton = null;
        cancelButton = null;

    }

    private void setup(
            Bundle savedInstanceState) {

        // Register as listener for view changes
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        onPullRefresh();

    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        viewInjector.notifyViewChanged(this);

    }

    @Override
    public void onViewChanged(
            HasViews view) {

        viewPager = view.internalFindViewById(R.id.pager);
        logoutButton = view.internalFindViewById(R.id.button_logout);
        cancelButton = view.internalFindViewById(R.id.button_cancel);
        View okButton = view.internalFindViewById(R.id.button_ok);
        // Each listener is attached only when its id exists in the layout; a missing button is
        // skipped.
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchLogout();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getEmptyView();
                }
            });
        }
        // Runs after the pager and buttons are assigned and after onCreate loaded the flags. With
        // CANCELABLE=true and CAN_LOGOUT=false, only the cancel button is made visible.
        setupPullToRefresh();

    }

    /**
     * Absent keys leave the flags unchanged, which on a new instance means false.
     */
    private void onPullRefresh() {

        // Initialize 'cancelable' and 'canLogout'
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("CANCELABLE")) {
                cancelable = args.getBoolean("CANCELABLE");
            }
            if (args.containsKey("CAN_LOGOUT")) {
                canLogout = args.getBoolean("CAN_LOGOUT");
            }
        }

    }

}
