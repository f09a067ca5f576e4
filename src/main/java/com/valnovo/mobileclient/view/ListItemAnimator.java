/*
 * Staggers entrance and exit animations of RecyclerView item views so that every item, whatever
 * its position, finishes at the same 600 ms mark: later positions start later and run shorter. An
 * instance tracks a first pass during which animateOnScroll fades in newly bound items in order.
 * The pass ends on a bind where the last item is not visible, or on animateChildrenOnce, and after
 * that pending fade-ins jump to their final state. End callbacks run through dispatchEnd. The
 * static fadeIn and slideUp helpers animate single views without instance state.
 */
package com.valnovo.mobileclient.view;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.List;


// animate list elements on entering and leaving field of vision
public class ListItemAnimator {

    private static final String tag = "com.valnovo.mobileclient.view.k";

    // when set, views that are not visible are neither animated nor made visible
    private boolean animateVisibleOnly = false;

    /**
     * Stays true until animateChildrenOnce runs or a bind happens with the last item off screen.
     * It is read again at layout time, so fades queued before it turns false skip the animation.
     */
    private boolean firstPass = true;
    private boolean reverseDirection = false;

    /**
     * Position of the most recently faded-in item, where -1 means none yet; only the item at this
     * position ends the animating state.
     */
    private int lastPosition = -1;
    private List<ViewAnimationHelper.EndCallback> listeners;
    private boolean layoutDone = false;
    private boolean animating = false;

    /**
     * Works only on its first call: every current child is snapped to full alpha and zero
     * translation, then the pending end callbacks fire.
     */
    public void animateChildrenOnce(RecyclerView recyclerView) {

        if (!firstPass) return;
        firstPass = false;

        for (int i=0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            clearAnimationProperties(child);
        }
        animating = false;
        dispatchEnd();
    }

    private void clearAnimationProperties(View view) {
        if (!animateVisibleOnly)
            view.setVisibility(View.VISIBLE);

        // A zero-duration animation sets the final values and replaces any running animation and
        // its listener; an IllegalArgumentException is logged rather than propagated.
        try {
            view.animate()
                    .setStartDelay(0)
                    .setDuration(0)
                    .alpha(1)
                    .translationY(0)
                    .setListener(null);
        } catch (IllegalArgumentException ex) {
            Log.e(tag, "clearFieldAnimationProperties: view was already recycled");
        }
    }

    private static void fadeInItem(ListItemAnimator listItemAnimator, View view, int viewPosition) {
        fadeInItemAt(listItemAnimator, view, viewPosition, null);
    }

