/*
 * Drives the main driver screen: it reacts to duty-status, vehicle, clock, login and exit events
 * by choosing which fragment to show, opening dialogs and posting EventBus notices. DriverSession2
 * is the shared source for the current, session, legacy and held drivers and their login and exit
 * controllers, and most methods read it fresh on each call instead of caching a driver. The
 * changeFragment override that takes a FragmentStackItem can veto a switch under clock lock-out,
 * so requests from duty changes, dialogs and default-fragment selection can all be dropped there.
 * Dialog answers return through onDialogButtonAction; a confirmed duty-subtype choice starts a
 * ChangeDutyStatusTask and, if clearDialogs armed pendingDutyRefresh beforehand, also starts the
 * DVIR work. Audio muting keeps savedGarminVolume between a mute call and the matching restore,
 * and onDestroy checks it together with garminBound.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.EventBus;
import com.brisazo.util.TimeFormatter;
import com.brisazo.util.ToastHelper;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.fragment.BaseFragment;
import com.valnovo.mobileclient.fragment.DutyStatusFragment;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogForceDutyStatusChange;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.DutySelectionData;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.logs.DriverEventReplacer;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.BaseConnectionService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.task.ChangeDutyStatusTask;
import com.valnovo.mobileclient.task.DvirLaunchTask;
import com.valnovo.mobileclient.task.HosLogSendTask;
import com.valnovo.mobileclient.task.MidnightReceiver;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.PrePostTripMode;

/**
 * Extends BaseActivity and overrides its hooks for loading, fragment changes, location access,
 * dialog results and the lifecycle; its own state is a few flags, the saved volume and a one-shot
 * required fragment type.
 */
@SuppressLint("Registered")
public class DriverMainActivity extends BaseActivity {

    private static final String LOG_TAG3 = "com.valnovo.mobileclient.activity.g";
    protected boolean unusedFlagA;
    /**
     * Set by clearDialogs and consumed by the next confirmed duty-subtype selection, which resets
     * it to false after downloading DVIR confirmation and possibly launching a DvirLaunchTask.
     */
    protected boolean pendingDutyRefresh = false;
    /**
     * Whether the last duty type reported for the current driver was DRIVING; it is written only
     * through setDrivingFlag, and requestLocationAccess reads it alongside
     * DriverSession2.isDriving when it chooses the HOS screen.
     */
    Boolean isDriving = false;

    protected boolean unusedFlagB = false;
    protected boolean unusedFlagC = false;

    /**
     * Holds the value returned by BaseConnectionService.readTcpLoop when a mute happens while
     * garminBound. Null means nothing is held, so a restore is skipped until a value is saved, and
     * a second save is skipped until the restore path clears it.
     */
    Integer savedGarminVolume;
    /**
     * Result of BaseConnectionService.cancelDiagnosticNotification in onCreate; when true, muting
     * goes through the saved-volume path instead of AudioManager, and onDestroy runs its cleanup.
     */
    private boolean garminBound = false;
    /**
     * One-shot target read from the launching intent's REQUIRED_FRAGMENT_TYPE extra;
     * requestLocationAccess shows it once, clears it, and ranks it above every other
     * default-fragment rule.
     */
    private FragmentType requiredFragmentType;
    /**
     * Reference to the most recent DvirLaunchTask started after a duty-subtype selection; it is
     * replaced on each launch.
     */
    DvirLaunchTask dutySubtypeTask;

    /**
     * Logs the event locally, then sends a hardware-event stored-procedure request for the active
     * session with the presented session key, a fixed screen-off message and the current UTC date.
     */
    protected void hasGooglePlayServices() {
        Log.d(LOG_TAG3, "Power button pressed");
        RequestDispatcher.forActiveSession(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.android_inserthardwarevent")
                .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
                .addArgument("Power button pressed - screen turned off")
                .addArgumentCurrentDateUTC()).dispatch();

    }

    /**
     * Same request as hasGooglePlayServices except that the message says the screen turned on;
     * both methods log the same local text.
     */
    protected void hasLoginDefaultStage() {
        Log.d(LOG_TAG3, "Power button pressed");
        RequestDispatcher.forActiveSession(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.android_inserthardwarevent")
                .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
                .addArgument("Power button pressed - screen turned on")
                .addArgumentCurrentDateUTC()).dispatch();
    }

