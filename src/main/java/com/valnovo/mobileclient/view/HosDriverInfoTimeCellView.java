/*
 * Renders one hours-of-service countdown cell: a caption over a remaining-time value, a progress
 * bar, and an optional framed "upcoming" look. Callers either pass a cell type and remaining time
 * to setRemainingTime, or put the cell into a placeholder state with setNA or setWaiting. Each of
 * these stores the type in cellType and rebuilds the caption before touching the time text. The
 * limit behind the caption and the progress bar comes from the active log engine in
 * DriverSession2, so both follow whatever engine is active at call time. Styling attributes are
 * read in the constructors, and setUpcoming switches between the plain and framed looks.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.resources.IdRes;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * Cell types run from 1 to 8. Types 1 to 4 count down to a limit and 5 to 8 count toward a reset.
 * Any other value, such as the 0 used by initView, gets an empty caption, a zero limit and the
 * limit coloring rule.
 */
@SuppressLint("SwitchIntDef")
public class HosDriverInfoTimeCellView extends LinearLayout {

    TextView timeText; // Time left text
    TextView upcomingLabel; // label for upcoming
    TextView limitLabel; // Text above timeText
    /**
     * Shows the remaining fraction of the limit. It is hidden in the placeholder states and in the
     * upcoming style.
     */
    SimpleProgressBar progressBar;

    /**
     * Selects the limit, caption, duty prefix and coloring rule that the private helpers apply.
     */
    private int cellType;
    /**
     * Cell background in the upcoming style. It shows as a border around the inner rectangle that
     * onDraw paints.
     */
    private int colorFrame;
    /**
     * Background in the plain style, and the fill of the inner rectangle in the upcoming style.
     */
    private int colorInside;
    /**
     * Inset in pixels of the inner rectangle from the cell edges, which sets the visible border
     * width.
     */
    private int marginFrame;
    private boolean upcoming;
    private Paint framePaint = new Paint();
    private Rect frameRect = new Rect();

    /**
     * When true, onDraw stops the inner rectangle above upcomingLabel's measured height, so the
     * label stays on the frame color.
     */
    private boolean showUpcomingLabel;

    private boolean shortFormat;

    public void setColorFrame(int colorFrame) {
        this.colorFrame = colorFrame;
    }

    public void setColorInside(int colorInside) {
        this.colorInside = colorInside;
    }

    public void setMarginFrame(int marginFrame) {
        this.marginFrame = marginFrame;
    }

    public void setShowUpcomingLabel(boolean flag) {
        this.showUpcomingLabel = flag;
    }

