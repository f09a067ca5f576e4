/*
 * Static helpers that show, hide, resize and re-elevate Android views. Fades, slides and
 * scale/rotate effects run on the view's ViewPropertyAnimator, while height and width changes use
 * custom Animation subclasses that rewrite LayoutParams each frame and request a new layout.
 * Several methods read the shared static flag animationsEnabled and, when it is false, apply the
 * end state at once and fire their callback straight away. Completion is reported through
 * EndCallback, and EndCallbackListener adapts Animator end events to it. animateHeight and
 * slideHeight hand work to each other depending on whether the view grows or shrinks, and
 * animateHeight can defer itself until a layout pass supplies a measured height.
 */
package com.valnovo.mobileclient.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Helper methods to animate the show/hide of views
 */
public abstract class ViewAnimationHelper
{
    /**
     * Pixel distance slideOutVertical moves a view; as a static int it is 0 until assigned, and at
     * 0 the slide only fades.
     */
    public static int translationDistance;

    /** When false, changes are applied immediately without animating */
    public static boolean animationsEnabled = true;

    /**
     * Set the elevation of a View (only in Android >= 5.0)
     */
    public static void setElevation(final View view, int elevation) {
        // A null view is ignored and no callback exists here to notify.
        if (view == null)
            return;
        // translationZ exists only from API 21, so on older versions the view is left untouched.
        if (Build.VERSION.SDK_INT >= 21) {
            // When animations are on, the Z translation moves over 300 ms; otherwise it is set at
            // once.
            if (ViewAnimationHelper.animationsEnabled) {
                view.animate()
                        .setDuration(300)
                        .translationZ(elevation);
            } else {
                view.setTranslationZ(elevation);
            }
        }
    }

    /**
     * Same slide with no completion callback.
     */
    public static void slideOutVertical(final View view, int startDelay, String animateTitle, int duration) {
        slideOutVertical(view, startDelay, animateTitle, duration, null);
    }

    /**
     * Slides the view by translationDistance while fading alpha to 0. Only the exact string "DOWN"
     * moves it down (positive Y); any other value moves it up. animateTitle must not be null,
     * because equals is called on it.
     */
    public static void slideOutVertical(final View view, int startDelay, String animateTitle, int duration, final EndCallback endCallback) {
        if (view == null) return;

        // Any running legacy Animation is stopped, and alpha is forced to 1, so the fade always
        // starts fully opaque even if an earlier fade stopped partway.
        view.clearAnimation();
        view.setAlpha(1);
        if (animateTitle.equals("DOWN"))
        {
            // translationYBy is relative, so repeated slides accumulate offsets instead of
            // returning to a fixed position.
            view.animate()
                    .setDuration(duration)
                    .setStartDelay(startDelay) // Small delay before animating (for sequential animations)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new EndCallbackListener(endCallback))
                    .translationYBy(translationDistance)
                    .alpha(0);
        } else {
            view.animate()
                    .setDuration(duration)
                    .setStartDelay(startDelay) // Small delay before animating (for sequential animations)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new EndCallbackListener(endCallback))
                    .translationYBy(-translationDistance)
                    .alpha(0);
        }
    }

    /**
     * Fade in at once with no callback.
     */
    public static void fadeIn(View view) {
        fadeIn(view, 0, null);
    }

    /**
     * Fade in at once, then notify callback.
     */
    public static void fadeIn(final View view, final EndCallback callback) {
        fadeIn(view, 0, callback);
    }

