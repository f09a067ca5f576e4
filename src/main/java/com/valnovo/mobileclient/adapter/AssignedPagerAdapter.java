package com.valnovo.mobileclient.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.AssignedStopsPullRefreshFragment;
import com.valnovo.mobileclient.fragment.UnassignedStopsPullRefreshFragment;

/**
 * Two-page pager adapter: position 1 is the unassigned-stops list, every other position the
 * assigned-stops list.
 */
public class AssignedPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private final Context context;

    public AssignedPagerAdapter(final Context context, final androidx.fragment.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(final int position) {
        // Any position other than 1, including out-of-range ones, falls back to the assigned page,
        // so tab order and titles must stay in step with getPageTitle.
        switch (position) {
            case 1:
                return new UnassignedStopsPullRefreshFragment();
            default:
                return new AssignedStopsPullRefreshFragment();
        }
    }

    @Override
    public int getCount() {
        // Fixed page count; adding a page needs a matching case here, in getItem and in getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 1:
                return context.getString(R.string.unassigned);
            default:
                return context.getString(R.string.assigned);
        }
    }

}