    public HosDriverInfoTimeCellView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public HosDriverInfoTimeCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public HosDriverInfoTimeCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Read once per cell, so a later preference change reaches only cells created afterwards.
        shortFormat = AppPreferences.getInstance().isTimeFormatHosInDays();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                IdRes.DutySurfaceViewStyleable.HosDriverInfoTimeCellView,
                0, 0);
        // Attributes are read by index in the styleable's order, each with its own default when
        // absent. The finally block recycles the TypedArray even if a lookup throws.
        try {
            colorFrame = a.getColor(0,
                    context.getResources().getColor(R.color.accent));
            colorInside = a.getColor(1, ThemeResources.getThemeColor(context, R.attr.fw_theme_800));
            marginFrame = (int) a.getDimension(3, ClientUtils.dpToPx(2));
            upcoming = a.getBoolean(2, false);
            showUpcomingLabel = a.getBoolean(4, true);
        } finally {
            a.recycle();
        }

        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setAntiAlias(false);
        // Fill paint for the inner rectangle of the upcoming frame, colored once here from
        // colorInside.
        framePaint.setColor(colorInside);
    }

    /**
     * timeText, limitLabel and progressBar must already be assigned, because setWaiting and
     * applyUpcomingStyle dereference them. The cell starts in the calculating state with type 0,
     * which has an empty caption.
     */
    void initView() {
        setOrientation(VERTICAL);

        setWaiting(0);
        applyUpcomingStyle();
    }

    /**
     * The type is stored first because updateLabel, isHoursLimitType and computeProgress all read
     * cellType.
     */
    public void setRemainingTime(long millis, int type) {
        cellType = type;
        updateLabel();

        final int state;

        // Limit types turn red at 15 minutes or less and orange at an hour or less. For example,
        // 1,800,000 ms (30 minutes) is above 900,000 and at most 3,600,000, so it gets state 1.
        // Reset types turn green once the value is zero or below.
        if (isHoursLimitType()) {
            if (millis <= 15 * 60 * 1000L) {
                state = 2;
            } else if (millis <= 60 * 60 * 1000L) {
                state = 1;
            } else {
                state = 0;
            }
        } else {
            if (millis <= 0) {
                state = 3;
            } else {
                state = 0;
            }
        }

        switch (state) {
            case 0:
                timeText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                timeText.setTextColor(getResources().getColor(R.color.fw_orange_pastel));
                break;
            case 2:
                timeText.setTextColor(getResources().getColor(R.color.fw_red_pastel));
                break;
            case 3:
                timeText.setTextColor(getResources().getColor(R.color.fw_green_pastel));
                break;
        }

        final String formatted = DurationFormat.formatDurationDigits(millis, "0m 0s", shortFormat);
        // The formatted duration goes through Html.fromHtml, so any markup it carries is rendered.
        timeText.setText(Html.fromHtml(formatted));

        // In the upcoming style the bar stays hidden, as applyUpcomingStyle left it.
        if (!upcoming) {
            progressBar.setProgress(computeProgress(millis));
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the remaining time as a fraction of the limit. For example, 5.5 h left of an 11 h
     * limit gives 19,800,000 / 39,600,000 = 0.5. Negative time clamps to 0, and there is no upper
     * clamp. With no engine or an unmatched type the limit is 0, and the bar shows full at 1.0.
     */
    private float computeProgress(long millisLeft) {
        final float allowance;
        float maxHours = getLimitMaxHours();
        if (maxHours != 0.0f) {
            allowance = Math.max(0, millisLeft / (3600.0f * 1000f * maxHours));
        } else {
            allowance = 1.0f;
        }
        return allowance;
    }

    /**
     * Возвращает общий лимит рабочих часов водителя с учетом правила.
     */
    private float getLimitMaxHours() {
        return (float) (getLimitMaxMs() / (3600f * 1000f));
    }

    /**
     * Progress-bar limit per cell type. Here types 5 and 6 both read getShiftResetLimitMs, while
     * getLimitLabelMs reads separate reset values for them. It returns 0 when there is no active
     * engine or the type is unmatched.
     */
    private long getLimitMaxMs() {
        final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
        if (engineEvents != null) {
            switch (cellType) {
                case 1:
                    return engineEvents.getDrivingLimitMs();
                case 2:
                    return engineEvents.getOnDutyLimitMs();
                case 3:
                    return engineEvents.getBreakLimitMs();
                case 4:
                    return engineEvents.getCycleLimitMs();
                case 5:
                    return engineEvents.getShiftResetLimitMs();
                case 6:
                    return engineEvents.getShiftResetLimitMs();
                case 7:
                    return engineEvents.getBreakResetMs();
                case 8:
                    return engineEvents.getCycleResetLimitMs();
            }
        }
        return 0X0;
    }

    private float getLimitLabelHours() {
        return (float) (getLimitLabelMs() / (3600f * 1000f));
    }

    /**
     * Возвращает общий лимит рабочих часов водителя с учетом правила.
     */
    private long getLimitLabelMs() {
        final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
        // Unlike getLimitMaxMs, this also needs a last log and returns 0 without one. updateLabel
        // then shows the caption with no hours prefix.
        if (engineEvents != null && engineEvents.getLastLog() != null) {
            switch (cellType) {
                case 1:
                    return engineEvents.getDrivingLimitMs();
                case 2:
                    return engineEvents.getOnDutyLimitMs();
                case 3:
                    return engineEvents.getBreakLimitMs();
                case 4:
                    return engineEvents.getCycleLimitMs();
                case 5:
                    return engineEvents.getDrivingResetMs();
                case 6:
                    return engineEvents.getOnDutyResetMs();
                case 7:
                    return engineEvents.getBreakResetMs();
                case 8:
                    return engineEvents.getCycleResetLimitMs();
            }
        }
        return 0X0;
    }

    /**
     * Duty-name prefix, with a trailing space so it joins the caption directly. Unmatched types
     * get an empty string.
     */
    private String getDutyName() {
        switch (cellType) {
            case 3:
            case 7:
                return DutyType.fromValue(DutyType.OFF_DUTY.getValue()).getHumanName() + " ";

            case 4:
            case 8:
                return DutyType.fromValue(DutyType.ON_DUTY.getValue()).getHumanName() + " ";

            case 5:
            case 1:
                return DutyType.fromValue(DutyType.DRIVING.getValue()).getHumanName() + " ";

            case 6:
            case 2:
                return DutyType.fromValue(DutyType.ON_DUTY.getValue()).getHumanName() + " ";
        }

        return "";
    }

    /**
     * Only types that return true get the duty prefix and the hours in the caption. Types 3 and 7,
     * and unmatched types, get the bare caption.
     */
    private boolean hasDutyLimit() {
        switch (cellType) {
            case 7:
            case 3:
                return false;
            case 6:
            case 8:
            case 2:
            case 4:
                return true;
            case 5:
            case 1:
                return true;
        }

        return false;
    }

    /**
     * Chooses the coloring rule in setRemainingTime. Types 5 to 8 are reset countdowns, and every
     * other value uses the limit thresholds.
     */
    private boolean isHoursLimitType() {
        switch (cellType) {
            case 6:
            case 5:
            case 7:
            case 8:
                return false;
            case 4:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return true;
        }
    }

    @SuppressLint("ResourceType")
    private String getLabel() {
        int labelId = 0;
        switch (cellType) {
            case 6:
                labelId = R.string.fragment_ride_details_driver_info_on_duty_limit_off_duties_label;
                break;
            case 7:
                labelId = R.string.fragment_ride_details_driver_info_break_limit_off_duties_label;
                break;
            case 8:
                labelId = R.string.fragment_ride_details_driver_info_weekly_limit_off_duties_label;
                break;
            case 5:
                labelId = R.string.fragment_ride_details_driver_info_driving_limit_off_duties_label;
                break;
            case 3:
                labelId = R.string.fragment_ride_details_driver_info_break_label;
                break;
            case 2:
            case 4:
                labelId = R.string.fragment_ride_details_info_limit;
                break;
            case 1:
                labelId = R.string.fragment_ride_details_info_limit;
                break;
            default:
                labelId = 0;
                break;
        }

        // An unmatched type leaves labelId at 0, which yields an empty caption.
        if (labelId > 0) {
            return getContext().getString(labelId);
        } else {
            return "";
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateLabel() {
        String prefix;
        float availableHours;

        if (hasDutyLimit()) {
            prefix = getDutyName();
            availableHours = getLimitLabelHours();
        } else {
            prefix = "";
            availableHours = 0;
        }

        String suffix = getLabel();
        String result = prefix + suffix;

        // At 999 h or more, or at 0, the number is omitted; 0 covers no engine, no last log and no
        // duty limit. Otherwise the value truncates: 11.0 gives "11h " and 0.5 gives "30m ".
        if (availableHours >= 999 || availableHours == 0) {
            limitLabel.setText(result);
        } else {
            if (availableHours >= 1) {
                limitLabel.setText((int) availableHours + "h " + result);
            } else {
                limitLabel.setText((int) (availableHours * 60) + "m " + result);
            }
        }
    }

    /**
     * Any exception from updateLabel leaves "-" as the caption instead of propagating, and the
     * rest of the placeholder state is still applied.
     */
    public void setNA(int type) {
        cellType = type;
        try {
            updateLabel();
        } catch (Exception ex) {
            limitLabel.setText("-");
        }
        timeText.setTextColor(getResources().getColor(R.color.white));
        timeText.setText(getContext().getString(R.string.not_available));
        progressBar.setVisibility(GONE);
    }

    /**
     * Same steps as setNA, but the time text shows the calculating string.
     */
    public void setWaiting(int type) {
        cellType = type;
        try {
            updateLabel();
        } catch (Exception ex) {
            limitLabel.setText("-");
        }
        timeText.setTextColor(getResources().getColor(R.color.white));
        timeText.setText(getContext().getString(R.string.calculating));
        progressBar.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the upcoming style the background is colorFrame, so painting the inset rectangle with
        // colorInside leaves a border marginFrame wide. For example, width 200 and margin 4 give
        // left 4 and right 196. The rectangle is drawn before super.onDraw.
        if (upcoming) {
            int w = getWidth() - marginFrame;
            int h = getHeight() - marginFrame;

            if (showUpcomingLabel) {
                h -= upcomingLabel.getMeasuredHeight();
            }

            frameRect.set(marginFrame, marginFrame, w, h);
            canvas.drawRect(frameRect, framePaint);
        }
        super.onDraw(canvas);
    }

    /**
     * Toggles the upcoming style of the cell. Causes the view to redraw.
     */
    public void setUpcoming(boolean upcoming) {
        // Does nothing when the value is unchanged, so repeated calls neither restyle nor redraw.
        if (this.upcoming != upcoming) {
            this.upcoming = upcoming;
            applyUpcomingStyle();

            invalidate();
        }
    }

    /**
     * Upcoming raises the elevation and hides the bar, while plain restores colorInside, zero
     * elevation and a visible bar. upcomingLabel may be null and is skipped, but progressBar must
     * be set. INVISIBLE keeps the label's space in the layout.
     */
    private void applyUpcomingStyle() {
        if (upcoming) {
            if (upcomingLabel != null) {
                upcomingLabel.setVisibility(VISIBLE);
            }

            setBackgroundColor(colorFrame);
            ViewAnimationHelper.setElevation(this, (int) getContext().getResources().getDimension(R.dimen.shadow_highlighted));
            progressBar.setVisibility(GONE);
        } else {
            if (upcomingLabel != null) {
                upcomingLabel.setVisibility(INVISIBLE);
            }

            setBackgroundColor(colorInside);
            ViewAnimationHelper.setElevation(this, 0);
            progressBar.setVisibility(VISIBLE);
        }
    }
}