    /**
     * Makes the view VISIBLE and animates alpha to 1 over 300 ms after startDelay. Alpha is not
     * reset to 0 first, so an already opaque view simply appears, and the callback still fires
     * when the animation ends.
     */
    public static void fadeIn(final View view, int startDelay, final EndCallback callback) {
        // Without animations the delay is still honoured, so callers chaining on the callback keep
        // the same ordering. new Handler() binds to the calling thread's Looper.
        if (!ViewAnimationHelper.animationsEnabled) {
            if (startDelay > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view is checked inside the Runnable; the callback fires even when
                        // the view is null.
                        if (view != null){
                            view.setAlpha(1);
                            view.setVisibility(View.VISIBLE);
                        }
                        if (callback != null)
                            callback.onEnd();
                    }
                }, startDelay);
            } else {
                if (view != null){
                    view.setAlpha(1);
                    view.setVisibility(View.VISIBLE);
                }
                if (callback != null)
                    callback.onEnd();
            }
            return;
        }

        // With a null view the callback fires immediately, so chained steps still continue.
        if (view == null) {
            if (callback != null)
                    callback.onEnd();
            return;
        }
        view.clearAnimation();
        // Visibility is set before animating, because an alpha animation on a GONE view would show
        // nothing.
        view.setVisibility(View.VISIBLE);
        // setListener replaces any listener left on this view's animator, so only this fade's
        // callback is notified.
        view.animate()
            .setStartDelay(startDelay)
            .setDuration(300)
            .alpha(1)
            .setListener(new EndCallbackListener(callback));
    }

    /**
     * Fades out without setting GONE afterwards.
     */
    public static void fadeOut(View view, EndCallback callback) {
        fadeOut(view, false, callback);
    }

    /**
     * Fades out with no callback.
     */
    public static void fadeOut(View view, boolean hide) {
        fadeOut(view, hide, null);
    }

    public static void fadeOut(final View view, final boolean hide, final EndCallback callback) {
        // A null or GONE view counts as already hidden: the callback fires immediately and alpha
        // is left unchanged.
        if (view == null || view.getVisibility() == View.GONE) {
            if (callback != null)
                callback.onEnd();
            return;
        }

        // Immediate path: alpha 0, optionally GONE, then the callback, all synchronously.
        if (!ViewAnimationHelper.animationsEnabled) {
            view.setAlpha(0);
            if (hide)
                view.setVisibility(View.GONE);

            if (callback != null)
                callback.onEnd();
            return;
        }

        view.clearAnimation();
        // The listener stays null when there is nothing to do at the end. Passing null to
        // setListener also drops a listener left by an earlier animation on the same animator.
        EndCallbackListener listener = null;
        if (hide || callback != null)
            listener = new EndCallbackListener() {
                @Override
                public void onEnded() {
                    if (hide)
                        view.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onEnd();
                }
            };
        // animate() returns the same animator for a view, so the start delay is reset to 0 to
        // discard one left by an earlier fadeIn.
        view.animate()
            .setDuration(300)
            .alpha(0)
            .setListener(listener)
            .setStartDelay(0);
    }

    /** Animate the height; optionally leave the LayoutParams height at wrap_content */
    public static void animateHeight(View view, int currentHeight, int targetHeight, boolean wrap_content) {
        // No callback and no forced animation; duration 0 means it is computed from the height
        // change.
        animateHeight(view, currentHeight, targetHeight, null, false, wrap_content, 0);
    }

    /**
     * Leaves LayoutParams height at WRAP_CONTENT when finished.
     */
    public static void animateHeight(View view, int currentHeight, int targetHeight, EndCallback callback) {
        animateHeight(view, currentHeight, targetHeight, callback, false, true, 0);
    }

    /**
     * No alpha fade during the resize.
     */
    public static void animateHeight(View view, int currentHeight, int targetHeight, EndCallback callback, boolean forceAnimate, boolean wrap_content, int duration) {
        animateHeight(view, currentHeight, targetHeight, callback, forceAnimate, wrap_content, duration, false);
    }

    /**
     * Grows the view from currentHeight to targetHeight by writing LayoutParams.height on every
     * frame. Shrinking is passed to slideHeight, and unknown targets wait for layout. The view
     * must have LayoutParams and a View parent.
     */
    public static void animateHeight(final View view, final int currentHeight, final int targetHeight, final EndCallback callback, final boolean forceAnimate, final boolean wrap_content, final int duration, final boolean fadein) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The method waits when the target is 0 (unknown), or when the heights are equal and not
        // forced. The deferred call passes forceAnimate true, so an equal measured height does not
        // wait again. Example: current 0, target 0, layout measures 240, then the view animates 0
        // to 240. That deferred call uses the 7-argument overload, so fadein becomes false.
        boolean needToWaitUntilDrawn = targetHeight == 0 || (currentHeight == targetHeight && !forceAnimate);
        if (needToWaitUntilDrawn) // Target height unknown yet: measure it once the view has been laid out
        {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so it runs for one layout pass only; otherwise
                    // every later layout would restart the animation.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int newTargetHeight = view.getMeasuredHeight();
                    ViewAnimationHelper.animateHeight(view, currentHeight, newTargetHeight, callback, true, wrap_content, duration);
                }
            });
            return;
        }

        int heightDelta = 0;
        // Shrinking goes to the 4-argument slideHeight, which sets the view to GONE when it
        // reaches 0.
        if (currentHeight > targetHeight) {
            slideHeight(view, currentHeight, targetHeight, callback);
            return;
        } else if (currentHeight == targetHeight) {
            // Reached only when forced with equal heights: the final state is applied with no
            // animation.
            view.setVisibility(View.VISIBLE);
            if (wrap_content)
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                view.getLayoutParams().height = targetHeight;

            if (callback != null)
                callback.onEnd();
            return;
        }

        // Any running height Animation is cancelled so two per-frame writers do not fight over
        // LayoutParams.
        if (view.getAnimation() != null)
            view.getAnimation().cancel();
        view.clearAnimation();
        // A negative target falls back to the measured height as the amount to grow.
        if (targetHeight > 0)
            heightDelta = targetHeight - currentHeight;
        else
            heightDelta = view.getMeasuredHeight();

        // A negative current height is treated as 0.
        final int baseHeight = currentHeight <= 0 ? 0 : currentHeight;

        if (!ViewAnimationHelper.animationsEnabled) {
            if (wrap_content) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            } else {
                view.getLayoutParams().height = targetHeight;
                view.setVisibility(View.VISIBLE);
            }
            if (callback != null)
                callback.onEnd();

            // Writing LayoutParams fields directly does not trigger layout, so layout is requested
            // and the parent is invalidated to redraw.
            view.requestLayout();
            ((View)view.getParent()).invalidate();
            return;
        }

        // A zero starting height is raised to 1 pixel before the first frame.
        if (baseHeight <= 0) {
            view.getLayoutParams().height = 1;
        } else {
            view.getLayoutParams().height = baseHeight;
        }

        final int baseOffset = baseHeight;
        final int heightDelta2 = heightDelta;
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.setVisibility(View.VISIBLE);
                if (fadein)
                    view.setAlpha(interpolatedTime);

                // On the last frame the height settles to WRAP_CONTENT or the exact final height.
                // When a callback exists, the animation is then cancelled and detached from the
                // view.
                if (interpolatedTime == 1) {
                    if (wrap_content)
                        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        view.getLayoutParams().height = heightDelta2 + baseOffset;

                    if (callback != null) {
                        callback.onEnd();
                        view.getAnimation().cancel();
                        view.clearAnimation();
                    }

                } else {
                    // Linear interpolation. Example: base 100, delta 200, time 0.5 gives height
                    // 200.
                    view.getLayoutParams().height = (int) (heightDelta2 * interpolatedTime) + baseOffset;
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 3 ms per dp
        float density = view.getContext().getResources().getDisplayMetrics().density;
        // Example of the default duration: 300 px at density 2 is 150 dp, which gives 450 ms. The
        // dp value is truncated to an int before multiplying.
        if (duration <= 0) {
            a.setDuration((int) (heightDelta / density) * 3);
        } else {
            a.setDuration(duration);
        }

        view.startAnimation(a);
        ((View)view.getParent()).invalidate();
    }

    /**
     * Animates width from the current measured width (1 if GONE) to targetWidth over 300 ms. A
     * negative target is replaced by the measured wrap-content width. No callback is invoked.
     */
    public static void animateWidth(final View v, int targetWidth, final boolean wrap_content) {
        final int startWidth = v.getVisibility() != View.GONE ? v.getMeasuredWidth() : 1;

        if (targetWidth < 0) {
            v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //here v.getMeasuredWidth() returns the correct width
            targetWidth = v.getMeasuredWidth();
        }

        // The start width is applied before the view becomes VISIBLE, so the first visible frame
        // uses it.
        v.getLayoutParams().width = startWidth;
        v.setVisibility(View.VISIBLE);

        final int targetSize = targetWidth;
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame WRAP_CONTENT can replace the exact width. Example
                // mid-animation: start 1, target 201, time 0.5 gives 101.
                if (interpolatedTime == 1 && wrap_content)
                    v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    v.getLayoutParams().width = (int)(startWidth + (targetSize - startWidth) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        v.startAnimation(a);
    }

    /**
     * Sets the view to GONE when it collapses to 0.
     */
    public static void slideHeight(final View v, final int currentHeight, final int finalHeight, final EndCallback callback) {
        slideHeight(v, currentHeight, finalHeight, callback, true);
    }

    /**
     * Uses the default speed of 3 ms per dp.
     */
    public static void slideHeight(final View v, final int currentHeight, final int finalHeight, final EndCallback callback, boolean hide) {
        slideHeight(v, currentHeight, finalHeight, callback, hide, 3f, true);
    }

    /**
     * Duration 0 means it is computed from the height removed.
     */
    public static void slideHeight(final View v, final int currentHeight, final int finalHeight, final EndCallback callback, boolean hide, float speed, boolean wrap_content) {
        slideHeight(v, currentHeight, finalHeight, callback, hide, 3f, wrap_content, 0);
    }

    /**
     * Shrinks the view toward finalHeight by writing LayoutParams.height each frame, then sets the
     * final height, WRAP_CONTENT or (when hide is true and the end is 0) GONE.
     */
    public static void slideHeight(final View v, final int currentHeight, final int finalHeight, final EndCallback callback, final boolean hide, final float speedFactor, boolean wrap_content, int duration) {
        // initialHeight is the amount to remove. Example: current 300, final 100 gives 200 and
        // endHeight 100. A current height of 0 or less uses the measured height instead.
        final int initialHeight = currentHeight > 0 ? currentHeight - finalHeight : v.getMeasuredHeight();
        final int endHeight = finalHeight > 0 ? finalHeight : 0;

        // Growing is passed to animateHeight, which in turn passes shrinking back here, so each
        // method drives one direction.
        if (finalHeight > currentHeight) {
            ViewAnimationHelper.animateHeight(v, currentHeight, finalHeight, callback);
            return;
        }

        // Any running height Animation is cancelled so its frames stop writing LayoutParams.
        if (v.getAnimation() != null)
            v.getAnimation().cancel();
        v.clearAnimation();

        // Both heights zero: collapse immediately
        if (initialHeight == 0 && endHeight == 0) {
            // There is no return after this, so with animations on, a zero-length animation still
            // runs and fires the callback.
            v.getLayoutParams().height = 0;
            v.requestLayout();
            if (hide) {
                v.setVisibility(View.GONE);
            }
        }

        // Immediate path: applies the same final state as the animation's last frame.
        if (!animationsEnabled) {
            if (endHeight == 0) {
                if (hide)
                    v.setVisibility(View.GONE);
                else {
                    v.requestLayout();
                    v.getLayoutParams().height = 0;
                }
            } else {
                v.requestLayout();
                if (wrap_content) {
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    v.getLayoutParams().height = endHeight;
                }
            }

            if (callback != null) {
                callback.onEnd();
            }

            ((View)v.getParent()).invalidate();
            return;
        }

        final boolean wrapContent = wrap_content;
        final int startDelta = initialHeight;
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
                // The last frame applies the final state. When a callback exists, the animation is
                // cancelled and detached after notifying.
                if (interpolatedTime == 1) {
                    if (endHeight == 0) {
                        // Just make invisible
                        if (hide)
                            v.setVisibility(View.GONE);
                        else {
                            v.requestLayout();
                            v.getLayoutParams().height = 0;
                        }
                    } else {
                        v.requestLayout();
                        if (wrapContent) {
                            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            v.getLayoutParams().height = endHeight;
                        }
                    }

                    if (callback != null) {
                        callback.onEnd();
                        v.getAnimation().cancel();
                        v.clearAnimation();
                    }

                } else {
                    // Example: startDelta 200, endHeight 100, time 0.25 gives 150 + 100 = 250.
                    v.getLayoutParams().height = (int) (startDelta * (1 - interpolatedTime)) + endHeight;
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        float density = v.getContext().getResources().getDisplayMetrics().density;
        if (duration <= 0) {
            // Example: 200 px removed at density 2 with speed 3 gives 300 ms.
            animation.setDuration((int)(speedFactor * initialHeight / density));
        } else {
            animation.setDuration(duration);
        }
        v.startAnimation(animation);
        ((View)v.getParent()).invalidate();
    }

    /**
     * Shrinks width from the measured value to 0 over 300 ms, then sets the view to GONE and
     * notifies. The width stays at its last interpolated value, so showing the view again needs a
     * new width, as animateWidth sets.
     */
    public static void collapseWidth(final View v, final EndCallback callback) {
        // When disabled or already GONE, the view is hidden and the callback fires immediately.
        if (!ViewAnimationHelper.animationsEnabled || v.getVisibility() == View.GONE) {
            v.setVisibility(View.GONE);
            if (callback != null)
                callback.onEnd();
            return;
        }
        final int startWidth = v.getMeasuredWidth();
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onEnd();

                } else {
                    // Example: start 200, time 0.75 gives width 50.
                    v.getLayoutParams().width = (int) (startWidth * (1 - interpolatedTime));
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(300);
        v.startAnimation(animation);
    }

    /**
     * Collapse with no callback.
     */
    public static void collapseWidth(final View v) {
        collapseWidth(v, null);
    }

    /**
     * Shrinks and fades but leaves the view's visibility unchanged.
     */
    public static void shrinkAndFadeOut(View view) {
        shrinkAndFadeOut(view, false);
    }

    /**
     * Rotates 180 degrees, scales to 0.1 and fades to 0 over 300 ms. A null or GONE view is
     * ignored. A null listener also drops one left on the animator by an earlier animation.
     */
    public static void shrinkAndFadeOut(final View view, final boolean hide) {
        if (view == null)
            return;
        if (view.getVisibility() == View.GONE)
            return;

        view.clearAnimation();
        AnimatorListenerAdapter listener = null;
        if (hide)
        {
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            };
        }
        view.animate()
            .setDuration(300)
            .rotation(180f)
            .scaleX(0.1f)
            .scaleY(0.1f)
            .alpha(0)
            .setListener(listener);
    }

    /**
     * Reverses shrinkAndFadeOut back to rotation 0, scale 1 and alpha 1. setListener(null) keeps a
     * GONE listener from an earlier shrink from receiving this animation's events.
     */
    public static void expandAndFadeIn(View view) {
        if (view == null)
            return;
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        view.animate()
            .setDuration(300)
            .rotation(0f)
            .scaleX(1)
            .scaleY(1)
            .alpha(1)
            .setListener(null);
    }

    /**
     * Single notification that an animation or its immediate equivalent has finished.
     */
    public interface EndCallback {
        void onEnd();
    }

    /**
     * Runs the onEnded hook and then the callback when the Animator ends, which Animator also
     * reports after a cancel. The callback is cleared after firing, so this instance notifies it
     * at most once.
     */
    public static class EndCallbackListener implements Animator.AnimatorListener {
        private EndCallback callback;

        /**
         * Used by subclasses that override onEnded instead of passing a callback.
         */
        public EndCallbackListener(){
        }

        public EndCallbackListener(EndCallback callback){
            this.callback = callback;
        }

        public void onAnimationCancel(Animator animation) {}
        public void onAnimationRepeat(Animator animation) {}
        public void onAnimationStart(Animator animation) {}
        public void onAnimationEnd(Animator animation) {
            onEnded();
            if (callback != null) {
                callback.onEnd();
                callback = null;
            }
        }
        /**
         * Hook for subclasses; it runs before the callback.
         */
        public void onEnded() {}
    }
}
