/*
 * Builds and maintains the app's side navigation drawer from the current session's driver and
 * co-driver, using the MaterialDrawer library. createNavigationDrawer sets up the account header
 * and an empty drawer. buildDrawer then fills in entries that depend on the driver's permissions,
 * compliance mode, clock status and pending counts, and it can be called again to rebuild. Each
 * entry is added together with a click handler stored under a running 1-based key, and screens
 * that have an entry are mapped to that key. Drawer clicks are routed back through this map, and
 * setSelectedFragment uses the same map to highlight the entry for the screen being shown.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.VinData;
import com.valnovo.mobileclient.task.DriverReportTask;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.StringUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.view.BezelImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Lint's advice to use SparseArray for Integer-keyed maps is suppressed, so itemClickListeners
 * stays a plain HashMap.
 */
@SuppressLint("UseSparseArrays")
class DrawerController {

    private static final String TAG = "com.valnovo.mobileclient.view.n";

    /**
     * Host activity. It owns the drawer, supplies theme colours and strings, and is the context
     * for every fragment and dialog the entries open.
     */
    private final DriverMainActivity activity;
    /**
     * Snapshot of the session's current driver. It is refreshed only by createNavigationDrawer and
     * refreshAccountHeader, and buildDrawer reads it without fetching it again.
     */
    private Driver driver;
    private Driver codriver;
    /**
     * Click handler for each drawer entry, keyed by the entry's 1-based order of addition. Every
     * drawer.addItem in buildDrawer has exactly one put here, so the map's size always equals the
     * number of entries added. Headers and dividers store no-op handlers to keep that count in
     * step.
     */
    private Map<Integer, Drawer.OnDrawerItemClickListener> itemClickListeners = new HashMap<>();
    /**
     * Maps a screen type to the number of entries that existed just before its entry was added.
     * Adding 1 gives that entry's key in itemClickListeners. Several types may map to one entry.
     */
    private Map<FragmentType, Integer> fragmentPositions = new HashMap<>();
    /**
     * Screen last passed to setSelectedFragment. It is null when that screen has no entry in the
     * drawer.
     */
    private FragmentType currentFragment;
    /**
     * Once set by resyncLogs, it stays true for the rest of this object's life, so each later
     * rebuild shows the resend entry in its in-progress form again, without a new request.
     */
    private boolean resyncPending = false;
    /**
     * Null until createNavigationDrawer runs. Every other method, refreshAccountHeader and
     * buildDrawer included, uses it directly and must therefore run afterwards.
     */
    Drawer drawer;

