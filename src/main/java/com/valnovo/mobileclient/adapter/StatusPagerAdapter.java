package com.valnovo.mobileclient.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.RecyclerFullscreenFragment;
import com.valnovo.mobileclient.fragment.FullscreenRecyclerFragment;

/**
 * Two-page pager adapter pairing a status page at position 0 with a recap page at position 1.
 */
public class StatusPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

  private Context context;

	public StatusPagerAdapter(final Context context, final androidx.fragment.app.FragmentManager fragmentManager) {
		super(fragmentManager);
		this.context = context;
	}

	@Override
	public Fragment getItem(final int position) {
		// Every position except 1 yields the status fragment, matching the default title in getPageTitle.
		switch (position) {
			case 1:
				return new RecyclerFullscreenFragment();
			default:
				return new FullscreenRecyclerFragment();
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

  @Override
  public CharSequence getPageTitle(final int position) {
    // Titles must mirror the fragment order in getItem, or tabs would label the wrong page.
    switch (position) {
      case 1:
        return context.getString(R.string.recap);
      default:
        return context.getString(R.string.status);
    }
  }
}
