/*
 * Sets up a ViewPager of status pages together with its TabLayout, once a subclass has bound both
 * views and called refreshAdapter.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.valnovo.mobileclient.adapter.StatusPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class TabsBaseFragment extends BaseFragment {

    ViewPager viewPager;

    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    protected void refreshAdapter() {
        final StatusPagerAdapter adapter = new StatusPagerAdapter(
                getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
