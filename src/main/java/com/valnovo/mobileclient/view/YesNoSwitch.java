/*
 * Draws a two-position switch as a rounded bar with a white knob sliding along it. The bar's fill
 * blends from pastel red to green as thumbPosition runs from 0 to 1, with chevron strokes drawn on
 * the bar and on the knob. setChecked stores the state and calls its own listener. It then slides
 * the knob over 300 ms, or jumps it when the view is not attached and shown. Size is derived from
 * thumbCount knob slots of thumbSize separated by gaps, plus padding.
 */
package com.valnovo.mobileclient.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;

public class YesNoSwitch extends CompoundButton {

    /**
     * Fraction from 0 (unchecked) to 1 (checked). It sets the knob offset, both chevron shapes and
     * all colours.
     */
    protected float thumbPosition;

    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;

    protected float gap;
    protected float strokeWidth;
    protected float thumbSize;

    private float cornerRadius;
    /**
     * The running animation, compared by identity when an animation ends so that a replaced
     * animation does not set the final position.
     */
    ThumBAnimation thumbAnimation;

    protected ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    Paint onColorPaint = new Paint();
    Paint knobPaint  = new Paint();
    Paint strokePaint = new Paint();

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept in this class rather than passed to CompoundButton. setChecked calls it on every
        // call, with a null button argument.
        checkedChangeListener = listener;
    }
    protected OnCheckedChangeListener checkedChangeListener;

    private RectF thumbBounds = new RectF();
    private RectF knobBounds = new RectF();

    /**
     * Null until the first setChecked call, and null maps to position 0 like false.
     */
    protected Boolean checked = null;
    private boolean animateChanges = true;

    protected boolean drawAnimated = false;

    /// Helps to calculate dimensions.
    /// Elements count
    protected int thumbCount = 2;

    public YesNoSwitch(Context context) {
        super(context);
        // With no attribute set, the paddings fall back to the card padding dimensions.
        readAttributes(context, null);
    }

    protected void readAttributes(Context context, AttributeSet set) {
        // Styleable indices 0 to 3 hold left, top, right and bottom padding. The TypedArray is
        // recycled in finally, even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(set, IdRes.DutySurfaceViewStyleable.YesNoButton, 0, 0);
        try {
            paddingLeft = (int) a.getDimension(0, (int) getResources().getDimension(R.dimen.card_horizontal_padding));
            paddingTop = (int) a.getDimension(1, (int) getResources().getDimension(R.dimen.card_vertical_padding));
            paddingRight = (int) a.getDimension(2, (int) getResources().getDimension(R.dimen.card_horizontal_padding));
            paddingBottom = (int) a.getDimension(3, (int) getResources().getDimension(R.dimen.card_vertical_padding));
        }
        finally {
            a.recycle();
        }

        // Fixed sizes in dp are converted to pixels once here.
        cornerRadius = ClientUtils.dpToPx(getContext(), 4);
        gap = ClientUtils.dpToPx(getContext(), 2);
        thumbSize = ClientUtils.dpToPx(getContext(), 24);
        strokeWidth = ClientUtils.dpToPx(getContext(), 3);

        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(context.getResources().getColor(R.color.white));
        knobPaint.setAntiAlias(true);

        onColorPaint.setStyle(Paint.Style.FILL);
        onColorPaint.setColor(context.getResources().getColor(R.color.fw_green));
        onColorPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(context.getResources().getColor(R.color.fw_grey_500));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Mirrored into the fields so that measuring and drawing use the same padding as the view.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        super.setPadding(left, top, right, bottom);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the defaults (24 dp knobs, 2 dp gaps, two slots), the width is 48 + 6 = 54 dp plus
        // padding and the height is 4 + 24 = 28 dp plus padding. EXACTLY takes the given size,
        // AT_MOST clamps to it, and UNSPECIFIED keeps the desired size.
        float desiredWidth = thumbSize * thumbCount + gap * (thumbCount + 1) + paddingRight + paddingLeft;
        float desiredHeight = gap * 2 + thumbSize + paddingBottom + paddingTop;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(widthMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthSize;
        }
        else if(widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthSize);
        }

        if(heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightSize;
        }
        else if(heightMode == MeasureSpec.AT_MOST) {
                desiredHeight = Math.min(desiredHeight, heightSize);
        }

        setMeasuredDimension((int)desiredWidth, (int)desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int measuredWidth = getWidth() - paddingRight - paddingLeft;
        int measuredHeight = getHeight() - paddingBottom - paddingTop;
        // The bar fills the whole area inside the padding.
        thumbBounds.set(paddingLeft, paddingTop, paddingLeft + measuredWidth, paddingTop + measuredHeight);
        onColorPaint.setColor(getThumbColor());
        canvas.drawRoundRect(thumbBounds, cornerRadius, cornerRadius, onColorPaint);

        // The fixed chevrons use the bar colour moved 30% toward black.
        strokePaint.setColor(getDarkerThumbColor());
        // One fixed chevron is drawn at each slot position i / (thumbCount - 1), which gives 0 and
        // 1 for two slots.
        for(int i = 0; i < thumbCount; ++i) {
            drawChevron(canvas, strokePaint, i / (float)(thumbCount-1), true);
        }
        // The knob offset grows with thumbPosition. With 2 dp gaps and 24 dp knobs at position
        // 0.5, the offset is 2 + 26 × 0.5 = 15 dp.
        float knobSwing = gap + (gap + thumbSize) * (thumbCount - 1) * thumbPosition;
        knobBounds.set(paddingLeft + knobSwing, paddingTop + gap, paddingLeft + knobSwing + thumbSize, paddingTop + measuredHeight - gap);
        canvas.drawRoundRect(knobBounds, cornerRadius, cornerRadius, knobPaint);

        strokePaint.setColor(getThumbColor());
        // The knob's own chevron is drawn in the bar colour so that it contrasts with the white
        // knob.
        drawChevron(canvas, strokePaint, thumbPosition, drawAnimated);

        super.onDraw(canvas);
    }

    /**
     * Four strokes start from a shared vertex centred on the slot for the given position, with
     * chevronShift equal to 0.15 × thumbSize. At position 0, all four arms have length
     * chevronShift and form a cross. At position 1, the lower arms shrink to zero, the up-right
     * arm doubles, and the vertex moves left by half a shift and down by one shift, forming a
     * check mark.
     */
    protected void drawChevron(Canvas canvas, Paint paint, float thumbPosition, boolean mirror) {
        float chevronRange = 0.15f;
        float chevronShift = chevronRange * thumbSize;

        float center = paddingLeft + gap + (gap + thumbSize) * (thumbCount-1) * thumbPosition + thumbSize / 2f;
        center -= chevronShift * thumbPosition / 2;
        float y = paddingTop + gap + thumbSize / 2f + chevronShift * thumbPosition;

        float from = (1 - thumbPosition) * chevronShift;
        float to = (1 + thumbPosition) * chevronShift;

        canvas.drawLine(center, y, center - chevronShift, y - chevronShift, paint);
        canvas.drawLine(center, y, center + to, y - to, paint);
        canvas.drawLine(center, y, center - from, y + from, paint);
        canvas.drawLine(center, y, center + from, y + from, paint);
    }

    protected int getThumbColor() {
        int startColor = getResources().getColor(R.color.fw_red_pastel);
        int endColor = getResources().getColor(R.color.fw_green);
        // Blends ARGB channels linearly by thumbPosition, so position 0 gives pastel red and 1
        // gives green.
        return (int)colorEvaluator.evaluate(thumbPosition, startColor, endColor);
    }

    protected int getDarkerThumbColor() {
        int black = getResources().getColor(R.color.black);
        int color  = getThumbColor();
        return (int)colorEvaluator.evaluate(0.3f, color, black);
    }

    protected void setThumbPosition(float position) {
        thumbPosition = position;
        // Invalidates on every call, so each animation frame redraws.
        invalidate();
    }

    protected void setThumbPosition(Boolean value) {
        setThumbPosition(booleanToPosition(value));
    }

    private void animateToChecked(boolean checked) {
        // Any running animation is cancelled first.
        if (thumbAnimation != null) {
            cancelAnimation();
        }

        // When animations are globally off, the knob jumps straight to the target position.
        if (!ViewAnimationHelper.animationsEnabled) {
            setThumbPosition(this.checked);
            return;
        }

        // Starts from the current position, so reversing mid-slide continues from where the knob
        // is. For example, a knob at 0.4 heading to 1 that is set to false animates from 0.4 back
        // to 0.
        thumbAnimation = new ThumBAnimation(thumbPosition, booleanToPosition(this.checked));
        thumbAnimation.setDuration(300);
        thumbAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the latest animation may set the final position and clear the field.
                if (thumbAnimation == animation) {
                    setThumbPosition(checked);
                    thumbAnimation = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        startAnimation(thumbAnimation);
    }

    private void cancelAnimation() {
        if (thumbAnimation != null) {
            clearAnimation();
            thumbAnimation = null;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        this.checked = checked;
        if (checkedChangeListener != null){
            Log.v(this.getClass().getName(), "Invoking interactionListener");
            checkedChangeListener.onCheckedChanged(null, checked);
        }

        // Animates only when the view is attached to a window and shown. Otherwise it cancels any
        // animation and snaps to the new state.
        if (getWindowToken() != null && isShown()) {
            animateToChecked(this.checked);
        }
        else {
            cancelAnimation();
            setThumbPosition(this.checked);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Snaps the knob to the stored state, dropping any animation still pending.
        cancelAnimation();
        setThumbPosition(this.checked);
    }

    protected float booleanToPosition(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1.0f: 0.0f;
    }

    /**
     * Moves thumbPosition linearly from start to end as interpolatedTime goes from 0 to 1, with
     * each step redrawing through setThumbPosition.
     */
    private class ThumBAnimation extends Animation {
        final float startPosition;
        final float endPosition;

        /// Precompute delta
        final float delta;

        ThumBAnimation(float start, float end) {
            startPosition = start;
            endPosition = end;
            delta = end - start;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            setThumbPosition(startPosition + delta * interpolatedTime);
        }
    }
}