    /**
     * After the base work and a back-stack refresh, stops with a toast when there is no current
     * driver. Otherwise it posts the car name to the toolbar, runs the priority-message refresh
     * and, when there is no active session but an effective duty type exists, replays that duty
     * type so that DRIVING can switch to HOS before the toolbar is refreshed.
     */
    @Override
    protected void showLoadingIfNeeded() {
        super.showLoadingIfNeeded();
        onBackStackChanged();
        if (DriverSession2.getCurrentDriver() == null) {
            ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.there_is_no_driver);
            return;
        }
        initNfc();
        hasExitEmptyStage();
        if (!DriverSession2.hasActiveSession() && DriverSession2.getEffectiveDutyType() != null) {
            onDutyTypeChanged(DriverSession2.getEffectiveDutyType());
        }
        toolbarView.refresh();
        toolbarView.refreshCounters();
    }

    /**
     * Posts the current driver's car name to the toolbar as TOOLBAR_TYPE 0; when there is no
     * driver or no car, nothing is posted.
     */
    private void initNfc() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null && driver.haveCar()) {
            EventBus.post("TOOLBAR_INFO_UPDATE",
                    "TOOLBAR_INFO_TEXT", driver.getCarName(),
                    "TOOLBAR_TYPE", 0);
        }
    }

    /**
     * Passing null skips all message handling in showPriorityMessage and leaves only its toolbar
     * refresh.
     */
    void hasExitEmptyStage() {
        showPriorityMessage(null);
    }

    @Override
    public void onDutyStatusChanged(long driverId, DutyType dutyType) {
        // Only a change for the current driver drives the screen. A change for any other known
        // driver passes straight to the base class, and an unknown id is logged; the base call
        // runs in all three cases.
        Driver driver = DriverSession2.getDriverByLegacyId(driverId);
        if (driver == null) {
            Log.w(LOG_TAG3, "Trying to change status to " + dutyType + " for a null driver");
        } else if (driver == DriverSession2.getCurrentDriver()) {
            onDutyTypeChanged(dutyType);
        }
        super.onDutyStatusChanged(driverId, dutyType);
    }

    /**
     * DRIVING switches to HOS unless the duty status fragment is already showing or the current
     * screen blocks switching, and the driving flag is set in every case so that
     * requestLocationAccess still sees it. Any other duty type clears the flag.
     */
    private void onDutyTypeChanged(DutyType dutyType) {
        if (dutyType == DutyType.DRIVING) {
            if (!(currentFragment instanceof DutyStatusFragment)) {
                if(!isFragmentSwitchBlocked()) {
                    changeFragment(FragmentType.HOS);
                }
            }
            setDrivingFlag(true);
        } else {
            setDrivingFlag(false);
        }
    }

    private void setDrivingFlag(boolean v) {
        isDriving = v;
    }

    /**
     * A screen that is still to be completed keeps the driver on it, as it does for Back.
     */
    private boolean isFragmentSwitchBlocked() {
        // A fragment that is not a BaseFragment never blocks, so only BaseFragment screens with
        // refresh enabled can keep the driver in place.
        return currentFragment instanceof BaseFragment && ((BaseFragment) currentFragment).isRefreshEnabled();
    }

    /**
     * After a clock event, opens the form list filtered to clock-in or clock-out forms. This
     * happens only when prompting was requested and the current driver's exit controller is not
     * proceeding, so no forms are shown during an exit.
     */
    public void showClockForm(TimeClockEvent clockOutEvent, boolean promptUserToFillOutFormsAfterClockOut) {
        if ((promptUserToFillOutFormsAfterClockOut) && !clearDmDiagnostics(DriverSession2.getCurrentDriver())) {
            if (clockOutEvent.isClockIn()) {
                Bundle args = new Bundle();
                args.putSerializable("FORM_TYPE_REQUEST", FormType.CLOCK_IN);
                changeFragment(FragmentType.FORM_LIST, args);
            } else if (!clockOutEvent.isClockIn()) {
                Bundle args = new Bundle();
                args.putSerializable("FORM_TYPE_REQUEST", FormType.CLOCK_OUT);
                changeFragment(FragmentType.FORM_LIST, args);
            }
        }
    }

    /**
     * Returns true only when the driver has an exit controller that is proceeding; a null driver
     * or a missing controller gives false, which showClockForm treats as no exit in progress.
     */
    protected boolean clearDmDiagnostics(Driver driverTwo) {
        if (driverTwo == null) {
            return false;
        }

        ExitController exitController = DriverSession2.getExitController(driverTwo);
        if (exitController == null) {
            return false;
        }

        return exitController.isProceeding();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Time-clock status is written before the base save so that it travels in the same bundle;
        // onCreate reads it back when savedInstanceState is present.
        TimeClockStatus.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 13 is answered by checking whether the GPS provider is now enabled and
        // showing a toast for either outcome; if no LocationManager is returned, no toast appears.
        if (requestCode == 13) {
            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (service != null) {
                if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.toast_gps_enabled_fale);
                } else {
                    ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.toast_gps_enabled_true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the START_MENU_ACTIVITY login stage completed, but only when that is the active
        // login controller's current stage.
        runStartMenuStage();
        // The extra is removed after it is read, so later reads of this intent find nothing. A
        // missing extra gives -1, and any negative code means no fragment was requested.
        int i = getIntent().getIntExtra("REQUIRED_FRAGMENT_TYPE", -1);
        if (i >= 0) {
            Log.i(LOG_TAG3, "Required fragment type [" + i + "]");
            getIntent().removeExtra("REQUIRED_FRAGMENT_TYPE");
            this.requiredFragmentType = FragmentType.fromCode(i);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On API 18 and above, a VM policy is built from a new StrictMode builder and installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        if (savedInstanceState != null) {
            TimeClockStatus.restoreFromBundle(savedInstanceState);
        }
        TimeFormatter.UiStateManager.initialize();
        garminBound = BaseConnectionService.cancelDiagnosticNotification(this);

        TimeClockStatus.refreshStatusAsync();
    }

    private void runStartMenuStage() {
        LoginController loginController = DriverSession2.getActiveLoginController();
        if (loginController != null && loginController.isCurrentStage(new LoginController.Stage[]{LoginController.Stage.START_MENU_ACTIVITY})) {
            loginController.markStageCompletedInContext(this, LoginController.Stage.START_MENU_ACTIVITY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Driver driver = DriverSession2.getCurrentDriver();
        Driver legacy = DriverSession2.getHeldDriver();
        ExitController exitController = null;
        LoginController loginController = null;
        if (driver != null) {
            loginController = DriverSession2.getLoginController(driver);
            exitController = DriverSession2.getExitController(driver);
        }
        // First corrupted-login check. It fires when the current driver is not logged in, has no
        // car, is not the held driver, no global login controller is running, and the driver's own
        // login controller exists but is neither at DOWNLOAD_BASICS nor proceeding. It reports the
        // error, writes to the LOGIN logger, shows the corrupted-login dialog and logs out.
        if ((driver != null) &&
                (!DriverSessionHolder.INSTANCE.isLogged(driver.getId())) &&
                (driver.haveCar() == false) &&
                (legacy == null || (legacy != null && !ClientUtils.isEqualSafe(legacy.getId(), driver.getId())))
                && DriverSessionHolder.INSTANCE.getCurrentLoginController() == null && loginController != null &&
                !loginController.isCurrentStage(new LoginController.Stage[]{LoginController.Stage.DOWNLOAD_BASICS}) &&
                !loginController.isProceeding()) {
            String errorMessage = "resuming activity with not logged driver without car";
            ErrorReporter.report(errorMessage);
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log(errorMessage);
            showDialog(DialogInfoType.PROBLEM_LOGIN_CORRUPTED);
            logout();
            return;
        }
        // Second check: the driver is not logged in while both controllers exist and neither is
        // proceeding, so a driver who is in the middle of login or exit is left alone. It uses the
        // same report, dialog and logout path, and both checks return before the TTS step.
        if (driver != null && !DriverSessionHolder.INSTANCE.isLogged(driver.getId()) && loginController != null &&
                !loginController.isProceeding() && exitController != null && !exitController.isProceeding()) {
            String errorMessage = "resuming activity with not logged driver without loginController";
            ErrorReporter.report(errorMessage);
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log(errorMessage);
            showDialog(DialogInfoType.PROBLEM_LOGIN_CORRUPTED);
            logout();
            return;
        }
        // Passes 1 when in-cabin TTS alerts are not allowed and 0 when they are.
        EventBroadcaster.sayMessage(!AppPreferences.getInstance().isIncabinAlertTtsAllowed() ? 1 : 0);
    }

    /**
     * Cancels the midnight alarm, then broadcasts the final close stage with id 0.
     */
    protected void needsChangeToDefault() {
        MidnightReceiver.cancelMidnightAlarm(this);
        EventBus.post("FINAL_STAGE_TO_CLOSE_BROADCAST", "FINAL_STAGE_TO_CLOSE_ID", 0);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs only when garminBound. An OFF_DUTY status is sent only while a volume is
        // still held, meaning the last save was never restored. Any Throwable is logged so that
        // destruction carries on.
        super.onDestroy();
        if (garminBound) {
            try {
                if (savedGarminVolume != null) {
                    EventBroadcaster.sendDutyStatus(DutyType.OFF_DUTY);
                }
                BaseConnectionService.cancelMalfunctionNotification(this);
            } catch (Throwable ex) {
                Log.w(LOG_TAG3, "Error unbinding from Garmin navigation service");
            }
        }
    }

    /**
     * Opens the vehicle list with reason F; requestDutyType uses it when a driver without a car
     * picks DRIVING.
     */
    public void applyTheme() {
        Bundle args = new Bundle();
        args.putSerializable("REASON_FOR_CHANGE", "F");
        changeFragment(FragmentType.VEHICLE_LIST, args);
    }

    /**
     * Handles a manual duty choice. DRIVING is refused while a driver switch is pending and sent
     * to vehicle selection when the driver has no car; both of those paths ask HOS views to
     * refresh and interrupt the countdown. Every other case, including a null duty type, goes to
     * the subtype dialog.
     */
    protected void requestDutyType(DutyType dutyType, PrePostTripMode mode, Boolean value) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            Log.e(LOG_TAG3, "onSetDutyTypeManually: driver is null");
            return;
        }
        if (dutyType == DutyType.DRIVING && DriverSession2.isDriverSwitchPending()) {
            showMessageRes(com.brisazo.fieldwarrior.R.string.impossible_in_presenter_mode);
            EventBus.post("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        } else if (dutyType == DutyType.DRIVING && !driver.haveCar()) {
            applyTheme();
            EventBus.post("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        } else {
            showDutySubtypeDialog(dutyType, mode, value);
        }
    }

    private void showDutySubtypeDialog(DutyType dutyType, PrePostTripMode mode, Boolean value) {
        // Each early return still posts the countdown-interrupted event, as the refusal paths in
        // requestDutyType do.
        if (dutyType == null) {
            ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.duty_status_invalid);
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
            return;
        }
        Long driverId = DriverSession2.getCurrentDriverId();
        if (driverId == null) {
            Log.e(LOG_TAG3, "showDutySubtypeSelectDialog: driverId is null");
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
            return;
        }

        // The bundle carries the driver id, the int value of the duty type, the optional vehicles
        // flag and mode (added only when non-null), and a localized none text. The answer comes
        // back through onDialogButtonAction under DIALOG_DUTY_SUBTYPE_SELECT.
        Bundle bundle = new Bundle();
        bundle.putLong("DRIVER_SERVER_SIDE_ID", driverId);
        bundle.putInt("DUTY_TYPE", dutyType.getValue());
        if (value != null) {
            bundle.putBoolean("TRUE_FOR_VEHICLES", value);
        }
        if (mode != null) {
            bundle.putSerializable("MODE", mode);
        }

        bundle.putString("DEFAULT_TEXT", getResources().getString(com.brisazo.fieldwarrior.R.string.none));
        DialogManager.showDialog(this, DialogType.DIALOG_DUTY_SUBTYPE_SELECT, bundle);
    }

    @Override
    protected void changeFragment(FragmentStackItem fragmentStackItem) {
        // Clock lock-out gate: while the current driver has both the clock feature and lock-out
        // enabled and is clocked out, every switch except CLOCK is dropped, and HOS is exempt only
        // when the session duty type is DRIVING. For example, a clocked-out OFF_DUTY driver asking
        // for MESSAGES or HOS gets no switch, and CLOCK still opens.
        boolean dutyTypeBlockable = DriverSession2.getDutyType() == DutyType.DRIVING &&
                fragmentStackItem.getFragmentType() == FragmentType.HOS;
        if (DriverSession2.getCurrentDriver() != null  && !dutyTypeBlockable &&
                (DriverSession2.getCurrentDriver().isClockFeatureEnabled() &&
                        DriverSession2.getCurrentDriver().isClockLockOutEnabled() &&
                        TimeClockStatus.isClockedOut()) &&
                fragmentStackItem.getFragmentType() != FragmentType.CLOCK) {
            // Refuse to change to a different fragment.
            return;
        }
        super.changeFragment(fragmentStackItem);
    }

    @Override
    protected void requestLocationAccess() {
        // Chooses the default screen. While the exit controller is at CHANGE_TO_DEFAULT_FRAGMENT
        // the session driver is used, and otherwise the current driver is used; with neither, it
        // toasts and stops.
        Driver driver;
        if (DriverSession2.getPresentedExitController() != null &&
                DriverSession2.getPresentedExitController().isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT})) {
            driver = DriverSession2.getSessionDriver();
        } else {
            driver = DriverSession2.getCurrentDriver();
        }

        if (driver == null) {
            Log.e(LOG_TAG3, "changeToDefaultFragment: There is no driver to calculate the default fragment");
            ToastHelper.showToastMessage(this, getString(com.brisazo.fieldwarrior.R.string.there_is_no_driver));
            return;
        }

        LoginController loginController = DriverSession2.getPresentedLoginController();
        ExitController exitController = DriverSession2.getPresentedExitController();

        if (toolbarView != null) {
            toolbarView.clearSelection();
        }
        // Precedence: first the one-shot required fragment, then an exit that is proceeding but
        // not yet at its default-fragment stage, then the default rules.
        if (requiredFragmentType != null) {
            Log.i(LOG_TAG3, "Required fragment type [" + requiredFragmentType + "] used");
            changeFragment(requiredFragmentType);
            requiredFragmentType = null;
        } else if (exitController != null && exitController.isProceeding() && !exitController.isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT})) {

            // This exit path uses CoreAccessor.getStartKey() as the argument, while the later call
            // passes the presented driver id.
            handleExitForDriver(CoreAccessor.getStartKey());
        } else if (currentFragment == null || DriverSession2.getLegacyDriver() != null && (exitController != null &&
                exitController.isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT}) ||
                loginController != null &&
                        loginController.isCurrentStage(new LoginController.Stage[]{LoginController.Stage.CHANGE_TO_DEFAULT_FRAGMENT}))) {
            // Without elog the order is dispatch list, then messages, then driver profile. With
            // elog, a driving driver who uses HOS gets HOS; otherwise CLOCK when enabled, else HOS
            // when used, and if neither applies no switch is made.
            if (!driver.isElogAllowed()) {
                if (driver.isDispatchAllowed()) {
                    changeFragment(FragmentType.DISPATCH_LIST);
                } else if (driver.isMessagingAllowed()) {
                    changeFragment(FragmentType.MESSAGES);
                } else
                    changeFragment(FragmentType.DRIVER_PROFILE);
            } else if ((DriverSession2.isDriving(driver) || isDriving) && driver.isUsageOfHos()) {
                changeFragment(FragmentType.HOS);
            } else {
                if (driver.isClockFeatureEnabled()) {
                    changeFragment(FragmentType.CLOCK);
                } else if (driver.isUsageOfHos()) {
                    Log.i(LOG_TAG3, "showing HOS fragment cause nothing else is to requiredFragmentType.");
                    changeFragment(FragmentType.HOS);
                }
            }
        }
        // This runs separately from the choice above: a proceeding exit of the presented session
        // is continued for the presented driver id, so it can follow a switch made in the same
        // call.
        if (DriverSession2.getPresentedSessionExit() != null &&
                DriverSession2.getPresentedSessionExit().isProceeding()) {
            handleExitForDriver(DriverSession2.getPresentedDriverId());
        }
    }

    /**
     * Priority 1 messages are shown as a toast while the effective duty type is DRIVING and open
     * the messages screen otherwise. Other priorities and null only refresh the toolbar, and
     * toolbarView is dereferenced in every case.
     */
    protected void showPriorityMessage(MessengerMessage messengerMessage) {
        if (messengerMessage != null) {
            if (messengerMessage.getPriority() == 1) {
                if (DriverSession2.getEffectiveDutyType() == DutyType.DRIVING) {
                    ToastHelper.showToastMessage(this, getString(com.brisazo.fieldwarrior.R.string.new_priority_message) + messengerMessage.getBody());
                } else {
                    changeFragment(FragmentType.MESSAGES);
                }
            }
        }
        toolbarView.refresh();
    }

    /**
     * Delegates the whole toolbar duty-text refresh to isCoDriverMode.
     */
    protected void chooseThemeResId() {
        isCoDriverMode();
    }

    /**
     * Builds the duty-status toolbar text for the current driver. When a session driver with an
     * engine exists, the text becomes two labelled parts joined by <br/>, driver first and
     * co-driver second. A missing driver, a no-elog driver or a missing engine returns early, so
     * no text is posted and no limit check runs.
     */
    protected void isCoDriverMode() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null || driver.isNoElog())
            return;

        HosLogEngine engine = DriverSession2.getEngineEvents(driver);
        if (engine == null)
            return;

        Driver driver2 = DriverSession2.getSessionDriver();

        String text = DriverEventReplacer.getDutyStatusText(this, engine);
        if (driver2 != null) {
            HosLogEngine engine2 = DriverSession2.getEngineEvents(driver2);
            if (engine2 != null) {
                text = getString(com.brisazo.fieldwarrior.R.string.driver) + " " + text + "<br/>" +
                        getString(com.brisazo.fieldwarrior.R.string.co_driver) + " " + DriverEventReplacer.getDutyStatusText(this, engine2);
            }
        }

        // Posted as TOOLBAR_TYPE 1; initNfc then posts the car name as type 0, so a driver with a
        // car gets both updates on each refresh.
        EventBus.post("TOOLBAR_INFO_UPDATE",
                "TOOLBAR_INFO_TEXT", text,
                "TOOLBAR_TYPE", 1);
        initNfc();
        // Limits are checked only for the current driver, not for the co-driver shown in the text.
        DriverLimitsWatcher.getInstance().checkLimits(driver);
    }

    /**
     * Ignores the result when previousState is 1 or the selection failed. Reason V shows the
     * selected-by-VIN info dialog. The toolbar car name is then refreshed, and if DVIR inspection
     * is allowed, DVIR confirmation and the DVIR history for this car are requested.
     */
    public void onVehicleSelected(Car car, String reason, int previousState, boolean success) {
        if (previousState == 1) {
            return;
        }
        if (!success) {
            return;
        }
        if ("V".equals(reason)) {
            InfoDialogs.display(this, DialogInfoType.VEHICLE_SELECTED_BY_VIN);
        }
        initNfc();
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            if (driver.isDvirInspectionAllowed()) {

                FleetServerRequests.downloadDvirConfirmation(driver);
                Long driverId = driver.getId();
                FleetServerRequests.requestDvirHistoryForCar(driverId, car);
            }
        }
    }

    /**
     * Only stream type 2 is handled, and every other value reaches the empty default. With mute
     * true, the held volume is written back through recordValue when garminBound, or the
     * AudioManager streams are unmuted. With mute false, the volume is read and held when
     * garminBound, or the streams are muted. While a value is held, the mute-false branch returns
     * early.
     */
    protected void muteAudioStreams(int streamType, boolean mute) {
        switch (streamType) {
            case 2: {
                try {
                    final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (mute) {
                        // Only the Garmin path remembers a volume; system streams are unmuted without one.
                        if (garminBound && savedGarminVolume == null) {
                            Log.d(LOG_TAG3, "Garmin volume not remembered yet, not muting");
                            return;
                        }
                        Log.d(LOG_TAG3, "About to restore Garmin volume to " + savedGarminVolume);
                        if (garminBound) {
                            try {
                                BaseConnectionService.recordValue(savedGarminVolume);
                            } catch (Throwable e) {
                                Log.w(LOG_TAG3, "Error restoring Garmin volume: " + e.getMessage());
                            } finally {
                                // Cleared in finally so that a failed restore still allows the
                                // next save.
                                savedGarminVolume = null;
                            }
                        } else {
                            if (am != null) {
                                am.setStreamMute(AudioManager.STREAM_RING, false);
                                am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                am.setStreamMute(AudioManager.STREAM_RING, false);
                                am.setStreamMute(AudioManager.STREAM_ALARM, false);
                                am.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                am.setStreamMute(AudioManager.STREAM_DTMF, false);
                                am.setStreamMute(Integer.MIN_VALUE, false);
                                am.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
                            }
                        }
                    } else {
                        if (savedGarminVolume != null) {
                            Log.d(LOG_TAG3, "Not unmuted after the last mute, not muting again");
                            return;
                        }
                        if (garminBound) {
                            savedGarminVolume = BaseConnectionService.readTcpLoop();
                        } else {
                            if (am != null) {
                                am.setStreamMute(AudioManager.STREAM_RING, true);
                                am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                am.setStreamMute(AudioManager.STREAM_RING, true);
                                am.setStreamMute(AudioManager.STREAM_ALARM, true);
                                am.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                am.setStreamMute(AudioManager.STREAM_DTMF, true);
                                am.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (SecurityException ex) {
                    Log.w(LOG_TAG3, "adjustVolume: probably adjusting volume in Not Disturb state - ignoring", ex);
                }
            }
            break;

            default:
        }
    }


    /**
     * Only arms pendingDutyRefresh; the DVIR work happens at the next confirmed duty-subtype
     * choice.
     */
    protected void clearDialogs() {
        pendingDutyRefresh = true;
    }

    /**
     * Shows the VIN-from-engine dialog only when a legacy driver exists and the session duty type
     * is not DRIVING; otherwise it only logs.
     */
    protected void showSnackbar(String vin) {
        if (DriverSession2.getLegacyDriver() == null || DriverSession2.getDutyType() == DutyType.DRIVING) {
            Log.w(LOG_TAG3, "Can't requiredFragmentType dialog VIN while driving");
        } else {
            DialogManager.showDialog(this, DialogType.DIALOG_VIN_FROM_DRIVER, "VIN_FROM_ENGINE", vin);
        }
    }

    /**
     * When driverId is the current driver's id and started is true, a last personal-use event
     * forces a duty-status change dialog with source LOGIN_WITH_CMV and rule set -1. Unless the
     * duty status screen is showing, an effectively driving driver with elog and HOS use is then
     * moved to HOS. The engine is recalculated whenever it exists, even when driverId names
     * another driver.
     */
    protected void recalculateMileage(long driverId, boolean started) {
        Driver driver = DriverSession2.getCurrentDriver();
        HosLogEngine<ELEventFinal, Driver> engine2 = DriverSession2.getEngineEvents(driver);

        if (driver != null) {
            if (driverId == driver.getId()) {
                if (engine2 != null && engine2.isPersonalUseLast() && started) {
                    DialogManager.showDialog(this, DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT,
                            "FORCE_SOURCE_ARG", DialogForceDutyStatusChange.ForceSource.LOGIN_WITH_CMV,
                            "DRIVER_ARG", driver,
                            "RULE_SET_ID_ARG", -1);
                }
                if (!(currentFragment instanceof DutyStatusFragment)) {

                    if (DriverSession2.getEffectiveDutyType() == DutyType.DRIVING &&
                            driver.isElogAllowed() && driver.isUsageOfHos()) {
                        changeFragment(FragmentType.HOS);
                    }
                }
            }
        }

        if (engine2 != null) {
            engine2.recalculate(null, true);
            Log.d(LOG_TAG3, "MileageBetweenMidnights recalculated for " + driver.getServerSideId());
        }
    }

    /**
     * Info dialogs are matched first, and each matched case returns without calling the base
     * class. Only unmatched info types, a cancelled duty-subtype answer and other dialog types
     * reach super.
     */
    @Override
    protected void onDialogButtonAction(DialogType dialogType, Bundle dialogArgs, DialogInfoType infoDialogType, boolean ok) {

        if (infoDialogType != null) {
            switch (infoDialogType) {
                // On OK, the vehicle and trailer DVIR logout stages, both send and show, are
                // marked completed before the active exit proceeds. The proceed call runs even
                // when there is no exit controller.
                case LOGOUT_OPTION_AFTER_POST_TRIP: {
                    if (ok) {
                        ExitController exitController = DriverSession2.getActiveExitController();
                        if (exitController != null) {
                            exitController.markStageCompletedInContext((Context) this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                            exitController.markStageCompletedInContext((Context) this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                            exitController.markStageCompletedInContext((Context) this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
                            exitController.markStageCompletedInContext((Context) this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
                        }
                        proceedActiveExitController();
                    }
                    return;
                }
                // OK opens the vehicle list as cancelable with reason W.
                case DETECTED_WIRELESS_NETWORKS: {
                    if (ok) {
                        Bundle args = new Bundle();
                        args.putBoolean("CANCELABLE", true);
                        args.putString("REASON_FOR_CHANGE", "W");
                        changeFragment(FragmentType.VEHICLE_LIST, args);
                    }
                    return;
                }
                // OK opens DVIR verification and passes on the from-login flag, which is false
                // when there are no args. Declining completes the DVIR_CONFIRMATION_SHOW login
                // stage, but only if it is the current stage.
                case DVIR_CONFIRMATION: {
                    if (ok) {
                        Bundle args = new Bundle();
                        args.putBoolean("DVIR_VERIFICATION_FROM_LOGIN", dialogArgs != null &&
                                dialogArgs.getBoolean("DVIR_VERIFICATION_FROM_LOGIN", false));
                        changeFragment(FragmentType.DVIR_VERIFICATION, args);
                    } else {
                        LoginController loginController = DriverSession2.getActiveLoginController();
                        if (loginController != null) {
                            if (loginController.isCurrentStage(new LoginController.Stage[]{LoginController.Stage.DVIR_CONFIRMATION_SHOW})) {
                                loginController.markStageCompletedInContext(this, LoginController.Stage.DVIR_CONFIRMATION_SHOW);
                            }
                        }
                    }
                    return;
                }
                case REFRESH_FORMS_AND_DVIR_DATA: {
                    if (ok) {
                        DownloadDriverProfileHelper.refreshDriverServices(DriverSession2.getCurrentDriver());
                    } else {
                        ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.forms_and_dvirs_not_refreshed);
                    }
                    return;
                }
                case REFRESH_DRIVER_DATA: {
                    if (ok) {
                        DownloadDriverProfileHelper.getInstance().downloadProfileWithUi(this, DriverSession2.getCurrentDriver(), null);
                    } else {
                        ToastHelper.showToastRes(this, com.brisazo.fieldwarrior.R.string.driver_data_not_refreshed);
                    }
                    return;
                }
                // On OK, the presented login controller is reset before the exit proceeds; without
                // a controller, the logout-problem dialog is shown instead.
                case DRIVER_LOGOUT_CONFIRMATION: {
                    if (ok) {
                        LoginController loginController = DriverSession2.getPresentedLoginController();
                        if (loginController != null) {
                            loginController.reset();
                            proceedActiveExitController();
                        } else {
                            showDialog(DialogInfoType.PROBLEM_DURING_LOGOUT);
                        }
                    }
                    return;
                }
                // Saves the subtype list for the driver named by DRIVER_ID in the args;
                // Bundle.getLong returns 0 when the key is absent.
                case NO_SPECIAL_SUBTYPES_PROMPT: {
                    if (ok) {
                        if (dialogArgs != null) {
                            Driver driver = DriverSession2.getDriverByLegacyId(dialogArgs.getLong("DRIVER_ID"));
                            HosSubtype.saveListInSharedPreff(driver);
                        }
                    }
                    return;
                }
                // Runs for either button: the current driver's HOS logs are sent with the flag set
                // to true.
                case INCONSISTENCY_IN_EL_ENGINE: {
                    new HosLogSendTask().sendHosLogs(DriverSession2.getCurrentDriverId(), true);
                    return;
                }
                default:
                    break;
            }
        } else if (dialogType != null) {
            switch (dialogType) {
                case DIALOG_DUTY_SUBTYPE_SELECT: {
                    if (ok) {
                        // Every field of the DutySelectionData is copied into a manual
                        // ChangeDutyStatusTask for the current driver. splitSleeper feeds
                        // setAutomaticChange and shortHaul feeds setExceed16hrUsed.
                        DutySelectionData dutySelectionData = (DutySelectionData)dialogArgs.getSerializable(DutySelectionData.dutySelectionBundleKey);
                        if (dutySelectionData != null) {
                            ChangeDutyStatusTask changeDutyStatusTask = new ChangeDutyStatusTask();
                            changeDutyStatusTask.setManualChange(true)
                                    .setDutyType(dutySelectionData.dutyType)
                                    .setAnnotation(dutySelectionData.annotationText)
                                    .setDriver(DriverSession2.getCurrentDriver())
                                    .setSubtypeId(dutySelectionData.selectedSubtypeId)
                                    .setSubtypeIdEld(dutySelectionData.selectedSubtypeIdELD)
                                    .setState(dutySelectionData.state)
                                    .setCity(dutySelectionData.city)
                                    .setAdverseConditions(dutySelectionData.inclementWeather)
                                    .setOutsideVehicleMode(dutySelectionData.outsideVehicleMode)
                                    .setSeatPassenger(dutySelectionData.seatPassenger)
                                    .setDeferringOffduty(dutySelectionData.deferringOffDuty)
                                    .setExceed16hrUsed(dutySelectionData.shortHaul)
                                    .setOilfieldException(dutySelectionData.oilfield)
                                    .setAutomaticChange(dutySelectionData.splitSleeper).start();
                            // Consumes the flag armed by clearDialogs: DVIR confirmation is
                            // downloaded, and a DvirLaunchTask with the selected mode is launched
                            // only when the selection carried a vehicles flag.
                            if (pendingDutyRefresh) {
                                FleetServerRequests.downloadDvirConfirmation(DriverSession2.getCurrentDriver());
                                if (dutySelectionData.trueForVehicles != null) {
                                    dutySubtypeTask = new DvirLaunchTask(this, dutySelectionData.mode, dutySelectionData.trueForVehicles).launch();
                                }
                                pendingDutyRefresh = false;
                            }
                        } else {
                            // With no selection data, HOS views are refreshed, the countdown is
                            // interrupted and the drawer deselected, and the following return
                            // skips the base handler.
                            EventBus.post("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
                            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
                            EventBus.post("DESELECT_DRAWER");
                        }
                        return;
                    } else {
                        // Cancel only interrupts the countdown, then falls through to the base
                        // handler.
                        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
                    }
                    break;
                }
                default:
                    break;
            }
        }
        super.onDialogButtonAction(dialogType, dialogArgs, infoDialogType, ok);
    }
}
