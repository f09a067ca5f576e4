/*
 * Every method has a default, so the interface has no abstract method. It therefore cannot be
 * implemented by a lambda; an anonymous or named class is needed.
 */
package com.brisazo.util;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab listener whose callbacks do nothing unless overridden, so a screen implements only the ones
 * it needs.
 */
public interface TabSelectedListener extends TabLayout.OnTabSelectedListener {

    @Override
    default void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    default void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    default void onTabReselected(TabLayout.Tab tab) {
    }
}
