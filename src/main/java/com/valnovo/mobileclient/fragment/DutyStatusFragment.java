/*
 * Drives a driver duty-status screen from the active HosLogEngine in DriverSession2. Setup builds
 * the status tabs from the present duty types, eight day tabs for the chart, indicator clicks and
 * the two-tab split-sleeper switch. Each refresh runs onDayChanged (per-type durations for the
 * viewed day), selectDutyType (tab and indicator highlight) and refreshDutyState (timer cells,
 * upcoming marks, alerts). User tab or indicator picks only broadcast a change request. Code that
 * selects tabs itself detaches the tab listeners first, so it never re-requests a change or
 * re-shifts the chart. The view fields must be bound before setupPullToRefresh and any refresh.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.TabSelectedListener;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.DutySurfaceView;
import com.valnovo.mobileclient.view.HosDriverInfoTimeCellView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Implements UpdateTimesListener so dutySurface can call onDayChanged back when the viewed day
 * changes.
 */
public class DutyStatusFragment extends BaseFragment implements DutySurfaceView.UpdateTimesListener {

    private static final String TAG4 = "com.valnovo.mobileclient.fragment.aj";
    /**
     * Read again on every resume; when false, the split-sleeper tab row stays hidden even if the
     * two timer sets differ.
     */
    private boolean alertsEnabled = true;

    public static Fragment createInstance() {
        // Builds a HosFragment and hands it back typed as a plain Fragment.
        DutyStatusFragment fragment = new HosFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read before refreshAll so a preference change made while paused affects this refresh's
        // alerts.
        alertsEnabled = AppPreferences.getInstance().isPlanningSplitSleeper();
        refreshAll();
    }

    // *******************************************************************************************
    // Dependencies
    // *******************************************************************************************

    DutySurfaceView dutySurface;
    /**
     * The day-picker tabs; position 7 is the driver's today and position 0 is seven days earlier.
     */
    TabLayout chartTabLayout;
    /**
     * May be null; every use checks for that and falls back to the *FallbackText views.
     */
    TabLayout statusTabLayout;

    /**
     * The four *TimeText views are the secondary texts inside the status tabs, assigned by
     * setupStatusTabs; the *FallbackText views are used when those are absent.
     */
    TextView offDutyTimeText;
    TextView offDutyFallbackText;
    TextView sleeperTimeText;
    TextView sleeperFallbackText;
    TextView drivingTimeText;
    TextView drivingFallbackText;
    TextView onDutyTimeText;
    TextView onDutyFallbackText;

    View offDutyIndicator;
    View sleeperIndicator;
    View drivingIndicator;
    View onDutyIndicator;

    TabLayout splitSleeperTabLayout;

    /**
     * Set in setupPullToRefresh and read by highlightIndicator, so they must be loaded before the
     * first selectDutyType.
     */
    int activeColor, inactiveColor;

    /**
     * The dayTimer cells and the splitTimer cells are two alternative sets of four; the
     * split-sleeper tabs show one set and hide the other.
     */
    HosDriverInfoTimeCellView dayTimer1;
    HosDriverInfoTimeCellView dayTimer2;
    HosDriverInfoTimeCellView dayTimer3;
    HosDriverInfoTimeCellView dayTimer4;
    HosDriverInfoTimeCellView splitTimer1;
    HosDriverInfoTimeCellView splitTimer2;
    HosDriverInfoTimeCellView splitTimer3;
    HosDriverInfoTimeCellView splitTimer4;

    // *******************************************************************************************
    // Setup
    // *******************************************************************************************

    /**
     * tabs of different duty types: off duty, driving, etc.
     */
    private List<DutyType> dutyTypes;

    /**
     * Duration format flag passed to the duration formatter.
     */
    private boolean useTwentyFourHour;

    void setupPullToRefresh() {
        // Colours and this flag come first because the selectDutyType calls inside the tab setup
        // already use them.
        useTwentyFourHour = AppPreferences.getInstance().isTimeFormatHosInDays();
        activeColor = getContext().getResources().getColor(R.color.accent);
        inactiveColor = ThemeResources.getThemeColor(getContext(), R.attr.fragment_hos_duty_surface_icon_strip_background);

        // Must precede setupStatusTabs, which creates one tab per entry of dutyTypes in that
        // order.
        loadDutyTypes();
        setupStatusTabs();
        setupChartTabs();

        bindIndicatorClick(DutyType.OFF_DUTY);
        bindIndicatorClick(DutyType.SLEEPER);
        bindIndicatorClick(DutyType.DRIVING);
        bindIndicatorClick(DutyType.ON_DUTY);

        // Adds the two tabs that showAlert and hideAlerts later fetch at positions 0 and 1.
        bindSplitSleeperTabLayout();
        dutySurface.setUpdateTimesListener(this);
    }

    /**
     * Listens to chart tab switching.
     */
    private TabLayout.OnTabSelectedListener chartTabListener;

