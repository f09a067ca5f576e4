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

public final class DvirLastReportFragment extends DvirHistoryFragment2 implements org.a.a.c.a_2, org.a.a.c.b  {

	private final org.a.a.c.c eventBus = new org.a.a.c.c();

	//Dvir
	private final IntentFilter dvirFilter = new IntentFilter();
	private final BroadcastReceiver dvirReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the report for the same formId when a new dvir is submitted, so resolution
			// states update.
			setupPullToRefresh();
		}
	};

	private View rootView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The injector swap wraps the setup so views are bound to this fragment's event bus; the
		// previous injector is restored afterwards.
		org.a.a.c.c oldViewInjector = org.a.a.c.c.a(eventBus);

		// Reads formId before super.onCreate and before the receiver below is registered, so a
		// reload never uses an unset id.
		registerFilters(savedInstanceState);

		super.onCreate(savedInstanceState);

		//Dvir
		androidx.j.a.a_2.a(getActivity()).a(dvirReceiver, dvirFilter);

		org.a.a.c.c.a(oldViewInjector);
	}

	@Override
	public <T extends View> T d(final int id) {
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
		// These fields reference the destroyed layout; clearing them keeps the retained fragment
		// from holding old views.
		emptyViewContainer = null;
		parentView = null;
		recyclerView = null;
		progressView = null;
	}

	private void registerFilters(Bundle savedInstanceState) {

		org.a.a.c.c.a((org.a.a.c.b) this);

		loadFormIdArgument();

		dvirFilter.addAction("NEW_DVIR_SUBMITTED");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		eventBus.a((org.a.a.c.a_2) this);
	}

	@Override
	public void a(org.a.a.c.a_2 viewFinder) {

		emptyViewContainer = viewFinder.d(R.id.empty_view_container);
		parentView = viewFinder.d(R.id.recycler_parent_view);
		recyclerView = viewFinder.d(R.id.recycler_view);
		progressView = viewFinder.d(R.id.progress_circular);

		// Every view refreshAdapter uses must be bound first; progressView may be null if the
		// layout lacks it.
		refreshAdapter();
	}

	private void loadFormIdArgument() {

		Bundle arguments = getArguments();
		// Without the argument, formId keeps its previous value, 0 on first creation.
		if (arguments != null && arguments.containsKey(LAST_DVIR_FORM_ID_EXTRA)) {
			formId = arguments.getLong(DvirHistoryFragment2.LAST_DVIR_FORM_ID_EXTRA);
		}
	}

	@Override
	public void onDestroy() {
		androidx.j.a.a_2.a(getActivity()).a(dvirReceiver);
		super.onDestroy();
	}
}
