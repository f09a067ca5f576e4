/*
 * Publishes the width of its latest layout through a static field shared by every instance.
 * Whichever button changed size last sets it, and nothing resets it when a button goes away.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Duty status button beside the duty chart. Its laid-out width is kept for DutySurfaceView, whose
 * icon strip is at least that wide so the chart rows line up with the buttons.
 */
public class DutySurfaceButton extends AppCompatImageButton {

    /**
     * Width in pixels of the last laid-out button; 0 until one is laid out.
     */
    public static int buttonWidth;

    public DutySurfaceButton(Context context) {
        super(context);
    }

    public DutySurfaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Set after the super call on every size change, not only the first.
        buttonWidth = w;
    }
}
