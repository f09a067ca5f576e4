/*
 * Binds TabsBaseFragment to the view pager layout. onCreateView returns the root view, and
 * onViewCreated fires this fragment's notifier. onViewChanged then looks up the tab layout and the
 * pager and calls refreshAdapter to attach the status pages. The root view and both bound views
 * are cleared in onDestroyView, so nothing keeps a destroyed view tree.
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

public final class TabsFragment extends TabsBaseFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in lifecycleHelper makes registerLifecycle attach this fragment to its own
        // notifier. The previous notifier is restored after the base onCreate.
        final OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
        registerLifecycle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the span between onCreateView and onDestroyView.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The layout is inflated only when the superclass returns no view. The fragment
            // manager attaches it, hence attachToRoot is false.
            rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained base instance would otherwise keep references into a destroyed view tree.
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
        // Both views must be found before this call, because refreshAdapter dereferences them.
        refreshAdapter();
    }

}
