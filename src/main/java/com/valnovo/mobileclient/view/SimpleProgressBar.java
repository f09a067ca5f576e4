/*
 * Draws a horizontal progress bar with no animation. A background rectangle is inset by its own
 * padding values and overlaid with a front-color fill proportional to progress, either as one
 * solid bar or as gap-separated segments. Colors, padding, initial progress and the segmented flag
 * come from styled attributes, with theme colors as defaults. setProgress clamps the value and
 * redraws.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * Simple View implementation to render a progress bar
 * No Animation, etc - Direct bar drawing
 *
 */

public class SimpleProgressBar extends View {
    /**
     * Fill fraction; setProgress keeps it within 0..1.
     */
    private float progress = 0.0f;

    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private int frontColor, backColor;
    /**
     * Insets read from attributes; onDraw uses these rather than the View's own padding.
     */
    protected int paddingTop, paddingLeft, paddingBottom, paddingRight;

    protected boolean segmented = false;
    /**
     * Preferred segment width and gap in pixels; onDraw uses the width only to count segments.
     */
    protected int segmentWidth, segmentGap;

    public SimpleProgressBar(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Attribute indices: 0 to 3 are left, top, right and bottom padding, 4 back color, 5 front
     * color, 6 segmented, 7 progress; both colors default to theme attributes.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                IdRes.DutySurfaceViewStyleable.SimpleProgressBar,
                0, 0);

        try {
            frontColor = a.getColor(5, ThemeResources.getThemeColor(context, R.attr.colorAccent));
            backColor = a.getColor(4, ThemeResources.getThemeColor(context, R.attr.fw_theme_700));
            progress = a.getFloat(7, 0);
            segmented = a.getBoolean(6, false);
            paddingBottom = (int) a.getDimension(3, 0);
            paddingTop = (int) a.getDimension(1, 0);
            paddingLeft = (int) a.getDimension(0, 0);
            paddingRight = (int) a.getDimension(2, 0);
        } finally {
            a.recycle();
        }

        segmentGap = ClientUtils.dpToPx(4);
        segmentWidth = ClientUtils.dpToPx(12);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
    }

    public void setProgress(float progressFill) {
        // E.g. 1.5 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(Math.min(progressFill,1), 0);
        // draw progress with current parameters to reach destination
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // rect is rebuilt on every draw because the fill code below moves its edges.
        rect.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        paint.setColor(backColor);
        canvas.drawRect(rect, paint);
        paint.setColor(frontColor);

        if (segmented) {
            // calculate segments count here
            int segments = Math.max(1, (rect.right - rect.left)/(segmentGap + segmentWidth));
            int renderSegments = (int)(segments * progress);
            int segmentWidth = ((rect.right - rect.left) - (segments - 1)*segmentGap) / segments;
            // Start advances by the gap plus the stretched width, and rect.left and right are
            // overwritten for each segment.
            for (int i = 0, start = rect.left; i < renderSegments; i++, start += this.segmentGap + segmentWidth) {
                rect.left = start;
                rect.right = rect.left + segmentWidth;
                canvas.drawRect(rect, paint);
            }
        } else {
            // E.g. a 200 px bar at 0.25 fills 50 px from the left.
            rect.right = rect.left + (int)((rect.right - rect.left) * progress);
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * The color setters do not invalidate; a new color shows at the next draw.
     */
    public void setColorFront(int frontColor) {
        this.frontColor = frontColor;
    }

    public void setColorBackground(int backColor) {
        this.backColor = backColor;
    }
}
