/*
 * Binds the duty-status screen's views into fields of the parent duty status fragment and keeps
 * them current using local broadcasts. Creation swaps in this fragment's view-change notifier and
 * adds the actions to three intent filters. It then runs the parent's creation, registers the
 * three receivers and puts the old notifier back. After the view is created, the notifier calls
 * back, and that callback looks up every view and starts setup. Destroying the view clears the
 * references, and destroying the fragment unregisters the receivers.
 */
package com.valnovo.mobileclient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HosFragment extends DutyStatusFragment implements HasViews, OnViewChangedListener {

    /**
     * The root view that view lookups search. It is null before creation and after destruction,
     * and lookups then return null.
     */
    private View contentView;

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    private final IntentFilter driverChangeFilter = new IntentFilter();

    /**
     * Driver-change broadcasts run refresh().
     */
    private final BroadcastReceiver driverChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final IntentFilter refreshFilter = new IntentFilter();

    /**
     * Runs refreshAll() when a broadcast asks for the hours-of-service display to be redrawn.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAll();
        }
    };

    private final IntentFilter limitsFilter = new IntentFilter();

    /**
     * Runs the loader when limits are being waited on. Its return value is discarded.
     */
    private final BroadcastReceiver limitsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getEmptyView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration while this notifier is installed goes to this fragment's notifier, not to
        // whichever one was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        // The filters need their actions before they are registered with the broadcast manager a
        // few lines below.
        registerActions(savedInstanceState);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverChangeReceiver, driverChangeFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, refreshFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(limitsReceiver, limitsFilter);
        // Putting the previous notifier back keeps later registrations elsewhere from reaching
        // this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it makes one. Otherwise the screen's own layout is
        // inflated.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_hos, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Every view reference is released so the fragment, which outlives its view, does not hold
        // a destroyed hierarchy.
        super.onDestroyView();
        contentView = null;
        statusTabLayout = null;
        chartTabLayout = null;
        splitTimer1 = null;
        splitTimer2 = null;
        splitTimer3 = null;
        splitTimer4 = null;
        dayTimer1 = null;
        dayTimer2 = null;
        dayTimer3 = null;
        dayTimer4 = null;
        dutySurface = null;
        offDutyFallbackText = null;
        sleeperFallbackText = null;
        drivingFallbackText = null;
        onDutyFallbackText = null;
        offDutyIndicator = null;
        sleeperIndicator = null;
        drivingIndicator = null;
        onDutyIndicator = null;
        splitSleeperTabLayout = null;
    }

    private void registerActions(Bundle savedInstanceState) {
        // Adds this fragment as a listener to the notifier currently installed, which is this
        // fragment's own during creation.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        driverChangeFilter.addAction("DRIVER_CHANGE");
        driverChangeFilter.addAction("PRESENTED_DRIVER_CHANGED");
        refreshFilter.addAction("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
        limitsFilter.addAction("ON_GET_HOS_ALL_LIMITS_WAITING");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This starts onViewChanged, so the fields are bound only once the view exists.
        onViewChangedNotifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        statusTabLayout = hasViews.internalFindViewById(R.id.duty_status_tab_layout);
        chartTabLayout = hasViews.internalFindViewById(R.id.fragment_hos_duty_chart_date);
        splitTimer1 = hasViews.internalFindViewById(R.id.fragmentRideDetailsDrivingConsecutiveLimitViewWithSplitSleeper);
        splitTimer2 = hasViews.internalFindViewById(R.id.fragmentRideDetailsOnDutyConsecutiveLimitViewWithSplitSleeper);
        splitTimer3 = hasViews.internalFindViewById(R.id.fragmentRideDetailsRequiredBreakViewWithSplitSleeper);
        splitTimer4 = hasViews.internalFindViewById(R.id.fragmentRideDetailsTotalWeeklyHourLimitWithSplitSleeper);
        dayTimer1 = hasViews.internalFindViewById(R.id.fragmentRideDetailsDrivingConsecutiveLimitViewWithoutSplitSleeper);
        dayTimer2 = hasViews.internalFindViewById(R.id.fragmentRideDetailsOnDutyConsecutiveLimitViewWithoutSplitSleeper);
        dayTimer3 = hasViews.internalFindViewById(R.id.fragmentRideDetailsRequiredBreakViewWithoutSplitSleeper);
        dayTimer4 = hasViews.internalFindViewById(R.id.fragmentRideDetailsTotalWeeklyHourLimitWithoutSplitSleeper);
        dutySurface = hasViews.internalFindViewById(R.id.fragment_hos_duty_chart);
        offDutyFallbackText = hasViews.internalFindViewById(R.id.fragment_hos_summary_offduty);
        sleeperFallbackText = hasViews.internalFindViewById(R.id.fragment_hos_summary_sleeper);
        drivingFallbackText = hasViews.internalFindViewById(R.id.fragment_hos_summary_driving);
        onDutyFallbackText = hasViews.internalFindViewById(R.id.fragment_hos_summary_onduty);
        offDutyIndicator = hasViews.internalFindViewById(R.id.fragment_hos_status_offduty);
        sleeperIndicator = hasViews.internalFindViewById(R.id.fragment_hos_status_sleeper);
        drivingIndicator = hasViews.internalFindViewById(R.id.fragment_hos_status_driving);
        onDutyIndicator = hasViews.internalFindViewById(R.id.fragment_hos_status_onduty);
        splitSleeperTabLayout = hasViews.internalFindViewById(R.id.split_sleeper_tab_layout);
        // Setup runs after every field is bound, so it can use the views.
        setupPullToRefresh();
    }

    @Override
    public void onDestroy() {
        // Unregisters the three receivers registered at creation, before the parent is torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(limitsReceiver);
        super.onDestroy();
    }

    // Posts the superclass update to the UI thread.
    @Override
    protected void selectChartTab(int i) {
        // The lambda captures the argument, so the parent gets the value passed here even when the
        // call runs later.
        UiThreadExecutor.runTask("", () -> super.selectChartTab(i), 0L);
    }

    // Posts the superclass update to the UI thread.
    @Override
    protected void selectDutyType(DutyType dutyType) {
        UiThreadExecutor.runTask("", () -> super.selectDutyType(dutyType), 0L);
    }
}
