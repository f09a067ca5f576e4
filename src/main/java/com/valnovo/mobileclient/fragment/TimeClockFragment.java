/*
 * Adds view binding and broadcast handling to the time clock screen. In onCreate it registers
 * itself with its own view-change notifier and subscribes two local receivers: a finished download
 * passes its data type to onDataTypeChanged, and a driver change calls reloadIfDriver. Once the
 * view exists, onViewCreated fires the notifier, onViewChanged looks up every widget the base
 * class uses, and then calls setupPullToRefresh. onDestroyView clears those view references, and
 * onDestroy unregisters both receivers.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.DataType;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeClockFragment extends BaseTimeClockFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    private final IntentFilter downloadFilter = new IntentFilter();

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extras bundle becomes an empty one, so DATA_TYPE reads as null and
            // onDataTypeChanged does nothing.
            final Bundle intentExtras =
                    intent.getExtras() != null ? intent.getExtras() : new Bundle();

            onDataTypeChanged((DataType) intentExtras.getSerializable("DATA_TYPE"));
        }
    };

    private final IntentFilter driverFilter = new IntentFilter();

    private final BroadcastReceiver driverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            reloadIfDriver();
        }
    };

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // The fragment's own notifier is swapped in while setup runs, so the listener registered
        // in setupFilters is attached to it; the previous notifier is restored at the end.
        final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewBinder);

        setupFilters(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Both receivers stay registered until onDestroy, so broadcasts can also arrive while no
        // view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(driverReceiver, driverFilter);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @SuppressWarnings({"unchecked", "TypeParameterHidesVisibleType"})
    @Override
    @Nullable
    public final <T extends View> T internalFindViewById(final int id) {
        // Returns null until onCreateView has set rootView, and again after onDestroyView.
        return (T) (rootView == null ? null : rootView.findViewById(id));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            // Inflates the time clock layout whenever the superclass provides no view.
            rootView = inflater.inflate(R.layout.fragment_time_clock, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // References to destroyed views are dropped so the fragment does not hold them; the next
        // onViewChanged looks them up again.
        rootView = null;
        recyclerView = null;
        clockSwitch = null;
        timerText = null;
        calendarText = null;
        outerArrow = null;
        centralRing = null;
        minuteArrow = null;
        hourArrow = null;
        clockLayout = null;
        totalTimeView = null;
        clockFrame = null;
    }

    private void setupFilters(@Nullable final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        downloadFilter.addAction("DOWNLOADING_SUCCESS");
        driverFilter.addAction("PRESENTED_DRIVER_CHANGED");
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Triggers onViewChanged on this fragment, which binds the views and runs
        // setupPullToRefresh.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(@NonNull final HasViews viewFinder) {
        recyclerView = viewFinder.internalFindViewById(R.id.recycler_view);
        clockSwitch = viewFinder.internalFindViewById(R.id.clock_ksw_switch_button);
        timerText = viewFinder.internalFindViewById(R.id.clock_text_view_timer);
        calendarText = viewFinder.internalFindViewById(R.id.clock_text_view_calendar);

        outerArrow = viewFinder.internalFindViewById(R.id.clock_outside_arrow);
        centralRing = viewFinder.internalFindViewById(R.id.clock_central_ring);
        minuteArrow = viewFinder.internalFindViewById(R.id.minute_arrow);
        hourArrow = viewFinder.internalFindViewById(R.id.hour_arrow);

        clockLayout = viewFinder.internalFindViewById(R.id.clock_linear_layout);

        totalTimeView = viewFinder.internalFindViewById(R.id.clock_text_view_total_time_for_the_day);

        clockFrame = viewFinder.internalFindViewById(R.id.time_clock_frame_layout_for_clock_image);

        // Called only after every view field is assigned, since setup uses them at once.
        setupPullToRefresh();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(driverReceiver);

        super.onDestroy();
    }

    private View rootView;
}
