/*
 * Supplies two pages for a vehicle screen pager. Position 1 is a BaseVehicleListFragment wired
 * with the info listener, and every other position is a VehicleListFragment wired with the list
 * and settings listeners and the stored arguments. Listeners are read when getItem builds a page,
 * so the setters must be called before pages are created to take effect. Each new fragment is
 * passed to cacheFragment before it is returned.
 */
package com.valnovo.mobileclient.adapter;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.fragment.BaseFragment;
import com.valnovo.mobileclient.fragment.BaseVehicleListFragment;
import com.valnovo.mobileclient.fragment.VehicleListFragment;
import com.valnovo.mobileclient.fragment.WeakFragmentStatePagerAdapter;

public class VehicleListPagerAdapter extends WeakFragmentStatePagerAdapter {

    @Nullable
    private View.OnClickListener listListener;
    @Nullable
    private View.OnClickListener infoListener;
    @Nullable
    private View.OnClickListener settingsListener;
    private final Bundle arguments;


    public VehicleListPagerAdapter(@NonNull FragmentManager fm, @Nullable Bundle b) {
        super(fm);
        if (b != null) {
            // Stores a copy so later changes to the caller's bundle do not reach the fragments. A
            // null bundle becomes an empty one.
            arguments = (Bundle) b.clone();
        } else arguments = new Bundle();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = BaseVehicleListFragment.refreshAdapter();
                ((BaseVehicleListFragment) fragment).setClickListener(infoListener);
                break;

            default:
                fragment = VehicleListFragment.refreshAdapter();
                ((VehicleListFragment) fragment).setBackListener(listListener);
                ((VehicleListFragment) fragment).setCloseListener(settingsListener);
                // The same stored Bundle instance is given to each list fragment created here.
                fragment.setArguments(arguments);
        }

        cacheFragment(position, fragment);
        return fragment;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        // Titles come from application resources; position 0 and any other position besides 1
        // share the list title.
        switch (position) {
            case 1:
                return FieldWarriorApplication.getAppContext().getResources().getString(R.string.info);

            case 0:
            default:
                return FieldWarriorApplication.getAppContext().getResources().getString(R.string.fragment_vehicle_list_info_title);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }


    public void setListListener(View.OnClickListener listListener) {
        this.listListener = listListener;
    }

    public void setInfoListener(View.OnClickListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setSettingsListener(View.OnClickListener settingsListener) {
        this.settingsListener = settingsListener;
    }
}
