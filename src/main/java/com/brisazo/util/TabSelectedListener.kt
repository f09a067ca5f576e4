package com.brisazo.util

import com.google.android.material.tabs.TabLayout

/** A tab listener that reacts only to the callbacks it overrides. */
abstract class TabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
