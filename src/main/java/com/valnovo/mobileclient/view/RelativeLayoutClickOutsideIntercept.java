package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.valnovo.mobileclient.utils.ClientUtils;

public class RelativeLayoutClickOutsideIntercept extends RelativeLayout {


    public RelativeLayoutClickOutsideIntercept(Context context) {
        super(context);
    }

    public RelativeLayoutClickOutsideIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutClickOutsideIntercept(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dispatches the event as usual and then passes it to handleOutsideTouch.
     * @param event Event that should be dispatched
     * @return Whether event is consumed by this view
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An IndexOutOfBoundsException during dispatch is swallowed and reported as not consumed;
        // in that case the outside-touch handling is skipped.
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(event);
        } catch (IndexOutOfBoundsException ex) {
            return false;
        }

        // Runs after normal dispatch so that children see every event first, whatever they return.
        ClientUtils.handleOutsideTouch(this, event);
        return ret;
    }

}