    private void setupChartTabs() {

        List<String> weekDays = new ArrayList<>();
        // The calendar is in the driver's time zone, so the labels follow the driver's days rather
        // than the device's.
        Calendar now = DateUtils.getDriverCalendar(DriverSession2.getCurrentDriver());

        //seek back through 8 days
        for (int i = 0; i < 8; i++) {
            // The label is taken before stepping back, so the first entry is today and the eighth
            // is seven days ago.
            String day = DateFormatter.formatDate("MMM dd", now.getTime());
            // and subtract one day
            now.add(Calendar.DAY_OF_YEAR, -1);
            weekDays.add(day);
        }
        // Reversal puts the oldest day first, so today lands on the last position, 7.
        Collections.reverse(weekDays);

        for (String day : weekDays) {
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_hos_chart_date_item, null);
            ((TextView) tabView.findViewById(R.id.primary))
                    .setText(day);

            TabLayout.Tab tab = chartTabLayout.newTab()
                    .setCustomView(tabView);
            chartTabLayout.addTab(tab);
        }
        // The listener is created after this initial selection, so opening on today does not shift
        // the surface.
        selectChartTab(7);
        selectDutyType(DriverSession2.getEffectiveDutyType());

        chartTabListener = new TabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Converts position to a day offset: position 5 gives -2, two days before today;
                // position 7 gives 0.
                dutySurface.setShiftInDays(tab.getPosition() - 7);
            }
        };
        chartTabLayout.addOnTabSelectedListener(chartTabListener);
    }

    /**
     * Selects a chart tab without running chartTabListener, so selection that follows the surface
     * does not feed back into setShiftInDays.
     */
    protected void selectChartTab(int tabNumber) {
        // An index outside 0..7 makes getTabAt return null and select() throw; the
        // NullPointerException is swallowed and the chart tab stays as it was.
        try {
            chartTabLayout.removeOnTabSelectedListener(chartTabListener);
            chartTabLayout.getTabAt(tabNumber).select();
            chartTabLayout.addOnTabSelectedListener(chartTabListener);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Fills dutyTypes, filters out non-present duty types.
     */
    private void loadDutyTypes() {
        // The full enum is the starting list; types whose isPresent() is false are then dropped,
        // so they get neither a tab nor an index.
        dutyTypes = Arrays.asList(DutyType.values());
        // The filtered list is re-sorted by sequence, so tab positions match indexes in dutyTypes
        // and tab.getPosition() can look up the duty type directly.
        dutyTypes = new ItemFilter<DutyType>() {

            @Override
            public boolean shouldRetain(DutyType item) {
                return matchesPresent(item);
            }

            public boolean matchesPresent(DutyType item) {
                return item.isPresent();
            }

        }.getFiltered(dutyTypes);
        // Only the sort order decides tab order; ties keep their filtered order, since
        // Collections.sort is stable.
        Collections.sort(dutyTypes, (lhs, rhs) -> compareDutyTypes(lhs, rhs));
    }

    /**
     * Orders by ascending getSequence(); equal sequences compare as 0.
     */
    private static int compareDutyTypes(DutyType lhs, DutyType rhs) {
        if (lhs.getSequence() == rhs.getSequence()) {
            return 0;
        } else if (lhs.getSequence() > rhs.getSequence()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Listens to duty status tab switching.
     */
    private TabLayout.OnTabSelectedListener statusTabListener;

    @SuppressLint("CutPasteId")
    private void setupStatusTabs() {
        // Without a status tab row no time texts are captured here, and setStatusText writes to
        // the fallback views instead.
        if (statusTabLayout == null) {
            return;
        }

        for (DutyType dutyType : dutyTypes) {
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_hos_status_type_tab_item, null);
            ((TextView) tabView.findViewById(R.id.primary))
                    .setText(dutyType.getHumanName());

            TabLayout.Tab tab = statusTabLayout.newTab()
                    .setCustomView(tabView);
            statusTabLayout.addTab(tab);

            // Stores each tab's secondary text so setStatusText can later write that type's
            // duration into its own tab.
            switch (dutyType) {
                case OFF_DUTY:
                    offDutyTimeText = (TextView) tabView.findViewById(R.id.secondary);
                    break;
                case SLEEPER:
                    sleeperTimeText = (TextView) tabView.findViewById(R.id.secondary);
                    break;
                case DRIVING:
                    drivingTimeText = (TextView) tabView.findViewById(R.id.secondary);
                    break;
                case ON_DUTY:
                    onDutyTimeText = (TextView) tabView.findViewById(R.id.secondary);
                    break;
                default:
                    // Any other present type still gets a tab, but no duration text is kept for
                    // it.
                    continue;
            }
        }
        // Runs while statusTabListener is still unset, so the initial highlight sends no change
        // request.
        selectDutyType(DriverSession2.getEffectiveDutyType());

        statusTabListener = new TabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Recolouring only moves the text highlight; the duty type itself changes only
                // once the broadcast request is handled.
                DutyStatusFragment.this.updateStatusTabColors(tab.getPosition());
                requestDutyChange(dutyTypes.get(tab.getPosition()));
            }

            /**
             * Requests the duty change for the clicked tab as well.
             *
             * @param tab tab clicked
             */
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab asks again, which is how a user can retry after a
                // refused request.
                requestDutyChange(dutyTypes.get(tab.getPosition()));
            }
        };
        statusTabLayout.addOnTabSelectedListener(statusTabListener);
    }

    /**
     * Does not change any local state; on success the highlight waits for a later refresh, and on
     * failure the tabs are snapped back to the effective type.
     */
    private void requestDutyChange(DutyType type) {
        HosLogEngine engineEvents = DriverSession2.getActiveEngineEvents();
        // A null or uninitialized engine blocks the request, shows a toast and restores the
        // selection the user just moved.
        if (engineEvents != null && engineEvents.isInitialized()) {
            EventBroadcaster.requestDutyTypeChange(type);
        } else {
            ToastHelper.showToastRes(getActivity(), R.string.engine_is_not_initialized);
            selectDutyType(DriverSession2.getEffectiveDutyType());
        }
    }

    /**
     * Selects the tab of the given duty type without notifying the tab listener and highlights the indicators.
     *
     * @param dutyType
     */
    protected void selectDutyType(DutyType dutyType) {
        // indexOf gives -1 for a type not in dutyTypes, for example one that is not present.
        // getTabAt(-1) then returns null, so no tab is selected, and updateStatusTabColors(-1)
        // paints every tab inactive.
        int index = dutyTypes.indexOf(dutyType);
        if (statusTabLayout != null) {
            statusTabLayout.removeOnTabSelectedListener(statusTabListener);
            TabLayout.Tab tab = statusTabLayout.getTabAt(index);
            if (tab != null) {
                tab.select();
            }
            updateStatusTabColors(index);
            statusTabLayout.addOnTabSelectedListener(statusTabListener);
        }
        // Indicators are updated even when the status tab row is absent, since they are separate
        // views.
        highlightIndicator(DutyType.OFF_DUTY, dutyType);
        highlightIndicator(DutyType.SLEEPER, dutyType);
        highlightIndicator(DutyType.DRIVING, dutyType);
        highlightIndicator(DutyType.ON_DUTY, dutyType);
    }

    /**
     * Switch text color in duty types tabs.
     *
     * @param index
     */
    private void updateStatusTabColors(int index) {
        if (statusTabLayout == null) {
            return;
        }
        // Only direct TextView children of each custom tab view are recoloured; nested text views
        // are not reached.
        for (int i = 0; i < statusTabLayout.getTabCount(); i++) {
            int colorAttr = i == index ? R.attr.tab_active_icon_color : R.attr.tab_inactive_icon_color;
            ViewGroup tabContainer = (ViewGroup) statusTabLayout.getTabAt(i).getCustomView();
            // A tab without a custom view is skipped; tabs made by setupStatusTabs always have
            // one.
            if (tabContainer != null)
                for (int iC = 0; iC < tabContainer.getChildCount(); iC++) {
                    if (tabContainer.getChildAt(iC) instanceof TextView) {
                        ((TextView) tabContainer.getChildAt(iC)).setTextColor(ThemeResources.getThemeColor(getContext(), colorAttr));
                    }
                }
        }
    }

    private void bindSplitSleeperTabLayout() {
        Log.d(TAG4, "bindSplitSleeperTabLayout: ");
        splitSleeperTabLayout.addTab(createSplitTab(R.string.without_split_sleeper));
        splitSleeperTabLayout.addTab(createSplitTab(R.string.with_split_sleeper));
        // Attached after both tabs are added, so TabLayout's automatic selection of the first tab
        // does not reach onSplitTabSelected; timer visibility stays as inflated until the user
        // switches tabs.
        splitSleeperTabLayout.addOnTabSelectedListener(new TabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onSplitTabSelected(tab);
            }
        });
    }

    private TabLayout.Tab createSplitTab(int textResId) {
        return splitSleeperTabLayout.newTab()
                .setCustomView(createTimerTabView(textResId));
    }

    private View createTimerTabView(int textResId) {
        View tabView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.fragment_hos_timer_tab_item, null);
        ((TextView) tabView.findViewById(R.id.primary)).setText(textResId);
        return tabView;
    }

    private void onSplitTabSelected(TabLayout.Tab tab) {
        // Position 0 hides the day cells and shows the split cells; position 1 does the reverse.
        if (tab.getPosition() == 0) {
            setTimerVisibility(View.GONE, View.VISIBLE);
        } else {
            setTimerVisibility(View.VISIBLE, View.GONE);
        }
    }

    private void setTimerVisibility(int mainTimers, int splitTimers) {
        dayTimer1.setVisibility(mainTimers);
        dayTimer2.setVisibility(mainTimers);
        dayTimer3.setVisibility(mainTimers);
        dayTimer4.setVisibility(mainTimers);

        splitTimer1.setVisibility(splitTimers);
        splitTimer2.setVisibility(splitTimers);
        splitTimer3.setVisibility(splitTimers);
        splitTimer4.setVisibility(splitTimers);
    }

    // *******************************************************************************************
    // Refresh
    // *******************************************************************************************

    protected void refresh() {
        refreshAll();
    }

    /**
     * Day totals first, then highlight, then timers; refreshDutyState ends with another
     * onDayChanged once the engine is ready.
     */
    protected void refreshAll() {
        onDayChanged();
        selectDutyType(DriverSession2.getEffectiveDutyType());
        refreshDutyState();
    }

    public void getEmptyView() {
        // The flag is true for every duty type except OFF_DUTY and SLEEPER, so driving and on-duty
        // pick the 5–8 codes below.
        boolean hideTimers = isTimedDuty(DriverSession2.getEffectiveDutyType());
        applySplitWaiting(hideTimers);
        applyDayWaiting(hideTimers);
        // Day totals are still refreshed so the status texts fall back to placeholders or current
        // values.
        refreshIfAttached();
    }

    private void applySplitWaiting(boolean hideTimers) {
        applyWaiting(hideTimers, splitTimer1, splitTimer2, splitTimer3, splitTimer4);
    }

    private void applyDayWaiting(boolean hideTimers) {
        applyWaiting(hideTimers, dayTimer1, dayTimer2, dayTimer3, dayTimer4);
    }

    private void applyWaiting(boolean hideTimers, HosDriverInfoTimeCellView timer1, HosDriverInfoTimeCellView timer2, HosDriverInfoTimeCellView timer3, HosDriverInfoTimeCellView timer4) {
        // Each cell receives code 5–8 when hideTimers is true and 1–4 otherwise; the cell view
        // decides what each code shows.
        timer1.setWaiting(hideTimers ? 5 : 1);
        timer2.setWaiting(hideTimers ? 6 : 2);
        timer3.setWaiting(hideTimers ? 7 : 3);
        timer4.setWaiting(hideTimers ? 8 : 4);
    }

    /**
     * Used for a missing or exempt driver; it marks all eight cells N/A with the same code mapping
     * as the waiting state.
     */
    public void onPullRefresh() {
        boolean hideTimers = isTimedDuty(DriverSession2.getEffectiveDutyType());
        applySplitNa(hideTimers);
        applyDayNa(hideTimers);
        refreshIfAttached();
    }

    private void applySplitNa(boolean hideTimers) {
        applyNa(hideTimers, splitTimer1, splitTimer2, splitTimer3, splitTimer4);
    }

    private void applyDayNa(boolean hideTimers) {
        applyNa(hideTimers, dayTimer1, dayTimer2, dayTimer3, dayTimer4);
    }

    private void applyNa(boolean hideTimers, HosDriverInfoTimeCellView timer1, HosDriverInfoTimeCellView timer2, HosDriverInfoTimeCellView timer3, HosDriverInfoTimeCellView timer4) {
        timer1.setNA(hideTimers ? 5 : 1);
        timer2.setNA(hideTimers ? 6 : 2);
        timer3.setNA(hideTimers ? 7 : 3);
        timer4.setNA(hideTimers ? 8 : 4);
    }

    /**
     * Does nothing until the timer views are bound. An exempt or missing driver gets N/A timers
     * and no timer values.
     */
    public void refreshDutyState() {
        // dayTimer1 stands in for all timer cells; before binding, the whole refresh is skipped.
        if (hasTimers()) {
            HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
            DutyType dutyType = DriverSession2.getEffectiveDutyType();
            if (engineEvents != null && engineEvents.isInitialized()) {
                if (DriverSession2.getCurrentDriver() == null || DriverSession2.getCurrentDriver().isExempt()) {
                    // onPullRefresh already calls onDayChanged, so on this path the day totals are
                    // computed twice.
                    onPullRefresh();
                } else {
                    // Upcoming marks are set only for timed duty; for OFF_DUTY and SLEEPER the
                    // cells keep whatever marks they had.
                    if (isTimedDuty(dutyType)) {
                        updateUpcomingTimers(engineEvents, dutyType);
                    }
                    // Values are written after the upcoming marks.
                    applyStatusTimers(engineEvents, isTimedDuty(dutyType));
                }
                onDayChanged();
            } else {
                // An engine that is missing or not initialized leaves the cells in the waiting
                // state.
                getEmptyView();
            }
        }
    }

    /**
     * The looped flag chooses between the engine's remaining-time getters (true) and its rest
     * timers (false) in both cell sets.
     */
    private void applyStatusTimers(HosLogEngine engineEvents, boolean looped) {
        setDayTimerValues(engineEvents, looped);
        setSplitTimerValues(engineEvents, looped);
        updateAlerts(engineEvents, looped);
    }

    private void updateAlerts(HosLogEngine engineEvents, boolean looped) {
        // When both sets agree within a second, choosing between them means nothing, so the switch
        // is hidden and the alert views are left untouched.
        if (isAllSynced(engineEvents)) {
            splitSleeperTabLayout.setVisibility(View.GONE);
        } else {
            if (alertsEnabled) {
                // Values are set before the row is shown, so it does not appear with stale alerts.
                updateAlertValues(engineEvents, looped);
                splitSleeperTabLayout.setVisibility(View.VISIBLE);
            } else {
                splitSleeperTabLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 20 minutes in milliseconds, 1,200,000; remaining times at or below it raise an alert.
     */
    private final static long MINUTE20 = 20 * 60 * 1000;

    private void updateAlertValues(HosLogEngine engineEvents, boolean looped) {
        // Rest states (not looped) never show alerts.
        if (!looped) {
            hideAlerts();
        } else {
            long dayTimer = getMinDayTimer(engineEvents);
            long splitTimer = getMinSplitTimer(engineEvents);

            // The alert goes on the tab that is not selected and shows that other set's lowest
            // value. With tab 0 selected and a split minimum of 900,000 ms, tab 1 shows "15m".
            // With no tab selected (-1), neither case matches and the alerts stay as they were.
            switch (splitSleeperTabLayout.getSelectedTabPosition()) {
                case 0:
                    // A negative minimum also passes this test and is shown as "-" by
                    // formatAlertValue.
                    if (MINUTE20 >= splitTimer) {
                        showAlert(1, 0, splitTimer);
                    } else {
                        hideAlerts();
                    }
                    break;
                case 1:
                    if (MINUTE20 >= dayTimer) {
                        showAlert(0, 1, dayTimer);
                    } else {
                        hideAlerts();
                    }
                    break;
            }
        }
    }

    /**
     * Shows the value and icon on tab warned and hides both on tab secondary; both positions must
     * exist and have custom views carrying alert_value and alert_icon.
     */
    private void showAlert(int warned, int secondary, long timer) {
        TextView valueText = ((TextView) splitSleeperTabLayout
                .getTabAt(warned)
                .getCustomView()
                .findViewById(R.id.alert_value));
        valueText.setText(formatAlertValue(timer));
        ImageView alertIcon = ((ImageView) splitSleeperTabLayout
                .getTabAt(warned)
                .getCustomView()
                .findViewById(R.id.alert_icon));
        valueText.setVisibility(View.VISIBLE);
        alertIcon.setVisibility(View.VISIBLE);

        valueText = ((TextView) splitSleeperTabLayout
                .getTabAt(secondary)
                .getCustomView()
                .findViewById(R.id.alert_value));
        alertIcon = ((ImageView) splitSleeperTabLayout
                .getTabAt(secondary)
                .getCustomView()
                .findViewById(R.id.alert_icon));
        valueText.setVisibility(View.GONE);
        alertIcon.setVisibility(View.GONE);
    }

    /**
     * Hides the value and icon on both split-sleeper tabs.
     */
    private void hideAlerts() {
        TextView valueText = ((TextView) splitSleeperTabLayout
                .getTabAt(0)
                .getCustomView()
                .findViewById(R.id.alert_value));
        ImageView alertIcon = ((ImageView) splitSleeperTabLayout
                .getTabAt(0)
                .getCustomView()
                .findViewById(R.id.alert_icon));
        valueText.setVisibility(View.GONE);
        alertIcon.setVisibility(View.GONE);

        valueText = ((TextView) splitSleeperTabLayout
                .getTabAt(1)
                .getCustomView()
                .findViewById(R.id.alert_value));
        alertIcon = ((ImageView) splitSleeperTabLayout
                .getTabAt(1)
                .getCustomView()
                .findViewById(R.id.alert_icon));
        valueText.setVisibility(View.GONE);
        alertIcon.setVisibility(View.GONE);
    }

    private String formatAlertValue(long msValue) {
        // Negative input is logged and shown as "-" instead of a negative count.
        if (msValue < 0) {
            Log.w(TAG4, "formatAlertValue got value below 0, exactly: " + msValue);
            return "-";
        } else {
            // Whole minutes are truncated: 119,999 ms gives "1m". Below one minute, seconds are
            // truncated: 59,999 ms gives "59s".
            if (msValue >= 60 * 1000) {
                return "" + (msValue / 1000 / 60) + "m";
            } else {
                return "" + (msValue / 1000) + "s";
            }
        }
    }

    /**
     * Lowest of the four remaining-time getters. getRemaining4 is read with the current clock on
     * each call.
     */
    private long getMinDayTimer(HosLogEngine engineEvents) {
        return Math.min(
                Math.min(getTimer1Value(engineEvents),
                        getTimer2Value(engineEvents)),
                Math.min(getTimer3Value(engineEvents),
                        getTimer4Value(engineEvents)));
    }

    /**
     * Same as getMinDayTimer but through the Base getters, which differ in timer 2
     * (getSplitSleeperRemaining2) and in the null guard on timer 1.
     */
    private long getMinSplitTimer(HosLogEngine engineEvents) {
        return Math.min(
                Math.min(getTimer1Base(engineEvents), getTimer2Base(engineEvents)),
                Math.min(getTimer3Base(engineEvents), getTimer4Base(engineEvents)));
    }

    /**
     * @return true if all timers are synced and main duty timers are exactly the same as split sleeper ones
     */
    private boolean isAllSynced(HosLogEngine engineEvents) {
        // Each pair must differ by under 1,000 ms. Pairs 1, 3 and 4 call the same engine getters
        // on both sides, so the outcome turns mainly on getRemaining2 versus
        // getSplitSleeperRemaining2.
        return Math.abs(getTimer1Value(engineEvents) - getTimer1Base(engineEvents)) < 1000
                && Math.abs(getTimer2Value(engineEvents) - getTimer2Base(engineEvents)) < 1000
                && Math.abs(getTimer3Value(engineEvents) - getTimer3Base(engineEvents)) < 1000
                && Math.abs(getTimer4Value(engineEvents) - getTimer4Base(engineEvents)) < 1000;
    }

    private void updateUpcomingTimers(HosLogEngine engineEvents, DutyType dutyType) {
        // With daily true the search returns a split cell, and with false a day cell. Each result
        // is therefore passed to the setter for its own set despite the crossed variable names.
        HosDriverInfoTimeCellView minDayTimerView = findUpcomingTimer(engineEvents, dutyType, true);
        HosDriverInfoTimeCellView minSplitTimerView = findUpcomingTimer(engineEvents, dutyType, false);
        setUpcomingSplitTimers(minDayTimerView);
        setUpcomingDayTimers(minSplitTimerView);
    }

    private boolean hasTimers() {
        return dayTimer1 != null;
    }

    private boolean isTimedDuty(DutyType dutyType) {
        // Any type other than OFF_DUTY and SLEEPER counts as timed, including any further present
        // types.
        return dutyType != DutyType.OFF_DUTY && dutyType != DutyType.SLEEPER;
    }

    private HosDriverInfoTimeCellView findUpcomingTimer(HosLogEngine engineEvents, DutyType dutyType, boolean daily) {
        HosDriverInfoTimeCellView minTimer = null;

        // Only DRIVING picks a cell; for any other type the result is null, which clears every
        // upcoming mark in the set.
        if (dutyType == DutyType.DRIVING) {
            long base1 = daily ? getTimer1Value(engineEvents) : getTimer1Base(engineEvents);
            long minTime = Long.MAX_VALUE;
            // Strict less-than keeps the earlier timer on ties: values 3h, 1h, 5h, 1h pick timer
            // 2.
            if (base1 < minTime) {
                minTimer = daily ? splitTimer1 : dayTimer1;
                minTime = base1;
            }

            long base2 = daily ? getTimer2Value(engineEvents) : getTimer2Base(engineEvents);
            if (base2 < minTime) {
                minTimer = daily ? splitTimer2 : dayTimer2;
                minTime = base2;
            }

            long base3 = daily ? getTimer3Value(engineEvents) : getTimer3Base(engineEvents);
            if (base3 < minTime) {
                minTimer = daily ? splitTimer3 : dayTimer3;
                minTime = base3;
            }

            long base4 = daily ? getTimer4Value(engineEvents) : getTimer4Base(engineEvents);
            if (base4 < minTime) {
                minTimer = daily ? splitTimer4 : dayTimer4;
                minTime = base4;
            }

            // A lowest time of zero or less means that limit is already reached, so no cell is
            // marked upcoming.
            if (minTime <= 0) {
                minTimer = null;
            }
        }

        return minTimer;
    }

    private long getTimer1Value(HosLogEngine engineEvents) {
        return engineEvents.getRemaining1();
    }

    private long getTimer2Value(HosLogEngine engineEvents) {
        return engineEvents.getRemaining2();
    }

    private long getTimer3Value(HosLogEngine engineEvents) {
        return engineEvents.getRemaining3();
    }

    private long getTimer4Value(HosLogEngine engineEvents) {
        // Unlike the other timers, this one takes the current time, so two reads a moment apart
        // can differ slightly.
        return engineEvents.getRemaining4(System.currentTimeMillis());
    }

    private long getSplitPart1(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer1();
    }

    private long getSplitPart2(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer2();
    }

    private long getSplitPart3(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer3();
    }

    private long getTimer1Base(HosLogEngine engineEvents) {
        // Held as a Long so a null from the engine becomes 0 instead of failing on unboxing.
        Long mainTimer1 = engineEvents.getRemaining1();
        if (mainTimer1 == null) {
            // engine has not initialized yet, silently return zero
            mainTimer1 = 0L;
        }
        return mainTimer1;
    }

    private long getTimer2Base(HosLogEngine engineEvents) {
        return engineEvents.getSplitSleeperRemaining2();
    }

    private long getTimer3Base(HosLogEngine engineEvents) {
        return engineEvents.getRemaining3();
    }

    private long getTimer4Base(HosLogEngine engineEvents) {
        return engineEvents.getRemaining4(System.currentTimeMillis());
    }

    private long getSplitBase1(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer1();
    }

    private long getSplitBase2(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer2();
    }

    private long getSplitBase3(HosLogEngine engineEvents) {
        return engineEvents.getRestTimer3();
    }

    private void setUpcomingDayTimers(View upcomingTimer) {
        setUpcomingTimer(upcomingTimer, Arrays.asList(dayTimer1, dayTimer2, dayTimer3, dayTimer4));
    }

    private void setUpcomingTimer(View upcomingTimer, List<HosDriverInfoTimeCellView> timers) {
        for (HosDriverInfoTimeCellView view : timers) {
            // Compared by identity, so only the cell that is the very same object gets marked, and
            // a null clears the whole list.
            view.setUpcoming(upcomingTimer == view);
        }
    }

    private void setUpcomingSplitTimers(View upcomingTimer) {
        setUpcomingTimer(upcomingTimer, Arrays.asList(splitTimer1, splitTimer2, splitTimer3, splitTimer4));
    }

    private void setSplitTimerValues(HosLogEngine engineEvents, boolean looped) {
        // Cells 1–4 get codes 1–4 with remaining times, or codes 5–8 with rest timers, where cells
        // 1 and 2 both show rest timer 1.
        if (looped) {
            splitTimer1.setRemainingTime(engineEvents.getRemaining1(), 1);
            splitTimer2.setRemainingTime(engineEvents.getRemaining2(), 2);
            splitTimer3.setRemainingTime(engineEvents.getRemaining3(), 3);
            splitTimer4.setRemainingTime(engineEvents.getRemaining4(System.currentTimeMillis()), 4);
        } else {
            splitTimer1.setRemainingTime(getSplitPart1(engineEvents), 5);
            splitTimer2.setRemainingTime(getSplitPart1(engineEvents), 6);
            splitTimer3.setRemainingTime(getSplitPart2(engineEvents), 7);
            splitTimer4.setRemainingTime(getSplitPart3(engineEvents), 8);
        }
    }

    private void setDayTimerValues(HosLogEngine engineEvents, boolean looped) {
        if (looped) {
            // The looped branch goes through the Base getters, so cell 2 shows
            // getSplitSleeperRemaining2 where the split set shows getRemaining2. The rest branch
            // fills both sets identically.
            dayTimer1.setRemainingTime(getTimer1Base(engineEvents), 1);
            dayTimer2.setRemainingTime(getTimer2Base(engineEvents), 2);
            dayTimer3.setRemainingTime(getTimer3Base(engineEvents), 3);
            dayTimer4.setRemainingTime(getTimer4Base(engineEvents), 4);
        } else {
            dayTimer1.setRemainingTime(getSplitBase1(engineEvents), 5);
            dayTimer2.setRemainingTime(getSplitBase1(engineEvents), 6);
            dayTimer3.setRemainingTime(getSplitBase2(engineEvents), 7);
            dayTimer4.setRemainingTime(getSplitBase3(engineEvents), 8);
        }
    }

    private void refreshIfAttached() {
        // Skips detached views quietly; onDayChanged would otherwise log a warning.
        if (dutySurface != null) {
            onDayChanged();
        }
    }

    // *******************************************************************************************
    // Routine
    // *******************************************************************************************

    @Override
    public void onDayChanged() {
        // dutySurface serves as the marker that views are bound; without it nothing can be read or
        // written.
        if (dutySurface == null) {
            Log.w(TAG4, "Refuse to update times on a detached fragment");
            return;
        }

        if (DriverSession2.getCurrentDriver() == null) {
            showPlaceholderTimes();
            return;
        }

        HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
        if (engineEvents == null) {
            showPlaceholderTimes();
            return;
        }

        // The returned array holds the four durations in the order off duty, sleeper, driving, on
        // duty for the day the surface is swiped to, measured against the current time.
        long[] indexesByType = engineEvents.calculateMileage(dutySurface.getSwipedDays(), System.currentTimeMillis());
        // Keeps the chart tab in step with the surface: a swipe of -3 selects tab 4, without
        // re-triggering setShiftInDays.
        selectChartTab(7 + dutySurface.getSwipedDays());

        // Each duration goes through the digit formatter with "-" as its placeholder and the
        // days-format flag read at setup.
        setStatusText(DutyType.OFF_DUTY, DurationFormat.formatDurationDigits(indexesByType[0], "-", useTwentyFourHour));
        setStatusText(DutyType.SLEEPER, DurationFormat.formatDurationDigits(indexesByType[1], "-", useTwentyFourHour));
        setStatusText(DutyType.DRIVING, DurationFormat.formatDurationDigits(indexesByType[2], "-", useTwentyFourHour));
        setStatusText(DutyType.ON_DUTY, DurationFormat.formatDurationDigits(indexesByType[3], "-", useTwentyFourHour));
    }

    /**
     * Used in {@link DutyStatusFragment#onDayChanged()}
     */
    protected void showPlaceholderTimes() {
        // Used when no driver or engine exists, so earlier numbers do not stay on screen.
        setStatusText(DutyType.OFF_DUTY, "-");
        setStatusText(DutyType.SLEEPER, "-");
        setStatusText(DutyType.DRIVING, "-");
        setStatusText(DutyType.ON_DUTY, "-");
    }

    private void setStatusText(DutyType dutyType, String text) {
        TextView durationView = null;
        // The tab texts win when the status row exists; otherwise, or if that type has no captured
        // text, the fallback view is used.
        if (statusTabLayout != null) {
            switch (dutyType) {
                case OFF_DUTY:
                    durationView = offDutyTimeText;
                    break;
                case SLEEPER:
                    durationView = sleeperTimeText;
                    break;
                case DRIVING:
                    durationView = drivingTimeText;
                    break;
                case ON_DUTY:
                    durationView = onDutyTimeText;
                    break;
            }
        }
        if (durationView == null) {
            switch (dutyType) {
                case OFF_DUTY:
                    durationView = offDutyFallbackText;
                    break;
                case SLEEPER:
                    durationView = sleeperFallbackText;
                    break;
                case DRIVING:
                    durationView = drivingFallbackText;
                    break;
                case ON_DUTY:
                    durationView = onDutyFallbackText;
                    break;
            }
        }
        // A type with neither view is skipped. The text is parsed as HTML, so markup in the
        // formatted duration is rendered.
        if (durationView != null) {
            durationView.setText(Html.fromHtml(text));
        }
    }

    private void highlightIndicator(DutyType dutyType, DutyType selected) {
        View indicatorView = null;
        View fallbackView = null;

        switch (dutyType) {
            case OFF_DUTY:
                indicatorView = offDutyIndicator;
                fallbackView = offDutyFallbackText;
                break;
            case SLEEPER:
                indicatorView = sleeperIndicator;
                fallbackView = sleeperFallbackText;
                break;
            case DRIVING:
                indicatorView = drivingIndicator;
                fallbackView = drivingFallbackText;
                break;
            case ON_DUTY:
                indicatorView = onDutyIndicator;
                fallbackView = onDutyFallbackText;
                break;
        }

        // Only the selected type gets the accent colour; the others get the theme's strip
        // background colour.
        int color = selected == dutyType ? activeColor : inactiveColor;
        if (indicatorView != null) {
            // Types that are not present are hidden in both places, matching their absence from
            // the status tabs.
            if (dutyType.isPresent()) {
                indicatorView.setBackgroundColor(color);
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.GONE);
            }
        }
        if (fallbackView != null) {
            if (dutyType.isPresent()) {
                fallbackView.setBackgroundColor(color);
                fallbackView.setVisibility(View.VISIBLE);
            } else {
                fallbackView.setVisibility(View.GONE);
            }
        }
    }

    private void bindIndicatorClick(DutyType dutyType) {
        View indicatorView = null;
        switch (dutyType) {
            case OFF_DUTY:
                indicatorView = offDutyIndicator;
                break;
            case SLEEPER:
                indicatorView = sleeperIndicator;
                break;
            case DRIVING:
                indicatorView = drivingIndicator;
                break;
            case ON_DUTY:
                indicatorView = onDutyIndicator;
                break;
        }
        if (indicatorView != null) {
            // On compact landscape screens, every indicator opens the duty-type dialog instead of
            // requesting its own type.
            if (ClientUtils.isCompactScreen(getContext()) && ClientUtils.isLandscape(getContext())) {
                indicatorView.setOnClickListener(view -> showDutyTypeDialog(view));
            } else {
                // The lambda captures dutyType, so each indicator requests the type it was bound
                // for.
                indicatorView.setOnClickListener(view -> onIndicatorClick(dutyType, view));
            }
        }
    }

    private void showDutyTypeDialog(View view) {
        HosLogEngine engineEvents = DriverSession2.getActiveEngineEvents();
        // The same engine check as requestDutyChange: the dialog opens only with an initialized
        // engine; otherwise a toast appears and the selection is restored.
        if (engineEvents != null && engineEvents.isInitialized()) {
            DialogManager.showDialog(getActivity(), DialogType.DIALOG_DUTY_TYPE_SELECT);
        } else {
            ToastHelper.showToastRes(getActivity(), R.string.engine_is_not_initialized);
            selectDutyType(DriverSession2.getEffectiveDutyType());
        }
    }


    private void onIndicatorClick(DutyType dutyType, View view) {
        requestDutyChange(dutyType);
    }

    @Override
    public boolean isRefreshEnabled() {
        // Returns true, after a toast saying the action is disabled, only while the effective duty
        // type is DRIVING; for any other type it returns false without a toast.
        if (DriverSession2.getEffectiveDutyType() == DutyType.DRIVING) {
            ToastHelper.showToastForContext(getContext(), getString(R.string.disabled_while_driving));
            return true;
        }
        return false;
    }
}
