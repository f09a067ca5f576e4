/*
 * A drawing surface for capturing a signature. While drawing is allowed, finger strokes build a
 * live path in view coordinates; on release that path is shifted by the bitmap's offset and
 * painted into a backing bitmap through its own canvas. resetBitmap runs on every size change and
 * allocates that bitmap, either for the full view or as an aspect-ratio rectangle centred in it,
 * then redraws earlier content from a saved image path or the previous bitmap. onDraw paints the
 * bitmap at bounds, then the live path, then a circular cursor. A gesture listener flags
 * double-taps for clearing, and getBitmap returns the drawing cache, cropped to bounds, only after
 * a change.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

public class SignatureView extends View {
    private static final String TAG = "com.valnovo.mobileclient.view.SignatureView";

    private int brushColor = Color.BLACK;

    /**
     * Backing store for finished strokes; resetBitmap replaces it and onDraw paints it at bounds.
     */
    private transient Bitmap bitmap;
    private transient Context context;

    public void setMBitmap(Bitmap mBitmap) {
        this.bitmap = mBitmap;
    }

    /**
     * Draws into bitmap and is created by resetBitmap once the view has a non-zero size; endStroke
     * draws through it, so strokes need the view laid out first.
     */
    private transient Canvas canvas;

    private float lastX;
    private float lastY;

    /**
     * Ring drawn at the finger during moves and removed when the stroke ends.
     */
    private transient Path cursorPath;

    /**
     * Stroke in progress, in view coordinates until endStroke offsets it.
     */
    private transient Path path;
    private boolean drawingAllowed = false;
    private boolean clearOnDoubleTap = false;
    /**
     * Set by a double-tap and consumed at the next endStroke.
     */
    private boolean clearPending = false;
    /**
     * Whether any move arrived since the last down; false turns the release into a dot.
     */
    private boolean moved = false;

    /**
     * Static, so each construction reassigns values shared by every instance.
     */
    private static int dotRadius, cornerRadius;
    public float brushSize;

    private transient Paint strokePaint;
    private transient Paint bitmapPaint;
    private transient Paint paint;

    private float aspectRatio;
    public int width;
    public int height;
    private String imageUri;
    /**
     * Time of the last resetBitmap that asked for a new bitmap; isRecentlyShown compares against
     * it.
     */
    private long startTime = 0;

    public String getImageUriString() {
        return imageUri;
    }

    public void setImageUriString(String imageUri) {
        this.imageUri = imageUri;
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public SignatureView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Reads the styleable by index: 0 clear on double-tap, 1 draw background, 2 brush color, 3
     * drawing allowed, 4 brush size defaulting to 3dp; unset attributes keep the field defaults.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                IdRes.DutySurfaceViewStyleable.SignatureView,
                0, 0);

        try {
            drawBackground = a.getBoolean(1, drawBackground);
            brushColor = a.getColor(2, brushColor);
            drawingAllowed = a.getBoolean(3, drawingAllowed);
            clearOnDoubleTap = a.getBoolean(0, clearOnDoubleTap);
            brushSize = a.getDimension(4, ClientUtils.dpToPx(context, 3));
        } finally {
            a.recycle();
        }
        if (path == null)
            path = new Path();

        // Installs the double-tap detector as this view's touch listener.
        setupGestureDetector();

        // getBitmap reads the view's drawing cache, which this flag enables.
        setDrawingCacheEnabled( true );

        dotRadius = ClientUtils.dpToPx(context, 30);
        cornerRadius = ClientUtils.dpToPx(context, 8);
        // bitmapPaint blits the backing bitmap, strokePaint outlines the cursor ring in the theme
        // accent at half brush width, and paint is the ink with round joins and caps at full brush
        // width.
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        strokePaint = new Paint();
        cursorPath = new Path();

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(ThemeResources.getThemeColor(getContext(), R.attr.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeWidth(brushSize / 2);


        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(brushColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // createNew is true for a resize from a non-zero size, or within one second of the last
        // such reset; on first sizing it is false, so only a saved image is redrawn.
        resetBitmap(oldh > 0 && oldw > 0 || isRecentlyShown() );
    }

    private boolean isRecentlyShown() {
        // E.g. a reset at t=5000 ms keeps this true until t=6000.
        return startTime + 1000 > System.currentTimeMillis();
    }

    /**
     * createNew restamps startTime and, when no image path is set, carries the current bitmap's
     * content into the new one.
     */
    public void resetBitmap(boolean createNew) {
        if (createNew) {
            startTime = System.currentTimeMillis();
        }
        // A zero width or height leaves bitmap and canvas untouched.
        if (width > 0 && height > 0) {
            // check if there is an existing image to draw
            Bitmap old = null;
            // A saved image path takes precedence; decode failures are logged and the view starts
            // blank.
            if (imageUri != null) {
                try {
                    old = PhotoUtils.loadBitmapFromPath( context, imageUri);
                } catch (Exception e) {
                    Log.w(TAG, "Problem decoding save bitmap:", e);
                }
                // Content from the saved image counts as unchanged, but only when a bitmap already
                // existed.
                if (bitmap != null) {
                    setChanged(false);
                }
            } else if (createNew) {
                // The current bitmap becomes the source and changed is set, so getBitmap will
                // report it.
                old = bitmap;
                setChanged(true);
            }



            // With a ratio the bitmap matches the centred bounds rectangle; otherwise it fills the
            // view.
            if (aspectRatio > 0) {
                updateBounds();
                // if there is requested aspect ratio set bitmap to its bounds
                bitmap = Bitmap.createBitmap(
                        (int) (bounds.right - bounds.left),
                        (int) (bounds.bottom - bounds.top),
                        Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            if (drawBackground) {
                bitmap.eraseColor(Color.WHITE);
            } else {
                bitmap.eraseColor(Color.TRANSPARENT);
            }

            canvas = new Canvas(bitmap);
            if (old != null && !old.isRecycled()) {
                Paint paint = new Paint();
                if (drawBackground) {
                    // Each of red, green and blue becomes 2×blue+10 with alpha kept, e.g. blue 100
                    // gives 210 in all three, so old content turns grey by its blue channel.
                    ColorMatrix cm = new ColorMatrix(new float[] {
                            0,0,2,0,10,
                            0,0,2,0,10,
                            0,0,2,0,10,
                            0,0,0,1,0});
                    paint.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                if (aspectRatio > 0) {
                    // Mismatched sizes are stretched to the new bitmap without filtering, and the
                    // unscaled source is recycled at once.
                    if (old.getHeight() != bitmap.getHeight() || old.getWidth() != bitmap.getWidth()) {
                        final Bitmap oldScaled = Bitmap.createScaledBitmap(old,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                false);
                        old.recycle();
                        old = oldScaled;
                    }
                    canvas.drawBitmap(old, 0, 0, paint);
                } else {
                    canvas.drawBitmap(old, 0, 0, paint);
                }
                // old may be the previous backing bitmap; it is recycled only here, after the
                // field has been replaced and its pixels copied.
                old.recycle();
            }
        }
    }

    /**
     * Area in view coordinates where the bitmap is drawn; it stays empty, placing the bitmap at
     * 0,0, until onDraw or updateBounds sets it.
     */
    RectF bounds = new RectF();
    Path clipPath = new Path();
    /**
     * Field initialisers run before readAttributes, so this true is the attribute's default.
     */
    boolean drawBackground = true;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a background, the view is clipped to a rounded rectangle of the full view, and
        // bounds is reset to the full view here, or to the aspect-fitted area when a ratio is set.
        if (drawBackground) {
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            if (aspectRatio > 0) {
                updateBounds();
            }
        } else if (aspectRatio > 0) {
            // Without a background the clip uses bounds as last computed by updateBounds, from
            // resetBitmap or getBitmap.
            clipPath.reset();
            clipPath.addRect(bounds, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        
        // draw bitmap data in dynamic bounds center into the result
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, bitmapPaint);

        // draw stroke like a normal view
        canvas.drawPath(path, paint);

        //draw cursor point
        canvas.drawPath(cursorPath, strokePaint);
    }

    /**
     * updateBounds resets it to 2, halving the leftover space to centre the rectangle.
     */
    float halfDivisor = 2f;
    /**
     * Set by each finished stroke and by a createNew reset without a saved image, and cleared by
     * clear and on reloading a saved image; getBitmap returns null while false.
     */
    boolean changed = false;
    /**
     * Fits the largest rectangle of aspectRatio into the view and centres it: 1000x500 at ratio 4
     * (wider than 2) gives height 250 at top 125, bounds 0,125,1000,375; ratio 1 gives width 500
     * at left 250, bounds 250,0,750,500.
     */
    private void updateBounds() {

        halfDivisor = 2 * 1f;
        int left = 0;
        int top = 0;
        int right = getWidth();
        int bottom = getHeight();
        if (aspectRatio > (float)getWidth() / (float)getHeight()) {
            bottom = (int)(getWidth() / aspectRatio);
            top = (int)((getHeight() - bottom) / halfDivisor);
        } else {
            right = (int)(getHeight() * aspectRatio);
            left = (int)((getWidth() - right) / halfDivisor);
        }
        bounds.set(left,top, left + right, top+bottom);
    }

    /**
     * Begins a new live path at the touch point, discarding any previous one.
     */
    private void startStroke(float mX, float mY) {
        float x = mX;
        float y = mY;
        moved = false;
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }
    private void continueStroke(float aX, float aY) {
        // Moves under 4 px on both axes add nothing, though moved is still set; lastX and lastY
        // stay put, so small steps accumulate until one passes the threshold.
        float dX = Math.abs(aX - lastX);
        float dY = Math.abs(aY - lastY);
        moved = true;
        if (dX >= 4 || dY >= 4) {
            // The curve uses the previous point as control and ends at the midpoint, which smooths
            // corners: from 0,0 toward 10,0 it ends at 5,0.
            path.quadTo(lastX, lastY, (aX + lastX) / 2, (aY + lastY) / 2);
            lastX = aX;
            lastY = aY;
            // draw only cursor Path at current position
            cursorPath.reset();
            // The cursor ring of dotRadius is rebuilt at the newest point.
            cursorPath.addCircle(lastX, lastY, dotRadius, Path.Direction.CW);
        }
    }
    private void endStroke() {
        // set changed
        setChanged(true);
        // apply last edges point
        path.lineTo(lastX, lastY);
        // remove cursor
        cursorPath.reset();

        // offset by bounds
        path.offset(-bounds.left, -bounds.top);
        // The path is painted in bitmap coordinates because the bitmap is drawn offset by bounds;
        // it is then reset so onDraw no longer shows it live.
        canvas.drawPath(path, paint);

        // reset current stroke
        path.reset();

        // A down then up with no move leaves only a dot, drawn with the round cap.
        if (!moved) {
            // drawn tap not a motion
            canvas.drawPoint(lastX, lastY, paint);
        }

        // A double-tap during the stroke clears only after the stroke is committed; the flag
        // resets either way.
        if (clearPending) {
            if (clearOnDoubleTap) clear();
            clearPending = false;
        }
    }

    /**
     * CLEAR mode turns every bitmap pixel transparent, including the white background fill, and
     * changed drops to false so getBitmap returns null.
     */
    public void clear() {
        if (canvas != null)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        setChanged(false);
        requestLayout();
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingAllowed) {
            float x = event.getX();
            float y = event.getY();
            // Raw actions are matched, so a second finger's pointer actions hit no case; this runs
            // only when the touch listener returned false for the event.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }
            // Stops parents such as scroll containers from intercepting while drawing, and
            // returning true keeps the move and up events coming.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
    /**
     * A touch listener runs before onTouchEvent, so every event reaches the gesture detector
     * first.
     */
    private void setupGestureDetector() {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // clearPending is set even when clearing on double-tap is off; only endStroke
                // consumes it.
                clearPending = true;
                if (clearOnDoubleTap) {
                    clear();
                }
                return super.onDoubleTap(e);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Only a changed drawing produces a result: invalidate is called directly on the main thread
     * and posted otherwise, then the drawing cache is read; an exception, a missing cache or a
     * recycled cache gives null.
     */
    public Bitmap getBitmap() {
        if (changed) {
            Bitmap bmap = null;
            try {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    this.invalidate();
                } else {
                    this.postInvalidate();
                }
                bmap = this.getDrawingCache();
            } catch (RuntimeException ex) {
                return null;
            }
            // check if drawn bitmap can be produced
            if (bmap != null && !bmap.isRecycled()) {
                // check if has some specific scale bounds
                if (aspectRatio > 0) {
                    updateBounds();
                    // With a ratio the cache is cropped to bounds, so bounds 0,125,1000,375 give a
                    // 1000x250 bitmap.
                    return Bitmap.createBitmap(bmap, (int)bounds.left, (int)bounds.top, (int)(bounds.right - bounds.left), (int)(bounds.bottom - bounds.top));
                }
                return bmap;
            }
        }

        return null;
    }

    /**
     * Derives the ratio from a bitmap's shape, e.g. 800x400 gives 2; null leaves it unchanged, and
     * bounds follow at the next updateBounds.
     */
    public void setBounds(Bitmap b) {
        if (b != null)
            aspectRatio = b.getWidth() / (float) b.getHeight();
    }

    /**
     * Transparent makes the brush an eraser through CLEAR mode and leaves the previous ink color
     * on the paint; any other color restores normal drawing.
     */
    public void setBrushColor(int color) {
        this.brushColor = color;
        if (brushColor != Color.TRANSPARENT) {
            paint.setXfermode(null);
            paint.setColor(color);
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        setBrushSize(brushSize);
    }

    /**
     * E.g. size 6 gives ink width 6 and cursor width 3; in eraser mode the ink width doubles to
     * 12.
     */
    public void setBrushSize(float size) {
        brushSize = size;
        if (brushColor != Color.TRANSPARENT) {
            strokePaint.setStrokeWidth(brushSize / 2);
            paint.setStrokeWidth(brushSize);
        } else {  
            strokePaint.setStrokeWidth(brushSize / 2);
            paint.setStrokeWidth(brushSize * 2);
        }
    }

    public void setDrawingAllowed(boolean allowed) {
        this.drawingAllowed = allowed;
    }

    /**
     * Takes effect at the next resetBitmap fill and the next onDraw clip.
     */
    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /**
     * Values of 0 or below turn off the ratio, so the bitmap fills the view.
     */
    public void setImageRatio(float fieldVal) {
        this.aspectRatio = fieldVal;
    }
}
