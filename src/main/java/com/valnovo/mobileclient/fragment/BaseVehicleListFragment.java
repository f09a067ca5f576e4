/*
 * Sets up a vehicle information menu. It attaches the click listener to the menu icon, consumes a
 * one-time "VEHICLE_LIST" argument and clears it in the hosting activity, and tints the icons in
 * night mode. Rows for DVIR, Bluetooth and Cradlepoint are hidden unless the current driver allows
 * them and, for the last two, their feature flag is not disabled. Either the primary or the
 * secondary row is hidden, depending on whether the app runs as the Garmin build. Rows and
 * dividers are always hidden in pairs so no separator is left behind.
 */
package com.valnovo.mobileclient.fragment;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.io.Serializable;

public class BaseVehicleListFragment extends BaseFragment {

    protected TextView titleText;

    protected TextView subtitleText;

    protected ImageView firstIcon;

    protected ImageView secondIcon;

    protected ImageView thirdIcon;

    protected ImageView fourthIcon;

    protected ImageView fifthIcon;

    protected ImageView sixthIcon;

    protected ImageView menuIcon;

    protected View primaryView;

    protected View secondaryView;

    protected View dvirView;

    protected View bluetoothView;

    protected View cradlepointView;

    protected View dvirDivider;

    protected View primaryDivider;

    protected View secondaryDivider;

    protected View bluetoothDivider;

    protected View cradlepointDivider;

    private View.OnClickListener clickListener;

    /**
     * Returns a new retained VehicleInfoFragment.
     */
    public static Fragment refreshAdapter() {
        Fragment fragment = new VehicleInfoFragment();
        fragment.setRetainInstance(true);

        return fragment;
    }

    protected void setupPullToRefresh() {
        // Uses whatever listener setClickListener stored before this call; a listener stored later
        // is not attached.
        menuIcon.setOnClickListener(clickListener);

        if (getArguments() != null) {
            // The argument is removed here and in the host activity, so a recreated fragment does
            // not act on it again.
            getArguments().remove("VEHICLE_LIST");

            FragmentHostActivity activity = FragmentHostActivity.findActivity(getActivity());
            if (activity != null) {
                activity.setCurrentFragmentParameter("VEHICLE_LIST", (Serializable) null);
            }
        }

        if (FragmentHostActivity.nightMode) {
            int iconColor = ThemeResources.getThemeColor(getContext(), R.attr.icon_color);
            firstIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            secondIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            thirdIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            fourthIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            fifthIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            sixthIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            menuIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        titleText.setText(R.string.fragment_vehicle_list_info_title);
        subtitleText.setText(R.string.fragment_vehicle_list_info_subtitle);

        Driver currentDriver = DriverSession2.getCurrentDriver();

        // With no current driver every optional row is hidden.
        if (currentDriver == null || !currentDriver.isDvirInspectionAllowed()) {
            dvirView.setVisibility(View.GONE);
            dvirDivider.setVisibility(View.GONE);
        }

        if (currentDriver == null || !currentDriver.isBluetoothUsage() || FeatureFlags.isBluetoothDisabled()) {
            bluetoothView.setVisibility(View.GONE);
            bluetoothDivider.setVisibility(View.GONE);
        }

        if (currentDriver == null || !currentDriver.isCradlepointUsage() || FeatureFlags.isCradlepointDisabled()) {
            cradlepointView.setVisibility(View.GONE);
            cradlepointDivider.setVisibility(View.GONE);
        }

        // Exactly one of the primary and secondary rows is hidden here.
        if (FieldWarriorApplication.isGarmin()) {
            primaryView.setVisibility(View.GONE);
            primaryDivider.setVisibility(View.GONE);
        } else {
            secondaryView.setVisibility(View.GONE);
            secondaryDivider.setVisibility(View.GONE);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        }

}
