/*
 * Builds the rows of a daily summary and recap list from the active hours-of-service engine.
 * loadItems fills the list once, in fixed order: a daily-gain row, a title row, one summary row
 * per cycle day and a remaining-time row; later calls only refresh two positions. Each holder's
 * bind pulls fresh numbers from DriverSession2 at bind time, and day rows use only their item's
 * index. The reset day and cycle name cached by loadItems decide which day row shows the reset
 * banner, and a ListItemAnimator animates rows on scroll and on attach.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.MileageCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.SimpleProgressBar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter generating items for daily summary and daily recap
 */
public class SummaryRecapAdapter extends RecyclerView.Adapter implements ListItemAnimator.ScrollAnimationCallbacks {
    private static final String TAG = "com.valnovo.mobileclient.a.aa";

    /**
     * Start of the day on which the engine's current cycle began; the day row whose start equals
     * it shows resetMessage.
     */
    private long resetTimeMillis;
    private String resetMessage;

    /**
     * Held only while attached, for the scroll animator; set back to null on detach.
     */
    private RecyclerView recyclerView;

    // Adds scroll animation support to the items
    private ListItemAnimator scrollAnimator = new ListItemAnimator();

    /**
     * List position equals adapter position; for an 8-day cycle it holds 11 items: gain, title, 8
     * day rows, remaining time.
     */
    private final ArrayList<AdapterItem> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    /**
     * An unknown view type is reported and gets an empty emergency row, so a holder is still
     * returned.
     */
    public BaseViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        switch (viewType) {
            case AdapterItem.VIEW_TYPE_DAILY_TITLE:
                return new DailyTitleViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_summary_daily_title_label, parent, false));
            case AdapterItem.VIEW_TYPE_DAILY_SUMMARY:
                return new SummaryDailyViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_summary_daily_label, parent, false));
            case AdapterItem.VIEW_TYPE_DAILY_GAIN:
                return new DailyGainViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_daily_gain_label, parent, false));
            case AdapterItem.VIEW_TYPE_REMAINING_TIME:
                return new RemainingTimeViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_remaining_time_label, parent, false));
            default:
                ErrorReporter.report("FragmentSummaryRecapAdapter, Unknown viewType " + viewType);
                return new EmergencyViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.emergency_item, parent, false));
        }
    }

    /**
     * bind reads its data through getAdapterPosition, so the holder must already sit at this
     * position before the animator runs on it.
     */
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        holder.bind();
        if (scrollAnimator != null) {
            scrollAnimator.animateOnScroll(recyclerView, holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The listener removes itself on the first downward scroll, so this one-shot children
        // animation runs at most once per attach.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    recyclerView.removeOnScrollListener(this);
                    scrollAnimator.animateChildrenOnce(recyclerView);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public void onScrollStopped() {
        // Reads the recyclerView field, so it relies on the adapter still being attached.
        scrollAnimator.onLayoutCompleted(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // These viewType values are the keys that createItemViewHolder switches on.
        return items.get(position).viewType;
    }

    @Override
    public void onRecyclerAttached(RecyclerView recyclerView) {

        // Runs the one-time entry animation when the recycler reports attachment, separate from
        // the first-scroll listener.
        if (scrollAnimator != null) {
            scrollAnimator.animateChildrenOnce(recyclerView);
        }
    }

    public class AdapterItem {
        private final static int VIEW_TYPE_DAILY_TITLE = 1;
        private final static int VIEW_TYPE_DAILY_SUMMARY = 2;
        private final static int VIEW_TYPE_DAILY_GAIN = 3;
        private final static int VIEW_TYPE_REMAINING_TIME = 4;
        int viewType;
        /**
         * For day rows, the index is negated into the day offset used by DateUtils and the engine;
         * other row types leave it 0.
         */
        int index;
        /**
         * loadItems passes null here; no bind reads it.
         */
        ELEventFinal event;

        AdapterItem(int viewType) {
            this.viewType = viewType;
        }

        AdapterItem(int viewType, ELEventFinal elEvent, int index) {
            event = elEvent;
            this.viewType = viewType;
            this.index = index;
        }
    }

    /**
     * Base class for the view holder
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Bind all views with corresponding data
         */
        abstract void bind();

        protected String getString(@StringRes int resId) {
            return itemView.getContext().getResources().getString(resId);
        }

        protected String getString(@StringRes int resId, Object... formatArgs) {
            return itemView.getContext().getResources().getString(resId, formatArgs);
        }

        protected @ColorInt
        int getColor(@ColorRes int colorResId) {
            return itemView.getContext().getResources().getColor(colorResId);
        }

        @ColorInt
        int getThemeColor(@AttrRes int colorAttr) {
            return ThemeResources.getThemeColor(itemView.getContext(), colorAttr);
        }

        /**
         * Get the adapter item corresponding item.
         * <p>
         * <b>Warning</b>: may return null, please verify before reading variable.
         *
         * @return the adapter item
         */
        AdapterItem getItem() {
            // getAdapterPosition() is the holder's position, and it is compared against
            // NO_POSITION.
            int position = getAdapterPosition();
            // Null while the holder is not tied to a position, such as during removal, so each
            // bind must check the result.
            if (position == RecyclerView.NO_POSITION) {
                return null;
            }
            return items.get(position);
        }

    }

    private class SummaryDailyViewHolder extends BaseViewHolder {
        private final TextView progressView;
        private final TextView dateView;
        private final TextView mileageView;
        private final TextView onDutyView;
        private final TextView resetLabel;
        private final LinearLayout summaryContainer;
        private final ViewGroup resetContainer;

        private SummaryDailyViewHolder(View itemView) {
            super(itemView);
            summaryContainer = (LinearLayout) itemView.findViewById(R.id.summary_container);
            progressView = (TextView) itemView.findViewById(R.id.fragment_summary_progress_bar);
            dateView = (TextView) itemView.findViewById(R.id.summary_date);
            mileageView = (TextView) itemView.findViewById(R.id.summary_mileage);
            onDutyView = (TextView) itemView.findViewById(R.id.summary_on_duty);
            resetLabel = (TextView) itemView.findViewById(R.id.summary_reset_label);
            resetContainer = (ViewGroup) itemView.findViewById(R.id.summary_reset_contener);
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        void bind() {
            AdapterItem adapterItem = getItem();
            if (adapterItem == null) {
                Log.e(TAG, "bind: no adapter item");
                return;
            }

            Driver driver = DriverSession2.getCurrentDriver();
            if (driver == null) {
                Log.e(TAG, "bind: no driver");
                return;
            }

            HosLogEngine<ELEventFinal, Driver> eventEngine = DriverSession2.getEngineEvents(driver);
            // A missing or not-ready engine leaves the row showing whatever it last held.
            if (eventEngine == null || !eventEngine.isReady()) {
                return;
            }

            // Position count-2 is the last day row because the remaining-time row is last; with 11
            // items that is position 9, the day with index 7.
            if (getAdapterPosition() == getItemCount() - 2) {  // second to last
                summaryContainer.setBackgroundColor(getColor(R.color.fw_green_pastel));
            } else if (getAdapterPosition() % 2 == 0) {  // every other row
                summaryContainer.setBackgroundColor(getThemeColor(R.attr.fragment_manage_logs_view_background));
            }

            int rulesetDayIndex = adapterItem.index;
            // The index is negated to form the day offset passed to DateUtils here and to both
            // engine calls below.
            Calendar time = DateUtils.getDayStart(DriverSession2.getCurrentDriver(), -rulesetDayIndex);
            long cdDayStart_ms = time.getTimeInMillis();

            // Both arrays are indexed by duty value minus one; the totals feed the on-duty figure
            // shown.
            long[] tbas = eventEngine.getDutyTotals(-(int) rulesetDayIndex, System.currentTimeMillis(), true);
            long[] engineDriving = eventEngine.getDutyTimes(-(int) rulesetDayIndex, System.currentTimeMillis(), true);

            // Shown on-duty time is driving plus on-duty from the totals, e.g. 3h driving and 2h
            // on-duty show as 5h.
            long onDutyMs = tbas[DutyType.DRIVING.getValue() - 1] + tbas[DutyType.ON_DUTY.getValue() - 1];

            long drivingMs = engineDriving[DutyType.DRIVING.getValue() - 1];
            long onDutyOnlyMs = engineDriving[DutyType.ON_DUTY.getValue() - 1];

            String mileage;
            // AOBRD drivers get mileage from the per-day cache keyed by day of year; other drivers
            // get it from the engine's mileage tracker.
            if (driver.isAOBRDCompliance()) {
                // Display mileage for AOBRD
                Double recordedMileage = MileageCache.forDriver(DriverSession2.getCurrentDriver()).getMileage(time.get(Calendar.DAY_OF_YEAR));
                if (recordedMileage != null) {
                    if (DriverSession2.isCanadianRuleSet()) {
                        // Canadian rule sets convert the cached miles to km; a day with no cache
                        // entry shows "0.0" with no unit.
                        mileage = ClientUtils.milesToKm(recordedMileage) + "km";
                    } else {
                        mileage = recordedMileage + "mi";
                    }
                } else {
                    mileage = "0.0";
                }
            } else {
                // Display mileage from the HOS engine
                mileage = (eventEngine.getMileageTracker() != null) ? eventEngine.getMileageTracker()
                        .formatDayMileage(cdDayStart_ms, DriverSession2.isCanadianRuleSet()) : "";
            }

            // Rows with a higher index get one day less per step, so later rows show less
            // remaining time.
            long remainingTime = millisUntilDayOffset(rulesetDayIndex, eventEngine.getCycleDays());
            progressView.setText(DurationFormat.formatShortDurationOrFallback(remainingTime, "0s"));

            String cdDate = DateFormatter.formatMillis("MMM dd", cdDayStart_ms);
            dateView.setText(cdDate);
            mileageView.setText(mileage);
            onDutyView.setText(DurationFormat.formatShortDurationOrFallback(onDutyMs, "0s"));

            // The banner shows only on the day whose start matches the cycle start cached by
            // loadItems, and only when the cycle name is not blank.
            if (resetTimeMillis == cdDayStart_ms && ClientUtils.isNotBlank(resetMessage)) {
                resetContainer.setVisibility(View.VISIBLE);
                resetLabel.setText(resetMessage);

            } else {
                resetContainer.setVisibility(View.GONE);
            }
        }


        private long millisUntilDayOffset(long dayOffset, int cdDays) {
            long nowMs = System.currentTimeMillis();
            Calendar midnightTime = DateUtils.getDayEnd(DriverSession2.getCurrentDriver(), nowMs);
            // Time until the end of today plus (cdDays - dayOffset - 1) whole days; with cdDays 8
            // and dayOffset 2 that is the end of today plus 5 days. The long cast keeps the
            // multiplication in long arithmetic.
            return midnightTime.getTimeInMillis() - nowMs + (1000 * 60 * 60 * 24 * ((long) cdDays - dayOffset - 1));
        }
    }

    private class DailyTitleViewHolder extends BaseViewHolder {

        private DailyTitleViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind() {
        }
    }

    private class DailyGainViewHolder extends BaseViewHolder {
        private final TextView gainView;
        private final TextView onDutyTodayView;
        private final TextView onDutyTomorrowView;

        private DailyGainViewHolder(View itemView) {
            super(itemView);
            gainView = (TextView) itemView.findViewById(R.id.gainAtMidnightView);
            onDutyTodayView = (TextView) itemView.findViewById(R.id.on_duty_today);
            onDutyTomorrowView = (TextView) itemView.findViewById(R.id.on_duty_tomorrow);
        }

        @Override
        void bind() {
            Driver driver = DriverSession2.getCurrentDriver();
            HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
            if (engine == null) {
                return;
            }

            // With a 7-day calculation cycle these are day offsets -6 and -5.
            long[] onDutyToday = engine.getDutyTimes(-engine.getRuleSet().getCalculationCycle_d() + 1, System.currentTimeMillis(), true);
            long[] onDutyTomorrow = engine.getDutyTimes(-engine.getRuleSet().getCalculationCycle_d() + 2, System.currentTimeMillis(), true);

            // Unlike the day rows, these arrays are indexed by each duty type's
            // countPresentBefore.
            onDutyTodayView.setText(DurationFormat.formatShortDurationOrFallback(onDutyToday[DutyType.ON_DUTY.countPresentBefore()] + onDutyToday[DutyType.DRIVING.countPresentBefore()], "0s"));
            onDutyTomorrowView.setText(DurationFormat.formatShortDurationOrFallback(onDutyTomorrow[DutyType.ON_DUTY.countPresentBefore()] + onDutyTomorrow[DutyType.DRIVING.countPresentBefore()], "0s"));
            gainView.setText(getString(R.string.gain_at_XX, formatMidnight(driver)));
        }

        @SuppressLint("DefaultLocale")
        private String formatMidnight(Driver driver) {
            // Treated as minutes: the division by 60 below yields hours.
            int midnightOffset = driver.getMidnightOffset();
            // Bring a negative offset into the positive range
            while (midnightOffset < 0) {
                midnightOffset += 24 * 60;
            }
            int hours = midnightOffset / 60;
            int minutes = midnightOffset % 60;

            // Example: an offset of -60 becomes 1380, which gives hours 23 and minutes 0, so the
            // result is "11:00 PM".
            String twelveHour = String.format("%02d", hours % 12);
            String min = String.format("%02d", minutes);
            String period = hours > 12 ? "PM" : "AM";

            return twelveHour + ":" + min + " " + period;
        }
    }

    private class RemainingTimeViewHolder extends BaseViewHolder {

        private final TextView titleView;
        private final SimpleProgressBar progressBar;
        private final TextView remainingTimeView;
        private final TextView remainingTitleView;

        private RemainingTimeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.rule_set_title);
            progressBar = (SimpleProgressBar) itemView.findViewById(R.id.summary_progress_bar);
            remainingTimeView = (TextView) itemView.findViewById(R.id.remaining_time_value);
            remainingTitleView = (TextView) itemView.findViewById(R.id.remaining_title);
        }

        @SuppressLint("InflateParams")
        @Override
        void bind() {
            bindTitle();
            bindRemainingTime();
            bindProgress();

            // margin
            Context context = itemView.getContext();
            // Margins are reapplied on every bind, spacing this card horizontally and from the
            // rows around it.
            int marginX = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int marginY = (int) context.getResources().getDimension(R.dimen.card_spacing);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.setMargins(marginX, marginY, marginX, marginY);
            itemView.setLayoutParams(params);
            itemView.requestLayout();
        }

        @SuppressLint("SetTextI18n")
        private void bindTitle() {
            String dutyStatus = getDutyLabel();
            float hoursLeft = getRemainingHours();
            // The hours come from the on-duty limit. A value of 999 or more, or zero, shows only
            // the label; a 14h limit shows "14h " before the label, and 0.5h shows "30m ".
            if (hoursLeft >= 999 || hoursLeft == 0) {
                titleView.setText(dutyStatus);
            } else if (hoursLeft >= 1) {
                titleView.setText((int) hoursLeft + "h " + dutyStatus);
            } else {
                float minutesLeft = (float) (hoursLeft * 60);
                titleView.setText((int) minutesLeft + "m " + dutyStatus);
            }

            remainingTitleView.setText(getString(R.string.remaining));
        }

        private void bindProgress() {
            HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getActiveEngineEvents();
            // The engine's on-duty limit in milliseconds, 0 when there is no engine; e.g. 7h
            // remaining against a 14h limit gives progress 0.5.
            float total = getOnDutyMillis();
            // The fraction is remaining time over the on-duty limit; a zero limit makes it
            // infinite or NaN, and a missing engine shows none.
            float progress = engine != null ? (float) (engine.getRemainingTime(System.currentTimeMillis()) / total) : 0;

            progressBar.setProgress((float) progress);
        }

        private void bindRemainingTime() {
            // Calls getActiveEngineEvents twice; with no engine the remaining time is 0 and the
            // fallback text is shown.
            long remaining = DriverSession2.getActiveEngineEvents() != null ? DriverSession2.getActiveEngineEvents().getRemainingTime(System.currentTimeMillis()) : 0;
            remainingTimeView.setText(Html.fromHtml(DurationFormat.formatDurationOrFallback(remaining, "0m 0s")));
        }


        private float getRemainingHours() {
            return getOnDutyMillis() / 3600000F;
        }

        private String getDutyLabel() {
            // Looks up the duty type by ON_DUTY's own value and appends a space so a time prefix
            // can go before it in the title.
            return DutyType.fromValue(DutyType.ON_DUTY.getValue()).getHumanName() + " ";
        }

        private long getOnDutyMillis() {
            if (DriverSession2.getActiveEngineEvents() != null)
                return DriverSession2.getActiveEngineEvents().getOnDutyLimit();
            else
                return 0;
        }
    }

    private class EmergencyViewHolder extends BaseViewHolder {
        EmergencyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind() {
        }
    }

    public void loadItems() {
        HosLogEngine<ELEventFinal, Driver> hosLogEngine = DriverSession2.getActiveEngineEvents();
        if (hosLogEngine != null) {
            // Reduced to the start of the day that holds the cycle start, so it can exactly equal
            // a day row's start.
            Calendar cal = DateUtils.getDayStart(DriverSession2.getCurrentDriver(), hosLogEngine.getCycleStartTime());
            resetTimeMillis = cal.getTimeInMillis();
            resetMessage = hosLogEngine.getCycleName();
        }

        // The list is built only when empty, so the number of day rows is fixed at the first load.
        if (ClientUtils.isEmpty(items)) {
            items.add(new AdapterItem(AdapterItem.VIEW_TYPE_DAILY_GAIN));
            items.add(new AdapterItem(AdapterItem.VIEW_TYPE_DAILY_TITLE));
            // With no active engine there are no day rows.
            int totalDays = hosLogEngine != null ? hosLogEngine.getCycleDays() : 0;
            for (int i = 0; i < totalDays; i++) {
                items.add(new AdapterItem(AdapterItem.VIEW_TYPE_DAILY_SUMMARY, null, i));
            }
            items.add(new AdapterItem(AdapterItem.VIEW_TYPE_REMAINING_TIME));
        } else if (!scrollAnimator.isAnimating()) {
            // Update only the second line and the last line
            notifyItemChanged(2);
            notifyItemChanged(getItemCount() - 1);
        }
    }


}
