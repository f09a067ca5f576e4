/*
 * Extends FragmentPagerAdapter to keep weak references to page fragments by position, so callers
 * can reach a live page without keeping it in memory. Subclasses register pages through
 * cacheFragment. saveState writes each fragment still reachable into the state bundle under
 * "holder" plus its position, and restoreState parses those keys back into positions and re-caches
 * the fragments from the fragment manager.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

abstract public class WeakFragmentStatePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
{

    private final FragmentManager fragmentManager;
    private SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

    public WeakFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    protected void cacheFragment(final int position, final Fragment fragment) {
        if (fragment != null) {
            fragments.put(position, new WeakReference<>(fragment));
        }
    }

    public Fragment getFragment(int position) {
        WeakReference<Fragment> weakFragment = fragments.get(position);
        // Returns null both for a position never cached and for a fragment already collected.
        return weakFragment == null ? null : weakFragment.get();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);

        Bundle bundle = (Bundle) state;
        for (String key : bundle.keySet()) {
            if (key.startsWith("holder")) {
                // The position is the key's suffix, so "holder3" restores into position 3; a
                // non-numeric suffix throws NumberFormatException.
                int position = Integer.parseInt(key.substring("holder".length()));
                cacheFragment(position, fragmentManager.getFragment(bundle, key));
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle state = (Bundle) super.saveState();
        // A null state from super is replaced by a fresh bundle so the holder keys can still be
        // written.
        if (state == null) {
            state = new Bundle();
        }

        // A fragment already collected yields null here and is skipped.
        for (int i = 0; i < fragments.size(); i++) {
            int position = fragments.keyAt(i);
            Fragment fragment = getFragment(position);
            String key = "holder" + position;
            if (fragment != null) {
                fragmentManager.putFragment(state, key, fragment);
            }
        }

        return state;
    }

}
