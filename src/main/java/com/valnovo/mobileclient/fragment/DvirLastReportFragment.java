/*
 * Concrete screen for one DVIR report. onCreate reads formId from the arguments and registers a
 * receiver that reloads the report on each NEW_DVIR_SUBMITTED local broadcast, until onDestroy.
 * The view is the parent's or fragment_recycler_view. After onViewCreated, the notifier calls
 * onViewChanged, which assigns the four views refreshAdapter needs and then calls it. Since the
 * base class retains the instance, the receiver and formId outlive view recreation, while the view
 * fields are reset.
 */
package com.valnovo.mobileclient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

/**
 * @see DvirHistoryFragment2
 */

public final class DvirLastReportFragment extends DvirHistoryFragment2 implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener  {

	private final org.androidannotations.api.view.OnViewChangedNotifier eventBus = new org.androidannotations.api.view.OnViewChangedNotifier();

	//Dvir
	private final IntentFilter dvirFilter = new IntentFilter();
	private final BroadcastReceiver dvirReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the report for the current formId into the existing adapter and header.
			setupPullToRefresh();
		}
	};

	private View rootView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// eventBus is installed as the current notifier so that the listener registration in
		// registerFilters goes to it; the old notifier is restored at the end of onCreate.
		org.androidannotations.api.view.OnViewChangedNotifier oldViewInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(eventBus);

		registerFilters(savedInstanceState);

		super.onCreate(savedInstanceState);

		//Dvir
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dvirReceiver, dvirFilter);

		org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(oldViewInjector);
	}

	@Override
	public <T extends View> T internalFindViewById(final int id) {
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
		// Cleared after super.onDestroyView, which drops summaryView, so that no field keeps the
		// destroyed hierarchy.
		emptyViewContainer = null;
		parentView = null;
		recyclerView = null;
		progressView = null;
	}

	private void registerFilters(Bundle savedInstanceState) {

		org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);

		// formId must be set before the first load; without the argument it keeps its current
		// value, which is 0 on a new instance.
		loadFormIdArgument();

		dvirFilter.addAction("NEW_DVIR_SUBMITTED");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		eventBus.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

	@Override
	public void onViewChanged(org.androidannotations.api.view.HasViews viewFinder) {

		emptyViewContainer = viewFinder.internalFindViewById(R.id.empty_view_container);
		parentView = viewFinder.internalFindViewById(R.id.recycler_parent_view);
		recyclerView = viewFinder.internalFindViewById(R.id.recycler_view);
		progressView = viewFinder.internalFindViewById(R.id.progress_circular);

		// Called only after all four lookups, because refreshAdapter uses recyclerView,
		// emptyViewContainer and parentView straight away.
		refreshAdapter();
	}

	private void loadFormIdArgument() {

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey(LAST_DVIR_FORM_ID_EXTRA)) {
			formId = arguments.getLong(DvirHistoryFragment2.LAST_DVIR_FORM_ID_EXTRA);
		}
	}

	@Override
	public void onDestroy() {
		// Paired with the registration in onCreate, so the receiver stays active while the view is
		// recreated.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dvirReceiver);
		super.onDestroy();
	}
}
