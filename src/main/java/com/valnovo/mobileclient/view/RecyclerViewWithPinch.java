/*
 * A RecyclerView that keeps its normal scrolling while also feeding every touch event to a
 * ScaleGestureDetector and tracking a single-finger drag offset. Each pinch multiplies a scale
 * factor that stays between 0.8 and 1.2. It then recomputes how far the drag offset may go from
 * the last measured size and reports the new factor to an optional listener. onMeasure must run
 * before a pinch for those limits to reflect the view's size, and the detector is created only
 * outside the layout editor.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithPinch extends RecyclerView {
    /**
     * Id of the pointer whose motion drives the drag offset; -1 means no finger is tracked.
     */
    private int activePointerId = -1;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Accumulated drag offset, kept between the min limits and 0 by onTouchEvent.
     */
    private float translateX;
    private float translateY;
    /**
     * Sizes from the last measure specs, used by onScale to derive the translation limits.
     */
    private float viewWidth;
    private float viewHeight;
    private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch scale where 1 means unscaled; onScale clamps it to 0.8..1.2.
     */
    private float scaleFactor = 1.f;
    /**
     * Lowest allowed translation, size*(1-scale); zero until the first pinch.
     */
    private float minTranslateX = 0.f;
    private float minTranslateY = 0.f;
    OnPinchListener pinchListener;

    public interface OnPinchListener {
        void onPinch(float scale);
    }

    public RecyclerViewWithPinch(Context context) {
        super(context);
        // isInEditMode is true in the layout editor preview, where no gesture detector is built.
        if (!this.isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchScaleListener());
        }
    }

    public RecyclerViewWithPinch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchScaleListener());
        }
    }

    public RecyclerViewWithPinch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchScaleListener());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken from the specs the parent offered, read before super measures.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Exceptions of this type from RecyclerView's interception are printed and swallowed, and
        // the event is then not intercepted, so children keep receiving it.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so normal scrolling still happens; its result is ignored and true is
        // always returned, so this view keeps receiving the whole gesture.
        super.onTouchEvent(ev);

        final int action = ev.getAction();
        // Every event also reaches the scale detector, which calls PinchScaleListener.onScale
        // during two-finger pinches.
        scaleDetector.onTouchEvent(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Pointer index bits are decoded from the action; move actions carry none, so this
                // yields index 0.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;

                translateX += dx;
                translateY += dy;

                // Offset is clamped to [minTranslateX, 0]; e.g. width 1000 at scale 1.2 gives a
                // min of -200, so a drag right past 0 snaps back to 0 and a drag left stops at
                // -200.
                if (translateX > 0.f) {
                    translateX = 0.f;
                } else if (translateX < minTranslateX) {
                    translateX = minTranslateX;
                }

                if (translateY > 0.f) {
                    translateY = 0.f;
                } else if (translateY < minTranslateY) {
                    translateY = minTranslateY;
                }

                // Last position advances on every move so the next delta is relative to this
                // event.
                lastTouchX = x;
                lastTouchY = y;
                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Lifting the last finger or a cancel clears the tracked pointer.
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // pointers and the last position resets to it, so the next move does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is the change since the previous scale event, so it is
            // multiplied in: 1.1 then 1.2 gives 1.32, which is clamped to 1.2.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.8f, Math.min(scaleFactor, 1.2f));


            // Width 1000 at scale 1.2 gives -200; below scale 1 the value turns positive.
            minTranslateX = viewWidth - viewWidth * scaleFactor;
            minTranslateY = viewHeight - viewHeight * scaleFactor;

            // The listener, when set, gets the clamped factor on every scale event.
            if (pinchListener != null){
                pinchListener.onPinch(scaleFactor);
            }

            return true;
        }
    }

    /**
     * Sets the factor directly without recomputing limits or notifying the listener; the next
     * pinch multiplies onto this value and clamps it.
     */
    public void setMScaleFactor(float mScaleFactor) {
        this.scaleFactor = mScaleFactor;
    }

    public void setOnPinchListener(OnPinchListener listener){
        this.pinchListener = listener;
    }
}
