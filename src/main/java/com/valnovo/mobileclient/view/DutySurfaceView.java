/*
 * Draws a horizontal duty chart: one band per present duty type, hour labels and grid, shaded
 * afternoon halves of each day, HOS flag markers, and one rounded bar per log event from the
 * active engine. The visible span lives in windowStart/windowEnd, which initCalendars rebuilds
 * from swipedDays, swipedSeconds and scaleSeconds whenever needsRecalculation is set. onDraw then
 * derives pixelsPerSecond, and every draw helper and gesture handler uses it to convert between
 * time and x. Drags change swipedSeconds, pinches change scaleSeconds, and taps hit-test the bar
 * rectangles saved in eventRects during the last frame. While attached, a Handler redraws once a
 * second, and releasing an unzoomed drag animates the offset back to zero.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.res.ResourcesCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosFlag;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.resources.IdRes;
import com.brisazo.util.DateUtils;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.logs.DriverEventReplacer.DriverEventEngine;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own drag, tap and pinch listener, so both gesture detectors call straight back into
 * this object.
 */
public class DutySurfaceView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = DutySurfaceView.class.getName();

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * Visible span, replaced on each initCalendars; windowEnd is reused and given windowStart's
	 * time zone so both edges move together.
	 */
	private Calendar windowStart = Calendar.getInstance();
	private final Calendar windowEnd = Calendar.getInstance();

	private UpdateTimesListener updateTimesListener;

	/**
	 * Maps a DutyType sequence number to its row index, which is the count of present types before
	 * it; it is sized one past the number of values so a sequence equal to that count still fits.
	 */
	private int[] dutyTypeRows;

	// settings

	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;

	public Bitmap adverseConditionsIcon;
	public Bitmap shorthaulIcon;
	public Bitmap ruleSetIcon;
	public Bitmap passengerIcon;
	public Bitmap passengerViolationIcon;

	public static boolean flagsEnabled = true;

	// configurable resources

	private boolean touchEnabled = true;
	private boolean showRowLabels;

	private int statusTextWidth;
	private int dateHeight;
	private int rowHeight;
	private int minRowHeight;
	private int lineWidth;
	private int smallPadding;
	private int tinyPadding;
	private int flagIconWidth;

	private int descriptionTextSize;
	private int headingTextSize;
	private int minHourWidth;
	private int cornerRadius;
	private int rowGap;

	private int iconSize;

	int colorGreen;
	int colorRed;
	int colorState;
	int backgroundColor;
	int colorTheme600;
	int colorTheme500;
	int colorTheme800;
	int colorTheme300;
	int midnightBandColor = 0x11FFFFFF;
	int colorYellow;
	int colorWhite;
	int colorGrey;
	int rowCount;
	/**
	 * Row to highlight; -1 until onDraw learns the effective duty, so by default no row matches.
	 */
	int currentDutyRow = -1;

	/**
	 * Whole-day shift of the window, clamped to -7..0 in initCalendars.
	 */
	private int swipedDays = 0;
	/**
	 * Extra offset in seconds added to both edges; a drag larger than half a day is carried into
	 * swipedDays.
	 */
	private float swipedSeconds = 0f;
	private float baseScale = 1f;
	private float scale = 1f;
	/**
	 * Seconds added to each side of the one-day window: positive widens it, negative narrows it
	 * (zooms in).
	 */
	private int scaleSeconds = 0;
	/**
	 * Despite the name, this holds pixels per millisecond, because onDraw divides the chart width
	 * by the window length in milliseconds; callers divide by 1000 again to get seconds.
	 */
	private float pixelsPerSecond = 1f;

	private ELEventFinal selectedEvent;

	private Paint midnightPaint = new Paint();
	private Paint flagPaint = new Paint();
	private Paint labelPaint = new Paint();
	private Paint splitPaint = new Paint();
	private Paint descriptionPaint = new Paint();

	private Paint rowPaint = new Paint();

	private Paint stripedPaint = new Paint();
	private Paint violationStripedPaint = new Paint();
	private Paint flagBitmapPaint = new Paint();

	private Paint gridPaint = new Paint();
	private Paint nowPaint = new Paint();

	private Rect clipRect = new Rect();
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();
	private RectF stripRect = new RectF();

	private int maxVisibleDaysInPastValue = 7;
	private int maxVisibleDaysInFutureValue = 0;

	private boolean autoZoomEnabled;
	private boolean zoomChanged;
	private boolean swipeActive;
	private boolean summaryStripEnabled;
	private boolean iconStripEnabled;
	private boolean rtlLayout;

	/**
	 * Set by gestures, animation and setters; onDraw rebuilds the window only when this is true,
	 * and initCalendars clears it.
	 */
	private boolean needsRecalculation = true;
	private boolean engineResetShown = false;
	private boolean engineResetStarted = false;

	/**
	 * Static, so one lock serialises construction, shader loading and drawing across every
	 * instance of this view.
	 */
	private static final Object LOCK = new Object();

	/**
	 * All three constructors use the same order: readAttributes must run before loadResources,
	 * because loadResources adjusts text sizes by tinyPadding and smallPadding, which
	 * readAttributes sets.
	 */
	public DutySurfaceView(Context context) {
		super(context);
		synchronized (LOCK) {
			initDutyTypes();
			readAttributes(context, null);
			loadResources(context);
			initGestureDetectors();

			initCalendars();
		}
	}

	public DutySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		synchronized (LOCK) {
			initDutyTypes();
			readAttributes(context, attrs);
			loadResources(context);

			initGestureDetectors();

			initCalendars();
		}
	}

	public DutySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		synchronized (LOCK) {
			initDutyTypes();
			readAttributes(context, attrs);
			loadResources(context);

			initGestureDetectors();

			initCalendars();
		}
	}

	/**
	 * Jumps to a given day offset. It clears zoomChanged so autoZoom sizes the window again and
	 * clears swipeActive so onDraw recomputes the offset; the value is clamped only on the next
	 * initCalendars.
	 */
	public void setShiftInDays(int days) {
		swipedDays = days;
		if (updateTimesListener != null) {
			updateTimesListener.onDayChanged();
		}
		zoomChanged = false;
		swipeActive = false;
		needsRecalculation = true;
		invalidate();
	}

	private void loadResources(Context context) {

		this.colorYellow = ResourcesCompat.getColor(context.getResources(), R.color.fw_yellow, null);
		this.colorWhite = ResourcesCompat.getColor(context.getResources(), R.color.white, null);
		this.colorRed = ResourcesCompat.getColor(context.getResources(), R.color.fw_red, null);
		this.colorGreen = ResourcesCompat.getColor(context.getResources(), R.color.fw_green, null);
		this.colorGrey = ResourcesCompat.getColor(context.getResources(), R.color.fw_grey_500, null);

		this.backgroundColor = ThemeResources.getThemeColor(context, R.attr.duty_surface_background);
		this.colorTheme500 = ThemeResources.getThemeColor(context, R.attr.fw_theme_500);
		this.colorTheme600 = ThemeResources.getThemeColor(context, R.attr.fw_theme_600);
		this.colorTheme800 = ThemeResources.getThemeColor(context, R.attr.fw_theme_800);
		this.colorTheme300 = ThemeResources.getThemeColor(context, R.attr.fw_theme_300);
		this.colorState = ThemeResources.getThemeColor(context, R.attr.duty_surface_state_color);

		labelPaint.setColor(ThemeResources.getThemeTextColor(context, R.style.StandardText_Reversed));
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(ThemeResources.getThemeTextSize(context, R.style.StandardText_Description_Reversed));

		splitPaint.setColor(ThemeResources.getThemeTextColor(context, R.style.StandardText_Reversed));
		splitPaint.setAntiAlias(true);
		this.headingTextSize = ThemeResources.getThemeTextSize(context, R.style.StandardText_Reversed);
		splitPaint.setTextSize(headingTextSize);

		descriptionPaint.setColor(ThemeResources.getThemeTextColor(context, R.style.StandardText));
		descriptionPaint.setAntiAlias(true);
		this.descriptionTextSize = ThemeResources.getThemeTextSize(context, R.style.StandardText_Description);
		descriptionPaint.setTextSize(descriptionTextSize);

		// These adjusted sizes are taken after the paints got their sizes, so they only feed
		// layout math (baselines, split-sleeper peak), not the drawn text size.
		this.descriptionTextSize -= this.tinyPadding;
		this.headingTextSize += smallPadding;

		rowPaint.setStyle(Paint.Style.FILL);
		rowPaint.setColor(this.backgroundColor);
		rowPaint.setAntiAlias(false);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(this.colorTheme300);
		gridPaint.setAntiAlias(false);

		this.flagPaint.setStyle(Paint.Style.FILL);
		this.flagPaint.setColor(Color.RED);
		this.flagPaint.setAntiAlias(false);

		this.midnightPaint.setAntiAlias(true);
		this.midnightPaint.setStyle(Paint.Style.FILL);

		this.nowPaint.setStyle(Paint.Style.STROKE);
		this.nowPaint.setColor(colorWhite);
		this.nowPaint.setStrokeWidth(ClientUtils.dpToPx(context, 2));
		this.nowPaint.setAntiAlias(false);

		this.flagBitmapPaint.setAntiAlias(true);

	}

	private void readAttributes(Context context, AttributeSet attrs) {
		int defaultToPassthrough = 0;
		int defaultInCaseOfFailure = 0;
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				IdRes.Styleable.DutySurfaceView,
				defaultToPassthrough,
				defaultInCaseOfFailure);
		try {
			// Attributes are read by position in the styleable array, so these indices must match
			// its declared order.
			this.paddingLeft = (int) a.getDimension(0, 0);
			this.paddingTop = (int) a.getDimension(1, 0);
			this.paddingRight = (int) a.getDimension(2, 0);
			this.paddingBottom = (int) a.getDimension(3, 0);

			this.touchEnabled = a.getBoolean(11, true);
			this.maxVisibleDaysInPastValue = a.getInt(8, maxVisibleDaysInPastValue);
			this.maxVisibleDaysInFutureValue = a.getInt(7, maxVisibleDaysInFutureValue);
			this.autoZoomEnabled = a.getBoolean(6, false);
			this.summaryStripEnabled = a.getBoolean(10, false);
			this.iconStripEnabled = a.getBoolean(9, false);
		}
		finally {
			a.recycle();
		}

		// True only in landscape; getIconStripWidth then adds statusTextWidth to the left strip.
		rtlLayout = ClientUtils.isLandscape(this.getContext());

		minHourWidth = (int)
				context.getResources().getDimension(R.dimen.minimal_hour_width);
		statusTextWidth = (int)
				context.getResources().getDimension(R.dimen.fragment_hos_duty_chart_status_text_width);
		iconSize = ClientUtils.dpToPx(context, 16);
		dateHeight = (int)
				context.getResources().getDimension(R.dimen.fragment_hos_duty_chart_date_height);
		minRowHeight = ClientUtils.dpToPx(context, 24);
		lineWidth = ClientUtils.dpToPx(context, 1);
		smallPadding = ClientUtils.dpToPx(context, 2);
		tinyPadding = ClientUtils.dpToPx(context, 4);
		flagIconWidth = ClientUtils.dpToPx(context, 16);
		cornerRadius = ClientUtils.dpToPx(context, 4);
		rowGap = ClientUtils.dpToPx(context, 8);

	}

	private void initGestureDetectors() {
		scaleDetector = new ScaleGestureDetector(getContext(), this);
		gestureDetector = new GestureDetector(getContext(), this);
	}

	/**
	 * Carries whole days out of a drag offset, clamps the day shift, and rebuilds the window as
	 * one day starting at the driver's calendar time plus swipedDays, then moves both edges by
	 * swipedSeconds and widens them by scaleSeconds. Example: swipedSeconds 50000 exceeds 43200,
	 * so swipedDays goes up by one and swipedSeconds becomes -36400.
	 */
	private void initCalendars() {
		boolean swipedDayChanged = false;
		// Only a swipe's offset moves the day; the offset autoZoom sets keeps the chosen day.
		if (swipeActive && swipedSeconds != 0) {
			Log.d(TAG, "initCalendars seconds: " + swipedSeconds);
			// move whole days of swipe offset into the day shift
			while (swipedSeconds + 12 * 60 * 60 > 24 * 60 * 60) {
				swipedDays++;
				swipedSeconds -= 24 * 60 * 60;
				swipedDayChanged = true;

			}
			while (swipedSeconds - 12 * 60 * 60 < -24 * 60 * 60) {
				swipedDays--;
				swipedSeconds += 24 * 60 * 60;
				swipedDayChanged = true;
			}

		}
		// Keeps the day shift between seven days back and today, whatever the max-visible settings
		// hold.
		swipedDays = Math.min(swipedDays, 0);
		swipedDays = Math.max(swipedDays, -7);

		windowStart = DateUtils.getCalendarFor(DriverSession2.getCurrentDriver(), System.currentTimeMillis());
		windowEnd.setTimeZone(windowStart.getTimeZone());

		windowStart.add(Calendar.DAY_OF_YEAR, swipedDays);
		windowEnd.setTimeInMillis(windowStart.getTimeInMillis());
		windowEnd.add(Calendar.DAY_OF_YEAR, 1);

		windowStart.add(Calendar.SECOND, (int) swipedSeconds);
		windowEnd.add(Calendar.SECOND, (int) swipedSeconds);

		windowStart.add(Calendar.SECOND, -scaleSeconds);
		windowEnd.add(Calendar.SECOND, scaleSeconds);

		// Listener hears only about day changes caused by a drag carry here; setShiftInDays
		// notifies on its own.
		if (swipedDayChanged && updateTimesListener != null) {
			Log.d(TAG, "Swiped day changed");
			updateTimesListener.onDayChanged();

		}
		needsRecalculation = false;
	}

	/**
	 * If DutyType has no values, rowCount stays as it was and onDraw retries on each frame while
	 * it is not positive.
	 */
	private void initDutyTypes() {
		if (ClientUtils.isEmpty(DutyType.values())) {
			return;
		}
		rowCount = 0;
		dutyTypeRows = new int[DutyType.values().length + 1];
		for (DutyType d : DutyType.values()) {
			dutyTypeRows[d.getSequence()] = d.countPresentBefore();
			if (d.isPresent()) {
				rowCount++;
			}
		}

	}

	private void loadPatternShaders() {
		setPatternShader(stripedPaint, R.drawable.striped_pattern);
		setPatternShader(violationStripedPaint, R.drawable.striped_pattern_violarion);

	}

	/**
	 * TileMode.REPEAT tiles the bitmap in both directions; if the bitmap fails to load, the paint
	 * keeps its previous shader.
	 */
	private void setPatternShader(Paint paint, int drawableId) {
		Bitmap tilingBitmap = PhotoUtils.getBitmapFromResource(drawableId, getContext());

		if (tilingBitmap == null) {
			return;
		}

		Shader patternShader = new BitmapShader(tilingBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(patternShader);
	}

	private int getSummaryStripWidth() {
		if (!summaryStripEnabled) {
			return 0;
		}
		else {
			return statusTextWidth;
		}
	}

	/**
	 * Width of the left strip reserved for buttons. It depends on rowHeight, so it is only
	 * meaningful after onDraw has set rowHeight.
	 */
	private int getIconStripWidth() {
		if (!iconStripEnabled) {
			return 0;
		}
		if (rtlLayout) {
			return Math.max(DutySurfaceButton.buttonWidth + statusTextWidth, rowHeight + statusTextWidth);
		}
		else {
			return Math.max(DutySurfaceButton.buttonWidth, rowHeight);
		}
	}

	@SuppressLint("CanvasSize")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no rows nothing is drawn; the next frame tries building the row map again.
		if (rowCount <= 0) {
			initDutyTypes();
			return;
		}
		canvas.drawColor(Color.WHITE);
		// Rows share the height below the date header evenly, e.g. canvas 400 px, dateHeight 40, 4
		// rows gives 90 px each.
		rowHeight = (canvas.getHeight() - dateHeight) / rowCount;

		showRowLabels = rowHeight >= minRowHeight;

		// Auto zoom applies until the user pinches; setShiftInDays re-enables it.
		if (autoZoomEnabled && !zoomChanged) {
			autoZoom(getWidth());
		}

		// With auto zoom and no drag in progress, the offset is forced: on the current day it is
		// recomputed from the seconds left until the next day on every frame, so the window
		// follows the clock; on other days it is reset to -scaleSeconds only when it differs.
		if (autoZoomEnabled && !swipeActive) {
			if (swipedDays == 0) {
				swipedSeconds = -scaleSeconds - getSecondsToMidnight();
				needsRecalculation = true;
			}
			else {
				if (-scaleSeconds != swipedSeconds) {
					swipedSeconds = -scaleSeconds;
					needsRecalculation = true;
				}
			}
		}

		// Once the window's end lies in the past, as after midnight, the window is rebuilt.
		if (windowEnd.getTimeInMillis() - System.currentTimeMillis() < 0) {
			Log.w(TAG, "onDraw: we just passed midnight!");
			needsRecalculation = true;
		}

		if (needsRecalculation) {
			initCalendars();
		}

		long windowLengthMillis = windowEnd.getTimeInMillis() - windowStart.getTimeInMillis();

		float w = canvas.getWidth() - getIconStripWidth() - getSummaryStripWidth();
		// Example: 1000 px across a 24-hour window of 86,400,000 ms gives about 0.0000116 px per
		// millisecond.
		pixelsPerSecond = w / windowLengthMillis;

		Log.d(TAG, "onDraw scaleFactorInSeconds:" + scaleSeconds + " swipedSeconds:" + swipedSeconds);
		Log.d(TAG, "onDraw span:" + windowLengthMillis + " w:" + w);

		DutyType currentDuty = DriverSession2.getEffectiveDutyType();

		if (currentDuty != null) {
			currentDutyRow = currentDuty.countPresentBefore();
		}

		// Without an engine the frame keeps only the white fill; rows, labels, flags and events
		// need it, and flags and events also need it initialized.
		HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getActiveEngineEvents();
		if (engine == null) {
			return;
		}

		// Draw order sets layering: row bands first, then shading, labels and grid, then flags,
		// with event bars on top.
		synchronized (LOCK) {
			drawRows(canvas);
			drawMidnightBands(canvas);
			drawTimeLabels(canvas);
			if (engine.isInitialized()) {
				drawFlags(canvas);
				drawEvents(canvas, engine);
			}
		}
	}

	/**
	 * Fills the clip area with the background, then paints each row between the two side strips:
	 * the current-duty row in the darkest theme color, other rows alternating two shades. Grid
	 * lines mark each row's top edge except the first.
	 */
	private void drawRows(Canvas canvas) {

		rowPaint.setColor(backgroundColor);
		canvas.getClipBounds(clipRect);
		canvas.drawRect(clipRect, rowPaint);

		int w = canvas.getWidth();
		for (int dutyRow = 0; dutyRow < rowCount; dutyRow++) {
			clipRect.set(
					getIconStripWidth(),
					dateHeight + rowHeight * dutyRow,
					w - getSummaryStripWidth(),
					dateHeight + rowHeight * (dutyRow + 1));

			if (dutyRow == currentDutyRow) {
				this.rowPaint.setColor(this.colorTheme800);
			}
			else {
				if (dutyRow % 2 == 0) {
					this.rowPaint.setColor(this.colorTheme600);
				}
				else {
					this.rowPaint.setColor(this.colorTheme500);
				}
			}
			canvas.drawRect(clipRect, rowPaint);

			if (dutyRow != 0) {
				canvas.drawLine(
						getIconStripWidth(),
						dateHeight + rowHeight * dutyRow,
						w - getSummaryStripWidth(),
						dateHeight + rowHeight * dutyRow,
						this.gridPaint);

			}
		}

	}

	/**
	 * Shades 12:00 to 23:59:59.999 of every day touching the window. The start is pulled left by
	 * the icon strip's width in time (pixels ÷ px/ms ÷ 1000 = seconds) so a band can extend under
	 * the strip.
	 */
	private void drawMidnightBands(Canvas canvas) {
		Calendar currentHour = Calendar.getInstance();
		currentHour.setTimeZone(windowStart.getTimeZone());
		currentHour.setTimeInMillis(windowStart.getTimeInMillis());

		Calendar endHour = Calendar.getInstance();
		endHour.setTimeZone(windowEnd.getTimeZone());
		endHour.setTimeInMillis(windowEnd.getTimeInMillis());

		if (iconStripEnabled) {
			currentHour.add(Calendar.SECOND, (int) (-getIconStripWidth() / pixelsPerSecond / 1000));
		}

		if (summaryStripEnabled) {
			endHour.add(Calendar.SECOND, (int) (getIconStripWidth() / pixelsPerSecond / 1000));
		}

		currentHour.set(Calendar.HOUR_OF_DAY, 12);
		currentHour.set(Calendar.MINUTE, 0);
		currentHour.set(Calendar.SECOND, 0);
		currentHour.set(Calendar.MILLISECOND, 0);

		midnightPaint.setColor(midnightBandColor);
		// Adding 12 hours to 23:59:59.999 lands at 11:59:59.999 the next day, and the reset to
		// 12:00 then starts that day's band, so each pass draws exactly one day.
		while (currentHour.before(endHour)) {
			currentHour.set(Calendar.HOUR_OF_DAY, 12);
			currentHour.set(Calendar.MINUTE, 0);
			currentHour.set(Calendar.SECOND, 0);
			currentHour.set(Calendar.MILLISECOND, 0);
			long middayStart = currentHour.getTimeInMillis();
			currentHour.set(Calendar.HOUR_OF_DAY, 23);
			currentHour.set(Calendar.MINUTE, 59);
			currentHour.set(Calendar.SECOND, 59);
			currentHour.set(Calendar.MILLISECOND, 999);
			long middayEnd = currentHour.getTimeInMillis();
			float xStart = pixelsPerSecond * (middayStart - windowStart.getTimeInMillis());
			float xEnd = pixelsPerSecond * (middayEnd - windowStart.getTimeInMillis());
			RectF rect = new RectF(xStart + getIconStripWidth(), 0, xEnd + getIconStripWidth(), dateHeight + rowHeight * rowCount);
			canvas.drawRect(rect, midnightPaint);
			currentHour.add(Calendar.HOUR, 12);
		}
	}

	/**
	 * Draws 12-hour labels and vertical grid lines at every hourStep hours, plus quarter-hour
	 * ticks when every hour is labelled.
	 */
	private void drawTimeLabels(Canvas canvas) {
		float windowWidth = getWidth() - getIconStripWidth() - getSummaryStripWidth();
		float windowLengthMillis = windowEnd.getTimeInMillis() - windowStart.getTimeInMillis();
		float windowLengthHours = windowLengthMillis / 3600000f;
		float currentHourWidth = windowWidth / windowLengthHours;
		int hourStep = 1;
		// Doubles the step until labels are at least minHourWidth apart. Example: 600 px over 24 h
		// is 25 px per hour; with a minimum of 60 px, the step goes 1 (25 px), 2 (50 px), 4 (100
		// px) and stops at 4.
		while (hourStep * currentHourWidth < minHourWidth) {
			hourStep = hourStep * 2;
		}
		Calendar currentHour = Calendar.getInstance();
		currentHour.setTimeZone(windowStart.getTimeZone());
		currentHour.setTimeInMillis(windowStart.getTimeInMillis());

		Calendar endHour = Calendar.getInstance();
		endHour.setTimeZone(windowEnd.getTimeZone());
		endHour.setTimeInMillis(windowEnd.getTimeInMillis());

		if (iconStripEnabled) {
			currentHour.add(Calendar.SECOND, (int) (-getIconStripWidth() * 2 / pixelsPerSecond / 1000));
		}

		if (summaryStripEnabled) {
			endHour.add(Calendar.SECOND, (int) (getIconStripWidth() * 2 / pixelsPerSecond / 1000));
		}

		// Steps back at least one hour to a multiple of hourStep, so the loop's first advance
		// lands on the first label at or before the visible start.
		do {
			currentHour.add(Calendar.HOUR_OF_DAY, -1);
		}
		while (currentHour.get(Calendar.HOUR_OF_DAY) % hourStep != 0);
		currentHour.set(Calendar.MINUTE, 0);
		currentHour.set(Calendar.SECOND, 0);
		currentHour.set(Calendar.MILLISECOND, 0);

		while (currentHour.before(endHour)) {
			do {
				currentHour.add(Calendar.HOUR_OF_DAY, 1);
			}
			while (currentHour.get(Calendar.HOUR_OF_DAY) % hourStep != 0);
			float textX = pixelsPerSecond * (currentHour.getTimeInMillis() - windowStart.getTimeInMillis());

			int hourOfDay = currentHour.get(Calendar.HOUR_OF_DAY);

			String amPmHour;
			// 0 becomes 12AM, 12 becomes 12PM, 13 becomes 1PM, and 9 becomes 9AM.
			if (hourOfDay == 0) {
				amPmHour = "12AM";

			}
			else if (hourOfDay == 12) {
				amPmHour = "12PM";
			}
			else if (hourOfDay > 12) {
				amPmHour = (hourOfDay % 12) + "PM";
			}
			else {
				amPmHour = (hourOfDay) + "AM";
			}

			float textWidth = labelPaint.measureText(amPmHour);

			// The label is centred on its hour line, and its baseline is vertically centred in the
			// date header below paddingTop.
			canvas.drawText(
					amPmHour,
					getIconStripWidth() + textX - textWidth / 2,
					(dateHeight - paddingTop - descriptionTextSize) / 2f + paddingTop + (float) descriptionTextSize,
					labelPaint);

			canvas.drawLine(
					textX + getIconStripWidth(),
					dateHeight,
					textX + getIconStripWidth(),
					dateHeight + rowHeight * rowCount,
					this.gridPaint);

			if (hourStep == 1) {
				// quarter-hour ticks, the half hour one is longer
				for (int minutesDecimal = 0; minutesDecimal < 3; minutesDecimal++) {
					float startRowRatio = minutesDecimal == 1 ? (float) 0.75 : (float) 0.8;
					// 15 minutes in milliseconds times pixels per millisecond; the 30-minute tick
					// starts higher (0.75 of the row) than the 15- and 45-minute ticks (0.8).
					textX += 15 * 60 * 1000 * pixelsPerSecond;

					for (int dutyRow = 0; dutyRow < rowCount; dutyRow++) {
						canvas.drawLine(
								textX + getIconStripWidth(),
								dateHeight + (dutyRow + startRowRatio) * rowHeight,
								textX + getIconStripWidth(),
								dateHeight + rowHeight * (dutyRow + 1),
								this.gridPaint);
					}
				}
			}

		}
	}

	/**
	 * Rebuilds the tap hit map, draws a grey placeholder bar in the off-duty row up to the first
	 * log (or up to now if there are no logs), then draws each log and reacts to overlaps.
	 */
	private void drawEvents(
			Canvas canvas,
			HosLogEngine<ELEventFinal, Driver> engine
	) {
		eventRects.clear();

		// These values live in fields rather than locals because the forEachLog lambda must update
		// them, and lambdas can only capture effectively final locals.
		windowStartMillis = windowStart.getTimeInMillis();
		windowEndMillis = windowEnd.getTimeInMillis();
		eventStartMillis = 0;
		eventEndMillis = 0;
		lastEndMillis = 0;
		overlapFlag = false;
		ELEventFinal lastEvent = engine.getLastLog();
		long currentMillis = System.currentTimeMillis();
		drawDutyBar(
				canvas,
				windowStartMillis,
				windowStartMillis - 86400000L,
				lastEvent == null ? currentMillis : engine.getFirstLog().getTimestamp(),
				DutyType.OFF_DUTY,
				false,
				false,
				lastEvent == null,
				false,
				true);

		engine.forEachLog(event -> drawEvent(lastEvent, currentMillis, canvas, event)
		);

		handleEngineState(overlapFlag, engine);
	}

	boolean overlapFlag;
	long windowStartMillis;
	long windowEndMillis;
	long eventStartMillis;
	long eventEndMillis;
	long lastEndMillis;

	private void drawEvent(ELEventFinal lastEvent,
	                       long currentMillis, Canvas canvas, ELEventFinal event) {
		// Clamps the event to now: the last event always runs to now, nothing extends past now,
		// and the end is never before the start. Example: last event from 09:00 with now at 11:30
		// gives a bar from 09:00 to 11:30.
		eventStartMillis = event.getTimestamp();
		eventEndMillis = event.getEndTimestamp();

		if (event == lastEvent) {
			eventEndMillis = currentMillis;
		}

		eventEndMillis = Math.min(eventEndMillis, currentMillis);
		eventStartMillis = Math.min(eventStartMillis, currentMillis);
		eventEndMillis = Math.max(eventEndMillis, eventStartMillis);

		if (isInRange(windowStartMillis, windowEndMillis, eventStartMillis, eventEndMillis, event.getDutyType())) {

			RectF eventRect;
			// An event starting before the previous drawn event ended marks an overlap;
			// lastEndMillis advances only for events that do not overlap.
			if (lastEndMillis > eventStartMillis) {
				overlapFlag = true;
			}
			else {
				lastEndMillis = eventEndMillis;
			}
			eventRect = drawDutyBar(
					canvas,
					windowStartMillis,
					eventStartMillis,
					eventEndMillis,
					event.getDutyType(),
					selectedEvent == event,
					event.isAgriculturalExempt(),
					lastEvent == event,
					event.isYardMoves() || event.isCMVPersonalUse() || event.isOilfieldException(),
					false);

			// Exempt bars return null, so only regular bars can be tapped.
			if (eventRect != null) {
				eventRects.put(eventRect, event);
			}
		}
	}

	/**
	 * On the first overlapping frame after the engine is initialized, starts one background reset.
	 * Later overlapping frames show the inconsistency dialog once, and frames without overlap hide
	 * it again after it has been shown. This method never clears engineResetStarted or
	 * engineResetShown.
	 */
	private void handleEngineState(
			boolean overlapFlag,
			HosLogEngine engine
	) {
		if (overlapFlag) {
			if (!engine.isInitialized()) {
				return;
			}
			if (!engineResetStarted) {
				engineResetStarted = true;
				// overlapping events: reset the engine once, in the background
				new Thread(() -> resetEngine(engine)).start();
			}
			else if (!engineResetShown) {
				engineResetShown = true;
				EventBroadcaster.showInfoDialogInContext(getContext(), DialogInfoType.INCONSISTENCY_IN_EL_ENGINE);
			}

		}
		else {
			if (engineResetShown) {
				EventBroadcaster.hideInfoDialogInContext(getContext(), DialogInfoType.INCONSISTENCY_IN_EL_ENGINE);
			}
		}
	}

	/**
	 * Runs off the UI thread and assumes the engine is a DriverEventEngine; any other type throws
	 * ClassCastException here.
	 */
	private static void resetEngine(HosLogEngine engine) {
		Thread.currentThread().setName("ResetOfELEngine");
		((DriverEventEngine) engine).resetEvents();
	}

	/**
	 * Rows exist only for present duty types, so events of other types are skipped even when they
	 * fall inside the window.
	 */
	private boolean isInRange(long windowStartMillis,
	                          long windowEndMillis, long eventStartMillis, long eventEndMillis, DutyType dutyType) {
		return dutyType.isPresent() && DateUtils.isOverlapping(windowStartMillis, windowEndMillis, eventStartMillis, eventEndMillis);
	}

	private RectF drawDutyBar(
			Canvas canvas,
		    long windowStartMillis,
		    long eventStartMillis,
		    long eventEndMillis,
		    DutyType dutyType,
		    boolean selected,
		    boolean exempt,
		    boolean lastRow,
		    boolean markerNeeded,
		    boolean empty
	) {

		// When labels fit, bars are inset by rowGap at the top and bottom of their row.
		int rowGapSpacing = showRowLabels ? rowGap : 0;
		int row = dutyTypeRows[dutyType.getSequence()];

		float from = pixelsPerSecond * (eventStartMillis - windowStartMillis);
		float to = pixelsPerSecond * (eventEndMillis - windowStartMillis);
		float top = dateHeight + row * rowHeight + rowGapSpacing;

		// Exempt events cover all rows full height in the darkest theme color with a centred
		// "395.1(k)" caption, instead of a bar.
		if (exempt) {
			RectF rect = new RectF(from + getIconStripWidth(), dateHeight, to + getIconStripWidth(), dateHeight + rowHeight * rowCount);
			this.midnightPaint.setColor(colorTheme800);
			canvas.drawRoundRect(rect, 0, 0, this.midnightPaint);
			drawCenteredText(canvas, rect, "395.1(k)", labelPaint);
			return null;
		}
		else {
			RectF width = new RectF(from + getIconStripWidth(), top, to + getIconStripWidth(), top + rowHeight - rowGapSpacing * 2);
			// Color precedence: placeholder grey, then selected yellow, then white on the
			// current-duty row, then the normal state color.
			if (empty) {
				this.midnightPaint.setColor(colorGrey);
			}
			else if (selected) {
				this.midnightPaint.setColor(colorYellow);
			}
			else if (row == currentDutyRow) {
				this.midnightPaint.setColor(colorWhite);
			}
			else {
				this.midnightPaint.setColor(colorState);
			}

			// A square block at the right end hides the rounded corner there; its width is capped
			// at the bar width so short bars do not spill left.
			if (lastRow) {
				// square off the right end of the ongoing event
				float width1 = Math.min(cornerRadius, to - from);
				RectF markerRect = new RectF(to + getIconStripWidth() - width1, top, to + getIconStripWidth(), top + rowHeight - rowGapSpacing * 2);
				canvas.drawRect(markerRect, this.midnightPaint);
			}
			canvas.drawRoundRect(width, cornerRadius, cornerRadius, this.midnightPaint);
			if (!empty) {
				drawDuration(canvas, width, eventEndMillis - eventStartMillis, descriptionPaint);
			}
			// The canvas is shifted by the drag offset in pixels and the rectangle is shifted back
			// by the same amount. The bar stays in place while the stripe shader's tiling origin
			// moves with the drag, so the stripes scroll with the chart.
			if (markerNeeded) {
				canvas.save();
				float action = -pixelsPerSecond * (swipedSeconds * 1000);
				int xShiftInPixels = (int) action;
				canvas.translate(xShiftInPixels, 0);
				this.stripRect.set(width);
				this.stripRect.left -= xShiftInPixels;
				this.stripRect.right -= xShiftInPixels;
				canvas.drawRoundRect(this.stripRect, cornerRadius, cornerRadius, stripedPaint);
				canvas.restore();
			}

			return width;
		}
	}

	/**
	 * Asks the driver's HOS flags for those inside the window and draws them in list order, then
	 * draws the "now" line whether or not any flags were returned.
	 */
	private void drawFlags(Canvas canvas) {
		HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getActiveEngineEvents();
		if (engine == null) {
			return;
		}

		Collection<HosFlag> collection = DriverSession2.getHosFlags((Driver) CoreAccessor.getTerminalFor(DriverSessionHolder.INSTANCE.getEndKey()))
				.getFlags(
						engine,
						windowStart.getTimeInMillis(),
						windowEnd.getTimeInMillis(),
						flagsEnabled);
		if (collection == null) {
			Log.w(TAG, "Flag list is null!");
		}
		else {

			float minPresentFlagEndX = 0, lastFirstFromX = 0, lastFirstToX = 0;
			for (HosFlag currentFlag : collection) {
				// Types not listed keep whatever color the previous flag left in flagPaint.
				switch (currentFlag.getType()) {
					case BONUS:
						this.flagPaint.setColor(colorYellow);
						break;
					case VIOLATION:
						this.flagPaint.setColor(colorRed);
						break;
					case SS:
					case CP:
						this.flagPaint.setColor(colorGreen);
						break;
					default:
						break;
				}
				float currentFlagXPosition = pixelsPerSecond * (currentFlag.getTimestamp() - windowStart.getTimeInMillis());
				// Split-sleeper flags get a pointed band in the header and a line at each end, and
				// no label.
				if (currentFlag.getType() == HosFlag.Type.SS) {
					float currentFlagEndXPosition = pixelsPerSecond * (currentFlag.getEndTimestamp() - windowStart.getTimeInMillis());

					drawSplitSleeper(canvas, currentFlagXPosition, currentFlagEndXPosition);
					drawFlagLine(
							canvas,
							currentFlagXPosition + getIconStripWidth());
					drawFlagLine(
							canvas,
							currentFlagEndXPosition + getIconStripWidth());
				}
				else {
					if (currentFlag.getEndTimestamp() > 0) {
						float statusFlagEndXPosition = pixelsPerSecond * (currentFlag.getEndTimestamp() - windowStart.getTimeInMillis());
						// Stripes never redraw an area already striped: each one starts at the
						// later of its own start and the last stripe's end, and is drawn only if
						// it reaches further. Because the tracker starts at 0, stripes ending left
						// of the window are skipped.
						if (minPresentFlagEndX < statusFlagEndXPosition) {
							drawStripe(
									canvas,
									new RectF(Math.max(currentFlagXPosition, minPresentFlagEndX) + getIconStripWidth(), dateHeight, statusFlagEndXPosition + getIconStripWidth(), dateHeight + rowHeight * rowCount));
							minPresentFlagEndX = statusFlagEndXPosition;
						}
					}
					// Flags at the same x share one vertical line.
					if (currentFlagXPosition != lastFirstFromX) {
						drawFlagLine(canvas, currentFlagXPosition + getIconStripWidth());
						lastFirstFromX = currentFlagXPosition;
					}

					// keep flag labels from overlapping each other
					if (lastFirstToX > currentFlagXPosition) {
						currentFlagXPosition = lastFirstToX + smallPadding;
					}
					float width;
					// Flags with a known icon get a fixed-width yellow tab with the bitmap; others
					// get a tab in their type color sized to their info text.
					Bitmap flagIcon = getFlagBitmap(getContext(), currentFlag);
					if (flagIcon != null) {
						width = flagIconWidth;
						this.flagPaint.setColor(colorYellow);
						canvas.drawRect(
								new RectF(
										currentFlagXPosition + getIconStripWidth() - lineWidth,
										dateHeight - iconSize,
										currentFlagXPosition + getIconStripWidth() + lineWidth + width,
										dateHeight),

								this.flagPaint);

						sourceRect.set(0, 0, iconSize, iconSize);
						destRect.set((int) currentFlagXPosition + getIconStripWidth(), dateHeight - iconSize, (int) (currentFlagXPosition + getIconStripWidth() + iconSize), dateHeight);
						canvas.drawBitmap(flagIcon, sourceRect, destRect, flagBitmapPaint);
					}
					else {
						width = labelPaint.measureText(currentFlag.getInfo()) + tinyPadding;
						canvas.drawRect(
								new RectF(
										currentFlagXPosition + getIconStripWidth() - lineWidth,
										dateHeight - iconSize,
										currentFlagXPosition + getIconStripWidth() + lineWidth + width,
										dateHeight),

								this.flagPaint);
						canvas.drawText(currentFlag.getInfo(), currentFlagXPosition + getIconStripWidth() + smallPadding, dateHeight + (descriptionTextSize - iconSize) / 2f, labelPaint);
					}
					// Remembers where this label ends so the next flag's label can be pushed
					// right, past it.
					lastFirstToX = currentFlagXPosition + width + smallPadding;
				}
			}

		}
		float nowPositionX = pixelsPerSecond * (System.currentTimeMillis() - windowStart.getTimeInMillis());
		canvas.drawLine(nowPositionX + getIconStripWidth(), dateHeight, nowPositionX + getIconStripWidth(), dateHeight + rowHeight * rowCount, this.nowPaint);
	}

	/**
	 * Maps the flag's info string to a lazily loaded icon cached in a field. Unknown strings
	 * return null and fall back to a text label, and a failed load returns null and is retried on
	 * the next call. Switching on a null info throws NullPointerException.
	 */
	@SuppressLint("SwitchIntDef")
	public Bitmap getFlagBitmap(Context context, HosFlag hosFlag) {

		int i = -1;
		String info = hosFlag.getInfo();
		switch (info) {
			case "ADVERSE_CONDITIONS":
				i = 0;
				break;
			case "SHORTHAUL":
				i = 1;
				break;
			case "CHANGE_RULESET":
				i = 2;
				break;
			case "SEAT_PASSENGER_START":
				i = 3;
				break;
			case "SEAT_PASSENGER_VIOLATION":
				i = 4;
				break;
		}
		switch (i) {
			case 0:
				if (this.adverseConditionsIcon != null) {
					return this.adverseConditionsIcon;
				}
				this.adverseConditionsIcon = PhotoUtils.getBitmapFromResource(R.drawable.ic_adverse_conditions_black_16dp, context);
				return this.adverseConditionsIcon;

			case 1:
				if (this.shorthaulIcon != null) {
					return this.shorthaulIcon;
				}
				this.shorthaulIcon = PhotoUtils.getBitmapFromResource(R.drawable.ic_shorthaul_black_16dp, context);
				return this.shorthaulIcon;

			case 2:
				if (this.ruleSetIcon != null) {
					return this.ruleSetIcon;
				}
				this.ruleSetIcon = PhotoUtils.getBitmapFromResource(R.drawable.ic_ruleset_black_16dp, context);
				return this.ruleSetIcon;
			case 3:
				if (this.passengerIcon != null) {
					return this.passengerIcon;
				}
				this.passengerIcon = PhotoUtils.getBitmapFromResource(R.drawable.ic_passenger_black_16dp, context);
				return this.passengerIcon;
			case 4:
				if (this.passengerViolationIcon != null) {
					return this.passengerViolationIcon;
				}
				this.passengerViolationIcon = PhotoUtils.getBitmapFromResource(R.drawable.ic_passengeralert_black_16dp, context);
				return this.passengerViolationIcon;
		}
		return null;
	}

	/**
	 * A full-height bar 2 × lineWidth wide, centred on x, drawn in the current flag color.
	 */
	private void drawFlagLine(Canvas canvas, float x) {
		canvas.drawRect(
				new RectF(
						x - lineWidth,
						dateHeight,
						x + lineWidth,
						dateHeight + rowHeight * rowCount),
				this.flagPaint);
	}

	/**
	 * Draws a six-point band centred on the bottom edge of the date header, pointed at both ends
	 * with points half the heading size deep. The caption appears only if the band is wider than
	 * the text plus the heading size.
	 */
	private void drawSplitSleeper(Canvas canvas, float currentFlagXPosition, float currentFlagEndXPosition) {

		float bandText = splitPaint.measureText("Split Sleeper") + tinyPadding;
		float bandWidth = currentFlagEndXPosition - currentFlagXPosition;

		float leftPoint = currentFlagXPosition + getIconStripWidth();
		float rightPoint = currentFlagEndXPosition + getIconStripWidth();

		float peakHeight = headingTextSize / 2f;

		Path bandPath = new Path();
		bandPath.moveTo(leftPoint, dateHeight);
		bandPath.lineTo(leftPoint + peakHeight, dateHeight - peakHeight);
		bandPath.lineTo(rightPoint - peakHeight, dateHeight - peakHeight);
		bandPath.lineTo(rightPoint, dateHeight);
		bandPath.lineTo(rightPoint - peakHeight, dateHeight + peakHeight);
		bandPath.lineTo(leftPoint + peakHeight, dateHeight + peakHeight);
		bandPath.close();

		canvas.drawPath(bandPath, this.flagPaint);

		if (headingTextSize + bandText < bandWidth) {
			canvas.drawText(
					"Split Sleeper",
					currentFlagXPosition + getIconStripWidth() + smallPadding + (bandWidth - bandText) / 2,
					dateHeight + peakHeight - tinyPadding,
					splitPaint);

		}
	}

	/**
	 * Same shader-shift trick as the striped event bars, using the violation pattern.
	 */
	private void drawStripe(Canvas canvas, RectF rect) {
		canvas.save();
		float action = -pixelsPerSecond * (swipedSeconds * 1000);
		int xShiftInPixels = (int) action;
		canvas.translate(xShiftInPixels, 0);
		this.stripRect.set(rect);
		this.stripRect.left -= xShiftInPixels;
		this.stripRect.right -= xShiftInPixels;
		canvas.drawRoundRect(this.stripRect, cornerRadius, cornerRadius, violationStripedPaint);
		canvas.restore();
	}

	/**
	 * Draws text only if it is narrower than the rectangle, centred but kept inside the chart area
	 * between the strips when the rectangle is partly off-screen. Example: rectangle -500..300,
	 * text 60 px, chart from 0 to 1000: the centred left edge is -130, the minimum 0 is larger, so
	 * the text is pinned at 0.
	 */
	private void drawCenteredText(Canvas canvas, RectF boundingRect, String sampleText, Paint paint) {
		float measuredText = paint.measureText(sampleText);
		float minLeftPosition = Math.max(boundingRect.left, getIconStripWidth());
		float maxLeftPosition = Math.min(boundingRect.right, canvas.getWidth() - getSummaryStripWidth()) - measuredText;

		if (measuredText < boundingRect.width()) {
			// Despite the name, this is the baseline that centres text of descriptionTextSize
			// vertically.
			float rectBottom = boundingRect.top + (boundingRect.height() + descriptionTextSize) / 2;
			float centeredTextLeft = boundingRect.left + (boundingRect.width() - measuredText) / 2;
			float textLeft;
			if (minLeftPosition > centeredTextLeft) {
				textLeft = Math.max(Math.min(maxLeftPosition, minLeftPosition), centeredTextLeft);
			}
			else {
				textLeft = Math.min(Math.max(maxLeftPosition, minLeftPosition), centeredTextLeft);
			}
			canvas.drawText(sampleText, textLeft, rectBottom, paint);
		}
	}

	private void drawDuration(Canvas canvas, RectF boundingRect, long durationMillis, Paint paint) {
		drawCenteredText(canvas, boundingRect, DurationFormat.formatDuration(durationMillis), paint);
	}

	/**
	 * Chooses scaleSeconds so each hour gets at least minHourWidth + 1 px. Example: 800 px with
	 * empty strips and minHourWidth 49 gives 16 hours, so scaleSeconds is -(24 h - 16 h) / 2 =
	 * -14400 s.
	 */
	private void autoZoom(int w) {
		if (w <= 0) {
			return;
		}

		long totalHours = (long) ((float) (w - getIconStripWidth() - getSummaryStripWidth()) / (minHourWidth + 1) * 3600000f);
		int tempScaleFactor = (int) (-(86400000L - totalHours) / 2 / 1000);
		Log.d(TAG, "autozoom tempScaleFactor     : " + tempScaleFactor);
		Log.d(TAG, "autozoom scaleFactorInSeconds: " + scaleSeconds);
		if (tempScaleFactor != scaleSeconds) {
			scaleSeconds = tempScaleFactor;
			// Inverse of updateScaleFromGesture, so a later pinch continues from the auto-zoom
			// level; -14400 s gives scale 1.667, and a width that fits over 24 hours gives scale
			// below 1.
			scale = 1 - (scaleSeconds / 24f / 60 / 60) * 4;
			baseScale = scale;

			needsRecalculation = true;
		}

	}

	private void updateScaleFromGesture() {
		// Scale 1 gives 0. Scale 2.8 gives -38880 s per side, leaving a window of 86400 - 77760 =
		// 8640 s, which is 2.4 hours.
		scaleSeconds = -(int) ((this.scale - 1) / 4 * 60 * 60 * 24);
		Log.d(TAG, "onScale: " + this.scale);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; lifting the finger ends the drag. The method returns
		// true even when touch is disabled, so the view keeps receiving the gesture.
		if (touchEnabled) {
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				onSwipeRelease();
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		Log.d(TAG, "onDown");
		// A new touch stops a running snap-back so the drag continues from the offset shown.
		cancelSnapBack();
		return false;
	}

	public void onSwipeRelease() {

		// Only an unzoomed chart snaps back to offset 0; a zoomed chart keeps its pan position.
		if (this.scale == 1) {
			startSnapBack();
		}

	}

	/**
	 * Hit map from each drawn bar to its event, rebuilt by drawEvents every frame; RectF keys are
	 * compared by value.
	 */
	private Map<RectF, ELEventFinal> eventRects = new HashMap<>();

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Log.d(TAG, "onSingleTapUp");
		if (eventRects == null) {
			return false;
		}
		// The first bar containing the tap wins. The popup gets a callback that clears the
		// selection and triggers a redraw.
		for (Map.Entry<RectF, ELEventFinal> e : eventRects.entrySet()) {
			if (e.getKey().contains(event.getX(), event.getY())) {
				this.selectedEvent = e.getValue();
				DutySurfaceView dutySurfaceView = this;
				new EventBubblePopup(this, selectedEvent, e.getKey(), getIconStripWidth(), getSummaryStripWidth(), () -> dutySurfaceView.clearSelection());
				invalidate();
				break;
			}
		}
		return false;
	}

	private void clearSelection() {
		this.selectedEvent = null;
		invalidate();
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX,
	                        float arg3) {
		swipeActive = true;
		// Converts the finger's pixel distance to seconds. Example: at 1000 px per day, a 100 px
		// drag moves 8640 s, or 2.4 hours.
		swipedSeconds += distanceX / pixelsPerSecond / 1000;
		// At the future limit the window's end cannot pass the unzoomed day's end; at the past
		// limit its start cannot go earlier than that day's start.
		if (swipedSeconds > -scaleSeconds && swipedDays == maxVisibleDaysInFutureValue) {
			swipedSeconds = -scaleSeconds;
		}
		if (swipedSeconds < scaleSeconds && swipedDays <= -maxVisibleDaysInPastValue) {
			swipedSeconds = scaleSeconds;
		}
		Log.d(TAG, "onScroll: " + swipedSeconds);
		needsRecalculation = true;
		invalidate();

		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
	                       float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	/**
	 * Animates swipedSeconds linearly in interpolated time from the start to the end value,
	 * rebuilding the window on each step.
	 */
	private class SwipeAnimation extends Animation {

		final float startSeconds;
		final float endSeconds;
		final float deltaSeconds;

		SwipeAnimation(float startSeconds, float endSeconds) {
			this.startSeconds = startSeconds;
			this.endSeconds = endSeconds;
			this.deltaSeconds = this.endSeconds - this.startSeconds;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			setSwipedSeconds(this.startSeconds + deltaSeconds * interpolatedTime);
		}

	}

	SwipeAnimation snapAnimation;

	/**
	 * With animations disabled, the offset jumps to 0; otherwise it eases back over 300 ms.
	 */
	private void startSnapBack() {
		if (snapAnimation != null) {
			cancelSnapBack();
		}
		if (!ViewAnimationHelper.animationsEnabled) {
			setSwipedSeconds(0);
			return;
		}

		snapAnimation = new SwipeAnimation(swipedSeconds, 0f);
		snapAnimation.setDuration(300);
		snapAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		snapAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// An end callback from a cancelled animation is ignored unless it belongs to the
				// current one, so it cannot reset a newer snap.
				if (snapAnimation == animation) {
					setSwipedSeconds(0);
					snapAnimation = null;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		startAnimation(snapAnimation);
	}

	private void setSwipedSeconds(float value) {
		swipedSeconds = value;
		needsRecalculation = true;
		invalidate();
	}

	private void cancelSnapBack() {
		if (snapAnimation != null) {
			clearAnimation();
			snapAnimation = null;
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The pinch factor is applied to the scale at the start of the pinch and kept between 1
		// and 2.8; the lower bound means a pinch can never widen the window beyond one day.
		float currentScale = Math.max(Math.min(detector.getScaleFactor() * baseScale, 2.8f), 1f);
		if (this.scale == currentScale) {
			return false;
		}
		this.scale = currentScale;
		// Marks the zoom as user-chosen so onDraw stops auto-zooming.
		zoomChanged = true;
		updateScaleFromGesture();
		needsRecalculation = true;
		invalidate();
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Becomes the base for the next pinch so zoom accumulates across gestures.
		baseScale = this.scale;
		Log.d(TAG, "onScaleEnd: " + baseScale);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		synchronized (LOCK) {
			loadPatternShaders();
		}
		// Starts the once-a-second redraw that keeps the "now" line and the ongoing bar current;
		// onDetachedFromWindow removes it so it stops rescheduling.
		handler.postDelayed(refreshRunnable, 1000L);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(refreshRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the view.
	 */
	private Handler handler = new Handler();
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			DutySurfaceView.this.invalidate();
			handler.postDelayed(refreshRunnable, 1000L);
		}
	};

	public void setUpdateTimesListener(UpdateTimesListener listener) {
		updateTimesListener = listener;
	}

	/**
	 * Seconds from now until the calendar time DateUtils returns for day offset 1; onDraw
	 * subtracts it from the current-day offset.
	 */
	private long getSecondsToMidnight() {
		Calendar midnigth = DateUtils.getCalendarForDayOffset(DriverSession2.getCurrentDriver(), 1);
		long now = System.currentTimeMillis();

		return (midnigth.getTimeInMillis() - now) / 1000;
	}

	public int getSwipedDays() {
		return swipedDays;
	}

	/**
	 * These limits only bound dragging in onScroll; initCalendars separately clamps the day shift
	 * to -7..0.
	 */
	public void setMaxVisibleDaysInPast(int maxVisibleDaysInPast) {
		this.maxVisibleDaysInPastValue = maxVisibleDaysInPast;
	}

	public void setMaxVisibleDaysInFuture(int maxVisibleDaysInFuture) {
		this.maxVisibleDaysInFutureValue = maxVisibleDaysInFuture;
	}

	/**
	 * Notified when the shown day changes, either through setShiftInDays or when a drag carries
	 * past half a day.
	 */
	public interface UpdateTimesListener {
		void onDayChanged();
	}

}
