/*
 * Hosts a vehicle list pager in a BaseDialog that adds no standard alert buttons and instead
 * drives its own logout, cancel and ok views from the inflated layout. BaseDialog calls bindViews
 * while building the dialog and setupContent once it is shown. setupContent wires the buttons and
 * the pager adapter, whose callbacks switch pages or close the dialog. Logout and ok are forwarded
 * to the vehicle list fragment on page 0. The static visible flag is raised in setupContent and
 * cleared in onDismiss, and the cancelable and canLogout flags survive recreation through the
 * arguments and the saved state.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.adapter.VehicleListPagerAdapter;
import com.valnovo.mobileclient.fragment.VehicleListFragment;

/**
 * Dialog hosting the vehicle list pager with logout, cancel and ok buttons.
 */
public class VehicleListDialog extends BaseDialog {
    public static boolean visible;
    private View rootView;
    private ViewPager viewPager;
    private View logoutButton;
    private View cancelButton;
    private View okButton;
    private boolean canLogout;

    /**
     * Zero button ids make BaseDialog add no positive or negative alert buttons, and the dialog
     * starts non-cancelable and not retained; readArguments can later turn cancelable on.
     */
    public VehicleListDialog() {
        this.contentLayoutId = R.layout.fragment_vehicle_list_view_pager;
        this.positiveButtonResId = 0;
        this.negativeButtonResId = 0;
        this.retainInstance = false;
        this.cancelable = false;
        this.canLogout = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_VEHICLE_SCREEN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the content view stored by bindViews, which BaseDialog calls when it builds the
        // dialog.
        return rootView;
    }

    @Override
    public void readArguments(Bundle args) {
        // Missing keys keep the current field values; this runs on the fragment arguments in
        // onCreate and on the saved state in onCreateDialog, and it reads the same keys that
        // onSaveInstanceState writes.
        if (args != null) {
            cancelable = args.getBoolean("CANCELABLE", cancelable);
            setCancelable(cancelable);
            canLogout = args.getBoolean("CAN_LOGOUT", canLogout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean("CANCELABLE", cancelable);
        state.putBoolean("CAN_LOGOUT", canLogout);
        super.onSaveInstanceState(state);
    }

    @Override
    public void bindViews(View view) {
        rootView = view;
        viewPager = view.findViewById(R.id.pager);
        logoutButton = view.findViewById(R.id.button_logout);
        cancelButton = view.findViewById(R.id.button_cancel);
        okButton = view.findViewById(R.id.button_ok);
        super.bindViews(view);
    }

    private VehicleListPagerAdapter getPagerAdapter() {
        // Reusing the pager's existing adapter keeps its pages when setupContent runs again, as it
        // does when showIn finds this dialog type already running.
        if (viewPager != null && viewPager.getAdapter() instanceof VehicleListPagerAdapter) {
            return (VehicleListPagerAdapter) viewPager.getAdapter();
        }
        return new VehicleListPagerAdapter(getChildFragmentManager(), getArguments());
    }

    @Override
    public void setupContent() {
        visible = true;
        logoutButton.setOnClickListener(this::onLogoutClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);
        VehicleListPagerAdapter adapter = getPagerAdapter();
        adapter.setListListener(this::showSecondPage);
        adapter.setInfoListener(this::showFirstPage);
        adapter.setSettingsListener(this::onCloseClicked);
        viewPager.setAdapter(adapter);
        // Logout takes precedence: a cancelable dialog that can also log out shows only the logout
        // view, and with neither flag set this code makes neither view visible.
        if (canLogout) {
            logoutButton.setVisibility(View.VISIBLE);
        } else if (cancelable) {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    private void onLogoutClicked(View view) {
        logout();
    }

    private void onCancelClicked(View view) {
        closeDialog();
    }

    private void onOkClicked(View view) {
        proceed();
    }

    private void showSecondPage(View view) {
        viewPager.setCurrentItem(1, true);
    }

    private void showFirstPage(View view) {
        viewPager.setCurrentItem(0, true);
    }

    private void onCloseClicked(View view) {
        closeDialog();
    }

    private void logout() {
        VehicleListFragment fragment = findVehicleListFragment();
        if (fragment != null) {
            fragment.logout();
        }
    }

    private void proceed() {
        VehicleListFragment fragment = findVehicleListFragment();
        if (fragment != null) {
            fragment.onProceed();
        }
    }

    private VehicleListFragment findVehicleListFragment() {
        // Logout and ok act only when page 0 of the pager is a VehicleListFragment; otherwise the
        // null result makes them do nothing.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof VehicleListPagerAdapter) {
            Fragment fragment = ((VehicleListPagerAdapter) adapter).getFragment(0);
            if (fragment instanceof VehicleListFragment) {
                return (VehicleListFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        visible = false;
        super.onDismiss(dialog);
    }
}
