/*
 * Builds the driver information card. The first onFinishInflate inflates its layout into this
 * view, binds the driver and codriver views declared in HosDriverInfoView, and attaches click
 * listeners that call that class's menu and icon handlers. While attached to a window, the view
 * listens for local broadcasts: vehicle or codriver changes call refresh, the switch-status action
 * calls updateDisabledState, and the HOS refresh action calls reload. The constructors prepare the
 * binding listener and all three intent filters, so both are ready before inflation and
 * attachment.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HosDriverInfoCard_ extends HosDriverInfoView implements HasViews, OnViewChangedListener {
    private boolean initialized = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
    /**
     * Two actions share this filter and receiver, so a vehicle change and a codriver change are
     * handled the same way.
     */
    private final IntentFilter vehicleChangeFilter = new IntentFilter();
    /**
     * Kept in a final field so the same receiver object can be unregistered in
     * onDetachedFromWindow.
     */
    private final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
    private final IntentFilter switchStatusFilter = new IntentFilter();
    private final BroadcastReceiver switchStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDisabledState();
        }
    };

    private final IntentFilter refreshFilter = new IntentFilter();
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public HosDriverInfoCard_(Context context) {
        super(context);
        layoutCodriverFab();
    }

    public HosDriverInfoCard_(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutCodriverFab();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.driver_info_card_hos, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * Must run before onFinishInflate and onAttachedToWindow. It registers this instance on its
     * own notifier, swapped in as current for the call and then restored, and fills the filters
     * those methods rely on.
     */
    private void layoutCodriverFab() {
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        // Filters match on the exact action string, so senders must use these same strings.
        vehicleChangeFilter.addAction("VEHICLE_CHANGE");
        vehicleChangeFilter.addAction("CODRIVER_CHANGE");
        switchStatusFilter.addAction("com.valnovo.mobileclient.SWITCH_STATUS");
        refreshFilter.addAction("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs once, from onFinishInflate after inflation. Each listener is attached only if its view
     * exists in the inflated layout; missing views leave their fields null and get no listener.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        divider = hasViews.internalFindViewById(R.id.hos_codriver_contener);
        codriverName = (TextView) hasViews.internalFindViewById(R.id.hos_codriver_title);
        codriverHosInfo = (TextView) hasViews.internalFindViewById(R.id.hos_codriver_timer);
        moreButton = (ImageView) hasViews.internalFindViewById(R.id.hos_codriver_more);
        codriverTimeIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_codriver_passenger_seat_image);
        driverName = (TextView) hasViews.internalFindViewById(R.id.hos_driver_title);
        driverCarInfo = (TextView) hasViews.internalFindViewById(R.id.hos_driver_subtext);
        driverProgressBar = (SimpleProgressBar) hasViews.internalFindViewById(R.id.hos_driver_seat_passenger_progress_bar);
        codriverProgressBar = (SimpleProgressBar) hasViews.internalFindViewById(R.id.hos_codriver_seat_passenger_progress_bar);
        presenterIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_driver_more);
        driverTimeIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_driver_passenger_seat_image);
        inspectionModeIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_inspection_mode);
        resendHosLogsIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_resend_logs);
        manageLogsIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_manage_logs);
        summaryScreenIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_summary_screen);
        shipmentsIcon = (ImageView) hasViews.internalFindViewById(R.id.hos_shipments);
        codriverFab = hasViews.internalFindViewById(R.id.hos_switch_driver_button);

        // The two title containers are needed only for their listeners, so they are not kept in
        // fields.
        View _driverTitleContainer = hasViews.internalFindViewById(R.id.hos_driver_title_container);
        View _codriverNameContainer = hasViews.internalFindViewById(R.id.hos_codriver_name_container);
        if (_driverTitleContainer != null) {
            _driverTitleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both containers call the same handler, and the clicked container passed as
                    // the argument is the only thing that differs between them.
                    showSeatPassengerTimeLeft(view);
                }
            });
        }
        if (_codriverNameContainer != null) {
            _codriverNameContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSeatPassengerTimeLeft(view);
                }
            });
        }
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // HosDriverInfoCard_.this calls the view's own method rather than one on the
                    // anonymous listener.
                    HosDriverInfoCard_.this.showCodriverMenu();
                }
            });
        }
        if (presenterIcon != null) {
            presenterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.showPresenterMenu();
                }
            });
        }
        if (codriverFab != null) {
            codriverFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.resetCodriver();
                }
            });
        }
        if (inspectionModeIcon != null) {
            inspectionModeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.onInspectionIconClick();
                }
            });
        }
        if (summaryScreenIcon != null) {
            summaryScreenIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.onSummaryIconClick();
                }
            });
        }
        if (manageLogsIcon != null) {
            manageLogsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.onManageLogsIconClick();
                }
            });
        }
        if (resendHosLogsIcon != null) {
            resendHosLogsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.onResendLogsIconClick();
                }
            });
        }
        if (shipmentsIcon != null) {
            shipmentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HosDriverInfoCard_.this.onShipmentsIconClick();
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so broadcasts reach this view only while it
        // is in a window and the manager drops the receivers when it leaves.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(vehicleChangeReceiver, vehicleChangeFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(switchStatusReceiver, switchStatusFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregistered before super, so the receivers stop before the superclass detach work runs.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(vehicleChangeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(switchStatusReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onDetachedFromWindow();
    }
}
