/*
 * Keeps a list screen in step with app events through three local broadcast receivers. onCreate
 * registers them and onDestroy unregisters them, so they last for the whole fragment, not only its
 * view. A download-success broadcast passes its DATA_TYPE extra to onDataTypeReceived.
 * Draft-saved, vehicle-change and part-sent broadcasts call refresh, and a fully sent report calls
 * onReportSent. The view comes from the parent or from fragment_recycler_view. After
 * onViewCreated, the notifier calls onViewChanged, which looks up the list and empty views and
 * then calls setupPullToRefresh.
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
import com.valnovo.mobileclient.utils.DataType;

/**
 * An extension to the broadcast fragment class that suits a list layout.
 */

public final class BroadcastRecyclerFragment extends DvirHistoryFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener  {

	private final org.androidannotations.api.view.OnViewChangedNotifier eventBus = new org.androidannotations.api.view.OnViewChangedNotifier();

	//Broadcast to check if download has finished successfully
	private final IntentFilter downloadFilter = new IntentFilter();
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without extras gets an empty bundle, so getSerializable returns null and
			// onDataTypeReceived receives null instead of the call throwing.
			Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			DataType dataType = (DataType) bundle.getSerializable("DATA_TYPE");
			onDataTypeReceived(dataType);
		}
	};

	//Broadcast to check if form has been saved or vehicle changed or part of dvir has been sent
	private final IntentFilter formFilter = new IntentFilter();
	private final BroadcastReceiver formReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	//Broadcast after a new dvir report has been fully sent
	private final IntentFilter dvirFilter = new IntentFilter();
	private final BroadcastReceiver dvirReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReportSent();
		}
	};

	private View rootView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Installs eventBus as the current notifier so that the listener registration in
		// registerFilters goes to this fragment's own eventBus; the previous notifier is put back
		// at the end of onCreate.
		org.androidannotations.api.view.OnViewChangedNotifier oldViewInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(eventBus);

		registerFilters(savedInstanceState);

		super.onCreate(savedInstanceState);

		//Download
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);
		//local
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(formReceiver, formFilter);
		//Dvir
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dvirReceiver, dvirFilter);

		org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(oldViewInjector);
	}

	@Override
	public <T extends View> T internalFindViewById(final int id) {
		// Returns null before onCreateView and after onDestroyView, so any lookup made outside
		// that window yields null.
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// A view from the parent is used if there is one; otherwise the default layout is inflated
		// with attachToRoot false, because the fragment manager adds the returned view to the
		// container itself.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping these references once the view is destroyed keeps the old hierarchy from being
		// held until the next onCreateView.
		rootView = null;
		recyclerView = null;
		emptyView = null;
	}

	private void registerFilters(Bundle savedInstanceState) {

		// Registers on whichever notifier is current, which onCreate has just set to eventBus.
		org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);

		// An IntentFilter matches action strings exactly, so a broadcast only reaches these
		// receivers if it uses one of these strings unchanged.
		downloadFilter.addAction("DOWNLOADING_SUCCESS");

		formFilter.addAction("FORM_DRAFT_SAVED");
		formFilter.addAction("VEHICLE_CHANGE");
		formFilter.addAction("DVIR_PART_SEND");

		dvirFilter.addAction("DVIR_NEW_REPORT_FULLY_SEND");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// Runs after the parent has set up the view, so the ids looked up in onViewChanged already exist.
		eventBus.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

	@Override
	public void onViewChanged(org.androidannotations.api.view.HasViews viewFinder) {

		// Both lookups go through internalFindViewById, so they depend on rootView having been set
		// by onCreateView.
		recyclerView = viewFinder.internalFindViewById(R.id.recycler_view);
		emptyView = viewFinder.internalFindViewById(R.id.empty_view_container);

		setupPullToRefresh();
	}

	@Override
	public void onDestroy() {
		// Unregistering here rather than in onDestroyView matches registration in onCreate, so
		// broadcasts keep arriving while the view is torn down and recreated.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(formReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dvirReceiver);
		super.onDestroy();
	}
}
