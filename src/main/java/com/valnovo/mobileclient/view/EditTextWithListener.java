/*
 * Records this field on the host FragmentHostActivity when a touch starts on it or it gains focus,
 * using touch and focus listeners installed at construction. A focus listener set by a caller is
 * kept in a field and called after that recording, so it cannot displace it.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.valnovo.mobileclient.activity.FragmentHostActivity;

/**
 * An AutoCompleteTextView that reports itself to the host activity when touched or focused,
 * and passes focus changes on to the listener set through setOnFocusChangeListener.
 */
@SuppressLint("AppCompatCustomView")
public class EditTextWithListener extends AutoCompleteTextView {
    public EditTextWithListener(Context context) {
        super(context);
        installListeners();
    }

    public EditTextWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        installListeners();
    }

    public EditTextWithListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        installListeners();
    }

    /**
     * The caller's listener, null until set; handleFocusChange checks for null before calling it.
     */
    private OnFocusChangeListener focusChangeListener;


    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        // Not passed to super, so the view's real focus listener stays the one from
        // installListeners.
        focusChangeListener = onFocusChangeListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void installListeners() {

        // setOnTouchListener is not overridden, so a caller that sets its own touch listener
        // replaces this one.
        setOnTouchListener((v, event) -> handleTouch(v, event));
        super.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(v, hasFocus));
    }

    private boolean handleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FragmentHostActivity activity = FragmentHostActivity.findActivity(getContext());
            if (activity != null) {
                // The cast holds because AutoCompleteTextView extends EditText.
                activity.editText = (EditText) v;
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void handleFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            FragmentHostActivity activity = FragmentHostActivity.findActivity(getContext());
            if (activity != null) {
                activity.editText = (EditText) v;
            }
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }
}
