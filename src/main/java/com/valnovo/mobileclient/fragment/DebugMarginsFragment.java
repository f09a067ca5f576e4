/*
 * Shows a debug overlay of keyline columns over the fragment_debug_margins layout. In onCreate it
 * swaps in its own OnViewChangedNotifier so its listener registration goes there, then restores
 * the previous one. After the view is created it notifies that notifier, and onViewChanged binds
 * grid_view into columns and adds the keyline columns.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DebugMarginsFragment extends KeylineFragment implements HasViews, OnViewChangedListener {

	private View rootView;
	/**
	 * Notifier that holds this fragment as its only view-change listener.
	 */
	private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();


	/**
	* Registers for view changes.
	*/
	@Override
public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier returns the notifier that was active before, which is restored once
		// registration and super.onCreate are done.
		final OnViewChangedNotifier parent = OnViewChangedNotifier.replaceNotifier(eventBus);
		registerEventBus(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(parent);
}

	

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, when rootView is unset.
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses a view from the superclass when it supplies one, otherwise inflates the debug
		// layout.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_debug_margins, container, false);
		}

		return rootView;
	}

	/**
	* Called when the Fragment's View has been detached.
	*/
	@Override
public void onDestroyView() {
	super.onDestroyView();
	// Drops the view references so a destroyed view is not kept alive.
	rootView = null;
	columns = null;
}


	private void registerEventBus(Bundle savedInstanceState) {

		// register for view changes
		OnViewChangedNotifier.registerOnViewChangedListener(this);

	}

	/**
	* Called immediately after onCreateView method has returned.
	*/
	@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged with this fragment as the view source, after rootView is set.
		this.eventBus.notifyViewChanged(this);
}

	@Override
	public void onViewChanged(HasViews hasViews) {

		// columns must be set before addKeylineColumns, which adds children to it.
		this.columns = (LinearLayout) hasViews.internalFindViewById(R.id.grid_view);

		addKeylineColumns();
	}


}
