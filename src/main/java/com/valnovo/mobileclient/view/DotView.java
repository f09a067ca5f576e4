/*
 * Reads its colour and radius once, in the constructor, and keeps a checked flag that only
 * setChecked changes. setChecked asks for a redraw, and onDraw paints the filled dot at the view's
 * centre and, while checked, a ring in the theme's main text colour.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * Round colour or brush-size swatch of the photo editor: a dot of the colour given by
 * android:color and the radius given by android:radius, ringed while checked.
 */
public class DotView extends View {

    /**
     * Sorted by attribute id, as obtainStyledAttributes requires.
     */
    private static final int[] ATTRS = {android.R.attr.color, android.R.attr.radius};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorStored;
    private float radius;
    private boolean checked;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexes 0 and 1 below follow ATTRS order. A missing attribute falls back to gray and 8
        // dp, and the finally block recycles the array even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        try {
            colorStored = a.getColor(0, Color.GRAY);
            radius = a.getDimension(1, ClientUtils.dpToPx(context, 8));
        } finally {
            a.recycle();
        }
        // Made clickable here, so the view takes touches without the layout saying so.
        setClickable(true);
    }

    public int getColorStored() {
        return colorStored;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The shared paint may still be in stroke style from the last checked draw, so style and
        // colour are reset first.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorStored);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            float ring = ClientUtils.dpToPx(getContext(), 2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(ThemeResources.getThemeColor(getContext(), R.attr.main_text_color));
            // The 2 dp stroke is centred at radius plus 4 dp, so it spans radius plus 3 to 5 dp
            // and leaves a 3 dp gap. An 8 dp dot gets a ring from 11 to 13 dp.
            canvas.drawCircle(cx, cy, radius + 2 * ring, paint);
        }
    }
}
