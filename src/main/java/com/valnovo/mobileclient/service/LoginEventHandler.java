/*
 * Turns login, dialog and upload callbacks into progress on the controllers that run the login,
 * start-work and exit flows. Login results are routed to a LoginController taken from
 * DriverSession2, or from DriverSessionHolder as a fallback, and they mark stages complete, start
 * vehicle selection or reset the session and log out. After login, a vehicle is matched by the
 * cached VIN or ESN, or else the driver is offered the full vehicle list. During logout, finished
 * DVIR and form uploads count down the ExitController's counters, and the logout resumes at a send
 * stage once a counter reaches zero. Per-type profile downloads are dispatched to
 * FleetServerRequests, with the static specialLogsFlag as the bound for the special-logs download.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.LoginActivity;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogForceDutyStatusChange;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import java.util.List;

@SuppressLint("Registered")
public abstract class LoginEventHandler extends BaseConnectionService {

    private static final String LOG_TAG = "com.valnovo.mobileclient.service.n";
    /**
     * Static and zero until set elsewhere; it is passed as the bound to downloadEldLogsUpTo for
     * DOWNLOAD_SPECIAL_LOGS.
     */
    public static long specialLogsFlag = 0;

    /**
     * Reached from onLoginResult code 3: hides every login-related progress indicator, shows the
     * message as a toast and then clears session state.
     */
    protected void logTcp(String message) {
        Log.w(LOG_TAG, "Login Fault " + message);
        EventBroadcaster.hideProgress(ProgressType.DRIVER_INFO);
        EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
        EventBroadcaster.hideProgress(ProgressType.VEHICLES);
        EventBroadcaster.hideProgress(ProgressType.AUTHENTICATION);
        EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_GEOFENCES);
        // While the login screen is in front, only the current driving session's driver and session
        // id are cleared. Otherwise the whole driver is logged out.
        if (LoginActivity.isActivityResumed()) {
            EventBroadcaster.showToast(message);
            DriverSession drivingSession = DriverSessionHolder.INSTANCE.getDrivingSession();
            // If there is no driving session or it has no driver id, nothing is cleared in this
            // branch.
            if (drivingSession != null && drivingSession.getDriverId() != null) {
                DriverSessionHolder.INSTANCE.clearDriver(drivingSession.getDriverId());
                DriverSessionHolder.INSTANCE.clearSessionId(drivingSession.getDriverId());
            }
        } else {
            EventBroadcaster.showToast(message);
            DriverSession2.logoutDriver();
        }
        // The current session is reset in both branches.
        DriverSessionHolder.setCurrentSession(null);
    }

    /**
     * Tries the cached VIN, then the cached ESN, against this driver's cars; the first match is
     * requested as the new car with source "V" and ends the method. Otherwise all of the driver's
     * cars are offered for selection, or an empty-list fault is shown.
     */
    protected void selectCarForLogin(Long driverLegacyId) {
        Driver driver = DriverSession2.getDriverByLegacyId(driverLegacyId);
        if(driver != null) {
            driver.resetStateOfMissingECUWarning();
        }

        EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
        String cachedVin = EngineDataCache.getInstance().getCachedVin();
        String cachedEsg = EngineDataCache.getInstance().getEsn2();
        // Both lookups run when at least one of the cached VIN or ESN is non-blank, so a blank
        // value can still be passed to one of them.
        if (driverLegacyId != null && (ClientUtils.isNotBlank(cachedVin) || ClientUtils.isNotBlank(cachedEsg))) {
            Car identifiedCar = Car.getByVin(driverLegacyId, cachedVin);
            if (identifiedCar != null) {
                Car.requestCarChange(identifiedCar, "V");
                return;
            }
            identifiedCar = Car.getByEsn(driverLegacyId,cachedEsg);
            if (identifiedCar != null) {
                Car.requestCarChange(identifiedCar, "V");
                return;
            }
        }
        // Reached when there is no driver id, no cached identifier, or neither lookup matched.
        List<Car> driverVehicles = Car.getAllFromIH(driverLegacyId);
        if (ClientUtils.isEmpty(driverVehicles)) {
            EventBroadcaster.showLoginFaultResource(R.string.local_car_list_is_empty,false);
        } else {
            // The vehicles progress is hidden only when there is a list to show.
            EventBroadcaster.hideProgress(ProgressType.VEHICLES);
            EventBroadcaster.sendVehicleSelection(driverVehicles);
        }
    }

    /**
     * Code 1 of onLoginResult; it marks DOWNLOAD_BASICS complete with pending setup true, unlike
     * code 2, which sets it false after vehicle selection.
     */
    protected void onLoginProceed(LoginController controller) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            driver.resetStateOfMissingECUWarning();
        }
        controller.setPendingSetup(true);
        controller.markStageCompleted(LoginController.Stage.DOWNLOAD_BASICS);
    }

    protected void resumeEngineCalculation(Long driverId) {
        LoginController controller = DriverSession2.getLoginController(driverId);
        // Acts only while the next stage is at or before HOS_LOGS_HISTORY in Stage's ordering;
        // later in the login, a finished engine calculation changes nothing here.
        if (controller != null && controller.getNextStage() != null
                && controller.getNextStage().compareTo(LoginController.Stage.HOS_LOGS_HISTORY) <= 0){
            // Completed only if still pending, so repeated calls mark it at most once.
            if (controller.isAnyStagePending(new LoginController.Stage[]
                    {LoginController.Stage.WAIT_FOR_ELENGINE_CALCULATION})) {
                controller.markStageCompleted(LoginController.Stage.WAIT_FOR_ELENGINE_CALCULATION);
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    protected void onLoginResult(int callbackType, boolean isMainDriver, String message) {
        LoginController controller;
        if (isMainDriver) {
            controller = DriverSession2.getPresentedSessionLogin();
        } else  {
            controller = DriverSession2.getPresentedLoginController();
        }
        if (controller == null) {
            controller = DriverSessionHolder.INSTANCE.getCurrentLoginController();
        }

        if (controller == null) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onLoginResult: loginController null");
        } else {
            switch (callbackType) {
                case 1:
                    onLoginProceed(controller);
                    break;
                case 2:
                    // The car is selected before the stage is marked, so vehicle selection starts
                    // before the controller moves on.
                    selectCarForLogin(controller.getDriverId());
                    controller.setPendingSetup(false);
                    controller.markStageCompleted(LoginController.Stage.DOWNLOAD_BASICS);
                    break;
                case 3:
                    controller.resetSession(!isMainDriver);
                    logTcp(message);
                    break;
                case 0:
                    controller.resetSession(!isMainDriver);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * dialogType takes precedence; the info-dialog value is looked at only when dialogType is
     * null. gotoNext is the user's positive answer.
     */
    protected void onDialogResult(DialogType dialogType, DialogInfoType dialog, Bundle arguments, boolean gotoNext) {
        if (dialogType != null) {
            switch (dialogType) {
                case DIALOG_RULE_SET_CHANGED_BY_MANAGER:
                    if (gotoNext) {
                        int rulesetId = arguments.getInt("RULE_SET_ID_ARG");
                        Driver driver = (Driver) arguments.getSerializable("DRIVER_ARG");
                        // Accepting the ruleset change opens the forced duty status change dialog
                        // with the same driver and ruleset id.
                        DialogManager.showDialog(FieldWarriorApplication.getAppContext(), DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT,
                                "FORCE_SOURCE_ARG", DialogForceDutyStatusChange.ForceSource.RULESET_CHANGE,
                                "DRIVER_ARG", driver, "RULE_SET_ID_ARG", rulesetId);

                    } else {
                        LoginController controller = DriverSession2.getLoginController((Driver) arguments.getSerializable("DRIVER_ARG"));
                        // Declining completes CHECK_RULESET only when it is the controller's
                        // current stage, so a late answer cannot skip ahead.
                        if (controller != null && controller.isCurrentStage(new LoginController.Stage[] {LoginController.Stage.CHECK_RULESET})) {
                            controller.markStageCompleted(LoginController.Stage.CHECK_RULESET);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (dialog != null) {
            switch (dialog) {

                case VEHICLE_IN_USE:
                    if (gotoNext) {
                        // Both vehicle-in-use dialogs post the answer as SHOULD_SELECT_CAR; only
                        // the one-vehicle variant also logs out the current driver when the answer
                        // is no.
                        EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR",true);
                    } else {
                        EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR",false);
                    }
                    break;
                case VEHICLE_IN_USE_WITH_ONE_VEHICLE:
                    if (gotoNext) {
                        EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR",true);
                    } else {
                        EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR",false);
                        logoutDriver(DriverSession2.getCurrentDriverId());
                    }
                    break;
                case MANDATORY_HITCHING_TRAILER_ON_LOGIN:
                    // Only DRIVER_ID and the two source flags are copied, with the flags
                    // defaulting to false; if arguments is null, the bundle stays empty and
                    // isStartWork stays false.
                    Bundle finalArguments = new Bundle();
                    boolean isStartWork = false;
                    if (arguments != null) {
                        finalArguments.putLong("DRIVER_ID", arguments.getLong("DRIVER_ID"));
                        finalArguments.putBoolean("DIALOG_FROM_LOGIN_CONTROLLER", arguments.getBoolean("DIALOG_FROM_LOGIN_CONTROLLER", false));
                        isStartWork = arguments.getBoolean("DIALOG_FROM_START_WORK_CONTROLLER", false);
                        finalArguments.putBoolean("DIALOG_FROM_START_WORK_CONTROLLER", isStartWork);
                    }
                    if (gotoNext) {
                        finalArguments.putBoolean("SHOULD_HITCH_ARG", true);
                        // Accepting opens the hitch dialog with SHOULD_HITCH_ARG set to true.
                        DialogManager.showDialog(this, DialogType.DIALOG_HITCH_TRAILER, finalArguments);

                    } else {
                        // Declining outside start-work asks whether to proceed without a trailer;
                        // inside start-work it completes HITCH_TRAILER if that is the current
                        // stage. isStartWork can be true only when arguments is non-null, so the
                        // arguments.getLong call in that branch always has a bundle to read from.
                        if (!isStartWork) {
                            EventBroadcaster.showInfoDialogWithBundle(DialogInfoType.PROCEED_WITHOUT_TRAILER, finalArguments);
                        } else {
                            StartWorkController controller = DriverSession2.getStartWorkController(arguments.getLong("DRIVER_ID"));
                            if (controller != null && controller.isCurrentStage(new StartWorkController.Stage[]{StartWorkController.Stage.HITCH_TRAILER})) {
                                controller.markStageCompleted(StartWorkController.Stage.HITCH_TRAILER);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Sends the ANDROID_LOGOUT stored procedure with the driver's session id through a dispatcher
     * not tied to a driver, resets that driver's login controller, then clears every session.
     */
    private void logoutDriver(Long driverLegacyId) {
        if(driverLegacyId == null)
            return;
        // Read before clearAllSessions below, which would otherwise remove it.
        String sessionId = DriverSessionHolder.INSTANCE.getSessionId(driverLegacyId);
        RequestDispatcher.forNoDriver(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE).setFunctionName("GPS.ANDROID_LOGOUT")
                .addArgument(sessionId, "SESSION_ID"))
                .dispatch();
        LoginController controller = DriverSession2.getLoginController(driverLegacyId);
        if (controller != null) {
            controller.resetSession(true);
        }
        // Clears all sessions, not only the sessions of this driver.
        DriverSessionHolder.INSTANCE.clearAllSessions();
    }

    public void hideVinCheckProgress() {
        EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
    }

    /**
     * Issues one server request for the given type; a null driver or a null type does nothing, and
     * any type without a case here also does nothing.
     */
    protected void downloadRestOfData(Driver driver, DownloadDriverProfileHelper.RestOfDataType type) {
        if(driver != null && type != null) {
            switch (type) {
                case SHIPMENT_HISTORY:
                    FleetServerRequests.downloadShipments(driver);
                    break;
                case ASSIGNED_STOPS:
                    FleetServerRequests.downloadStops(driver);
                    break;
                case UNASSIGNED_STOPS:
                    FleetServerRequests.downloadUnassignedStops(driver);
                    break;
                case CLOCK_EVENTS:
                    FleetServerRequests.reviewTimeClock(driver);
                    break;
                case FUEL_LOGS:
                    FleetServerRequests.downloadFuelHistory(driver);
                    break;
                case GENERATED_REPORTS_HISTORY:
                    FleetServerRequests.downloadEtlTransmissions(driver);
                    break;
                case DOWNLOAD_DVIRS_ALL:
                    FleetServerRequests.downloadDvirIssues(driver);
                    break;
                case DOWNLOAD_DVIRS_ONLY_PRE_TRIP:
                    FleetServerRequests.downloadPreTripDvirIssues(driver);
                    break;
                case DOWNLOAD_DVIR_HISTORY:
                    FleetServerRequests.requestDvirHistoryForCar(driver.getId(), driver.getCar());
                    break;
                case DOWNLOAD_DVIR_CONFIRMATION:
                    FleetServerRequests.downloadDvirConfirmation(driver);
                    break;
                case DOWNLOAD_FORMS_ONLY_LOGIN:
                    FleetServerRequests.downloadForms(driver);
                    break;
                case DOWNLOAD_FORMS_ALL:
                    FleetServerRequests.downloadFormsWithTimestamp(driver);
                    break;
                case DOWNLOAD_FORM_AUTO_DATA:
                    FleetServerRequests.downloadFormDatabases(driver);
                    break;
                case DOWNLOAD_TRAILERS:
                    FleetServerRequests.downloadTrailers(driver);
                    break;
                case DOWNLOAD_REMOTE_VEHICLE_IF_CODRIVER:
                    FleetServerRequests.downloadCarList(driver);
                    break;
                case DOWNLOAD_HISTORIC_MILEAGE:
                    FleetServerRequests.downloadHistoricMileage(driver);
                    break;
                case SEND_ECU_LOG:
                    FleetServerRequests.sendEcuLog(driver);
                    break;
                case DOWNLOAD_HOS_LOGS:
                    FleetServerRequests.downloadEldLogs(driver, "FIRST_PART");
                    break;
                case DOWNLOAD_SUGGESTED_LOGS:
                    FleetServerRequests.downloadHosLogSuggestions(driver);
                    break;
                case DOWNLOAD_SPECIAL_LOGS:
                    // Uses the shared static bound rather than a per-driver value.
                    FleetServerRequests.downloadEldLogsUpTo(driver, specialLogsFlag);
                    break;
                case DOWNLOAD_UNASSIGNED_LOGS:
                    FleetServerRequests.downloadUnassignedEld(driver);
                    break;
                case DOWNLOAD_CERTIFICATION_LOGS:
                    FleetServerRequests.downloadCertifications(driver);
                    break;
                case DOWNLOAD_HOS_LOGS_HISTORY:
                    // Passes -1L as the argument for the historical log download.
                    FleetServerRequests.downloadHistoricalEldLogs(driver, -1L);
                    break;
                case CHECK_IF_THER_IS_BETA:
                    FleetServerRequests.checkForBeta(driver);
                    break;
                case DOWNLOAD_DASHCAM_SETTINGS_REQUEST:
                    FleetServerRequests.downloadGarminCamSettings(driver);
                    break;
            }
        }
    }

    /**
     * Counts only post-trip uploads while an exit is proceeding. A trailer upload decrements
     * pendingRequests and a vehicle upload decrements retryCount; when a counter reaches zero or
     * below and the named show stage is no longer pending, logout resumes at the matching send
     * stage. For example, pendingRequests 2 needs two trailer uploads, and the second leaves 0 and
     * resumes.
     */
    protected void onDvirUploadDone(PrePostTripMode dvirMode, boolean isTrailer) {
        ExitController controller = DriverSession2.getActiveExitController();
        if (controller != null && controller.isProceeding() && dvirMode == PrePostTripMode.POST_TRIP) {
            if (isTrailer) {
                controller.pendingRequests--;
                if (controller.pendingRequests <= 0) {
                    if (!controller.isAnyStagePending(new ExitController.Stage[] {ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE})) {
                        controller.logout(this, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                    }
                }
            } else {
                controller.retryCount--;
                if (controller.retryCount <= 0) {
                    if (!controller.isAnyStagePending(new ExitController.Stage[] {ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER})) {
                        controller.logout(this, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                    }
                }
            }
        }
        // The DVIR progress is hidden in every case, even with no active exit.
        EventBroadcaster.hideProgress(ProgressType.DVIR_UPLOAD);
    }

    protected void checkPowerDiagWhileDriving() {
        // Shows the toast that the DVIR will be submitted when there is internet, then hides the
        // DVIR progress.
        EventBroadcaster.showToastResource(R.string.dvir_will_be_submited_when_internet);
        EventBroadcaster.hideProgress(ProgressType.DVIR_UPLOAD);
    }

    /**
     * id is compared with the positions of the clock-out and logout form types. Clock-out uploads
     * decrement failureCount and logout uploads decrement completedSteps; at zero or below, if the
     * matching show-forms stage is not pending, logout resumes at its send stage. Other ids only
     * hide the progress.
     */
    protected void removeProximityAlert(int id) {
        ExitController controller = DriverSession2.getActiveExitController();
        if (controller != null && controller.isProceeding()) {
            if (FormType.CLOCK_OUT.getPosition() == id) {
                controller.failureCount--;
                if (controller.failureCount <= 0) {
                    if (!controller.isAnyStagePending(new ExitController.Stage[] {ExitController.Stage.SHOW_CLOCK_OUT_FORMS})) {
                        controller.logout(this, ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
                    }
                }
            } else if (FormType.LOGOUT.getPosition() == id) {
                controller.completedSteps--;
                if (controller.completedSteps <= 0 ) {
                    if (!controller.isAnyStagePending(new ExitController.Stage[] {ExitController.Stage.SHOW_LOGOUT_FORMS})) {
                        controller.logout(this, ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
                    }
                }
            }
        }
        EventBroadcaster.hideProgress(ProgressType.FORM_UPLOAD);
    }

    protected void stopDataTransferLoop() {
        // Shows the toast that the form will be submitted when there is internet, and hides the
        // form progress, without touching any exit counter.
        EventBroadcaster.showToastResource(R.string.form_will_be_submited_when_internet);
        EventBroadcaster.hideProgress(ProgressType.FORM_UPLOAD);
    }
}