    private static void fadeInItemAt(ListItemAnimator listItemAnimator, View view, int viewPosition, ViewAnimationHelper.EndCallback listener) {
        // animation is already set up
        if (view.getAnimation() != null) return;

        if (listItemAnimator != null && listItemAnimator.animateVisibleOnly) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        // later positions get shorter durations and start later
        final int duration = (int) ((4 * 120) / ((2 + viewPosition) / 2f));
        if (listItemAnimator != null) {
            listItemAnimator.animating = true;
        }

        final View finalView = view;
        final int finalViewPosition = viewPosition;
        // we want to animate the view only after it was properly laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the animation is set up once per call, even though global
                // layout fires repeatedly.
                finalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                ViewAnimationHelper.EndCallbackListener endListener = new ViewAnimationHelper.EndCallbackListener() {
                    @Override
                    public void onEnded() {
                        finalView.setVisibility(View.VISIBLE);
                        finalView.setTranslationY(0);
                        finalView.setAlpha(1);
                        // Only the item at lastPosition clears animating and runs the instance end
                        // callbacks; other items just reset their own properties.
                        if (listItemAnimator != null && finalViewPosition == listItemAnimator.lastPosition) {
                            listItemAnimator.animating = false;
                            if (listItemAnimator.listeners != null) {
                                listItemAnimator.dispatchEnd();
                            }
                        }
                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                };
                // animate only during the first pass
                if (listItemAnimator == null || listItemAnimator.firstPass) {
                    finalView.setTranslationY(ViewAnimationHelper.translationDistance);
                    finalView.setAlpha(0);
                    // Delay plus duration always sums to 600 ms. Position 0 waits 0 and runs 480 +
                    // 120 = 600 ms. Position 2 gets 480 / 2 = 240, so it waits 240 and runs 360
                    // ms, ending at the same moment.
                    finalView.animate()
                            .setDuration(duration + 20 * 6)
                            .setStartDelay(120*4 - duration)
                            .setInterpolator(new DecelerateInterpolator())
                            .alpha(1)
                            .translationY(0)
                            .setListener(endListener);
                // otherwise jump straight to the final state
                } else {
                    // Once the first pass is over the view jumps to its final state at once, still
                    // running the end handling and the caller's listener.
                    endListener.onEnded();
                }
            }
        });
    }

    public static void fadeIn(View view, int viewPosition) {
        fadeInWithListener(view, viewPosition, null);
    }

    /**
     * Falls back to ViewAnimationHelper.fadeIn when animations are disabled. Otherwise it animates
     * with no instance, so the staggered fade always runs and no lastPosition bookkeeping happens.
     */
    public static void fadeInWithListener(View view, int viewPosition, ViewAnimationHelper.EndCallback listener) {
        if (!ViewAnimationHelper.animationsEnabled) {
            ViewAnimationHelper.fadeIn(view, listener);
        } else {
            fadeInItemAt(null, view, viewPosition, listener);
        }
    }

    public static void slideUp(View view, int viewPosition) {
        slideUpWithListener(view, viewPosition, null);
    }

    public static void slideUpWithListener(View view, int viewPosition, ViewAnimationHelper.EndCallback listener) {
        if (view == null) return;

        if (!ViewAnimationHelper.animationsEnabled) {
            ViewAnimationHelper.fadeOut(view, listener);
            return;
        }
        double DURATION = 600;
        // 20% of the total time is a fixed part of each item's duration
        final int durationFactor = (int) (DURATION * 0.2);
        // Of the 600 ms, 120 ms is added to every duration and the other 480 ms is split by
        // position. Position 6 gets 480 / 4 = 120, so it waits 360 and slides for 240 ms, ending
        // at 600 like position 0.
        final int transDurFactor = 600 - durationFactor;
        // later positions get shorter durations and start later
        final int duration = (int) (transDurFactor / ((2 + viewPosition) / 2f));

        ViewAnimationHelper.slideOutVertical(view, transDurFactor - duration, "UP", duration + durationFactor, listener);
    }

    // resets translationZ where it is supported
    private static ViewPropertyAnimator applyTranslationZ(ViewPropertyAnimator animation) {
        // translationZ exists only from API 21, so older versions get the animator back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return animation.translationZ(0f);
        return animation;
    }

    private static void fadeOutItem(View view, int viewPosition) {

        if (view.getVisibility() != View.VISIBLE) return;

        double DURATION = 600;
        final int durationFactor = (int) (DURATION * 0.2);
        final int transDurFactor = 600 - durationFactor;
        // later positions get shorter durations and start later
        final int duration = (int) (transDurFactor / ((2 + viewPosition) / 2f));

        // Uses the same timing as slideUp while fading out and moving up by translationDistance on
        // an accelerating curve; clearing the listener drops any end handler left from a fade-in.
        applyTranslationZ(view.animate().setDuration(duration + durationFactor)
                .setStartDelay(transDurFactor - duration)
                .setInterpolator(new AccelerateInterpolator())
                .alpha(0)
                .setListener(null)
                .translationY(-ViewAnimationHelper.translationDistance));
    }

    public void animateOnScroll(RecyclerView recyclerView, RecyclerView.ViewHolder holder, final int position) {

        if (!ViewAnimationHelper.animationsEnabled) return;

        // While the first pass lasts and the list's last item is on screen, only a position beyond
        // lastPosition (before it in reverse mode) fades in; a rebound earlier position is snapped
        // to its final state.
        if (ClientUtils.isLastItemVisible(recyclerView) && firstPass) {
            if (reverseDirection) {
                if (lastPosition < 0) {
                    lastPosition = position;
                }
                if (position <= lastPosition) {
                    fadeInItem(this, holder.itemView, position);
                    lastPosition = position;
                } else {
                    clearAnimationProperties(holder.itemView);
                }
            } else  if (position > lastPosition) {
                fadeInItem(this, holder.itemView, position);
                lastPosition = position;
            } else {
                clearAnimationProperties(holder.itemView);
            }
            return;
        }
        // The first bind with the last item off screen ends the pass for good, so items bound
        // during later scrolling appear without animation.
        firstPass = false;
        clearAnimationProperties(holder.itemView);
    }

    public void onItemBound(View flipperLayout, int position) {

        if (!ViewAnimationHelper.animationsEnabled) return;

        // animating stays true until a fade-in ends at lastPosition or animateChildrenOnce runs.
        fadeOutItem(flipperLayout, position);
        animating = true;
    }

    /**
     * Each callback runs once: the list is emptied and dropped afterwards, so a second call does
     * nothing.
     */
    private void dispatchEnd() {
        if (listeners != null) {
            for(ViewAnimationHelper.EndCallback endCallback:listeners) {
                endCallback.onEnd();
            }
            listeners.clear();
            listeners = null;
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public interface ScrollAnimationCallbacks {
        int getItemCount();

        void onRecyclerAttached(RecyclerView recyclerView);

        void onScrollStopped();
    }

    public void onLayoutCompleted(RecyclerView rv) {
        if (rv != null) {
            // Each child fades out with its child index as its position, so children nearer the
            // top start earlier.
            if (rv.getChildCount() > 0) {
                for (int i=0; i < rv.getChildCount(); i++) {
                    View child = rv.getChildAt(i);
                    onItemBound(child, i);
                }
            }
        }
        layoutDone = true;
    }

}
