/*
 * Runs the main settings screen: it binds every settings row from the inflated layout, wires a few
 * click handlers and routes local broadcasts to refresh methods of its base class. onCreate makes
 * the instance's notifier current while the fragment registers as its listener. It then registers
 * four receivers (backdating, network call, engine connection, carrier), which stay active until
 * onDestroy, while the dialog receiver is active only between onResume and onPause. onViewCreated
 * fires the notifier so onViewChanged binds the views, and onDestroyView clears every bound
 * reference so no view is held between view lifecycles.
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
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.view.MapDownloadProgress;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;
import com.valnovo.mobileclient.view.StandardSeekBar;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.Date;

public final class SettingsFragmentImpl extends SettingsFragment implements HasViews, OnViewChangedListener {
    /**
     * Owned by this instance; notifyViewChanged on it reaches onViewChanged only because
     * registerFilters ran while this notifier was the current one.
     */
    private final OnViewChangedNotifier eventBus;
    private final IntentFilter engineFilter;
    private final IntentFilter carrierFilter;
    private final IntentFilter netCallFilter;
    private final IntentFilter ascBackdatingFilter;
    private final IntentFilter dialogFilter;
    private final BroadcastReceiver ascBackdatingReceiver;
    private final BroadcastReceiver engineReceiver;
    private final BroadcastReceiver carrierReceiver;
    private final BroadcastReceiver netCallReceiver;
    private final BroadcastReceiver dialogReceiver;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while the base class is created, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        // Must run while eventBus is current, since registration attaches the listener to
        // whichever notifier is current at that moment.
        registerFilters(savedInstanceState);

        super.onCreate(savedInstanceState);
        // These four receivers follow the fragment's lifetime rather than its visibility: they are
        // registered after super.onCreate and removed in onDestroy, so their broadcasts are also
        // received while the screen is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.ascBackdatingReceiver, this.ascBackdatingFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.netCallReceiver, this.netCallFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.engineReceiver, this.engineFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.carrierReceiver, this.carrierFilter);

        // Restoring the previous notifier keeps later registrations by other code from landing on
        // this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(final int id) {
        // Null before onCreateView and after onDestroyView, so lookups outside that window return
        // null.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the base class returns no view; attachToRoot is false
        // because the fragment manager attaches it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every field bound in onViewChanged, including the inherited ones, is cleared here; a
        // field added to onViewChanged needs a matching line here or the old view tree stays
        // referenced.
        rootView = null;
        sessionIdField = null;
        driverIdField = null;
        carIdView = null;
        currentPortField = null;
        vinView = null;
        currentLocationView = null;
        ftsLinkStateView = null;
        trailerIdField = null;
        dnmInfoDebugView = null;
        dumpHosDataView = null;
        appVersionRow = null;
        carrierRow = null;
        deviceIdRow = null;
        lastNetworkCallRow = null;
        passwordRow = null;
        offlineMapsRow = null;
        animationsToggle = null;
        backdatingRow = null;
        storingTimeSeekBar = null;
        dutyStatusSpinner = null;
        darkThemeToggle = null;
        showGraphWarningsToggle = null;
        ecuFeedLogRow = null;
        alertSoundToggle = null;
        connectRow = null;
        logsDirRow = null;
        fontSizeSeekBar = null;
        eldToggle = null;
        upgradeRow = null;
        betaVersionRow = null;
        autoMapUpdatesToggle = null;
        mapDownloadProgress = null;
        clearDataRow = null;
        violationSoundToggle = null;
        incabinTtsToggle = null;
    }

    {
        // The instance initializer runs before any constructor body, so all filters and receivers
        // exist, still without actions, by the time onCreate adds actions and registers them.
        eventBus = new OnViewChangedNotifier();
        ascBackdatingFilter = new IntentFilter();
        ascBackdatingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateBackdatingRow();
            }
        };
        netCallFilter = new IntentFilter();
        netCallReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras give an empty Bundle, so setLastNetworkCall is then called with a
                // null provider and a null date.
                Bundle extras = (intent.getExtras() != null)
                    ? intent.getExtras()
                    : new Bundle();
                String provider = extras.getString("PROVIDER");
                Date date = (Date) extras.getSerializable("COMPLETE_DATE");

                setLastNetworkCall(provider, date);
            }
        };
        dialogFilter = new IntentFilter();
        dialogReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each absent extra falls back to null, or to false for DIALOG_ACTION, before
                // reaching onDialogResult.
                Bundle extras = (intent.getExtras() != null)
                    ? intent.getExtras()
                    : new Bundle();
                DialogType type = (DialogType)extras.getSerializable("DIALOG_CUSTOM_TYPE");
                DialogInfoType infoType = (DialogInfoType)extras.getSerializable("DIALOG_INFO_TYPE");
                Bundle bundle = extras.getBundle("DIALOG_BUNDLE");
                boolean accept = extras.getBoolean("DIALOG_ACTION");

                onDialogResult(type, infoType, bundle, accept);
            }
        };
        engineFilter = new IntentFilter();
        engineReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSingletonRow();
            }
        };
        carrierFilter = new IntentFilter();
        carrierReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshCarrierAfterSet();
            }
        };
    }

    /**
     * Each filter gets exactly one action string, so each receiver reacts to a single broadcast
     * name.
     */
    private void registerFilters(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        ascBackdatingFilter.addAction("ASC_BACKDATING_CHANGED");
        netCallFilter.addAction("NET_CALL_COMPLETE");
        dialogFilter.addAction("DIALOG_BUTTON_ACTION");
        engineFilter.addAction("ENGINE_IO_PROVIDER_CONNECTION_CHANGE");
        carrierFilter.addAction("CARRIER_CHANGED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this notifier's listeners, so binding happens only after
        // super.onViewCreated has finished.
        this.eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout makes the lookup return null, and casting null succeeds,
        // so that field is simply left null.
        sessionIdField = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.session_id_field);
        driverIdField = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.driver_id_field);
        carIdView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.carIDView);
        currentPortField = (StandardInputText)(View)hasViews.internalFindViewById(R.id.current_communication_port);
        vinView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.vin_view);
        currentLocationView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.current_location_view);
        ftsLinkStateView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.fts_link_state_view);
        trailerIdField = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.trailer_id_field);
        dnmInfoDebugView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.data_transfer_dnm_info_debug);
        dumpHosDataView = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.dump_hos_data);
        appVersionRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.company_key);
        carrierRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.carrier_information);
        deviceIdRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.device_id);
        lastNetworkCallRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.last_network_call);
        passwordRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.change_password);
        offlineMapsRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.install_sygic_commercial_navigation);
        animationsToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.animations_switch);
        backdatingRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.asc_backdating_switch);
        storingTimeSeekBar = (StandardSeekBar)(View)hasViews.internalFindViewById(R.id.image_purging_threshold);
        dutyStatusSpinner = (StandardDropDown)(View)hasViews.internalFindViewById(R.id.default_duty_status_after_logout);
        darkThemeToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.night_mode_switch);
        showGraphWarningsToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.show_warnings_on_graph_switch);
        ecuFeedLogRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.view_ecu_logs);
        alertSoundToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.asc_on_off_switch);
        connectRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.cradlepoint);
        logsDirRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.select_logs_dir);
        fontSizeSeekBar = (StandardSeekBar)(View)hasViews.internalFindViewById(R.id.change_font_size_switch);
        eldToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.change_time_format_switch);
        upgradeRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.check_for_map_update);
        betaVersionRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.check_beta_update);
        autoMapUpdatesToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.auto_map_update_switch);
        mapDownloadProgress = (MapDownloadProgress)(View)hasViews.internalFindViewById(R.id.map_update_status);
        clearDataRow = (StandardAbstract)(View)hasViews.internalFindViewById(R.id.data_management);
        violationSoundToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.use_voice_over_on_violations);
        incabinTtsToggle = (StandardCompound)(View)hasViews.internalFindViewById(R.id.use_voice_over_incabin_alerts);
        // These three views serve only to attach click handlers, so they stay in locals rather
        // than fields and need no clearing in onDestroyView.
        View refreshDriver = hasViews.internalFindViewById(R.id.refresh_driver_data);
        View refreshForms = hasViews.internalFindViewById(R.id.refresh_forms_and_dvirs);
        View clearData = hasViews.internalFindViewById(R.id.clear_app_data);

        // Handlers are attached only when the view exists in the layout, so a layout lacking one
        // of these rows does not throw.
        if (refreshDriver != null) {
            refreshDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshDriverDataRequested();
                }
            });
        }
        if (refreshForms != null) {
            refreshForms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshFormsRequested();
                }
            });
        }
        if (lastNetworkCallRow != null) {
            lastNetworkCallRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getEmptyView();
                }
            });
        }
        if (clearData != null) {
            clearData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPullRefresh();
                }
            });
        }

        // Runs after every field above is assigned, so it sees the views bound in this call.
        setupPullToRefresh();
    }

    @Override
    public void onDestroy() {
        // Mirrors the four registrations in onCreate; the dialog receiver is absent because
        // onPause, which always precedes onDestroy, has already removed it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ascBackdatingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(netCallReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(engineReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(carrierReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so dialog results broadcast while the screen is paused are not
        // received here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogReceiver, dialogFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogReceiver);
        super.onPause();
    }
}
