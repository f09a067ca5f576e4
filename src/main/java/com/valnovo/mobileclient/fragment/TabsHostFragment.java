/*
 * Binds StopsTabsFragment to the view pager layout with the same notifier pattern. onViewCreated
 * fires lifecycleHelper, and onViewChanged looks up the tab layout and the pager before calling
 * setupTabs. rootView backs every view lookup. It is cleared, together with both bound views, in
 * onDestroyView.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabsHostFragment extends StopsTabsFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes registerLifecycle register this fragment with lifecycleHelper.
        // The previous notifier is put back after the base onCreate.
        final OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        registerLifecycle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. The cast is unchecked.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The fallback inflation happens only when the superclass supplies no view.
            rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old view tree be released when the view is destroyed.
        rootView = null;
        tabLayout = null;
        viewPager = null;
    }

    private void registerLifecycle(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        tabLayout = finder.internalFindViewById(R.id.tab_layout);
        viewPager = finder.internalFindViewById(R.id.pager);
        // Runs only after tabLayout and viewPager have been looked up from the current root view.
        setupTabs();
    }

}
