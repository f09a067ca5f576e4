/*
 * Supplies the start screen's view: it uses the base class's view when one is returned, otherwise
 * inflates activity_start, and keeps that root so view lookups work until the view is destroyed.
 * Listeners registered on its OnViewChangedNotifier are told once the view has been created.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StartFragment extends EmptyTransitionFragment implements HasViews
{
	private final OnViewChangedNotifier mInjector = new OnViewChangedNotifier();
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this fragment's notifier while super.onCreate runs so listeners registered then
		// attach to mInjector, then puts the previous notifier back.
		final OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(mInjector);
		restoreState(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(oldInjector);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, since rootView is only set
		// between the two.
		return rootView == null ? null : (T)rootView.findViewById(id);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null)
			rootView = inflater.inflate(R.layout.activity_start, container, false);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInjector.notifyViewChanged(this);
	}
	private void restoreState(Bundle savedInstanceState) {
	}
}
