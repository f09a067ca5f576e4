/*
 * Drives the staged login, logout and start-work flows of each driver session from the activity
 * side. registerLoginListener and registerExitListener hook a controller's stage callback to
 * handleLoginStage or handleExitStage. Each stage either does its work and reports itself finished
 * (lc.markStageCompletedInContext, ec.logout), or it shows a screen, dialog or request and leaves
 * the stage pending until something else reports it. onResume and the dialog and duty-status hooks
 * restart or resume controllers held in the static DriverSession2 and DriverSessionHolder state.
 * Stage handling also reads inherited activity state (fragmentStack, fragmentType, keepAlive) and
 * the static flag backgroundDriverMissing.
 */
package com.valnovo.mobileclient.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StageController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.debugtools.DebugTools;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.DriverProfile;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogForceDutyStatusChange;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.AbstractEventCertification;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.AbstractEventLogin;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.LoginEventHandler;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.task.AppUpdateCheckTask;
import com.valnovo.mobileclient.task.IgnitionCheckLauncher;
import com.valnovo.mobileclient.task.MigrationThread;
import com.valnovo.mobileclient.task.CheckNotSyncedLogsTask;
import com.valnovo.mobileclient.task.UnsyncedLogSender;
import com.valnovo.mobileclient.task.ObsoleteLogWiper;
import com.valnovo.mobileclient.task.ShipmentRemindTask;
import com.valnovo.mobileclient.task.SubStatusCheckTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.UpdatesHelper;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.orm.SugarRecord;

import java.util.List;

/**
 *
 * The activity with extra methods for login and logout.
 */
public abstract class SessionActivity extends FragmentHostActivity {

    /**
     * Log tag used by the ruleset check in handleLoginStage.
     */
    private static final String TAG = "com.valnovo.mobileclient.activity.k";
    /**
     * Set to true by handleExitStage when SOLVE_BACKGROUND_DRIVER runs with no session driver
     * left; nothing in this class resets it to false.
     */
    public static boolean backgroundDriverMissing = false;
    /** Shorter server timeouts for TimeoutProviderImpl (4s and 2 attempts instead of 8s and 6). */
    public static boolean shortTimeouts = false;

    /**
     * Order matters here. The CHANGE_THEME stage in handleExitStage only posts the theme event and
     * does not report itself, so it is reported here on the next resume before the exit controller
     * is resumed. The exit and start-work controllers resume only while they are proceeding.
     */
    @Override
    /**
     * Resumes logout process, if controller was initiated and there are some controllers should be resumed
     */
    public void onResume() {
        super.onResume();

        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null && exitController.isCurrentStage(ExitController.Stage.CHANGE_THEME)) {
            exitController.logout((Context) this, ExitController.Stage.CHANGE_THEME);
        }

        resumeControllerIfActive(exitController);
        resumeControllerIfActive(DriverSession2.getActiveStartWorkController());

        LoginController loginController = DriverSession2.getActiveLoginController();
        // A non-login screen with no legacy driver means the session was lost. Unless a login is
        // still running, the problem is reported and logged, a corrupted-login dialog is shown and
        // logout() is called.
        if (DriverSession2.getLegacyDriver() == null && fragmentType != FragmentType.LOGIN) {
            if (loginController == null || !loginController.isProceeding()) {
                ErrorReporter.report("resuming activity with not logged driver without driver");
                LogSupport.getLogger(LogSupport.Instance.LOGIN).log("resuming activity with not logged driver without driver");
                showDialog(DialogInfoType.PROBLEM_LOGIN_CORRUPTED);
                logout();
            }


        }
        // isCurrentStage takes several stages here, so the login controller is not resumed while
        // it is at FORM_SHOW or at DOWNLOAD_BASICS.
        if (loginController != null && !loginController.isCurrentStage(LoginController.Stage.FORM_SHOW, LoginController.Stage.DOWNLOAD_BASICS)) {
            resumeControllerIfActive(loginController);
        }


