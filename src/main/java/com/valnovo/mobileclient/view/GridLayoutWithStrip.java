/*
 * Paints its own background in dispatchDraw and draws the children over it. The background is a
 * fill of the background color, a 4 dp strip of the strip color down the left edge, and a 1 dp
 * divider line along the bottom. Colors start from theme attributes, may be overridden by XML
 * attributes, and can be changed later by the setters, each of which stores the color and asks for
 * layout and redraw. Clicks are passed on through a wrapper that drops repeats closer than 300 ms.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

public class GridLayoutWithStrip extends GridLayout implements BackgroundStyleable {

    public GridLayoutWithStrip(@NonNull Context context) {
        super(context);
        readAttributes(context, null);
    }

    public GridLayoutWithStrip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public GridLayoutWithStrip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private static final String TAG = LinearLayoutWithStrip.class.getName();
    /**
     * Static, so it is shared by every instance; each construction recomputes it from that
     * instance's display density.
     */
    private static int stripWidth = 0;
    private static int dividerHeight = 0;

    private boolean showDivider = false;
    /**
     * A strip or divider color of 0 means that part is not drawn.
     */
    private int backgroundColor;
    private int stripColor;
    private int dividerColor;
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private View.OnClickListener clickListener;


    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Theme colors are only defaults; the XML attributes read below override them.
        backgroundColor = ThemeResources.getThemeColor(context, R.attr.background_color);
        dividerColor = ThemeResources.getThemeColor(context, R.attr.divider);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.GridLayoutWithStrip);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    // The strip color stays 0, so no strip is drawn, unless this attribute is set.
                    case 3:
                        stripColor = a.getColor(attr, 0);
                        break;
                    case 4:
                        showDivider = a.getBoolean(attr, showDivider);
                        break;
                    case 1:
                        backgroundColor = a.getColor(attr, backgroundColor);
                        break;
                    case 2:
                        dividerColor = a.getColor(attr, dividerColor);
                        break;
                    case 0:
                        // If the value cannot be read as a color, the exception is swallowed and
                        // the earlier background color stays.
                        try {
                            backgroundColor = a.getColor(attr, backgroundColor);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        Log.d(TAG, "Unknown attribute for : " + attr);
                }
            }
            a.recycle();
        }

        stripWidth = ClientUtils.dpToPx(context, 4);
        dividerHeight = ClientUtils.dpToPx(context, 1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        paint.setAntiAlias(false);
        if (Build.VERSION.SDK_INT >= 21) {


            // The outline is the full view rectangle, so on API 21 and later, shadows and outline
            // clipping follow the bounds even with a null background.
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRect(0, 0, view.getWidth(), view.getHeight());
                }
            };
            setOutlineProvider(viewOutlineProvider);
        }
        // Without a background drawable, only what dispatchDraw paints shows behind the children.
        setBackground(null);
    }

    /**
     * Unlike View's version, this does not call super, so no background drawable is installed.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The new colors are read in dispatchDraw; requestLayout alone does not redraw when the
        // bounds are unchanged, so the view is invalidated too.
        requestLayout();
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        requestLayout();
        invalidate();
    }

    public void setStripColor(int color) {
        stripColor = color;
        requestLayout();
        invalidate();
    }

    @Override
    public void setBackgroundResource(int backgroundResourceColor) {
        // Resources.getColor throws Resources.NotFoundException for an id that is not a color, so
        // this override accepts only color resource ids where the View method takes a drawable.
        backgroundColor = getContext().getResources().getColor(backgroundResourceColor);
        requestLayout();
        invalidate();

    }

    public void setDividerResource(int backgroundResourceColor) {
        dividerColor = getContext().getResources().getColor(backgroundResourceColor);
        requestLayout();
        invalidate();

    }

    @Override
    public void setStripResource(int backgroundResourceColor) {
        stripColor = getContext().getResources().getColor(backgroundResourceColor);
        requestLayout();
        invalidate();
    }


    @Override
    public void setBackgroundAttribute(int backgroundResourceColor) {
        // Resolves the attribute through the current theme, as readAttributes does for the
        // defaults.
        backgroundColor = ThemeResources.getThemeColor(getContext(), backgroundResourceColor);
        requestLayout();
        invalidate();

    }

    public void setDividerAttribute(int backgroundResourceColor) {
        dividerColor = ThemeResources.getThemeColor(getContext(), backgroundResourceColor);
        requestLayout();
        invalidate();

    }

    public void setStripAttribute(int backgroundResourceColor) {
        stripColor = ThemeResources.getThemeColor(getContext(), backgroundResourceColor);
        requestLayout();
        invalidate();
    }

    @Override
    public void setStriped(boolean striped) {
        // Toggles only the bottom divider; the strip is controlled by its color alone.
        showDivider = striped;
        requestLayout();
        invalidate();
    }

    @Override
    public void clear() {
        // Skips the redraw when no strip is set, and leaves background and divider colors
        // unchanged.
        if (stripColor != 0) {
            stripColor = 0;
            requestLayout();
            invalidate();
        }
    }

    @Override
    @Deprecated
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }


    /**
     * Painting happens here rather than in onDraw because a ViewGroup without a background
     * normally skips onDraw, while dispatchDraw runs whenever children are drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Sizes come from the canvas, not from getWidth and getHeight.
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        paint.setColor(backgroundColor);
        rect.set(0, 0, w, h);
        canvas.drawRect(rect, paint);
        if (stripColor != 0) {
            paint.setColor(stripColor);
            rect.set(0, 0, stripWidth, h);
            canvas.drawRect(rect, paint);
        }
        if (dividerColor != 0 && showDivider) {
            paint.setColor(dividerColor);
            // Example: at a density of 2 the divider is 2 px, so on a 100 px tall canvas it fills
            // y 98 to 100.
            rect.set(0, h - dividerHeight, w, h);
            canvas.drawRect(rect, paint);
        }

        // Children draw after the painted areas, so they appear on top.
        super.dispatchDraw(canvas);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The field is read at click time. A later call replaces the listener and installs a new
        // wrapper with a fresh timer, and passing null still installs a wrapper, which keeps the
        // view clickable but delivers nothing.
        clickListener = l;
        super.setOnClickListener(new OnClickListener() {
            long lastClickTime;

            @Override
            public void onClick(View v) {
                // ignore a click that follows the previous one within 300 ms
                if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime > 300) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                    // The time is updated only for delivered clicks: clicks at 0, 200 and 400 ms
                    // deliver the first and the third.
                    lastClickTime = System.currentTimeMillis();
                }

            }
        });
    }
}
