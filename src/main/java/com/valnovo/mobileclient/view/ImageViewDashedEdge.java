/*
 * Shows an image with either a white dashed rounded border drawn inside four edge insets, or, with
 * the dashed edge turned off, the image clipped to a rounded rectangle around where the image
 * actually lands. Every constructor calls readAttributes, which reads the insets from styled
 * attributes, converts the stroke, dash and corner sizes from dp, builds the stroke paint and ends
 * in dashed mode. setDashedEdge decides how the insets are used: as a drawing inset only in dashed
 * mode, where view padding is zero, or as real view padding in clip mode. onMeasure caps the width
 * at 128 dp.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.brisazo.resources.IdRes;
import com.valnovo.mobileclient.utils.ClientUtils;

public class ImageViewDashedEdge extends AppCompatImageView {

    /**
     * Stroke paint for the dashed border; readAttributes replaces it with a freshly configured
     * Paint.
     */
    private Paint strokePaint = new Paint();
    /**
     * Reused on every draw so onDraw allocates nothing in dashed mode.
     */
    RectF edgeRect = new RectF();
    /**
     * The four inset fields are read from attributes in pixels; whether they become view padding
     * depends on dashedEdge.
     */
    protected int paddingBottom;
    protected int paddingTop;
    protected int paddingLeft;
    protected int paddingRight;
    private boolean dashedEdge = true;
    /**
     * These sizes are static, so all instances share them and each construction rewrites them from
     * the same dp values.
     */
    private static int strokeWidth;
    private static int dashLength;
    private static int cornerRadius;
    private Path path;
    private int defaultSize;
    private int maxSize;

    public ImageViewDashedEdge(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public ImageViewDashedEdge(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ImageViewDashedEdge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
	    // An AT_MOST spec lets the superclass choose any width up to maxSize. For example, at
	    // density 2 maxSize is 256 px, so an EXACTLY 400 spec becomes AT_MOST 256, while EXACTLY
	    // 200 passes through unchanged.
	    int limitSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
        // Limits the width to maxSize when the given spec exceeds it
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(widthMeasureSpec) > maxSize) {
	        widthSpec = limitSpec;
        }

        // The height spec is passed on untouched, so only the width is capped.
        super.onMeasure(widthSpec, heightMeasureSpec);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                IdRes.DutySurfaceViewStyleable.ImageViewDashedEdge,
                0, 0);

        try {
	        // Styleable indices are read as 0 left, 1 top, 2 right, 3 bottom; getDimension returns
	        // pixels and the int cast truncates.
	        paddingBottom = (int) typedArray.getDimension(3, 0);
	        paddingTop = (int) typedArray.getDimension(1, 0);
	        paddingLeft = (int) typedArray.getDimension(0, 0);
	        paddingRight = (int) typedArray.getDimension(2, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }

	    if (path == null) {
		    path = new Path();
	    }

	    strokeWidth = ClientUtils.dpToPx(context,2);
        dashLength = ClientUtils.dpToPx(context, 4);
	    cornerRadius = ClientUtils.dpToPx(context, 8);

	    defaultSize = ClientUtils.dpToPx(context, 128);
        maxSize = ClientUtils.dpToPx(context, 128);

	    strokePaint = new Paint();

        strokePaint.setAntiAlias(true);
	    strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);

	    strokePaint.setStrokeWidth(strokeWidth);
        // The dash is 1.5 times dashLength on and dashLength off; at density 2, 8 px gives 12 px
        // dashes with 8 px gaps.
        strokePaint.setPathEffect(new DashPathEffect(new float[] {dashLength * 1.5f, dashLength}, 0));

	    // Starting in dashed mode sets view padding to zero, so the insets act only as the border
	    // inset.
	    setDashedEdge(true);
    }

	private Path clipPath = new Path();

	@Override
    protected void onDraw(Canvas canvas) {
        if (dashedEdge) {
	        int w = getWidth();
            int h = getHeight();

            // In dashed mode view padding is zero, so the insets are applied here by hand to the
            // full view size.
            edgeRect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);
            // Strokes are centred on the path, so insetting by half the stroke keeps the whole
            // line visible; integer division turns a 3 px stroke into a 1 px inset.
            edgeRect.inset(strokeWidth / 2, strokeWidth / 2);

	        // The border is drawn before super.onDraw, so the image paints over it where they
	        // overlap.
	        canvas.drawRoundRect(edgeRect, cornerRadius, cornerRadius, strokePaint);
        } else {
        	RectF drawableBounds = getDrawableBounds(this);
        	// The mapped bounds are in content coordinates, so they are shifted by the padding
        	// that clip mode applies to the view.
        	drawableBounds.offset(paddingLeft, paddingTop);

	        clipPath.reset();
	        clipPath.addRoundRect(drawableBounds, cornerRadius, cornerRadius, Path.Direction.CW);
	        clipPath.close(); // Given shape is already convex.

	        // The clip governs the super.onDraw call below; with no drawable the rectangle is
	        // empty and the image draws nothing.
	        canvas.clipPath(clipPath);
        }

        super.onDraw(canvas);
    }

	public void setDashedEdge(boolean dashedEdge) {
		this.dashedEdge = dashedEdge;

		if (this.dashedEdge) {
			setPadding(0, 0, 0, 0);
		} else {
			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	private RectF getDrawableBounds(ImageView imageView) {
		RectF drawableBounds = new RectF();
		Drawable d = imageView.getDrawable();
		if (d != null) {
			// mapRect writes the drawable bounds, transformed by the image matrix, into
			// drawableBounds; with no drawable the result stays an empty rectangle at the origin.
			imageView.getImageMatrix().mapRect(drawableBounds, new RectF(d.getBounds()));
		}
		return drawableBounds;
	}
}