    DrawerController(DriverMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Takes fresh driver and co-driver snapshots, builds the account header with one profile, and
     * creates the drawer with no entries. Entries come only from a later buildDrawer call.
     */
    void createNavigationDrawer() {
        Log.d(TAG, "createNavigationDrawer: start");
        driver = DriverSession2.getCurrentDriver();
        codriver = DriverSession2.getSessionDriver();
        // The header shows the driver's name, a mode icon and a mode-plus-version subtitle. A null
        // driver gets an empty name, icon and subtitle. The selection list is turned off, so
        // tapping the single profile opens no profile chooser.
        AccountHeader accountHeader = new AccountHeaderBuilder()
                .withActivity(activity)
                .addProfiles(new IProfile[]{new com.mikepenz.materialdrawer.model.ProfileDrawerItem()
                        .withName(driver != null ? (CharSequence) driver.getFullName() : "")
                        .withIcon(getAccountIconRes())
                        .withEmail(getAccountSubtitle())})
                .withTextColor(ThemeResources.getThemeColor(activity, R.attr.reversed_text_color))
                .withCompactStyle(true)
                .withSelectionListEnabledForSingleProfile(false)
                .build();
        // Every item click from the drawer is routed through onNavigationItemClick, which looks up
        // the per-entry handler by position.
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withTranslucentStatusBar(false)
                .withAccountHeader(accountHeader)
                .withOnDrawerItemClickListener((view, position, item) -> onNavigationItemClick(view, position, item))
                .build();
    }

    /**
     * Returns false whatever the handler returned, so the drawer's own default handling of the
     * click always goes ahead.
     */
    private boolean onNavigationItemClick(View view, int position, IDrawerItem item) {
        dispatchItemClick(view, position, item);
        return false;
    }

    /**
     * AOBRD drivers get the AOBRD icon. Every other non-null driver gets the ELD icon, whether or
     * not ELD compliance is actually set.
     */
    private int getAccountIconRes() {
        if (driver == null)
            return R.drawable.empty;
        else if (driver.isAOBRDCompliance())
            return R.drawable.ic_fwaobrd_48dp;
        else
            return R.drawable.ic_fweld_48dp;
    }

    /**
     * Produces the AOBRD or ELD label with the app's version name inserted. For a null driver it
     * returns an empty string and reads no package info.
     */
    private String getAccountSubtitle() {
        if (driver == null)
            return "";
        // Stays empty if the application context is null or the package lookup throws. The label
        // is then formatted with an empty version.
        String versionName = "";
        try {
            if (FieldWarriorApplication.getAppContext() != null)
                versionName = FieldWarriorApplication.getAppContext().getPackageManager()
                        .getPackageInfo(FieldWarriorApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return driver.isAOBRDCompliance() ?
                FieldWarriorApplication.getAppContext().getResources().getString(R.string.aobrd_with_version, versionName) :
                FieldWarriorApplication.getAppContext().getResources().getString(R.string.eld_with_version, versionName);
    }

    /**
     * Looks up the handler stored under the position the drawer reports. A position with no
     * handler, such as one outside the built entries, is ignored.
     */
    private void dispatchItemClick(View view, int position, IDrawerItem item) {
        Drawer.OnDrawerItemClickListener handler = itemClickListeners.get(position);
        if (handler != null)
            handler.onItemClick(view, position, item);
    }

    /**
     * Re-reads both drivers from the session and rewrites the existing header views in place,
     * found by the library's header view ids. Drawer entries are left untouched; call buildDrawer
     * afterwards to reflect the new drivers there.
     */
    void refreshAccountHeader() {
        this.driver = DriverSession2.getCurrentDriver();
        this.codriver = DriverSession2.getSessionDriver();
        View headerView = drawer.getHeader();
        // With no header view or no driver, only the driver and co-driver fields are updated.
        if (headerView != null && activity != null && driver != null) {
            ((TextView) headerView.findViewById(R.id.material_drawer_account_header_name)).setText(driver.getFullName());
            ((TextView) headerView.findViewById(R.id.material_drawer_account_header_email)).setText(getAccountSubtitle());
            ((BezelImageView) headerView.findViewById(R.id.material_drawer_account_header_current)).
                    setImageDrawable(activity.getResources().getDrawable(getAccountIconRes()));
        }
    }

    /**
     * Rebuilds every entry from scratch. A positive count becomes a badge on its entry, and
     * showChangeVehicleMenu gates the change-vehicle entry. The method uses the driver fields as
     * they stand, so call refreshAccountHeader or createNavigationDrawer first if the session has
     * changed.
     */
    void buildDrawer(long malfunctionCount, long pendingLogsCount, boolean showChangeVehicleMenu) {
        // Items, handlers and screen mappings are cleared together so that keys restart at 1. A
        // null driver therefore leaves the drawer empty, not stale.
        drawer.removeAllItems();
        itemClickListeners.clear();
        fragmentPositions.clear();
        if (driver == null) {
            Log.w(TAG, "Attempting to build a drawer for null driver, bailing out");
            return;
        }
        // False only when the time clock is on, lock-out is on and the driver is clocked out. Most
        // entries are then disabled, while the clock, driver profile and driver logout entries are
        // passed true and stay usable.
        boolean navigation = !(driver.isClockFeatureEnabled() && driver.isClockLockOutEnabled() && TimeClockStatus.isClockedOut());
        boolean allowDvirInspection = driver.isDvirInspectionAllowed();

        // The header takes key 1. For example, with DVIR allowed, the new-DVIR entry gets key 2
        // and last-DVIR gets key 3, which makes forms key 4.
        addSectionHeader(R.string.features);

        // All three DVIR screens store the current size, which is 1 here, so each of them
        // highlights the new-DVIR entry at key 2.
        if (allowDvirInspection) {
            fragmentPositions.put(FragmentType.DVIR_FORM, itemClickListeners.size());
            fragmentPositions.put(FragmentType.DVIR_LIST, itemClickListeners.size());
            fragmentPositions.put(FragmentType.DVIR_MODE_SELECT, itemClickListeners.size());
            addSubtitledItem(R.drawable.ic_new_dvir_transparent_24dp, R.string.new_dvir, activity.getString(R.string.dvir_description), navigation, (view, position, item) -> onNewDvirClick(view, position, item));
            // Both last-DVIR screens map to the history entry added next.
            fragmentPositions.put(FragmentType.DVIR_LAST_LIST, itemClickListeners.size());
            fragmentPositions.put(FragmentType.DVIR_LAST, itemClickListeners.size());
            addSimpleItem(R.drawable.ic_dvir_history_transparent_24dp, R.string.last_dvir, navigation, (view, position, item) -> onLastDvirClick(view, position, item));
        }

        fragmentPositions.put(FragmentType.FORM_LIST, itemClickListeners.size());
        addSimpleItem(R.drawable.ic_forms_transparent_24dp, R.string.forms, navigation, (view, position, item) -> onFormsClick(view, position, item));
        fragmentPositions.put(FragmentType.FORM_HISTORY_LIST, itemClickListeners.size());
        addSimpleItem(R.drawable.ic_form_history_transparent_24dp, R.string.forms_history, navigation, (view, position, item) -> onFormHistoryClick(view, position, item));

        if (driver.isFuelLogsAllowed()) {
            fragmentPositions.put(FragmentType.FUEL_LOGS, itemClickListeners.size());
            addSimpleItem(R.drawable.ic_fuel_logs_transparent_24dp, R.string.fuel_logs, navigation, (view, position, item) -> onFuelLogsClick(view, position, item));
        }

        if (driver.isElogAllowed()) {
            fragmentPositions.put(FragmentType.SHIPMENT, itemClickListeners.size());
            addSimpleItem(R.drawable.ic_shipper_transparent_24dp, R.string.shipments, navigation, (view, position, item) -> onShipmentClick(view, position, item));

        }
        if (driver.isELDCompliance()) {
            fragmentPositions.put(FragmentType.MANAGE_LOGS_ELD, itemClickListeners.size());
            // A pending count of 3 becomes the badge text "3". A count of 0 or less passes null,
            // which shows no badge. ELD takes precedence if both compliance flags are set.
            addBadgedItem(R.drawable.ic_verify_transparent_24dp, R.string.manage_logs, navigation, (view, position, item) -> onManageLogsEldClick(view, position, item),
                    pendingLogsCount > 0 ? pendingLogsCount + "" : null);
        } else if (driver.isAOBRDCompliance()) {
            fragmentPositions.put(FragmentType.MANAGE_LOGS_AOBRD, itemClickListeners.size());
            addBadgedItem(R.drawable.ic_verify_transparent_24dp, R.string.manage_logs, navigation, (view, position, item) -> onManageLogsAobrdClick(view, position, item),
                    pendingLogsCount > 0 ? pendingLogsCount + "" : null);
        }

        if (driver.isElogAllowed()) {
            fragmentPositions.put(FragmentType.SUMMARY_SCREEN, itemClickListeners.size());
            addSimpleItem(R.drawable.clock_plus_transparent_24dp, R.string.summary_screen, navigation, (view, position, item) -> onSummaryClick(view, position, item));
        }
        // Export entries register no screen mapping, because they open a dialog or start a task
        // rather than a screen.
        if (driver.isELDCompliance()) {
            addSimpleItem(R.drawable.ic_generate_report_transparent_24dp, R.string.export_logs, navigation, (view, position, item) -> onExportLogsEldClick(view, position, item));
        } else if (driver.isAOBRDCompliance()) {
            addSimpleItem(R.drawable.ic_generate_report_transparent_24dp, R.string.export_logs, navigation, (view, position, item) -> onExportLogsAobrdClick(view, position, item));
        }
        if (driver.isELDCompliance()) {
            fragmentPositions.put(FragmentType.INSPECTION_MODE, itemClickListeners.size());
            addSimpleItem(R.drawable.ic_inspection_mode_transparent_24dp, R.string.inspection_mode, navigation, (view, position, item) -> onInspectionModeClick(view, position, item));
        }
        if (driver.isELDCompliance()) {
            fragmentPositions.put(FragmentType.MALFUNCTIONS, itemClickListeners.size());
            // The malfunction badge follows the same rule as the manage-logs badge: it appears
            // only for a positive count.
            addBadgedItem(R.drawable.ic_malfunction_transparent_24dp, R.string.dm_screen_title, navigation, (view, position, item) -> onMalfunctionsClick(view, position, item),
                    malfunctionCount > 0 ? "" + malfunctionCount : null);
        }
        // The clock entry is always enabled, so a locked-out driver can still reach it. Its
        // subtitle shows the current clocked-in or clocked-out state.
        if (driver.isClockFeatureEnabled()) {
            boolean isClocked = TimeClockStatus.isClockedIn();
            int clockTitleRes = isClocked ? R.string.clocked_in : R.string.clocked_out;
            fragmentPositions.put(FragmentType.CLOCK, itemClickListeners.size());
            addSubtitledItem(R.drawable.ic_clockin_transparent_24dp, R.string.clock_in_screen, activity.getString(clockTitleRes), true,
                    (view, position, item) -> onClockClick(view, position, item));
        }
        // This entry has no screen mapping. A vehicle-list screen opened from it leaves the drawer
        // deselected.
        if (showChangeVehicleMenu && driver.isElogAllowed())
            addSubtitledItem(R.drawable.ic_change_vehicle_transparent_24dp, R.string.change_vehicle_preference, driver.getCarName(), navigation,
                    (view, position, item) -> onChangeVehicleClick(view, position, item));
        // With a trailer hitched, the entry switches to the unhitch icon and title and shows the
        // trailer's name. With none hitched, the subtitle stays null and no description is shown.
        // The same handler is used in both states.
        if (driver.haveCar() && driver.isHitchTrailerAllowed()) {
            Trailer hitchedTrailer = DriverSession2.getHitchedTrailer2();
            int hitchTrailerRes = R.drawable.ic_trailer_hitch_transparent_24dp;
            int hitchTrailerTextRes = R.string.hitch_trailer;
            String hitchedTrailerName = null;
            if (hitchedTrailer != null) {
                hitchTrailerRes = R.drawable.ic_trailer_unhitch_transparent_24dp;
                hitchTrailerTextRes = R.string.unhitch_trailer_preference;
                hitchedTrailerName = hitchedTrailer.getName();
            }
            addSubtitledItem(hitchTrailerRes, hitchTrailerTextRes, hitchedTrailerName, navigation,
                    (view, position, item) -> onHitchTrailerClick(view, position, item));
        }

        addDivider();
        addSectionHeader(R.string.system_settings);

        // Three variants are built. With no rule set there is a change entry with an empty
        // subtitle. An exempt driver who may not change exemption gets an entry titled with the
        // rule set's name that only shows the reason. Otherwise there is a change entry whose
        // subtitle is the rule set's name.
        if (driver.isRuleSetSelection() && driver.isElogAllowed()) {
            RuleSet ruleSet = driver.getRuleSet();

            int changeRulesetTitleRes = R.string.change_rule_set;
            if (ruleSet == null) {
                fragmentPositions.put(FragmentType.RULE_SET, itemClickListeners.size());
                addSubtitledItem(R.drawable.ic_ruleset_transparent_24dp, changeRulesetTitleRes,
                        "", navigation, (view, position, item) -> onRuleSetClick(view, position, item));
            } else {
                // The exempt variant registers no RULE_SET mapping, so showing the rule-set screen
                // in this state deselects the drawer.
                if (driver.isExempt() && !driver.isAllowManualExempt()) {
                    addNamedSubtitledItem(R.drawable.ic_ruleset_transparent_24dp, ruleSet.getName(), driver.getExemptReason(), navigation, (view, position, item) -> onExemptReasonClick(view, position, item));
                } else {
                    fragmentPositions.put(FragmentType.RULE_SET, itemClickListeners.size());
                    addSubtitledItem(R.drawable.ic_ruleset_transparent_24dp, changeRulesetTitleRes, ruleSet.getName(), navigation,
                            (view, position, item) -> onChangeRuleSetClick(view, position, item));
                }
            }

        }

        // While a driver switch is pending, the labels are swapped: the co-driver's entry is
        // titled as the driver profile and the driver's own entry as the co-driver profile. The
        // logout entries below follow the same swap.
        if (codriver != null) {
            int profileTitleRes = com.valnovo.mobileclient.session.DriverSession2.isDriverSwitchPending() ?
                    R.string.driver_profile : R.string.codriver_profile;
            fragmentPositions.put(FragmentType.CODRIVER_PROFILE, itemClickListeners.size());
            addSubtitledItem(R.drawable.driver_profile_transparent_24dp, profileTitleRes, codriver.getFullName(), navigation,
                    (view, position, item) -> onCodriverProfileClick(view, position, item));
        }

        int profileTitleRes = com.valnovo.mobileclient.session.DriverSession2.isDriverSwitchPending() ?
                R.string.codriver_profile : R.string.driver_profile;
        fragmentPositions.put(FragmentType.DRIVER_PROFILE, itemClickListeners.size());
        // The driver profile and driver logout entries are passed true, so they stay enabled under
        // clock lock-out.
        addSubtitledItem(R.drawable.driver_profile_transparent_24dp, profileTitleRes, driver.getFullName(), true,
                (view, position, item) -> onDriverProfileClick(view, position, item));

        // With a co-driver, the entry logs the co-driver out. Without one, a login entry is
        // offered only when no switch is pending and electronic logs are allowed.
        if (codriver != null) {
            int logoutTitleRes = com.valnovo.mobileclient.session.DriverSession2.isDriverSwitchPending() ?
                    R.string.logout_driver : R.string.logout_codriver;
            addSubtitledItem(R.drawable.ic_logout_transparent_24dp, logoutTitleRes, codriver.getFullName(), navigation,
                    (view, position, item) -> onLogoutCodriverClick(view, position, item));
        } else if (!com.valnovo.mobileclient.session.DriverSession2.isDriverSwitchPending() && driver.isElogAllowed()) {
            addSimpleItem(R.drawable.ic_login_transparent_24dp, R.string.login_codriver, navigation, (view, position, item) -> onLoginCodriverClick(view, position, item));
        }

        int logoutTitleRes = com.valnovo.mobileclient.session.DriverSession2.isDriverSwitchPending() ?
                R.string.logout_codriver : R.string.logout_driver;
        addSubtitledItem(R.drawable.ic_logout_transparent_24dp, logoutTitleRes, driver.getFullName(), true,
                (view, position, item) -> onLogoutDriverClick(view, position, item));

        fragmentPositions.put(FragmentType.SETTINGS, itemClickListeners.size());
        addSimpleItem(R.drawable.ic_settings_transparent_24dp, R.string.settings, navigation, (view, position, item) -> onSettingsClick(view, position, item));

        // Resend is offered only to AOBRD drivers allowed to resend events. The entry is added
        // normally first and then replaced if a resync was started before.
        if (driver.isResendEventsAllowed() && driver.isAOBRDCompliance()) {
            addSimpleItem(R.drawable.ic_resendhos_transparent_24dp, R.string.resend_hos_logs, navigation, (view, position, item) -> onResendHosClick(view, position, item));
            // Right after the put, the size equals the resend entry's own key. Passing it makes
            // resyncLogs replace that entry with its greyed-out form. Because resyncPending is
            // already true here, no new request is sent.
            if (resyncPending) {
                resyncLogs(itemClickListeners.size());
            }
        }

    }

    /**
     * Starts a download of DVIR issues for the driver, then opens mode selection with both pre-
     * and post-trip modes allowed.
     */
    private boolean onNewDvirClick(View view, int position, IDrawerItem item) {
        FleetServerRequests.downloadDvirIssues(driver);
        Bundle b = new Bundle();
        b.putSerializable("PRE_POST_TRIP_MODE", PrePostTripMode.ANY);
        BaseNavigationActivity.showFragment(activity, FragmentType.DVIR_MODE_SELECT, b);
        return false;
    }

    private boolean onLastDvirClick(View view, int position, IDrawerItem item) {
        FleetServerRequests.downloadDvirIssues(driver);
        BaseNavigationActivity.showFragment(activity, FragmentType.DVIR_LAST_LIST);
        return false;
    }

    private boolean onFormsClick(View view, int position, IDrawerItem item) {
        Bundle b = new Bundle();
        b.putSerializable("FORM_TYPE_REQUEST", FormType.GENERAL);
        BaseNavigationActivity.showFragment(activity, FragmentType.FORM_LIST, b);
        return false;
    }

    private boolean onFormHistoryClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.FORM_HISTORY_LIST);
        return false;
    }

    private boolean onFuelLogsClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.FUEL_LOGS);
        return false;
    }

    private boolean onShipmentClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.SHIPMENT, null);
        return false;
    }

    /**
     * After showing the screen, the highlight is reset to whatever currentFragment holds at that
     * moment.
     */
    private boolean onManageLogsEldClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.MANAGE_LOGS_ELD);
        updateSelection();
        return false;
    }

    private boolean onManageLogsAobrdClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.MANAGE_LOGS_AOBRD);
        updateSelection();
        return false;
    }

    private boolean onSummaryClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.SUMMARY_SCREEN);
        updateSelection();
        return false;
    }

    /**
     * ELD export asks for an export method in a dialog. AOBRD export, below, runs a report task
     * directly.
     */
    private boolean onExportLogsEldClick(View view, int position, IDrawerItem item) {
        DialogManager.showDialog(activity, DialogType.DIALOG_CHOOSE_EXPORT_METHOD);
        updateSelection();
        return false;
    }

    private boolean onExportLogsAobrdClick(View view, int position, IDrawerItem item) {
        // executeOnExecutor with the thread pool runs the task alongside other AsyncTasks instead
        // of queueing it on the default serial executor.
        new DriverReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        updateSelection();
        return false;
    }

    private boolean onInspectionModeClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.INSPECTION_MODE);
        updateSelection();
        return false;
    }

    private boolean onMalfunctionsClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.MALFUNCTIONS, null);
        return false;
    }

    private boolean onClockClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.CLOCK);
        return false;
    }

    /**
     * changeVehicle may open a screen or only start a server request. updateSelection then
     * restores the highlight, because the tapped entry has no screen mapping.
     */
    private boolean onChangeVehicleClick(View view, int position, IDrawerItem item) {
        changeVehicle();
        updateSelection();
        return false;
    }

    /**
     * The helper is called in both hitched and unhitched states, and the drawer is rebuilt only
     * when buildDrawer is called again.
     */
    private boolean onHitchTrailerClick(View view, int position, IDrawerItem item) {
        TrailerHitchHelper.hitchForCurrentDriver();
        updateSelection();
        return false;
    }

    private boolean onRuleSetClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.RULE_SET);
        return false;
    }

    private boolean onChangeRuleSetClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.RULE_SET);
        return false;
    }

    private boolean onExemptReasonClick(View view, int position, IDrawerItem item) {
        // Shows the exemption reason in a dialog passed a not-cancelable flag. Nothing here
        // changes the rule set.
        DialogManager.showDialog(activity, DialogType.DIALOG_EXEMPT_RULESET_PROMPT,
                "REASON", driver.getExemptReason(),
                "NOT_CANCELABLE", true);
        return false;
    }

    private boolean onCodriverProfileClick(View view, int position, IDrawerItem item) {
        Bundle bundle = new Bundle();
        // The IS_CODRIVER flag tells the shared profile screen whose profile to show. Both profile
        // entries open their own screen type, and each type has its own mapping.
        bundle.putBoolean("IS_CODRIVER", true);
        BaseNavigationActivity.showFragment(activity, FragmentType.CODRIVER_PROFILE, bundle);
        updateSelection();
        return false;
    }

    private boolean onDriverProfileClick(View view, int position, IDrawerItem item) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_CODRIVER", false);
        BaseNavigationActivity.showFragment(activity, FragmentType.DRIVER_PROFILE, bundle);
        updateSelection();
        return false;
    }

    private boolean onLogoutCodriverClick(View view, int position, IDrawerItem item) {
        // Logging the co-driver out reuses the co-driver login dialog in its not-on-login mode,
        // with the co-driver's id.
        DialogManager.showDialog(activity, DialogType.DIALOG_LOGIN_CODRIVER,
                "ITS_ON_LOGIN", false, "DRIVER_ID", codriver.getId());
        updateSelection();
        return false;
    }

    private boolean onLoginCodriverClick(View view, int position, IDrawerItem item) {
        // The same dialog in login mode, with no driver id.
        DialogManager.showDialog(activity, DialogType.DIALOG_LOGIN_CODRIVER, "ITS_ON_LOGIN", true);
        updateSelection();
        return false;
    }

    /**
     * The highlight is restored before the confirmation dialog appears. Logout itself is left to
     * that dialog.
     */
    private boolean onLogoutDriverClick(View view, int position, IDrawerItem item) {
        updateSelection();
        EventBroadcaster.showInfoDialogInContext(activity, DialogInfoType.DRIVER_LOGOUT_CONFIRMATION);
        return false;
    }

    private boolean onSettingsClick(View view, int position, IDrawerItem item) {
        BaseNavigationActivity.showFragment(activity, FragmentType.SETTINGS);
        return false;
    }

    /**
     * The position the drawer reports is used directly as the entry to replace, which relies on
     * the reported positions matching the keys given in buildDrawer.
     */
    private boolean onResendHosClick(View view, int position, IDrawerItem item) {
        resyncLogs(position);
        return false;
    }

    /**
     * Section headers are not selectable, yet they still take a key with a no-op handler so that
     * later keys keep matching the entries' order.
     */
    private void addSectionHeader(int titleRes) {
        drawer.addItem(new SectionDrawerItem()
                .withName(titleRes)
                .withSelectable(false)
                .withTextColor(ThemeResources.getThemeColor(activity, R.attr.main_text_color))
        );
        itemClickListeners.put(itemClickListeners.size() + 1, (Drawer.OnDrawerItemClickListener) DrawerController::ignoreClick);
    }

    /**
     * Builds one primary entry from a title resource. A null subtitle or badge leaves that part
     * off, and a badge is drawn as white text on red. The handler is stored under the next 1-based
     * key, the same count that fragmentPositions captured just before the call.
     */
    private void addItem(int iconRes, int titleRes, String subtitle, boolean enabled, Drawer.OnDrawerItemClickListener clickListener, String badge) {
        com.mikepenz.materialdrawer.model.PrimaryDrawerItem item = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(titleRes)
                .withIcon(iconRes)
                .withIconTintingEnabled(true)
                .withEnabled(enabled);
        if (subtitle != null)
            item = (com.mikepenz.materialdrawer.model.PrimaryDrawerItem) item.withDescription(subtitle);
        if (badge != null)
            item = (com.mikepenz.materialdrawer.model.PrimaryDrawerItem) item.withBadge(badge).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
        drawer.addItem(item);
        itemClickListeners.put(itemClickListeners.size() + 1, clickListener);
    }

    /**
     * Same as addItem, but the title is a plain string, used for names not held in string
     * resources, such as a rule set's name.
     */
    private void addNamedItem(int iconRes, String itemName, String subtitle, boolean enabled, Drawer.OnDrawerItemClickListener clickListener, String badge) {
        com.mikepenz.materialdrawer.model.PrimaryDrawerItem item = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(itemName)
                .withIcon(iconRes)
                .withIconTintingEnabled(true)
                .withEnabled(enabled);
        if (subtitle != null)
            item = (com.mikepenz.materialdrawer.model.PrimaryDrawerItem) item.withDescription(subtitle);
        if (badge != null)
            item = (com.mikepenz.materialdrawer.model.PrimaryDrawerItem) item.withBadge(badge).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
        drawer.addItem(item);
        itemClickListeners.put(itemClickListeners.size() + 1, clickListener);
    }

    /**
     * Convenience wrappers that pass null for whichever of subtitle or badge they do not take.
     */
    private void addSimpleItem(int iconRes, int titleRes, boolean enabled, Drawer.OnDrawerItemClickListener clickListener) {
        addItem(iconRes, titleRes, null, enabled, clickListener, null);
    }
    private void addBadgedItem(int iconRes, int titleRes, boolean enabled, Drawer.OnDrawerItemClickListener clickListener, String badge) {
        addItem(iconRes, titleRes, null, enabled, clickListener, badge);
    }

    private void addSubtitledItem(int iconRes, int titleRes, String subtitle, boolean enabled, Drawer.OnDrawerItemClickListener clickListener) {
        addItem(iconRes, titleRes, subtitle, enabled, clickListener, null);
    }

    private void addNamedSubtitledItem(int iconRes, String itemName, String subtitle, boolean enabled, Drawer.OnDrawerItemClickListener clickListener) {
        addNamedItem(iconRes, itemName, subtitle, enabled, clickListener, null);
    }

    /**
     * Re-highlights the entry for currentFragment, or clears the highlight when there is none.
     * Click handlers call it so the highlight reflects the shown screen rather than the tapped
     * entry.
     */
    void updateSelection() {
        if (currentFragment != null)
            setSelectedFragment(currentFragment);
        else
            drawer.deselect();
    }

    /**
     * Dividers also take a key with a no-op handler, which keeps handler keys aligned with the
     * entries after them.
     */
    private void addDivider() {
        drawer.addItem(new DividerDrawerItem()
                .withSelectable(false)
        );
        itemClickListeners.put(itemClickListeners.size() + 1, (Drawer.OnDrawerItemClickListener) DrawerController::ignoreDividerClick);
    }

    /**
     * Stored for dividers. Returning false makes the click a no-op here.
     */
    private static boolean ignoreDividerClick(View view, int position, IDrawerItem item) {
        return false;
    }

    /**
     * Stored for section headers, and like the divider handler it does nothing.
     */
    private static boolean ignoreClick(View view, int position, IDrawerItem item) {
        return false;
    }

    /**
     * Replaces the entry at the given position with a greyed-out, non-clickable resend entry. It
     * then, unless a resync is already pending, starts a log request for the current driver with a
     * zero value, and marks a resync as pending.
     */
    private void resyncLogs(int position) {
        // Removing and re-inserting at one position leaves the number of entries unchanged, so
        // later keys and screen mappings stay valid. The handler under this key is untouched, but
        // the new entry is disabled.
        drawer.removeItemByPosition(position);
        com.mikepenz.materialdrawer.model.PrimaryDrawerItem item = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.resend_hos_logs)
                .withIcon(R.drawable.ic_resendhos_lightgrey_24dp)
                .withEnabled(false);
        drawer.addItemAtPosition(item, position);
        // The guard keeps repeated clicks or rebuilds from sending another request while the flag
        // is set.
        if (!resyncPending) {
            EventBroadcaster.sendProgress(ProgressType.RESYNC_LOGS);
            FleetServerRequests.requestLogs(DriverSession2.getCurrentDriver(),
                    "RESYNC_LOGS_OPERATION_CONTEXT", 0L);
        }
        resyncPending = true;
        // The replacement may have disturbed the highlight, so it is restored for currentFragment.
        updateSelection();
    }

    /**
     * Records the shown screen and highlights its entry at the stored count plus one, which is the
     * entry's key. The false flag keeps the drawer from firing that entry's click handler again.
     */
    void setSelectedFragment(FragmentType fragmentType) {
        this.currentFragment = fragmentType;
        if (fragmentPositions.containsKey(fragmentType))
            drawer.setSelectionAtPosition(fragmentPositions.get(fragmentType) + 1, false);
        else {
            // A screen with no entry for this driver clears currentFragment, so later
            // updateSelection calls deselect instead of reusing a stale type. Examples are the
            // vehicle list, or rule set in the exempt state.
            currentFragment = null;
            drawer.deselect();
        }

    }

    /**
     * With VIN checking off, the vehicle list opens directly as a cancelable change. With it on,
     * the list opens only when both the engine VIN and the car's VIN are known. Otherwise a server
     * lookup is started.
     */
    private void changeVehicle() {
        if (DriverSession2.isVinCheckEnabled()) {
            String vin = VinData.getInstance().getVin();
            String carVin = VinData.getInstance().getCarVin();
            // Both VINs are present, so any checking-VIN progress still showing is hidden before
            // the list opens.
            if (!StringUtils.isEmpty(vin) && !StringUtils.isEmpty(carVin)) {
                EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
                Bundle bundle = new Bundle();
                bundle.putString("REASON_FOR_CHANGE", "C");
                bundle.putBoolean("CANCELABLE", true);
                BaseNavigationActivity.showFragment(activity, FragmentType.VEHICLE_LIST, bundle);
            } else {
                // This branch is reached when either VIN is empty. The request is sent with the
                // VIN as read.
                EventBroadcaster.sendProgress(ProgressType.CHECKING_VIN);
                // The server picks the vehicle by the engine's VIN and ESN; its answer
                // (onSetVehicleByVin) changes the car and hides the progress.
                FleetServerRequests.setVehicleByVin(vin, EngineDataCache.getInstance().getEsn2());
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("REASON_FOR_CHANGE", "C");
            bundle.putBoolean("CANCELABLE", true);
            BaseNavigationActivity.showFragment(activity, FragmentType.VEHICLE_LIST, bundle);
        }
    }

}
