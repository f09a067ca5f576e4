/*
 * Retained fragment that pairs a ViewPager holding an AssignedPagerAdapter, built on the child
 * fragment manager, with a TabLayout. When a feature flag is set, it also makes the tab text views
 * clickable.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.adapter.AssignedPagerAdapter;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.google.android.material.tabs.TabLayout;

public class StopsTabsFragment extends BaseFragment
{

    ViewPager viewPager;

    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Needs viewPager and tabLayout to be non-null before it is called.
     */
    protected void setupTabs() {
        final AssignedPagerAdapter adapter =
                new AssignedPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        if (FeatureFlags.shouldMakeTabsClickable())
            ClientUtils.makeTextViewsClickable(tabLayout);
    }
}
