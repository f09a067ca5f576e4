/*
 * A CoordinatorLayout behavior that hides its child view while content scrolls one way and shows
 * it again on scrolling back. onStartNestedScroll accepts only vertical nested scrolls.
 * onNestedScroll then adds up the consumed vertical distance and runs the shrink or expand
 * animation once the running total passes 10 pixels, while the visible flag keeps each animation
 * from repeating.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.valnovo.mobileclient.view.ViewAnimationHelper;

public class FABHidingBehavior extends CoordinatorLayout.Behavior<View> {

    private boolean visible = true;
    private int scrollDistance = 0;

    public FABHidingBehavior(){
    }

    /**
     * This two-argument form lets the behavior be created from layout XML. Its attributes are
     * ignored.
     */
    public FABHidingBehavior(Context context, AttributeSet attrs) {

    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A GONE child is skipped and leaves the running distance unchanged.
        if (child.getVisibility() == View.GONE) {
            return;
        }

        //Accumulate scrolling in one direction, restart the distance when the direction changes
        if (scrollDistance * dyConsumed >= 0) {
            scrollDistance += (dyConsumed);
        } else {
            scrollDistance = (dyConsumed);
        }

        // Example: scrolls of +6 and +6 add up to 12, which is over 10, so the child fades out. A
        // later scroll of -4 changes direction and resets the total to -4, not enough to show it
        // again.
        if (scrollDistance > 10 && visible) {
            visible = false;
            ViewAnimationHelper.shrinkAndFadeOut(child);
        } else if (scrollDistance < -10 && !visible) {
            visible = true;
            ViewAnimationHelper.expandAndFadeIn(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int axes) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
