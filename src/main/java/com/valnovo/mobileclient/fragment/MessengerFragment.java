/*
 * Binds the messenger layout's pinch-zoom list and input box and routes four local broadcasts into
 * the handlers of MessengerListFragment. onCreate fills the filters in registerActions and
 * registers the receivers until onDestroy. After view creation busHelper calls onViewChanged,
 * which binds the two views and calls setupPullToRefresh to build the list. Added and changed
 * messages are reposted to the main thread before the superclass updates the adapter.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.view.MessengerInputView;
import com.valnovo.mobileclient.view.RecyclerViewWithPinch;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessengerFragment extends MessengerListFragment implements HasViews, OnViewChangedListener {
	/**
	 * Notifier that calls onViewChanged; it is the current notifier only while onCreate runs.
	 */
	private final OnViewChangedNotifier busHelper = new OnViewChangedNotifier();
	private View rootView;

	private final IntentFilter newMessageFilter = new IntentFilter();
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A newly received message triggers a full reload through startLoad rather than adding
			// a single item.
			reload();
		}
	};

	private final IntentFilter sendFilter = new IntentFilter();
	private final BroadcastReceiver sendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
			// A missing MESSAGE extra arrives as null.
			Object extra = bundle.getSerializable("MESSAGE");
			onMessageAdded(((MessengerMessage) extra));
		}
	};

	private final IntentFilter syncFilter = new IntentFilter();
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
			// Same MESSAGE key as the send receiver, but the message goes to onMessageChanged.
			Object extra = bundle.getSerializable("MESSAGE");
			onMessageChanged(((MessengerMessage) extra));
		}
	};

	private final IntentFilter keyboardFilter = new IntentFilter();
	private final BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
			// getBoolean yields false for a missing key, so the keyboard is then treated as
			// hidden.
			Object extra = bundle.getBoolean("KEYBOARD_VISIBLE");
			onKeyboardVisibilityChanged(((Boolean) extra));
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		// Swaps the current notifier so that registerActions registers this fragment on busHelper;
		// the previous notifier is restored below.
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.busHelper);
		// Fills the filters, and must run before the receivers are registered.
		registerActions(savedInstance);
		super.onCreate(savedInstance);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.newMessageReceiver, this.newMessageFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.sendReceiver, this.sendFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.syncReceiver, this.syncFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.keyboardReceiver, this.keyboardFilter);

		OnViewChangedNotifier.replaceNotifier(previous);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView or after onDestroyView.
		return (this.rootView == null) ? null : (T) this.rootView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		this.rootView = (View) super.onCreateView(inflater, container, savedInstance);
		if (this.rootView == null) {
			// Inflated only when the superclass supplies no view.
			this.rootView = inflater.inflate(R.layout.fragment_messaging, container, false);
		}
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.rootView = null;
		// The superclass handlers check these fields for null and return early, so clearing them
		// stops updates to a destroyed view.
		this.recyclerView = null;
		this.sendBox = null;
	}

	private void registerActions(Bundle savedInstance) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.newMessageFilter.addAction("NEW_MESSAGE_RECEIVED");
		this.sendFilter.addAction("NEW_MESSAGE_SEND");
		this.syncFilter.addAction("NEW_MESSAGE_SYNCHRONIZED");
		this.keyboardFilter.addAction("SOFT_KEYBOARD_VISIBILITY_CHANGE");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		// Calls onViewChanged on the fragment, which depends on rootView already being set.
		this.busHelper.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		this.recyclerView = (RecyclerViewWithPinch) finder.internalFindViewById(R.id.recycler_view);
		this.sendBox = (MessengerInputView) finder.internalFindViewById(R.id.message_send_box);
		// recyclerView must be non-null here, because setupPullToRefresh uses it without a check.
		setupPullToRefresh();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.newMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.sendReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.syncReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.keyboardReceiver);
		super.onDestroy();
	}

	@Override
	protected void onMessageAdded(final MessengerMessage message) {
		// Posts the call to the main thread with no delay, so the adapter is updated there
		// whatever thread calls this method.
		UiThreadExecutor.runTask("",
				new Runnable() {
					@Override
					public void run() {
						// MessengerFragment.super reaches the parent implementation, not this
						// override, so the call is not posted again.
						MessengerFragment.super.onMessageAdded(message);
					}
				}, 0L);
	}

	@Override
	protected void onMessageChanged(final MessengerMessage message) {
		UiThreadExecutor.runTask("",
				new Runnable() {
					@Override
					public void run() {
						MessengerFragment.super.onMessageChanged(message);
					}
				}, 0L);
	}
}