            /* Multi driver sessions */
        DriverSessionHolder.INSTANCE.forEachDriverHolder(this::resumeSessionControllers);
    }

    /**
     * Uses resumeIfNeeded() as the gate rather than isProceeding(), so the controller decides for
     * itself whether to continue.
     */
    private void resumeSessionControllers(DriverSession holder) {
        resumeControllerIfEnabled(holder.getLoginController());
        resumeControllerIfEnabled(holder.getExitController());
        resumeControllerIfEnabled(holder.getStartWorkController());
    }


    /**
     * Only when flag M is on, this schedules proceedActiveExitController 30 * 1000 = 30000 ms
     * later. A no-argument Handler posts to the calling thread's Looper. The exit controller is
     * read when the delay fires, not when it is scheduled.
     */
    protected void clearExitArmed() {
        if (FeatureFlags.isFlagM()) {
        new Handler().postDelayed(this::proceedActiveExitController, 30 * 1000);
        }

    }


    /**
     * Clears the back stack
     */
    protected void resetBackStack() {
        // Only empties the stack and asks for location access; it does not switch fragments
        // itself. The CHANGE_TO_DEFAULT_FRAGMENT stages of both controllers call this method.
        fragmentStack.clear();
        requestLocationAccess();
    }

    /**
     * Called when the co-driver login dialog is confirmed with a driver id. It resets that
     * driver's login controller, stops presenting the driver and marks its exit controller's
     * CHANGE_THEME stage done. It then proceeds the active exit controller, which is not
     * necessarily the one belonging to driverId.
     */
    public void endDriverSession(Long driverId) {

        LoginController loginController = DriverSession2.getLoginController(driverId);
        if (loginController != null) {
            loginController.reset();
        }

        DriverSession2.setPresentedDriver(driverId, false);
        ExitController exitController = DriverSession2.getExitController(driverId);
        if (exitController != null) {
            exitController.markStageCompleted(ExitController.Stage.CHANGE_THEME);
        }

        proceedActiveExitController();
    }

    /**
     * Starts proceeding of the exit controller stored in {@link DriverSession2#getActiveExitController()}
     */
    public void proceedActiveExitController() {
        // startProceedController calls beginProceed before onProceedRequired, and only logs when
        // there is no active exit controller.
        startProceedController(DriverSession2.getActiveExitController());
    }

    /**
     * Passes the exit controller of the given driver to {@link SessionActivity#onEvent(StageController)}.
     *
     * @param driverId
     */
    protected void handleExitForDriver(Long driverId) {
        // showSnackbar only writes to the login log; nothing is shown on screen.
        showSnackbar("Received ExitController: " + getClass().getName() + " driver: " + driverId);
        onEvent(DriverSession2.getExitController(driverId));
    }

    /**
     * Registers a listener handling the stages of the given {@link ExitController}.
     *
     * @param ec
     */
    public void registerExitListener(ExitController ec) {
        // The lambda is the controller's stage callback. Every stage it reaches is passed, with
        // its driver, to handleExitStage, which keeps a reference to ec so it can report stages
        // back.
        ec.proceedToNextStage((driver, exitStage) -> {handleExitStage(ec, driver, exitStage);
        });
    }

    /**
     * ec.logout(context, stage) is how each exit stage is reported back, including stages skipped
     * because there is nothing to do. Reporting a later stage before the current one, as several
     * cases do, lets those later stages pass without work. Cases that do not report (CHANGE_THEME,
     * the *_SEND stages, UNMUTE, STOP_MAIN_SERVICE and some branches) leave the stage pending for
     * a dialog, screen, onResume or handleExitAction to finish.
     */
    private void handleExitStage(ExitController ec, Driver driver, ExitController.Stage exitStage) {

        switch (exitStage) {

            case SOLVE_BACKGROUND_DRIVER:
                // If a session driver is still present, most of the teardown belongs to that
                // remaining driver. The screen switch, unmute, notification clearing, DVIR,
                // network, service, upgrade and ECU stages are all reported ahead of time, and
                // CHANGE_TO_DEFAULT_FRAGMENT is marked completed. With no driver left, only the
                // flag backgroundDriverMissing is set.
                if (DriverSession2.getSessionDriver() != null) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.UNMUTE);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CLEAR_DM_NOTIFICATIONS);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHUTDOWN_NETWORK);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.STOP_MAIN_SERVICE);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.UPGRADE_APP);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.DISABLE_ECU_RECOVERY_THREAD);
                    ec.markStageCompleted(ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT);

                } else {
                    hasGooglePlayServices();
                }
                // Reported in both branches, so this stage never waits.
                ec.logout((Context) SessionActivity.this, ExitController.Stage.SOLVE_BACKGROUND_DRIVER);
                break;

            case CHANGE_THEME:
                // The stage is not reported here; onResume reports CHANGE_THEME when the activity
                // comes back.
                EventBus.post("CHANGE_THEME_OF_APP", "REQUIRED_FRAGMENT_TYPE", FragmentType.EMPTY);
                break;

            case CHANGE_TO_EMPTY_FRAGMENT:
                // The switch to EMPTY happens only when no session driver remains and EMPTY is not
                // already showing. In that branch the stage is not reported here and stays
                // pending. Otherwise it is reported at once.
                if (DriverSession2.getSessionDriver() == null && fragmentType != FragmentType.EMPTY) {
                    fragmentStack.clear();
                    changeFragment(FragmentType.EMPTY);
                } else {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT);
                }
                break;

            case CHANGE_TO_DEFAULT_FRAGMENT:

                resetBackStack();

                ec.logout((Context) SessionActivity.this, ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT);
                break;
            case DISABLE_ECU_RECOVERY_THREAD:
                EventBus.post("DISABLE_ECU_RECOVERY_THREAD");
                ec.logout((Context) SessionActivity.this, ExitController.Stage.DISABLE_ECU_RECOVERY_THREAD);
                break;
            case SHOW_EXEMPT_DIALOG:
                // An exempt driver gets a non-cancelable exempt-ruleset dialog with the reason and
                // driver id, and the logout progress is hidden so the dialog is usable. The stage
                // then waits for the dialog. A driver who is not exempt passes straight through.
                if (driver.isExempt()) {
                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_EXEMPT_RULESET_PROMPT,
                            "REASON", driver.getExemptReason(), "DRIVER_ID", driver.getId(), "NOT_CANCELABLE", true);
                } else {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_EXEMPT_DIALOG);
                }
                break;
            case CERTIFY:
                // Certification is skipped when it is not required on logout or when elog is not
                // allowed. Otherwise the AOBRD and ELD paths each open their log-management screen
                // only when there is something to certify, and they leave the stage pending while
                // that screen is open.
                if (!driver.isCertificationOnLogoutRequired() || !driver.isElogAllowed()) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CERTIFY);
                }

                else {
                    if (driver.isAOBRDCompliance()) {
                        // Cut-off is the timestamp from DateUtils.from(driver, -1); any unverified
                        // event for the driver's server-side id since then blocks logout on the
                        // AOBRD screen.
                        long timestamp = DateUtils.from(driver, -1).getTimeInMillis();
                        if (EventLogQuery.hasUnverifiedSince(driver.getServerSideId(), timestamp)) {
                            showFragment(SessionActivity.this, FragmentType.MANAGE_LOGS_AOBRD);
                        }
                        else {
                            ec.logout((Context) SessionActivity.this, ExitController.Stage.CERTIFY);
                        }
                    }
                    else {
                        // A missing certification cache is treated the same as having no
                        // non-certified periods, so logout continues.
                        CertificationCache certificationCache = DriverSession2.getLoginLog(driver);
                        if (certificationCache == null || !certificationCache.hasNonCertifiedPeriods()) {
                            ec.logout((Context) SessionActivity.this, ExitController.Stage.CERTIFY);
                        }
                        else {
                            showFragment(SessionActivity.this, FragmentType.MANAGE_LOGS_ELD);
                        }
                    }
                }
                break;

            case CLOCK_OUT:

                // When there is no clock-out to do, the two clock-out form stages are reported
                // first and CLOCK_OUT last, so the whole clock-out block is skipped. A driver who
                // is still clocked in is sent to the CLOCK screen and the stage waits.
                if (!driver.isClockFeatureEnabled() || !TimeClockStatus.isClockedIn()) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CLOCK_OUT);
                }

                else {
                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    showFragment(SessionActivity.this, FragmentType.CLOCK, null);
                    ToastHelper.showToastRes(SessionActivity.this, com.brisazo.fieldwarrior.R.string.please_clock_out);
                }
                break;
            case SHOW_CLOCK_OUT_FORMS:

                // Without a CLOCK_OUT form for this driver id, the send stage and the form stage
                // are both reported. Otherwise the form list opens with FORM_TYPE_REQUEST =
                // CLOCK_OUT and the stage waits.
                if (!FormType.CLOCK_OUT.hasFormForDriverId(driver.getId())) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
                }

                else {
                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FORM_TYPE_REQUEST", FormType.CLOCK_OUT);
                    changeFragment(FragmentType.FORM_LIST, bundle);
                    ToastHelper.showToastRes(SessionActivity.this, com.brisazo.fieldwarrior.R.string.please_fill_clockout_form);
                }
                break;

            case SHOW_LOGOUT_FORMS:
                // Same pattern as the clock-out forms, but keyed on FormType.LOGOUT and its send
                // stage.
                if (!FormType.LOGOUT.hasFormForDriverId(driver.getId())) {

                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_FORMS);

                } else {

                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("FORM_TYPE_REQUEST", FormType.LOGOUT);
                    changeFragment(FragmentType.FORM_LIST, bundle);
                    ToastHelper.showToastRes(SessionActivity.this, com.brisazo.fieldwarrior.R.string.please_fill_logout_form);
                }
                break;

            case SHOW_LOGOUT_DVIR_TRAILER:
                // Any one failed condition skips the trailer post-trip and its send stage. The
                // conditions are: not forced, post-trip not available for isAvailable(false), no
                // car, or no hitched trailer. Because || stops early, getCar() is only called once
                // haveCar() is true.
                if (!driver.isForceTrailerPostTripDuringLogout()
                        || !PrePostTripMode.POST_TRIP.isAvailable(false)
                        || !driver.haveCar() || driver.getCar().getHitchedTrailer() == null) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
                } else {
                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    showDialog(DialogInfoType.FORCE_TRAILER_POST_TRIP_DVIR);
                }
                break;

            case SHOW_LOGOUT_DVIR_VEHICLE:
                // Same rule for the vehicle post-trip, using isAvailable(true); there is no car or
                // trailer check here.
                if (!driver.isForcePostTrip()
                        || !PrePostTripMode.POST_TRIP.isAvailable(true)) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
                } else {
                    hideProgress(ProgressType.SESSION_LOGOUT);
                    hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    showDialog(DialogInfoType.FORCE_VEHICLE_POST_TRIP_DVIR);
                }
                break;
            case CHANGE_DUTY_STATUS:
                // Progress is hidden in both branches so that the duty-status dialog can be used.
                hideProgress(ProgressType.SESSION_LOGOUT);
                hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);

                // The dialog path runs only when elog is allowed and flag M is off. It registers
                // ec as its own logout receiver before showing the dialog, and the stage waits for
                // that receiver. Otherwise the response stage and then this stage are reported
                // without asking.
                if (driver.isElogAllowed() && !FeatureFlags.isFlagM()) {
                    ec.registerLogoutReceiver(ec);
                    DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_LOGOUT_DUTY_STATUS_CHANGE, "DRIVER_LOCAL_SIDE_ID", driver.getId());
                } else {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CHANGE_DUTY_STATUS_RESPONSE);
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.CHANGE_DUTY_STATUS);
                }

                break;

            case STORE_LOGOUT_EVENT:
                // Only ELD-compliant drivers store an event. keepAlive chooses the online or
                // offline logout progress. The response receiver is registered before the event is
                // created and sent with code 2, and the stage is left for that receiver to finish.
                if (!driver.isELDCompliance()){
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.STORE_LOGOUT_EVENT);
                }

                else {
                    if (keepAlive) {
                        showIndeterminateProgress(ProgressType.SESSION_LOGOUT);
                    }

                    else {
                        showIndeterminateProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                    }

                    ec.registerResponseReceiver(ec);
                    AbstractEventLogin.createLoginEventAndSend(2, driver);
                }
                break;

            // The send stages only show progress here and are not reported.
            case SHOW_CLOCK_OUT_FORMS_SEND:
            case SHOW_LOGOUT_FORMS_SEND:
            case SHOW_LOGOUT_DVIR_TRAILER_SEND:
            case SHOW_LOGOUT_DVIR_VEHICLE_SEND:
                if (keepAlive) {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT);
                } else {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                }
                break;

            case UNMUTE:
                // Shows progress and broadcasts OFF_DUTY, but does not report UNMUTE;
                // handleExitAction case 2 reports it.
                if (keepAlive) {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT);
                } else {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                }
                EventBroadcaster.sendDutyStatus(DutyType.OFF_DUTY);
                break;

            case SHUTDOWN_NETWORK:
                // Two wireless operations are broadcast with codes 105 and then 3 before the stage
                // is reported.
                EventBroadcaster.sendWirelessOperation(105, null);
                EventBroadcaster.sendWirelessOperation(3, null);
                if (keepAlive) {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT);
                } else {
                    showIndeterminateProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                }

                ec.logout((Context) SessionActivity.this, ExitController.Stage.SHUTDOWN_NETWORK);
                break;

            case STOP_MAIN_SERVICE:
                // Only posts the stop request; STOP_MAIN_SERVICE is reported by handleExitAction
                // case 0.
                EventBus.post("ASK_FOR_MAIN_SERVICE_STOP");
                break;
            case UPGRADE_APP:
                hideProgress(ProgressType.SESSION_LOGOUT);
                hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
                // When flag B is set the upgrade is skipped. Otherwise the web-download dialog is
                // shown and the stage is left for handleExitAction case 1.
                if (FeatureFlags.isFlagB()) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.UPGRADE_APP);
                } else {
                    showDialog(DialogInfoType.DOWNLOAD_UPDATE_WEB);
                }
                break;
            case CLEAR_DM_NOTIFICATIONS:
                EventBus.post("DM_CLEAR_NOTIFICATIONS");
                ec.logout((Context) SessionActivity.this, ExitController.Stage.CLEAR_DM_NOTIFICATIONS);
                break;

            case REMIND_ABOUT_SHIPMENTS:
                // The checks run in order. Flag D skips the stage. Shipment filling that has
                // already started reopens the SHIPMENT screen. forceShipment starts a
                // ShipmentRemindTask. Any other case skips. The two middle branches leave the
                // stage pending.
                if (FeatureFlags.isFlagD()) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.REMIND_ABOUT_SHIPMENTS);
                } else if (AppPreferences.getInstance().isFillingShipmentsStarted()) {
                    showFragment(SessionActivity.this, FragmentType.SHIPMENT, null);
                } else if (driver.forceShipment) {
                    new ShipmentRemindTask().startCheck(driver);
                } else {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.REMIND_ABOUT_SHIPMENTS);
                }
                break;

            case UPDATE_UI_CODRIVER_LOGOUT:
                // If the controller being logged out belongs to the driving session, nothing
                // changes on screen. Otherwise the driving session (if any) becomes the presented
                // driver, the co-driver and theme change events are posted, and the stage is then
                // reported.
                if (DriverSessionHolder.INSTANCE.isDriving(ec)) {
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.UPDATE_UI_CODRIVER_LOGOUT);
                } else {
                    DriverSession nextDriver = DriverSessionHolder.INSTANCE.getDrivingSession();
                    if (nextDriver != null) {
                        DriverSession2.setPresentedDriver(nextDriver.getDriverId());
                    }
                    EventBus.post("CODRIVER_CHANGE");
                    EventBus.post("CHANGE_THEME_OF_APP");
                    ec.logout((Context) SessionActivity.this, ExitController.Stage.UPDATE_UI_CODRIVER_LOGOUT);
                }
                break;

            // Stages not listed here are neither worked on nor reported by this method.
            default:
                break;
        }
    }

    /**
     * Its only effect is to set the static backgroundDriverMissing flag; handleExitStage calls it
     * when no session driver is left.
     */
    private void hasGooglePlayServices() {
        backgroundDriverMissing = true;
    }

    /**
     * Returns false whenever no exit controller is proceeding. While one is proceeding, the
     * fragment below the top of the stack decides the result. Log, malfunction, inspection, HOS
     * and clock screens always allow it. DVIR screens allow it except during the DVIR logout
     * stages, and form screens allow it except during the logout or clock-out form stages.
     */
    @Override
    /**
     * Used to block selected screens during logging out
     */
    protected boolean allowsFragments() {
        boolean result = false;
        ExitController ec = DriverSession2.getActiveExitController();

        if (ec != null && ec.isProceeding()) {

            // Assumes fragmentStack holds at least two entries. Example: a stack ending [...,
            // DVIR_LIST, X] while ec is at SHOW_LOGOUT_DVIR_VEHICLE gives false.
            FragmentType prevFragment = fragmentStack.get(fragmentStack.size() - 2).getFragmentType();

            switch (prevFragment) {
                case MANAGE_LOGS_ELD:
                case MALFUNCTIONS:
                case INSPECTION_MODE:
                case HOS:
                case CLOCK:
                    result = true;
                    break;
                case DVIR_FORM:
                case DVIR_LIST:
                case DVIR_MODE_SELECT:
                    result = !ec.isCurrentStage(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE)
                            && !ec.isCurrentStage(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
                    break;
                case FORM_LIST:
                case FORM_VIEW:
                    result = !ec.isCurrentStage(ExitController.Stage.SHOW_LOGOUT_FORMS, ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    /**
     * Maps action codes to the exit stages that handleExitStage leaves pending after its side
     * effect: 0 is STOP_MAIN_SERVICE, 1 is UPGRADE_APP and 2 is UNMUTE. It uses the static
     * ExitController.logout, not a specific controller instance. Any other code is ignored.
     */
    protected void handleExitAction(int action) {
        switch (action) {
            case 0:
                ExitController.logout(this, ExitController.Stage.STOP_MAIN_SERVICE);
                break;
            case 1:
                ExitController.logout(this, ExitController.Stage.UPGRADE_APP);
                break;
            case 2:
                ExitController.logout(this, ExitController.Stage.UNMUTE);
                break;
            default:
                //ignore
        }
    }

    protected void startCurrentDriverController() {
        // Starts, rather than resumes, whichever login controller DriverSessionHolder reports as
        // current; if there is none, the null is only logged.
        startProceedController(DriverSessionHolder.INSTANCE.getCurrentLoginController());

    }

    /**
     * Passes the login controller of the given driver to {@link SessionActivity#onEvent(StageController)}.
     *
     * @param driverId
     */
    protected void handleLoginControllerReceived(Long driverId) {
        showSnackbar("Received LoginController: " + getClass().getName() + " driver: " + driverId);
        onEvent(DriverSession2.getLoginController(driverId));
    }

    /**
     * Registers a listener handling the stages of the given {@link LoginController}.
     *
     * @param lc
     */
    public void registerLoginListener(LoginController lc) {
        // Every stage the login controller reaches is passed to handleLoginStage together with the
        // controller and its driver.
        lc.proceedToNextStage((driver, loginStage) -> {handleLoginStage(lc, driver, loginStage);
        });
    }

    /**
     * Most cases return early. A case that marks a stage finishes it now; a case that only sends a
     * request, starts a task or shows UI leaves the stage pending for that work to mark. Only case
     * 47 and the default case fall through to the final mark at the end.
     */
    private void handleLoginStage(LoginController lc, Driver driver, LoginController.Stage loginStage) {
        // Captured once, before any case can change the presented driver; case 32 compares against
        // this value.
        final Long loggedDriver = DriverSession2.getPresentedDriverId();
        // the cases are ordinals of LoginController.Stage
        switch (loginStage.ordinal()) {
            case 0:
                // With no sessions yet, this is a first login: it logs in with the controller's
                // elapsed time, proceed request and tertiary value, and skips
                // CHECK_CODRIVER_ENGINE_ON_PRESENT. When another session exists, the menu start,
                // trailers, update check, certification check, exempt warning and DM service
                // stages are marked done up front, the theme is refreshed, and login uses the
                // default key.
                if (DriverSessionHolder.INSTANCE.hasNoSessions()) {
                    FleetServerRequests.login(SessionActivity.this, lc.formatElapsed(), lc.broadcastProceedRequest(),
                            lc.getTertiaryValue());
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_CODRIVER_ENGINE_ON_PRESENT);
                    return;
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.START_MENU_ACTIVITY);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.GET_TRAILERS);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_FOR_UPDATES);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_NOT_CERTIFIED_DAYS);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.WARN_ABOUT_EXEMPT_DIALOG);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.START_DM_SERVICES);
                EventBus.post("CHANGE_THEME_OF_APP");
                FleetServerRequests.loginWithDefaultKey(this, lc.formatElapsed(), lc.broadcastProceedRequest());
                return;

            case 1:
                DriverSessionHolder.INSTANCE.setLogged(driver.getId(), false);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CLEAR_SET_DRIVER_LOGGED);
                return;

            case 2:
                NavigationManager.getInstance().init();
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.NAVIGATION_INIT);
                return;

            case 3:
                // The task receives lc and this driver's session id; the stage is not marked here.
                new CheckNotSyncedLogsTask().start(DriverSession2.getSessionIdByDriver(driver), lc);
                return;

            case 4:
                new MigrationThread().requestSync(lc);
                return;

            case 10:
                new UnsyncedLogSender().requestSync(DriverSession2.getSessionIdByDriver(driver), lc);
                return;

            case 5:
                // Only the driving session downloads vehicles. Online, it shows VEHICLES progress
                // and requests the car list, leaving the stage pending. Offline, it marks
                // DOWNLOAD_VEHICLE and asks for the car to be set offline for lc's driver. A
                // session that is not driving just marks DOWNLOAD_VEHICLE.
                if (DriverSessionHolder.INSTANCE.isDriving(lc)) {
                    if (lc.isOnline()) {
                        EventBroadcaster.sendProgress(ProgressType.VEHICLES);
                        FleetServerRequests.downloadCarList(driver);
                        return;
                    }
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_VEHICLE);
                    EventBus.post("TRY_SET_CAR_OFFLINE", "DRIVER_ID", lc.getDriverId());
                    return;
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_VEHICLE);
                return;

            case 6:
                if (DriverSessionHolder.INSTANCE.isDriving(lc)) {
                    // The list is read for DriverSession2's current driver id, not from the driver
                    // argument.
                    List<Car> carList = Car.getAllFromIH(DriverSession2.getCurrentDriverId());
                    // An empty list shows a login fault and leaves the stage pending.
                    if (ClientUtils.isEmpty(carList)) {
                        EventBroadcaster.showLoginFaultResource(com.brisazo.fieldwarrior.R.string.car_list_is_empty, false);
                        return;
                    }
                    // A single car is assigned and saved automatically, but the VIN/ESN step below
                    // still runs.
                    if (carList.size() == 1 && driver != null) {
                        driver.setAssignedCarId(carList.get(0).getServerId());
                        driver.saveThatDriver();
                        showIndeterminateProgress(ProgressType.SELECT_VEHICLE);
                    }
                    final String vin = EngineDataCache.getInstance().getCachedVin();
                    final String esn = EngineDataCache.getInstance().getEsn2();
                    // The list is shown only when both VIN and ESN are blank. Example: VIN blank
                    // and ESN set still goes to setVehicleByVin with both values.
                    if (!ClientUtils.isNotBlank(vin) && !ClientUtils.isNotBlank(esn)) {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Showing vehicle list, VIN/ESN are empty");
                        hideProgress(ProgressType.CHECKING_VIN);
                        hideProgress(ProgressType.VEHICLES);
                        EventBroadcaster.sendVehicleSelection(carList);
                    } else {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Selecting vehicle by VIN["
                                + vin + "] / ESN[" + esn + "]");

                        showIndeterminateProgress(ProgressType.CHECKING_VIN);
                        hideProgress(ProgressType.VEHICLES);
                        FleetServerRequests.setVehicleByVin(vin, esn);
                    }
                } else {
                    // A session that is not driving reuses the session's car when one exists: it
                    // is sent to the server with "D", stored on the driver and saved.
                    // SELECT_VEHICLE is then marked.
                    Car car = DriverSession2.getCar();
                    if (car != null) {
                        FleetServerRequests.sendSelectedCar(driver, car, "D");
                        driver.setCar(car);
                        driver.saveThatDriver();
                    }
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SELECT_VEHICLE);
                }
                return;

            case 9:
                EventBroadcaster.hideProgress(ProgressType.SELECT_VEHICLE);
                // The stage is not marked here; onDriverProfileDownloaded marks
                // DOWNLOAD_DRIVER_PROFILE when the download succeeds.
                downloadDriverProfile(driver);
                return;

            case 28:
                // Creates and sends an event with code 1 before marking CREATE_LOGIN_EVENT.
                AbstractEventLogin.createLoginEventAndSend(1, driver);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CREATE_LOGIN_EVENT);
                return;

            case 29:
                // An ELD-compliant driver passes RECALCULATE_DM_ENGINE only once the diagnostic
                // engine exists and is initialized; until then the stage stays pending. Non-ELD
                // drivers pass at once.
                if (driver.isELDCompliance()) {
                    final DiagnosticEngine diagnosticEngine = DriverSession2.getCertificationLog(driver);
                    if (diagnosticEngine != null && diagnosticEngine.isInitialized()) {
                        lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.RECALCULATE_DM_ENGINE);
                    }
                }
                else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.RECALCULATE_DM_ENGINE);
                }
                return;

            case 30:
                clearDmDiagnostics(driver);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.NORMALIZE_DIAGNOSTICS_IN_TIME_OF_ABSENCE);
                return;

            case 11:
                // DriverMainActivity is already the menu, so the stage is simply marked.
                // LoginActivity navigates with goToMenu without marking. Any other activity logs
                // the call and posts START_MENU_ACTIVITY.
                if (this instanceof DriverMainActivity) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.START_MENU_ACTIVITY);
                } else if (this instanceof LoginActivity) {
                    ((LoginActivity) this).goToMenu();
                } else {
                    showSnackbar("proceedWithLogin: trying to start MenuActivity from outside of LoginActivity");
                    EventBus.post("START_MENU_ACTIVITY");
                }
                return;

            case 7:
                // The one-time wipe runs synchronously before WIPE_OBSOLETE_ATRACK_DATA is marked.
                hasExitEmptyStage();
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.WIPE_OBSOLETE_ATRACK_DATA);
                return;

            case 8:
                // The wiper gets lc and leaves the stage for it to finish.
                new ObsoleteLogWiper(this, driver, lc).start();
                return;

            case 62:
                // ELD drivers start the DM check loop and the stage waits; other drivers mark
                // START_DM_SERVICES directly.
                if (driver.isELDCompliance()) {
                    EventBus.post("START_DM_CHECK_LOOP");
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.START_DM_SERVICES);
                }
                return;

            case 24:
                // CHECK_SUB_STATUSES_CHANGE is marked right after the check starts, without
                // waiting for it.
                new SubStatusCheckTask().startCheck(driver);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_SUB_STATUSES_CHANGE);
                return;

            // Cases 41 to 46 share one pattern: when the driver's feature or compliance flag
            // allows it, the matching data is requested and the stage waits; otherwise that stage
            // is marked done. The gates are elog for shipment history, dispatch for assigned
            // stops, dispatch plus unassigned stops, clock, fuel logs, and ELD for report history.
            case 41:
                if (driver.isElogAllowed()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.SHIPMENT_HISTORY);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_SHIPMENT_HISTORY);
                }
                return;

            case 42:
                if (driver.isDispatchAllowed()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.ASSIGNED_STOPS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_ASSIGNED_STOPS);
                }
                return;

            case 43:
                if (driver.isDispatchAllowed() && driver.isShowUnassignedStops()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.UNASSIGNED_STOPS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_UNASSIGNED_STOPS);
                }
                return;

            case 44:
                if (driver.isClockFeatureEnabled()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.CLOCK_EVENTS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_CLOCK_EVENTS);
                }
                return;

            case 45:
                if (driver.isFuelLogsAllowed()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.FUEL_LOGS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_FUEL_LOGS);
                }
                return;

            case 46:
                if (driver.isELDCompliance()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.GENERATED_REPORTS_HISTORY);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_GENERATED_REPORTS_HISTORY);
                }
                return;

            case 16:
                // Unconditional requests like this leave the stage pending; the same holds for
                // cases 52, 55, 31, 56, 48, 49, 50, 51 and 65.
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_FORM_AUTO_DATA);
                return;

            case 52:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_TRAILERS);
                return;

            case 54:
                // A single-driver session has no co-driver vehicle to fetch, so
                // DOWNLOAD_VEHICLE_IF_CODRIVER is marked instead of requesting it.
                if (DriverSessionHolder.INSTANCE.isSingleDriver()) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_VEHICLE_IF_CODRIVER);
                } else {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_REMOTE_VEHICLE_IF_CODRIVER);
                }
                return;

            case 55:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_HISTORIC_MILEAGE);
                return;

            case 63:
                // The firmware version request is posted with the driver, and the stage is marked
                // without waiting for a reply.
                EventBus.post("FTS_LINK_FIRMWARE_VERSION_REQUEST", "DRIVER_EXTRA", driver);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SEND_FTS_LINK_FIRMWARE_VERSION);
                return;

            case 31:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.SEND_ECU_LOG);
                return;

            case 32:
                // Elog with flag H: for the driver that was presented when this call began, only
                // HOS_LOGS_GENERATE_FAKE is skipped, so the real log downloads run. For any other
                // driver every HOS log download stage is skipped and the generate-fake stage
                // stays. Elog without flag H skips only generate-fake. No elog skips all seven.
                // HOS_LOGS_CHECK is always marked.
                if (driver.isElogAllowed()) {
                    if (FeatureFlags.isFlagH()) {
                        // The ids are compared with longValue(), because == on two Long objects
                        // compares references; the null check covers the case where no driver was
                        // presented.
                        if (loggedDriver != null && loggedDriver.longValue() == driver.getId().longValue()) {
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_GENERATE_FAKE);
                        } else {
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS);
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SUGGESTED_LOGS);
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.UNASSIGNED_LOGS);
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SPECIAL_LOGS);
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CERTIFICATION_LOGS);
                            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_HISTORY);
                        }
                    } else {
                        lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_GENERATE_FAKE);
                    }
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_GENERATE_FAKE);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SUGGESTED_LOGS);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.UNASSIGNED_LOGS);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SPECIAL_LOGS);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CERTIFICATION_LOGS);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_HISTORY);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.HOS_LOGS_CHECK);
                return;

            case 34:
                // Only resets debug tools; the stage stays pending.
                DebugTools.reset();
                return;

            case 33:
                // The historical check runs on a new thread, and the HOS log download is requested
                // from that thread once the check returns.
                runHistoricalCheckAsync(driver, lc, (() -> downloadHosLogs(driver)));
                return;

            case 35:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_SUGGESTED_LOGS);
                return;

            case 36:
                // Cases 36 to 38 request unassigned, special and certification logs only for ELD
                // drivers; other drivers mark the matching stage done.
                if (driver.isELDCompliance()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_UNASSIGNED_LOGS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.UNASSIGNED_LOGS);
                }
                return;

            case 37:
                if (driver.isELDCompliance()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_SPECIAL_LOGS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SPECIAL_LOGS);
                }
                return;

            case 38:
                if (driver.isELDCompliance()) {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_CERTIFICATION_LOGS);
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CERTIFICATION_LOGS);
                }
                return;

            case 56:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_HOS_LOGS_HISTORY);
                return;

            case 39:
                // The ignition check is launched only for a non-null driver, but
                // CHECK_CODRIVER_ENGINE_ON_PRESENT is marked in either case.
                if (driver != null) {
                    IgnitionCheckLauncher.Companion.launch(driver);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_CODRIVER_ENGINE_ON_PRESENT);
                return;

            case 12:
                // Templates already on the device skip both the full download and the login save.
                // Otherwise only the login forms are requested, with progress shown.
                // FORM_TEMPLATES_LOGIN_DOWNLOAD is marked in both branches.
                if (FormTemplate.thereAreFormTemplates(driver)) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.FORM_TEMPLATES_ALL_DOWNLOAD);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.FORM_TEMPLATES_LOGIN_SAVE);
                } else {
                    showIndeterminateProgress(ProgressType.DOWNLOADING_FORMS);
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_FORMS_ONLY_LOGIN);
                }

                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.FORM_TEMPLATES_LOGIN_DOWNLOAD);
                return;

            case 15:
                showIndeterminateProgress(ProgressType.DOWNLOADING_FORMS);
                return;

            case 17:
                hideProgress(ProgressType.DOWNLOADING_FORMS);
                // A saved LOGIN form opens the form list and holds the stage; without one,
                // FORM_SHOW is marked and login continues.
                if (FormType.LOGIN.hasFormForDriver(driver)) {
                    changeFragmentWithArgs(FragmentType.FORM_LIST, "FORM_TYPE_REQUEST", FormType.LOGIN);
                } else {
                    showSnackbar("There is no FormType.LOGIN saved - marking stage completed");
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.FORM_SHOW);
                }
                return;

            case 48:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_FORMS_ALL);
                return;

            case 13:
                // handleDvirStages decides which DVIR stages to skip and marks DVIR_SELECT_STAGES
                // itself.
                handleDvirStages(driver, lc);
                return;

            case 14:
                // The pre-trip DVIR request is sent and DVIR_TEMPLATES_PRETRIP_DOWNLOAD is marked
                // at once, without waiting.
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIRS_ONLY_PRE_TRIP);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD);
                return;

            case 18:
            case 19:
            case 20:
                showIndeterminateProgress(ProgressType.DOWNLOADING_DVIR);
                return;

            case 21:
                hideProgress(ProgressType.DOWNLOADING_DVIR);
                // Unanswered DVIR confirmations in the database open the confirmation dialog,
                // flagged as coming from login, and the stage waits. With none,
                // DVIR_CONFIRMATION_SHOW is marked.
                List<DvirIssueForConfirmation> notAnsweredDvirs = DvirIssueForConfirmation.getDvirsForConfirmationFromDB();
                if (ClientUtils.isNotEmpty(notAnsweredDvirs)) {
                    showDialog(DialogInfoType.DVIR_CONFIRMATION, ClientUtils.toBundle("DVIR_VERIFICATION_FROM_LOGIN", true));
                } else {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_SHOW);
                }
                return;

            case 23:
                hideProgress(ProgressType.DOWNLOADING_DVIR);
                // While a logout is proceeding the forced pre-trip dialog is not shown and the
                // stage is marked instead; case 22 does the same for the vehicle.
                if (hasLoginDefaultStage()) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_TRAILER);
                } else {
                    showDialog(DialogInfoType.FORCE_TRAILER_PRE_TRIP_DVIR);
                }
                return;

            case 22:
                hideProgress(ProgressType.DOWNLOADING_DVIR);
                if (hasLoginDefaultStage()) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_VEHICLE);
                } else {
                    showDialog(DialogInfoType.FORCE_VEHICLE_PRE_TRIP_DVIR);
                }
                return;

            case 49:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIRS_ALL);
                return;

            case 50:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_HISTORY);
                return;

            case 51:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_CONFIRMATION);
                return;

            case 26:
                // With more than one driver, the driving driver becomes the presented driver and
                // the activity is restarted before UPDATE_UI_CODRIVER is marked.
                if (!DriverSessionHolder.INSTANCE.isSingleDriver()) {
                    DriverSession2.setPresentedDriver(DriverSessionHolder.INSTANCE.getDrivingDriverId());
                    EventBus.post("CODRIVER_CHANGE");
                    restartActivity((FragmentType) null);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.UPDATE_UI_CODRIVER);
                return;

            case 27:
                resetBackStack();

                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHANGE_TO_DEFAULT_FRAGMENT);
                return;

            case 61:
                DriverSessionHolder.INSTANCE.setLogged(driver.getId(), true);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.SET_DRIVER_LOGGED);
                return;

            case 40:
                // The licence-update dialog is shown but does not hold the stage;
                // CHECK_DRIVER_LICENCE_INFO is marked right away.
                if (driver.isELDCompliance() && !driver.isLicenceDataIsValid()) {
                    DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_UPDATE_DRIVER_INFO, "DRIVER_ID_ARG", driver.getId());
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_DRIVER_LICENCE_INFO);
                return;

            case 57:
                // Only no-elog drivers skip WAIT_FOR_ELENGINE_CALCULATION; for everyone else the
                // stage waits for the log engine.
                if (driver.isNoElog()) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.WAIT_FOR_ELENGINE_CALCULATION);
                }
                return;

            case 64: {
                // A remote ruleset change opens a dialog and leaves CHECK_RULESET pending. A
                // changed exemption forces a duty status change using the AOBRD ruleset id; any
                // other change shows the manager-changed dialog with the RuleSet loaded from the
                // database. With no change, or a null engine, which is only logged, the stage is
                // marked.
                HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
                if (engine != null && engine.hasRulesetChangedRemotely()) {
                    if (engine.isExemptionChanged()) {
                        Log.i(TAG, "hasRulesetChangedRemotelyBetweenExempt: rulesets after downloading logs are different. We need to force duty change");
                        DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT, "FORCE_SOURCE_ARG", DialogForceDutyStatusChange.ForceSource.EXEMPT_CHANGE, "DRIVER_ARG", driver, "RULE_SET_ID_ARG", driver.getAobrdrulesetId());
                    } else {

                        RuleSet rs = RuleSet.getRuleSetFromDatabaseById(driver.getAobrdrulesetId());
                        Bundle args = new Bundle();
                        args.putSerializable("RULE_SET_ID_ARG", rs);
                        args.putSerializable("DRIVER_ARG", driver);
                        DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_RULE_SET_CHANGED_BY_MANAGER, args);
                    }
                } else {
                    if (engine == null) {
                        Log.d(TAG, "hasRulesetChangedRemotely: engine = null");
                    }

                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_RULESET);
                }
                return;
            }

            case 65:
                EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.CHECK_IF_THER_IS_BETA);
                return;

            case 53:
                // The mandatory hitching dialog is shown only when lc's driver is not the
                // presented driver, the driver requires hitching on login and flag D is off.
                // FORCE_HITCHING_TRAILER is marked whether or not the dialog appears.
                if (!ClientUtils.isEqualSafe(lc.getDriverId(), DriverSession2.getPresentedDriverId()) && driver != null && driver.isRequireHitchingTrailerOnLogin() && !FeatureFlags.isFlagD()) {
                    Bundle data = new Bundle();
                    data.putLong("DRIVER_ID", driver.getId());
                    data.putBoolean("DIALOG_FROM_LOGIN_CONTROLLER", true);
                    showDialog(DialogInfoType.MANDATORY_HITCHING_TRAILER_ON_LOGIN, data);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.FORCE_HITCHING_TRAILER);
                return;

            case 58:
                // The non-certified-days check is skipped while driving or with flag D on. Either
                // way the stage is marked here, so a dialog opened by checkNotCertifiedDays does
                // not hold login.
                if (driver.getCurrentDutyType() != DutyType.DRIVING && !FeatureFlags.isFlagD()) {
                    checkNotCertifiedDays(lc, driver);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_NOT_CERTIFIED_DAYS);
                return;

            case 59:
                // The exempt warning is informational; WARN_ABOUT_EXEMPT_DIALOG is marked right
                // after it is shown.
                if (driver != null && driver.isExempt()) {
                    DialogManager.showDialog(SessionActivity.this, DialogType.DIALOG_EXEMPT_RULESET_PROMPT, "REASON", driver.getExemptReason(), "NOT_CANCELABLE", true);
                }
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.WARN_ABOUT_EXEMPT_DIALOG);
                return;

            case 60:
                // The app update check runs unless the driver suppresses prompts. The pending OTA
                // check always runs, and CHECK_FOR_UPDATES is marked without waiting for either.
                if (driver != null && !driver.isUpgradePromptSuppressed()) {
                    new AppUpdateCheckTask(this).startCheck(getString(com.brisazo.fieldwarrior.R.string.updateVersionUrl), getString(com.brisazo.fieldwarrior.R.string.updateApkUrl));
                }
                UpdatesHelper.getInstance().checkPendingOtaUpdate();
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_FOR_UPDATES);
                return;

            case 25:
                // Shows default progress and requests system messages, leaving the stage pending.
                showIndeterminateProgress(ProgressType.DEFAULT);
                FleetServerRequests.downloadSystemMessages(driver);
                return;

            case 47:
                // The dashcam settings request is sent only for the device model that
                // isGarminModel780 checks for. Other devices mark DOWNLOAD_DASHCAM_SETTINGS
                // instead. The break then also marks the current stage.
                if (!FieldWarriorApplication.isGarminModel780()){
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DOWNLOAD_DASHCAM_SETTINGS);
                }
                else {
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DASHCAM_SETTINGS_REQUEST);
                }

                break;

            default:
                break;
        }
        // Reached only by case 47 and by any ordinal with no case. Such stages are marked
        // completed immediately, so they never hold the login flow.
        lc.markStageCompletedInContext(SessionActivity.this, loginStage);



    }

    private static void downloadHosLogs(Driver driver) {
        EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_HOS_LOGS);
    }

    /**
     * True only while the active exit controller is proceeding; the pre-trip DVIR cases use it to
     * skip their dialogs during logout.
     */
    private boolean hasLoginDefaultStage() {
        ExitController ec = DriverSession2.getActiveExitController();
        if (ec != null && ec.isProceeding()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each diagnostic has a per-driver preference, the pref prefix joined with the driver id. A
     * stored value of -1 or missing means not active; any value >= 0, including 0, is that
     * diagnostic's timestamp and is cleared. The positioning one goes through
     * clearDmHelperDiagnostic, and the other two through clearDiagnostic with codes 2 and 1.
     */
    private void clearDmDiagnostics(Driver driver) {
        if (driver == null) {
            return;
        }

        long positioningTimeTimestamp = SharedPrefs.instance.getPrefs().getLong(DiagnosticService.positioningFakeDiagnosticTimestampPref + driver.getId(), -1);
        if (positioningTimeTimestamp >= 0) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Clearing diag on login: " + AbstractEventDM.getDMCodeSymbol(14) + " at timestamp: " + DateUtils.format(positioningTimeTimestamp));
            DiagnosticService.clearDmHelperDiagnostic(positioningTimeTimestamp);
        }


        long engineDiagnosticTimestamp = SharedPrefs.instance.getPrefs().getLong(DiagnosticService.engineDiagnosticActivePref + driver.getId(), -1);
        if (engineDiagnosticTimestamp >= 0) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Clearing diag on login: " + AbstractEventDM.getDMCodeSymbol(2) + " at timestamp: " + DateUtils.format(engineDiagnosticTimestamp));
            DiagnosticService.clearDiagnostic(2, engineDiagnosticTimestamp);

        }

        long powerDiagnosticTimestamp = SharedPrefs.instance.getPrefs().getLong(DiagnosticService.powerDiagnosticActivePref + driver.getId(), -1);
        if (powerDiagnosticTimestamp >= 0) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Clearing diag on login: " + AbstractEventDM.getDMCodeSymbol(1) + " at timestamp: " + DateUtils.format(powerDiagnosticTimestamp));
            DiagnosticService.clearDiagnostic(1, powerDiagnosticTimestamp);
        }
    }

    protected void checkNotCertifiedDays(LoginController lc, Driver driver) {
        // Shows the not-certified-days dialog when such days exist; otherwise the stage is marked
        // here.
        if (AbstractEventCertification.areNonCertifiedDays(driver)) {
            showDialog(DialogInfoType.DIALOG_CHECK_NOT_CERTIFIED_DAYS, "DRIVER_ARG", driver);
        } else {
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.CHECK_NOT_CERTIFIED_DAYS);
        }
    }

    /**
     * Runs at most once per install's preferences. When the legacy driver has a car with
     * usedAtrack(), every stored ELEventFinal record is deleted. DATA_WERE_ALREADY_WIPED is set
     * true even when nothing was deleted, so later logins never retry. apply() writes the
     * preference asynchronously.
     */
    private void hasExitEmptyStage() {
        if (!SharedPrefs.instance.getPrefs().getBoolean("DATA_WERE_ALREADY_WIPED", false)) {
            Driver ld = DriverSession2.getLegacyDriver();
            if (ld != null && ld.haveCar() && ld.getCar().usedAtrack()) {
                SugarRecord.deleteAll(ELEventFinal.class);
            }
            SharedPrefs.instance.getPrefs().edit().putBoolean("DATA_WERE_ALREADY_WIPED", true).apply();
        }
    }

    protected void handleDvirStages(Driver driver, LoginController lc) {
        // DVIRs are only considered for a single driver with inspections allowed. When pre-trip or
        // trailer pre-trip is forced, downloads are skipped where templates already exist, and
        // each show stage is skipped unless it is forced. Without forcing, the save and show
        // stages are skipped but not the full template or late downloads. Otherwise all ten DVIR
        // stages are skipped.
        if (driver.isDvirInspectionAllowed() && DriverSessionHolder.INSTANCE.isSingleDriver()) {
            if (driver.isForcePreTrip() || driver.isForceTrailerPreTripDuringLogin()) {
                // Existing pre-trip templates skip their download, save and late downloads.
                // Confirmations and history are then requested directly instead of through their
                // stages.
                if (PrePostTripMode.PRE_TRIP.hasTemplates()) {
                    showSnackbar("Skipping downloading of PreTrip DVIRs");
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_SAVE);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_LATE_DOWNLOAD);
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_CONFIRMATION);
                    EventBroadcaster.sendRestOfDriverData(driver, DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_HISTORY);
                }

                if (PrePostTripMode.POST_TRIP.hasTemplates()) {
                    showSnackbar("Skipping downloading of PostTrip DVIRs");
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_ALL_DOWNLOAD);
                }

                if (!driver.isForcePreTrip()) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_VEHICLE);
                }

                // The trailer stage is skipped unless forced, or when a car has no hitched
                // trailer. Example: forced with no car gives !true || (false && ...) = false, so
                // DVIR_SHOW_TRAILER stays.
                if (!driver.isForceTrailerPreTripDuringLogin() || (driver.haveCar() && driver.getCar().getHitchedTrailer() == null)) {
                    lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_TRAILER);
                }
            } else {
                showSnackbar("Skipping DVIRs during Login");
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_SAVE);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_HISTORY_SAVE);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_SAVE);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_SHOW);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_TRAILER);
                lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_VEHICLE);
            }
        } else {
            showSnackbar("Skipping All DVIRs");
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_DOWNLOAD);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_ALL_DOWNLOAD);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_SAVE);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_HISTORY_SAVE);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_SAVE);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_SHOW);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_CONFIRMATION_LATE_DOWNLOAD);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_TRAILER);
            lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SHOW_VEHICLE);
        }
        // Marked on every path, after the skip decisions above.
        lc.markStageCompletedInContext(SessionActivity.this, LoginController.Stage.DVIR_SELECT_STAGES);
    }

    /**
     * Only a change to ON_DUTY matters; it starts the active start-work controller unless there is
     * none or it is already proceeding.
     */
    public void onDutyStatusChanged(long timestamp, DutyType newDutyStatus) {
        if (newDutyStatus == DutyType.ON_DUTY) {
            StartWorkController swc = DriverSession2.getActiveStartWorkController();
            if (swc != null && !swc.isProceeding()) {
                startProceedController(swc);
            }
        }
    }

    protected void handleStartWorkReceived(Long driverId) {
        showSnackbar("Received StartWorkController: " + getClass().getName() + " driver: " + driverId);
        onEvent(DriverSession2.getStartWorkController(driverId));
    }

    // ---- Controllers proceed calls -----//

    /**
     * Indirect proceed
     * Response using it depends on stage
     *
     * @param controller
     */
    private void onEvent(StageController controller) {
        // Unlike startProceedController, this does not call beginProceed; it only asks the
        // controller to handle its current stage, and a null controller is ignored.
        if (controller != null) {
            controller.onProceedRequired(this);
        }
    }

    private void startProceedController(StageController controller) {
        if (controller != null) {
            controller.beginProceed();
            controller.onProceedRequired(this);
        } else {
            showSnackbar("startProceed: controller is null!");
        }
    }

    private void resumeControllerIfActive(StageController controller) {
        if (controller != null && controller.isProceeding()) {
            controller.onProceedRequired(this);
        }
    }

    private void resumeControllerIfEnabled(StageController controller) {
        // resumeIfNeeded() is called first and decides whether onProceedRequired follows.
        if (controller != null && controller.resumeIfNeeded()) {
            controller.onProceedRequired(this);
        }
    }

    /**
     * Despite the name, the message only goes to the login log.
     */
    private void showSnackbar(String s) {
        LogSupport.getLogger(LogSupport.Instance.LOGIN).log(s);
    }

    @Override
    protected void onDialogButtonAction(DialogType dialogId, Bundle arguments, DialogInfoType infoDialogId, boolean positive) {
        if (dialogId != null) {
            switch (dialogId) {
                // A confirmed co-driver dialog ends the session of the driver in its arguments,
                // where a missing DRIVER_ID key reads as 0 from getLong. With no arguments it
                // starts the current login controller. The superclass handler runs afterwards for
                // every dialog.
                case DIALOG_LOGIN_CODRIVER:
                    if (positive) {
                        if (arguments != null) {
                            endDriverSession(arguments.getLong("DRIVER_ID"));
                        } else {
                            startCurrentDriverController();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        super.onDialogButtonAction(dialogId, arguments, infoDialogId, positive);
    }

    private void runHistoricalCheckAsync(Driver driver, LoginController lc, ViewAnimationHelper.EndCallback finishedCallback) {
        // A plain thread, so finishedCallback, and the HOS download it triggers, also run off the
        // calling thread.
        new Thread(() -> checkHistoricalLogsDone(driver, finishedCallback, lc)).start();
    }

    /**
     * If the driver has no active event, nothing is checked and the callback runs at once. The
     * check runs when the per-driver pref is set or when active events exist before the cut-off.
     * If the latest active event is newer than the cut-off, HOS_LOGS_HISTORY is marked, which
     * skips the history download. Otherwise the pref is written false. The callback always runs
     * last.
     */
    private static void checkHistoricalLogsDone(Driver driver, ViewAnimationHelper.EndCallback finishedCallback, LoginController lc) {
        final ELEventFinal activeEvent = EventLogQuery.findLatestActiveEvent(driver);

        if (activeEvent == null) {
            finishedCallback.onEnd();
            return;
        }

        final long activeEventLatestTimestamp = activeEvent.getTimestamp();
        // 14 days back
        final long checkingTimestamp = System.currentTimeMillis() - 1209600000L;

        boolean isCheckingNeeded = SharedPrefs.instance.getPrefs().getBoolean("LAST_DOWNLOADED_HISTORICAL_FINISHED_LOG" + driver.getId(), false);

        if (!isCheckingNeeded) {
            isCheckingNeeded = ClientUtils.isNotEmpty(EventLogQuery.findActiveBeforeTimestamp(driver, checkingTimestamp));
        }

        if (isCheckingNeeded) {
            if (activeEventLatestTimestamp > checkingTimestamp) {
                lc.markStageCompleted(LoginController.Stage.HOS_LOGS_HISTORY);
            } else {
                SharedPrefs.instance.getPrefs().edit().putBoolean("LAST_DOWNLOADED_HISTORICAL_FINISHED_LOG" + driver.getId(), false).apply();
            }
        }
        finishedCallback.onEnd();
    }

    private void downloadDriverProfile(Driver driver) {
        // The current time is stored in LoginEventHandler.specialLogsFlag before the profile
        // download starts.
        LoginEventHandler.specialLogsFlag = System.currentTimeMillis();
        DownloadDriverProfileHelper.getInstance().downloadProfile(driver, ((driver1, success) -> onDriverProfileDownloaded(driver1, success)));
    }

    /**
     * On success the profile stored in the database is attached to the driver when found.
     * DOWNLOAD_DRIVER_PROFILE is marked only if that driver's login controller is still
     * proceeding. On failure a login fault is shown, with false for a driver whose session is
     * active and true otherwise. A null driver does nothing.
     */
    private static void onDriverProfileDownloaded(Driver driver, boolean success) {
        if (success && driver != null) {
            DriverProfile driverProfile = DriverProfile.getDriverProfileFromDatabase(driver.getId());
            if (driverProfile != null) {
                driver.setProfile(driverProfile);
            }
            LoginController loginController = DriverSession2.getLoginController(driver);
            if (loginController != null && loginController.isProceeding()) {
                loginController.markStageCompleted(LoginController.Stage.DOWNLOAD_DRIVER_PROFILE);
            }
        } else if (driver != null) {
            if (DriverSession2.isDriverActive(driver.getId())) {

                EventBroadcaster.showLoginFault(false);
            }

            else {
                EventBroadcaster.showLoginFault(true);
            }
        }
    }
}
