/*
 * Extends MessengerInputView by inflating the message send layout into itself on the first
 * onFinishInflate and then binding the urgent checkbox, message input, canned messages container
 * and send button. The constructors register this view as listener on its own notifier, so the
 * notifyViewChanged call after inflation runs onViewChanged on this instance, which fills the
 * inherited fields and wires the send click to sendMessage.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageSendBox_ extends MessengerInputView
		implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating the layout twice if onFinishInflate runs again.
	 */
	private boolean alreadyInflated = false;

	private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public MessageSendBox_(Context context) {
		super(context);
		init();
	}

	public MessageSendBox_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessageSendBox_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated) {
			alreadyInflated = true;
			inflate(getContext(), R.layout.message_send_layout, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		// The superclass runs after the fields are bound, so it already sees them.
		super.onFinishInflate();
	}

	private void init() {
		// Swaps in this view's notifier just for the registration below, then restores the
		// previous one so other registrations are left alone.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// These inherited fields come from the inflated layout and stay null if an id is missing.
		urgentCheckBox = hasViews.internalFindViewById(R.id.message_send_as_urgent);
		messageInput = hasViews.internalFindViewById(R.id.message_edit_text);
		cannedList = hasViews.internalFindViewById(R.id.canned_messages_container);

		View sendMessage = hasViews.internalFindViewById(R.id.send_image_view);
		// Without a send view in the layout, no click handler is set.
		if (sendMessage != null) {
			sendMessage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageSendBox_.this.sendMessage();
				}
			});
		}
	}
}
