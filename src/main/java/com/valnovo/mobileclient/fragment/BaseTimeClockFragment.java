/*
 * Shows a driver's time clock: a switch that records clock-in and clock-out events, clock-face
 * images whose hands follow the current time, timers for the open shift and the current stop, and
 * a list of completed work periods with today's total. Events saved on the device are replayed in
 * getEmptyView into newest-first ClockPeriod items, which also restores clockedIn and lastClockIn.
 * Toggling the switch runs onClockToggled, then recordClockEvent, which saves the event, folds it
 * into the same state through applyClockEvent, notifies the server and posts a status event. A
 * SecondTicker calls onTick to refresh the timers and hands. In portrait the list scrolls under
 * the clock layout, which moves at half speed and fades out.
 */
package com.valnovo.mobileclient.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.adapter.TimeClockAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.SecondTicker;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BaseTimeClockFragment extends BaseListFragment<BaseTimeClockFragment.ClockPeriod> implements
        StageProvider, SecondTicker.TickListener {

    RecyclerView recyclerView;

    SwitchButton clockSwitch;

    TextView timerText;

    TextView calendarText;

    ImageView outerArrow;

    ImageView centralRing;

    ImageView minuteArrow;

    ImageView hourArrow;

    LinearLayout clockLayout;

    /**
     * Measured height of the clock layout; stays -1 until the first layout pass reports a positive
     * height, and is also the list's top padding in portrait.
     */
    private int clockHeight = -1;

    /**
     * Running sum of vertical scroll deltas, never below zero, used to move and fade the clock
     * overlay.
     */
    private int scrollOffset = 0;

    /**
     * Set once the driver picks "proceed anyway", so isRefreshEnabled stops showing the clock-out
     * prompt.
     */
    private boolean exitConfirmed;

    TextView totalTimeView;

    FrameLayout clockFrame;
    TimeClockAdapter adapter;

    private StopEvent currentStop;

    SecondTicker timeClockPresenter;

    DecelerateInterpolator interpolator = new DecelerateInterpolator();

    /**
     * Most recent clock-in event; it is the start of the open period while clockedIn is true.
     */
    TimeClockEvent lastClockIn;

    /**
     * True while the last replayed or recorded event is a clock-in with no clock-out after it.
     */
    boolean clockedIn;

    /**
     * Returns a new retained TimeClockFragment, so the instance survives activity recreation.
     */
    public static Fragment refreshAdapter() {
        Fragment fragment = new TimeClockFragment();
        fragment.setRetainInstance(true);

        return fragment;
    }

    // Picks the started stop with the earliest non-zero start time
    private StopEvent findLatestStop() {
        StopEvent prev = null;
        for (StopEvent stopEvent : StopEvent.getStartedStops(DriverSession2.getCurrentDriverId())) {
            if (prev != null && prev.getStartTimestamp() <= stopEvent.getStartTimestamp())
                continue;

            if (stopEvent.getStartTimestamp() == 0) {
                continue;
            }

            prev = stopEvent;
        }

        return prev;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupPullToRefresh() {

        // A new ticker is created on each setup with this fragment as its listener; onPause stops
        // it.
        this.timeClockPresenter = new SecondTicker();
        this.timeClockPresenter.setListener(this);

        currentStop = findLatestStop();

        if (!ClientUtils.isLandscape(getActivity())) {
            recyclerView.setOnTouchListener((v, event) -> handleListTouch(v, event));

            scrollOffset = 0;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    scrollOffset += dy;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    // Unary minus binds before the shift, so the overlay moves up by half the
                    // scroll, e.g. scrollOffset 101 gives -101 >> 1 = -51.
                    clockLayout.setTranslationY(-scrollOffset >> 1);

                    // Example: clockHeight 500 and scrollOffset 250 give norm 1 - 0.6 = 0.4, which
                    // the default decelerate curve maps to alpha 0.64; the layout is fully faded
                    // from clockHeight / 1.2 of scroll onward.
                    float norm = 1 - (float) scrollOffset / clockHeight * 1.2f;
                    clockLayout.setAlpha(interpolator.getInterpolation(Math.max(0f, norm)));
                }
            });
        }

        this.clockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onClockToggled(buttonView, isChecked));

        // Landscape has no overlay to measure, so the list is built at once; portrait must wait
        // for the clock height first.
        if (ClientUtils.isLandscape(getActivity())) {
            setupList();
        } else {
            waitForLayout();
        }
    }

    /**
     * Touches inside the still-visible part of the clock (above clockHeight - scrollOffset) are
     * forwarded to the clock layout. Their y is shifted by the layout's negative translation to
     * match its own coordinates, and returning true keeps the list from scrolling.
     */
    private boolean handleListTouch(View v, MotionEvent event) {
        if ((int) event.getY() < clockHeight - scrollOffset) {
            event.setLocation(event.getX(), event.getY() - clockLayout.getTranslationY());
            clockLayout.dispatchTouchEvent(event);

            // dragging over time clock
            return true;
        }

        return false;
    }

    /**
     * Handles a user toggle: spin animation, thumb color, recording the event, then redrawing the
     * clock for the new state.
     */
    private void onClockToggled(CompoundButton buttonView, boolean isChecked) {
        spinOuterArrow();

        if (isChecked) {
            setRedThumb();
        } else {
            setGreenThumb();
        }

        recordClockEvent(isChecked);
        showClockViews();
        updateClockImages(isChecked);
    }

    /**
     * Moves the logout flow past its clock-out stage, but only while an exit is in progress.
     */
    public void exitClockOut() {
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null && exitController.isProceeding()) {
            exitController.logout(getActivity(), ExitController.Stage.CLOCK_OUT);
        }
    }

    /**
     * The listener fires on each layout pass until the clock layout reports a positive height; it
     * then builds the list and removes itself. The context check skips passes that happen after
     * the fragment has been detached.
     */
    private void waitForLayout() {
        clockLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getContext() != null) {
                            clockHeight = clockLayout.getMeasuredHeight();
                            if (clockHeight > 0) {
                                setupList();
                                clockLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(BaseTimeClockFragment.this.getActivity());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new TimeClockAdapter(BaseTimeClockFragment.this.getActivity());
        recyclerView.setAdapter(adapter);

        if (ClientUtils.isLandscape(getActivity())) {
            adapter.setTopPadding(0);
        } else {
            // Padding equal to the clock height places the first list item below the overlaid
            // clock.
            adapter.setTopPadding(clockHeight);
        }

        // Refreshes from the items already held if there are any, otherwise starts a load.
        if (ClientUtils.isNotEmpty(items)) {
            onPullRefresh();
        } else {
            startLoad();
        }
    }

    private void updateTimer() {
        if (lastClockIn != null) {
            setLastClockInText(lastClockIn.getTimestamp());
            updateTotalTime();
        }
    }

    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();

        // Bails out only when the clock layout is missing and the list has no view or adapter.
        if (clockLayout == null && (recyclerView == null || recyclerView.getAdapter() == null)) {
            Log.e(LOG_TAG, "bind: Views are empty");
            return;
        }

        // Without any clock-in the clock uses its green, clocked-out images.
        if (lastClockIn == null) {
            updateClockImages(false);
        } else {
            showClockViews();
            updateClockImages(clockedIn);
        }

        refreshClockUi();
    }

    public void refreshClockUi() {
        // Restores the switch with the no-event setter, so onClockToggled does not run and no new
        // event is recorded.
        if (clockedIn) {
            clockSwitch.setCheckedImmediatelyNoEvent(lastClockIn.isClockIn());

            setRedThumb();
        }

        animateHands();
        updateClockText();
    }

    /**
     * The event is applied before the totals and text are refreshed, so they already include the
     * new period or the new open shift. A clock-out also moves any running exit flow to its
     * clock-out stage.
     */
    public void recordClockEvent(boolean clockIn) {
        TimeClockEvent clockEvent = TimeClockEvent.createNew(clockIn, DriverSession2.getCurrentDriverId());
        clockEvent.save();

        applyClockEvent(clockEvent);
        if (calendarText != null) {
            calendarText.setText(formatDate(clockEvent.getTimestamp()));
        }
        updateTotalTime();
        updateClockText();

        if (clockEvent.isClockIn()) {
            FleetServerRequests.clockIn(clockEvent);
        } else {
            FleetServerRequests.clockOut(clockEvent);

            exitClockOut();
        }

        TimeClockStatus.setClockEvent(clockEvent);
        EventBus.post("TIME_CLOCK_STATUS_CHANGED",
                "NEW_TIME_CLOCK_STATUS", clockEvent, "MANUALLY", true);
    }

    /**
     * A clock-out closes the open period and inserts it at index 0, keeping the list newest first;
     * a clock-out without an open clock-in is ignored. A clock-in replaces lastClockIn, so a
     * second clock-in in a row moves the period start to the later event.
     */
    public void applyClockEvent(TimeClockEvent clockEvent) {
        if (!clockEvent.isClockIn() && clockedIn) {
            ClockPeriod clockPeriod = new ClockPeriod(clockEvent.getAddress(),
                    lastClockIn.getAddress(),
                    lastClockIn.getTimestamp(),
                    clockEvent.getTimestamp());
            items.add(0, clockPeriod);

            clockedIn = false;

            onPullRefresh();
        } else if (clockEvent.isClockIn()) {
            lastClockIn = clockEvent;
            clockedIn = true;
        }
    }

    private void updateClockImages(boolean isClockedIn) {
        if (isClockedIn) {
            clockFrame.setVisibility(View.VISIBLE);
            outerArrow.setImageResource(R.drawable.time_clock_outer_arrow_blue);
            minuteArrow.setImageResource(R.drawable.time_clock_arrow_minutes_blue);
            hourArrow.setImageResource(R.drawable.time_clock_arrow_hours_blue);
            centralRing.setImageResource(R.drawable.time_clock_inner_circle_blue);
            clockSwitch.setBackDrawableRes(R.drawable.time_clock_seek_bar_blue);
            clockSwitch.setThumbDrawableRes(R.drawable.time_clock_red_swipe_button);
            clockSwitch.setVisibility(View.VISIBLE);
        } else {
            clockFrame.setVisibility(View.VISIBLE);
            outerArrow.setImageResource(R.drawable.time_clock_outer_arrow_green);
            minuteArrow.setImageResource(R.drawable.time_clock_arrow_minutes_blue);
            hourArrow.setImageResource(R.drawable.time_clock_arrow_hours_blue);
            centralRing.setImageResource(R.drawable.time_clock_inner_circle_blue);
            clockSwitch.setBackDrawableRes(R.drawable.time_clock_seek_bar_blue);
            clockSwitch.setThumbDrawableRes(R.drawable.time_clock_green_swipe_button);
            clockSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void animateHands() {
        if (minuteArrow == null || hourArrow == null) {
            return;
        }

        // Calendar.HOUR is the 12-hour field, so at 3:15 minutes = 3 * 60 + 15 = 195. The hour
        // hand gets 0.5 * 195 - 90 = 7.5 degrees, and the minute hand gets 195 % 60 * 6 = 90
        // degrees.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR);
        int minutes = hour * 60 + cal.get(Calendar.MINUTE);

        float hoursRotate = (float) (0.5 * minutes - Math.toDegrees(Math.PI / 2));

        float minutesRotate = minutes % 60 * 6;
        // Start and end values are equal, so each animator just sets the rotation with no visible
        // sweep.
        ObjectAnimator.ofFloat(minuteArrow, "rotation", minutesRotate, minutesRotate)
                .setDuration(1000).start();
        ObjectAnimator.ofFloat(hourArrow, "rotation", (float) hoursRotate, (float) hoursRotate)
                .setDuration(500).start();
    }

    private void spinOuterArrow() {
        ObjectAnimator.ofFloat(outerArrow, "rotation", 0, 360).setDuration(1000).start();
    }

    private void showClockViews() {
        timerText.setVisibility(View.VISIBLE);
        calendarText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        totalTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the ticker from the last clock-in time and shows that time as a date.
     */
    private void updateClockText() {
        if (lastClockIn != null && calendarText != null) {
            timeClockPresenter.start(lastClockIn.getTimestamp());
            calendarText.setText(formatDate(lastClockIn.getTimestamp()));
        }
    }

    private void updateTotalTime() {
        // While clocked in, the running time since lastClockIn is added in full on top of today's
        // closed periods.
        long totalTimeToday = getTotalTodayMillis();

        if (clockedIn) {
            totalTimeToday += System.currentTimeMillis() - lastClockIn.getTimestamp();
            setTotalTimeText(totalTimeToday);
        } else {
            setTotalTimeText(totalTimeToday);
        }
    }

    public long getTotalTodayMillis() {
        // Each closed period counts only the part after the driver's start of day; a period that
        // ends before that gives a negative duration and is skipped. Example: a period from 23:00
        // to 01:00 adds one hour.
        Calendar today = DateUtils.getStartOfDay(DriverSession2.getCurrentDriver(), System.currentTimeMillis());

        long totalTimeToday = 0;

        long todayStart = today.getTimeInMillis();

        for (ClockPeriod clockPeriod : items) {
            long dur = clockPeriod.getEndTime() - Math.max(clockPeriod.getStartTime(), todayStart);
            if (dur > 0) {
                totalTimeToday += dur;
            }
        }
        return totalTimeToday;
    }

    @SuppressLint("SetTextI18n")
    private void setTotalTimeText(long time) {
        if (totalTimeView != null) {
            totalTimeView.setText(
                    totalTimeView.getContext().getString(R.string.total_time_today) + " " +
                            DurationFormat.formatShortDurationOrFallback(time, "0m 0s"));
        }
    }

    @SuppressLint("SetTextI18n")
    private void setLastClockInText(long timestamp) {
        if (timerText == null) {
            Log.w(LOG_TAG, "mTimerClockTextView not visible now");

            return;
        }

        // Elapsed time since the clock-in, shown as "0m 0s" when the formatter falls back.
        String string1 = DurationFormat.formatShortDurationOrFallback(
                System.currentTimeMillis() - timestamp,
                "0m 0s");

        String currentStopInfo = "";
        // With a started stop, a second line adds its name and the time spent there, or "-" as the
        // fallback.
        if (currentStop != null) {
            currentStopInfo = "\n" + getString(R.string.time_in_stop,
                    currentStop.getName(),
                    DurationFormat.formatShortDurationOrFallback(
                            System.currentTimeMillis() - currentStop.getStartTimestamp(),
                            "-"));
        }

        timerText.setText(
                timerText.getContext().getString(
                        R.string.last_clock_in,
                        string1) + currentStopInfo);
    }

    private String formatDate(long timestamp) {
        return DateFormatter.formatDate("MMM dd, yyyy h:mm a", new Date(timestamp));
    }

    private void setRedThumb() {
        clockSwitch.setThumbDrawableRes(R.drawable.time_clock_red_swipe_button);
    }

    private void setGreenThumb() {
        clockSwitch.setThumbDrawableRes(R.drawable.time_clock_green_swipe_button);
    }

    /**
     * Called by the ticker; refreshes the elapsed timers and moves the clock hands.
     */
    @Override
    public void onTick() {
        updateTimer();
        animateHands();
    }

    public void pausePresenter() {
        this.timeClockPresenter.stop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onPause() {
        pausePresenter();

        // Listeners are cleared so no toggle or forwarded touch reaches this fragment while it is
        // paused.
        clockSwitch.setOnCheckedChangeListener(null);
        recyclerView.setOnTouchListener(null);

        super.onPause();
    }

    @Override
    public void clearAndNotifyEnd(ViewAnimationHelper.EndCallback endCallback) {
        // With animations off the caller continues at once. Otherwise only the outer arrow's
        // animation reports the end, while the other views slide with increasing second arguments
        // in display order.
        if (!ViewAnimationHelper.animationsEnabled) {
            endCallback.onEnd();
            return;
        }
        ListItemAnimator.slideUpWithListener(outerArrow, 1, new ViewAnimationHelper.EndCallback() {
            @Override
            public void onEnd() {
                endCallback.onEnd();
            }
        });
        ListItemAnimator.slideUp(centralRing, 1);
        ListItemAnimator.slideUp(minuteArrow, 1);
        ListItemAnimator.slideUp(hourArrow, 1);
        ListItemAnimator.slideUp(clockSwitch, 2);
        ListItemAnimator.slideUp(timerText, 3);
        ListItemAnimator.slideUp(calendarText, 4);
        ListItemAnimator.slideUp(totalTimeView, 5);
        if (adapter != null) {
            adapter.onScrollStopped();
        }
    }

    /**
     * Only a time clock data download triggers a reload.
     */
    protected void onDataTypeChanged(DataType type) {
        if (type == DataType.TIMECLOCK_EVENTS) {
            startLoad();
        }
    }

    protected void reloadIfDriver() {
        if (DriverSession2.getCurrentDriver() != null) {
            startLoad();
        }
    }

    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.DOWNLOAD_CLOCK_EVENTS;
    }

    /**
     * Rebuilds the periods from every saved event in their natural sort order, pairing events as
     * applyClockEvent does. clockedIn and lastClockIn are reset first so they end up describing
     * the last unmatched clock-in. Example: in, out, in gives one period and clockedIn true. With
     * no current driver the held items are returned unchanged.
     */
    @Override
    protected List<ClockPeriod> getEmptyView() {
        if (DriverSession2.getCurrentDriver() != null) {
            List<TimeClockEvent> clockEvents = TimeClockEvent.getAllForDriver(DriverSession2.getCurrentDriverId());

            List<ClockPeriod> clockPeriods = new LinkedList<>();
            Collections.sort(clockEvents);
            clockedIn = false;
            lastClockIn = null;
            for (TimeClockEvent clockEvent : clockEvents) {
                if (!clockEvent.isClockIn() && clockedIn) {
                    ClockPeriod clockPeriod = new ClockPeriod(clockEvent.getAddress(),
                            lastClockIn.getAddress(),
                            lastClockIn.getTimestamp(),
                            clockEvent.getTimestamp());
                    clockPeriods.add(0, clockPeriod);

                    clockedIn = false;
                } else if (clockEvent.isClockIn()) {
                    lastClockIn = clockEvent;
                    clockedIn = true;
                }
            }

            return clockPeriods;
        }

        return items;
    }

    @Override
    public boolean isRefreshEnabled() {
        ExitController exitController = DriverSession2.getActiveExitController();
        if (!exitConfirmed && exitController != null && exitController.isProceeding()) {
            showClockOutPrompt();

            return true;
        }

        return false;
    }

    protected void showClockOutPrompt() {
        // Posting to the main looper shows the snackbar on the UI thread, whichever thread called
        // this.
        new android.os.Handler(Looper.getMainLooper()).post(() -> showClockOutSnackbar());
    }

    private void showClockOutSnackbar() {
        // The snackbar needs an attached view; without one the prompt is dropped.
        if (getView() == null) {
            return;
        }
        Snackbar.make(getView(), R.string.you_must_clock_out, Snackbar.LENGTH_LONG)
                .setAction(R.string.proceed_anyway, v -> proceedAnyway(v))
                .setActionTextColor(getResources().getColor(R.color.fw_orange))
                .show();
    }

    /**
     * Marks the exit as confirmed so the prompt is not shown again, then drives the exit
     * controller through its three clock-out stages in order.
     */
    private void proceedAnyway(View v) {
        exitConfirmed = true;
        resetActivityState();
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null) {
            exitController.logout(getActivity(), ExitController.Stage.CLOCK_OUT);
            exitController.logout(getActivity(), ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
            exitController.logout(getActivity(), ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
        }
    }

    @Override
    public String getName2() {
        return "GPS.ANDROID_REVIEWTIMECLOCK";
    }

    /**
     * A finished work period with start and end times in epoch milliseconds and two addresses; its
     * values are fixed at construction.
     */
    public static class ClockPeriod {
        private String startAddress;
        private String endAddress;
        private long startTime;
        private long endTime;

        ClockPeriod(String start, String end, long startTime, long endTime) {
            this.startAddress = start;
            this.endAddress = end;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String getStartAddress() {
            return startAddress;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
