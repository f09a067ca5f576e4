/*
 * Draws a LinearLayout whose canvas clip is grown outward on every side before normal drawing, so
 * content can paint beyond the usual clip.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * Widens the canvas clip by a fixed inset on API 21 to 27.
 */
public class ShadowClipLayout extends LinearLayout {
    /**
     * Static, so all instances share one value, which each constructor rewrites from its own
     * context.
     */
    private static int clipInset;

    /**
     * Reused on every draw to avoid allocating a Rect each frame.
     */
    Rect clipBounds = new Rect();

    public ShadowClipLayout(Context context) {
        super(context);
        initInset(context, null);
    }

    public ShadowClipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInset(context, attrs);
    }

    public ShadowClipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInset(context, attrs);
    }

    private void initInset(Context context, AttributeSet attrs) {
        clipInset = ClientUtils.dpToPx(context, 16);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A negative inset grows the rectangle: a 300 by 200 clip at 0,0 with clipInset 32 becomes
        // -32,-32 to 332,232. REPLACE then sets that rectangle as the clip, ignoring the previous
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < 28) {
            canvas.getClipBounds(clipBounds);
            clipBounds.inset(-clipInset, -clipInset);
            canvas.clipRect(clipBounds, Region.Op.REPLACE);
        }

        super.onDraw(canvas);
    }
}
