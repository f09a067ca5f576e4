/*
 * Hosts a two-page ViewPager whose VehicleListPagerAdapter is built from the fragment arguments,
 * and forwards the screen's buttons to the first page. Adapter callbacks flip between page 0 and
 * page 1 with animation. Subclasses must bind viewPager, logoutButton and cancelButton and set
 * cancelable and canLogout before calling setupPullToRefresh, because it reads all of them.
 */
package com.valnovo.mobileclient.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.VehicleListPagerAdapter;

import java.io.Serializable;

public class PagerBaseFragment extends BaseFragment {

    // View references
    ViewPager viewPager;
    protected View logoutButton;
    protected View cancelButton;

    // Data references
    protected boolean cancelable;
    protected boolean canLogout;

    /**
     * Returns a VehiclePagerFragment, the subclass that binds the views, with retain-instance set
     * so it survives activity re-creation.
     */
    public static Fragment createInstance() {
        PagerBaseFragment fragment = new VehiclePagerFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    protected void setupPullToRefresh() {

        // The adapter is built while the arguments still hold VEHICLE_LIST; only afterwards is the
        // key removed and the host activity's parameter cleared.
        VehicleListPagerAdapter adapter = new VehicleListPagerAdapter(getChildFragmentManager(), getArguments());
        adapter.setListListener(view -> showSecondPage(view));
        adapter.setInfoListener(view -> showFirstPage(view));
        if (getArguments() != null) {
            getArguments().remove("VEHICLE_LIST");
            FragmentHostActivity activity = FragmentHostActivity.findActivity(getActivity());
            if (activity != null) {
                activity.setCurrentFragmentParameter("VEHICLE_LIST", (Serializable) null);
            }
        }
        viewPager.setAdapter(adapter);

        // Button visibility
        if (canLogout) {
            logoutButton.setVisibility(View.VISIBLE);
        } else if (cancelable) {
            cancelButton.setVisibility(View.VISIBLE);
        }

    }

    private void showSecondPage(View view) {
        viewPager.setCurrentItem(1, true);
    }

    private void showFirstPage(View view) {
        viewPager.setCurrentItem(0, true);
    }

    /**
     * Acts only when page 0 is a VehicleListFragment; otherwise the click does nothing.
     */
    protected void dispatchLogout() {
        Fragment fragment = getPageFragment(0);
        if (fragment instanceof VehicleListFragment ) {
            ((VehicleListFragment) fragment).logout();
        }
    }

    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    protected void getEmptyView() {
        Fragment fragment = getPageFragment(0);
        if (fragment instanceof VehicleListFragment) {
            ((VehicleListFragment) fragment).onProceed();
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        Fragment fragment = getPageFragment(0);
        if (fragment instanceof VehicleListFragment ) {
            return ((VehicleListFragment)fragment).isRefreshEnabled();
        }
        return super.isRefreshEnabled();
    }

    /**
     * Null unless the pager's adapter is a VehicleListPagerAdapter, so this is null before
     * setupPullToRefresh sets one.
     */
    public Fragment getPageFragment(int position) {
        PagerAdapter model = viewPager.getAdapter();
        if (model instanceof VehicleListPagerAdapter) {
            return ((VehicleListPagerAdapter)model).getFragment(position);
        }
        return null;
    }

}
