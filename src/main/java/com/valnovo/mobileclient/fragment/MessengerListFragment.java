/*
 * Shows the current driver's messenger messages in a pinch-zoomable list with a send box.
 * setupPullToRefresh, called by the view-binding subclass, builds the adapter, restores the stored
 * font scale, clears the unread count and marks messages read and seen, then shows a font-size
 * tutorial. getEmptyView supplies the items for the inherited load, and onPullRefresh pushes them
 * into the adapter. The handlers for added and changed messages and for the keyboard update the
 * adapter in place and return when the views are gone.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.adapter.MessageListAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.MessengerInputView;
import com.valnovo.mobileclient.view.RecyclerViewWithPinch;

import java.util.List;

public class MessengerListFragment extends BaseListFragment<MessengerMessage> {
	RecyclerViewWithPinch recyclerView;
	MessengerInputView sendBox;
	private MessageListAdapter adapter;

	/**
	 * Factory that returns the view-binding MessengerFragment subclass, retained across
	 * configuration changes.
	 */
	public static Fragment refreshAdapter() {
		MessengerListFragment fragm = new MessengerFragment();

		fragm.setRetainInstance(true);
		return fragm;
	}

	void setupPullToRefresh() {
		// The adapter gets 40% of the screen width, e.g. 1080 px → 432 px.
		int width = (int) (ClientUtils.getScreenWidth(getActivity()) * 0.4f);
		Driver currentDriver = DriverSession2.getCurrentDriver();
		List<MessengerMessage> messages = MessengerMessage.getAll(currentDriver);

		adapter = new MessageListAdapter(getActivity(), messages, width);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setItemViewCacheSize(20);
		// Starts at the last message, which is the newest at the end of the list.
		recyclerView.scrollToPosition(messages.size() - 1);
		float storedFontScale = AppPreferences.getInstance().getMessengerFontSize();
		recyclerView.setMScaleFactor(storedFontScale);
		// Each pinch stores the new scale and applies it to the adapter text.
		recyclerView.setOnPinchListener(this::applyFontScale);

		// Resets the toolbar's message count to 0 because the list is now open.
		EventBus.post("TOOLBAR_MESSAGE_COUNT_UPDATE",
				"TOOLBAR_MESSAGE_COUNT", 0);
		// The unread list is read before setAllSeen updates local state.
		FleetServerRequests.markMessagesRead(MessengerMessage.getUnReadMessages(currentDriver));
		MessengerMessage.setAllSeen(currentDriver);
		showFontSizeTutorial();
	}

	private void applyFontScale(float scaleFactor) {
		AppPreferences.getInstance().setMessengerFontSize(scaleFactor);
		adapter.setTextScale(scaleFactor);
	}

	private void showFontSizeTutorial() {
		int shown = AppPreferences.getInstance().getMessengerFontTutorialShown();
		// The counter goes 0, 1, 2, so the tutorial appears on at most three openings.
		if (shown < 3) {
			AppPreferences.getInstance().setMessengerFontTutorialShown(shown + 1);
			showTutorial(R.string.tutorial_about_messenger_font_size);
		}
	}

	@Override
	protected List<MessengerMessage> getEmptyView() {
		Driver currentDriver = DriverSession2.getCurrentDriver();
		List<MessengerMessage> all = MessengerMessage.getAll(currentDriver);
		return all;
	}

	@Override
	protected void onPullRefresh() {
		super.onPullRefresh();
		// Skipped until setupPullToRefresh has created the adapter, or after the view is
		// destroyed.
		if (this.recyclerView == null || this.adapter == null) {
			return;
		}
		this.adapter.setMessages(this.items);

		this.recyclerView.scrollToPosition(this.items.size() - 1);
	}

	void reload() {
		startLoad();
	}

	protected void onMessageAdded(MessengerMessage message) {
		if (recyclerView == null || this.adapter == null) {
			return;
		}
		this.adapter.addMessage(message);
		this.recyclerView.smoothScrollToPosition(this.adapter.getItemCount() - 1);
	}

	protected void onMessageChanged(MessengerMessage message) {
		if (recyclerView == null || this.adapter == null) {
			return;
		}
		this.adapter.markSynchronized(message);
	}

	void onKeyboardVisibilityChanged(boolean opened) {
		// The scroll is posted to the main looper 100 ms later, and only when the adapter reports
		// auto-scroll.
		if (this.adapter != null && this.adapter.isAutoScroll()) {
			new Handler(Looper.getMainLooper()).postDelayed(this::scrollToLatest, 100L);
		}

		if (this.sendBox != null) {
			this.sendBox.setCannedHidden(opened);
		}
	}

	private void scrollToLatest() {
		// Guards against an empty list and a destroyed view at the moment the delayed scroll runs.
		if (this.adapter.getItemCount() > 0 && this.recyclerView != null) {
			this.recyclerView.smoothScrollToPosition(this.adapter.getItemCount() - 1);
		}
	}
}
