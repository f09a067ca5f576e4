/*
 * Paints its own background in dispatchDraw: a full fill of backgroundColor, then an optional 4 dp
 * strip of stripColor along the left edge, then an optional 1 dp divider along the bottom, and
 * only then the children. Colours start from theme attributes and may be overridden by styled
 * attributes. Every colour setter, whether by value, resource or theme attribute, stores the
 * colour and requests layout and a redraw. Init clears the normal background drawable and, on
 * Lollipop and later, sets a rectangular outline the size of the view. setOnClickListener wraps
 * the listener to drop clicks within 300 ms of the last handled one.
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
import android.widget.LinearLayout;

import com.brisazo.fieldwarrior.R;
import com.brisazo.resources.IdRes;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

public class LinearLayoutWithStrip extends LinearLayout implements BackgroundStyleable {

	private static final String logTag = LinearLayoutWithStrip.class.getName();

	/**
	 * Static, so shared by all instances and rewritten at each construction.
	 */
	private static int stripWidth;
	private static int dividerHeight;

	private View.OnClickListener clickListener;
	/**
	 * The bottom divider is drawn only when this is true and dividerColor is non-zero.
	 */
	private boolean showDivider = false;

	private int backgroundColor;
	private int dividerColor;
	/**
	 * Zero means no strip is drawn.
	 */
	private int stripColor;
	private Paint paint = new Paint();
	private Rect rect = new Rect();

	public LinearLayoutWithStrip(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public LinearLayoutWithStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public LinearLayoutWithStrip(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		backgroundColor = ThemeResources.getThemeColor(context, R.attr.background_color);
		dividerColor = ThemeResources.getThemeColor(context, R.attr.divider);

		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.LinearLayoutWithStrip);

			int indexCount = typedArray.getIndexCount();
			// Only attributes set in XML are visited, and the switch treats styleable indices as
			// keys.
			for (int i = 0; i < indexCount; i++) {
				int attr = typedArray.getIndex(i);
				switch (attr) {
					case 0:
						try {
							// If reading fails, backgroundColor keeps the theme value.
							backgroundColor = typedArray.getColor(attr, backgroundColor);
						} catch (Exception ex) {
							//background color can be as drawable
						}
						break;
					case 1:
						backgroundColor = typedArray.getColor(attr, backgroundColor);
						break;
					case 2:
						dividerColor = typedArray.getColor(attr, dividerColor);
						break;
					case 3:
						// A missing attribute gives 0, which means no strip.
						stripColor = typedArray.getColor(attr, 0);
						break;
					case 4:
						showDivider = typedArray.getBoolean(attr, showDivider);
						break;
					default:
						Log.d(logTag, "Unknown attribute for : " + attr);
				}
			}

			typedArray.recycle();
		}

		stripWidth = ClientUtils.dpToPx(context, 4);
		dividerHeight = ClientUtils.dpToPx(context, 1);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		// Anti-aliasing is off because only axis-aligned rectangles are filled.
		paint.setAntiAlias(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					// The outline covers the whole view, matching the painted fill.
					outline.setRect(0, 0, view.getWidth(), view.getHeight());
				}
			});
		}

		// With no background drawable, the fill in dispatchDraw is the only background.
		setBackground(null);
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;

		// These setters call requestLayout and invalidate to trigger a redraw.
		requestLayout();
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;

		requestLayout();
		invalidate();
	}

	public void setStripColor(int stripColor) {
		this.stripColor = stripColor;

		requestLayout();
		invalidate();
	}

	@Override
	public void setBackgroundResource(int backgroundColor) {
		// The argument is a colour resource id, not a colour value.
		this.backgroundColor = getContext().getResources().getColor(backgroundColor);

		requestLayout();
		invalidate();
	}

	public void setDividerResource(int dividerColor) {
		this.dividerColor = getContext().getResources().getColor(dividerColor);

		requestLayout();
		invalidate();
	}

	@Override
	public void setStripResource(int stripColor) {
		this.stripColor = getContext().getResources().getColor(stripColor);

		requestLayout();
		invalidate();
	}

	@Override
	public void setBackgroundAttribute(int backgroundColor) {
		this.backgroundColor = ThemeResources.getThemeColor(getContext(), backgroundColor);

		requestLayout();
		invalidate();
	}

	public void setDividerAttribute(int dividerColor) {
		this.dividerColor = ThemeResources.getThemeColor(getContext(), dividerColor);

		requestLayout();
		invalidate();
	}

	public void setStripAttribute(int stripColor) {
		this.stripColor = ThemeResources.getThemeColor(getContext(), stripColor);

		requestLayout();
		invalidate();
	}

	@Override
	public void setStriped(boolean showDivider) {
		// Despite its name, this toggles the bottom divider, not the strip.
		this.showDivider = showDivider;

		requestLayout();
		invalidate();
	}

	@Override
	public void clear() {
		// Redraws only when a strip was showing; setting it to 0 hides the strip.
		if (this.stripColor != 0) {
			this.stripColor = 0;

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

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int h = canvas.getHeight();
		int w = canvas.getWidth();

		paint.setColor(backgroundColor);
		rect.set(0, 0, w, h);
		canvas.drawRect(rect, paint);

		if (stripColor != 0) {
			paint.setColor(stripColor);
			// At density 2 the strip is the 8 px wide rectangle (0, 0, 8, h) at the left edge,
			// drawn over the background.
			rect.set(0, 0, stripWidth, h);
			canvas.drawRect(rect, paint);
		}

		if (dividerColor != 0 && showDivider) {
			paint.setColor(dividerColor);
			// At density 2 the divider is the rectangle (0, h - 2, w, h), drawn over both
			// background and strip.
			rect.set(0, h - dividerHeight, w, h);
			canvas.drawRect(rect, paint);
		}

		// The children draw last, over the painted background.
		super.dispatchDraw(canvas);
	}

	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// The wrapper reads this field at click time, so it calls the latest listener.
		clickListener = listener;

		super.setOnClickListener(new OnClickListener() {
			// Each setOnClickListener call creates a new wrapper with its timer reset.
			long lastClickTime;

			@Override
			public void onClick(View v) {
				// Ignores repeated clicks within 300 ms
				if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime > 300) {
					// A null listener passed earlier is skipped.
					if (clickListener != null) {
						clickListener.onClick(v);
					}

					// Updated only for handled clicks: after one at t=1000, a click at 1200 is
					// dropped (200 ≤ 300) and one at 1301 is handled.
					lastClickTime = System.currentTimeMillis();
				}
			}
		});
	}
}
