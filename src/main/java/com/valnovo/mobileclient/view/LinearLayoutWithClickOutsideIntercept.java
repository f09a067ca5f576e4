/*
 * Dispatches touches as a normal LinearLayout, then hands each dispatched event to
 * ClientUtils.handleOutsideTouch with this layout.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.valnovo.mobileclient.utils.ClientUtils;

public class LinearLayoutWithClickOutsideIntercept extends LinearLayout {

	public LinearLayoutWithClickOutsideIntercept(Context context) {
		super(context);
	}

	public LinearLayoutWithClickOutsideIntercept(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutWithClickOutsideIntercept(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (IndexOutOfBoundsException exc) {
			return false;
		}

		// Runs after the children have seen the event, whatever the dispatch result.
		ClientUtils.handleOutsideTouch(this, ev);

		return result;
	}
}
