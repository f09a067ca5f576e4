/*
 * Static facade over the shared session state in DriverSessionHolder and CoreAccessor. It answers
 * which driver, car, trailer, duty status, session id, controllers and log engines belong to each
 * driver slot. The slots that recur are the start terminal from CoreAccessor, the co-driver held
 * by DriverSessionHolder, and the driver named by the end key; a separate driving driver id
 * records who is at the wheel. Lookups by id delegate to DriverSessionHolder, and the Driver
 * overloads add a null guard in front of them. switchDriver, switchCoDriver and setPresentedDriver
 * change that shared state and post EventBus notices so listeners can react.
 */
package com.valnovo.mobileclient.session;

import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.hosflags.HosFlagCalculator;
import com.brisazo.util.EventBus;
import com.brisazo.util.TimeFormatter;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.activity.LoginActivity;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.logs.AbstractEventCertification;
import com.valnovo.mobileclient.logs.AbstractEventLogin;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;

/**
 * Has no state beyond the log tag, so every call reads whatever DriverSessionHolder and
 * CoreAccessor hold at that moment.
 */
public final class DriverSession2 {
    private static final String logTag = DriverSession2.class.getName();

    private DriverSession2() {
        // left empty
    }

    @Deprecated
    public static Driver getLegacyDriver() {
        // Any exception from the lookup or the cast is caught and reported as no driver.
        try {
            return (Driver) CoreAccessor.getStartTerminal();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setDriver(Driver driver) {
        DriverSessionHolder.INSTANCE.setDriver(driver);
    }

    @Deprecated
    public static Long getLegacyDriverId() {
        return CoreAccessor.getStartKey();
    }

    /**
     * Reads the start terminal directly, so this is the start driver's car even when another
     * driver is presented.
     */
    public static Car getCar() {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null)
            return null;

        return driver.getCar();
    }

    /**
     * Returns null when there is no start driver, no car, or no hitched trailer.
     */
    public static Trailer getHitchedTrailer2() {
        Car car = getCar();
        if (car == null)
            return null;

        return car.getHitchedTrailer();
    }

    /**
     * Returns the trailer hitched to the current driver's car, or null.
     */
    public static Trailer getPresentedTrailer() {
        // Uses the end terminal and haveCar() instead of a null check on getCar(), so a driver
        // whose haveCar() is false yields null.
        Driver driver = getCurrentDriver();
        if (driver != null && driver.haveCar())
            return driver.getCar().getHitchedTrailer();

        return null;
    }

    public static DutyType getDutyType() {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver != null)
            return driver.getCurrentDutyType();

        return null;
    }

    public static String getSessionId() { return CoreAccessor.getCurrentId(); }

    public static boolean isDriverLoggedIn() {
        // The driving driver id can belong to either slot, so this reports whether the session of
        // whoever is at the wheel is online.
        Long driverId = DriverSessionHolder.INSTANCE.getDrivingDriverId();

        return DriverSessionHolder.INSTANCE.isSessionOnline(driverId);
    }

    public static HosLogEngine<ELEventFinal, Driver> getPresentedEngineEvents() {
        // The engine, exit controller and login controller getters here key by the driving driver
        // id, while the getActive accessors further down key by the end key.
        Long curDriverId = DriverSessionHolder.INSTANCE.getDrivingDriverId();
        return DriverSessionHolder.INSTANCE.getELEngine(curDriverId);
    }

    public static ExitController getPresentedExitController() {
        Long curDriverId = DriverSessionHolder.INSTANCE.getDrivingDriverId();
        return DriverSessionHolder.INSTANCE.getExitController(curDriverId);
    }

    public static LoginController getPresentedLoginController() {
        Long curDriverId = DriverSessionHolder.INSTANCE.getDrivingDriverId();
        return DriverSessionHolder.INSTANCE.getLoginController(curDriverId);
    }

    public static Driver getHeldDriver() {
        return DriverSessionHolder.INSTANCE.getCoDriver();
    }

    public static Long getPresentedDriverId() {
        // Falls back to the stored co-driver id when no co-driver object is held, so a co-driver
        // id can be reported before its Driver is loaded.
        Driver driver = getHeldDriver();
        if (driver != null)
            return driver.getId();

        return getStoredDriverId();
    }

    public static Long getStoredDriverId() {
        return DriverSessionHolder.INSTANCE.getCoDriverId();
    }

    public static DutyType getPresentedDutyType() {
        Driver driver = getHeldDriver();
        if (driver != null)
            return driver.getCurrentDutyType();

        return null;
    }


    public static String getPresentedSessionId() {
        return DriverSessionHolder.INSTANCE.getCoDriverSessionId();
    }

    public static void stopPresentedSession() {
        // Closes the co-driver session held by DriverSessionHolder and does nothing when there is
        // none.
        DriverSession session = DriverSessionHolder.INSTANCE.getCoDriverSession();
        if (session == null) {
            return;
        }

        session.close();
    }

    public static boolean isPresentedSessionActive() {
        DriverSession presentedSessionImpl = DriverSessionHolder.INSTANCE.getCoDriverSession();
        if (presentedSessionImpl == null)
            return false;

        return presentedSessionImpl.isOnline();
    }

    public static ExitController getPresentedSessionExit() {
        DriverSession presentedSessionImpl = DriverSessionHolder.INSTANCE.getCoDriverSession();
        return presentedSessionImpl == null ? null : presentedSessionImpl.getExitController();
    }

    public static LoginController getPresentedSessionLogin() {
        DriverSession presentedSessionImpl = DriverSessionHolder.INSTANCE.getCoDriverSession();

        return presentedSessionImpl == null ? null : presentedSessionImpl.getLoginController();
    }

    /**
     * True when at least two sessions exist and the driving driver differs from the presented one.
     */
    public static boolean isDriverSwitchPending() {
        // Example: with two sessions, driving id 7 and end key 9 this is true; with one session it
        // is false whatever the ids are.
        return DriverSessionHolder.INSTANCE.getSessionCount() >= 2 &&
                !ClientUtils.isEqualSafe(DriverSessionHolder.INSTANCE.getDrivingDriverId(), DriverSessionHolder.INSTANCE.getEndKey());
    }

    public static Driver getCurrentDriver() {
        return (Driver) CoreAccessor.getEndTerminal();
    }

    /**
     * The vehicle is checked by VIN unless the driver's access forces the car list.
     */
    public static boolean isVinCheckEnabled() {
        // With no current driver this returns false.
        Driver driver = getCurrentDriver();
        return driver != null && !driver.isForceCarListOnLogin();
    }

    public static Long getCurrentDriverId() {
        return CoreAccessor.getEndKey();
    }

    /**
     * Gets the session id of the presented driver.
     */
    public static String getPresentedSessionKey() {
        Long presentedDriverId = DriverSessionHolder.INSTANCE.getEndKey();
        return DriverSessionHolder.INSTANCE.getSessionId(presentedDriverId);
    }

    public static DutyType getEffectiveDutyType() {
        // While a switch is pending the co-driver's duty type is used, otherwise the start
        // driver's; either result may be null.
        if (isDriverSwitchPending())
            return getPresentedDutyType();

        return getDutyType();
    }

    public static ExitController getActiveExitController() {
        // The getActive accessors key by the end key, which setPresentedDriver sets.
        Long presentedDriverId = DriverSessionHolder.INSTANCE.getEndKey();

        return DriverSessionHolder.INSTANCE.getExitController(presentedDriverId);
    }

    public static LoginController getActiveLoginController() {
        Long presentedDriverId = DriverSessionHolder.INSTANCE.getEndKey();
        return DriverSessionHolder.INSTANCE.getLoginController(presentedDriverId);
    }

    public static StartWorkController getActiveStartWorkController() {
        Long presentedDriverId = DriverSessionHolder.INSTANCE.getEndKey();
        return DriverSessionHolder.INSTANCE.getStartWorkController(presentedDriverId);
    }

    public static HosLogEngine<ELEventFinal, Driver> getActiveEngineEvents() {
        return DriverSession2.getEngineEvents(DriverSessionHolder.INSTANCE.getEndKey());
    }

    public static DiagnosticEngine getActiveCertificationLog() {
        return DriverSession2.getCertificationLog(DriverSessionHolder.INSTANCE.getEndKey());
    }

    /**
     * Checks if the current ruleset is Canadian.
     * Returns false if there is no current driver or if the rule set is null.
     */
    public static boolean isCanadianRuleSet() {
        Driver currentDriver = getCurrentDriver();
        if (currentDriver == null)
            return false;

        RuleSet ruleSet = currentDriver.getRuleSet();
        if (ruleSet == null)
            return false;

        return ruleSet.isCanadian();
    }

    public static Driver getSessionDriver() {
        return DriverSessionHolder.INSTANCE.getNonPresentedDriver();
    }

    /**
     * Without a co-driver only the co-driver session, if any, is closed. With one, a login event
     * with code 2 is sent and a logout stored-procedure call carrying the co-driver's session key
     * is dispatched.
     */
    public static void logoutDriver() {
        Driver codriver = getHeldDriver();
        if (codriver == null) {
            stopPresentedSession();
        } else {
            String sessionKey = getSessionIdByDriver(codriver);

            // getSessionIdByDriver yields "0" rather than a blank string for an unknown driver, so
            // only a blank id coming from the holder stops the logout here.
            if (ClientUtils.isBlank(sessionKey))
                return;

            AbstractEventLogin.createLoginEventAndSend(2, codriver);

            // Ready this call for the BackgroundSocketService
            SocketRequest socketRequest = new SocketRequest()
                    .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                    .setFunctionName("GPS.ANDROID_LOGOUT")
                    .addArgument(sessionKey, "SESSION_ID");

            // Progress is broadcast only while the login screen is not in front; keepAlive
            // selects the online or offline variant.
            if (!LoginActivity.isActivityResumed()) {
                if (FragmentHostActivity.keepAlive)
                    EventBroadcaster.sendProgress(ProgressType.SESSION_LOGOUT);
                else
                    EventBroadcaster.sendProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
            }

            // forNoDriver dispatch leaves the SESSION_ID argument as the only link between the
            // request and the co-driver.
            RequestDispatcher.forNoDriver(socketRequest).dispatch();
        }
    }

    public static void switchDriver() {
        Driver codriver = getHeldDriver();
        if (codriver == null) {
            Log.e(logTag, "switchDriverWithCoDriver: codriver is null - drivers not changed!!");
            return;
        }

        // The previous driver is logged before any id changes, so it names the start driver as it
        // was before the switch.
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Driver changed, previous was: " +
                (getLegacyDriver() != null ? getLegacyDriver().getLogin() : "null"));

        Long codriverId = codriver.getId();

        // The driving id changes before the presented id; setPresentedDriver(codriverId) then
        // compares against the old end key and can raise the uncertified-days dialog.
        switchCoDriver(codriverId);
        setPresentedDriver(codriverId);

        // Repeated here because setPresentedDriver skips the refresh and the alert dismissal when
        // the presented id did not change.
        TimeClockStatus.refreshStatusAsync();
        DriverLimitsWatcher.getInstance().dismissAllAlerts();

        EventBus.post("DRIVERS_SWITCHED");
    }

    public static void resetDriverCallbacks() {
        // Closes every session the holder tracks, not only the presented one.
        DriverSessionHolder.INSTANCE.forEachDriverHolder(driverSession -> driverSession.close());
    }

    public static Driver getDriverBySessionId(String sessionId) {
        // The start session id is tested before the co-driver's, so if both match the start driver
        // is returned; a null sessionId throws from equals.
        if (sessionId.equals(getSessionId()))
            return (Driver) CoreAccessor.getStartTerminal();
        else if (sessionId.equals(getPresentedSessionId()))
            return getHeldDriver();

        return null;
    }

    public static long getDriverIdBySessionId(String sessionId) {
        Long driverId = DriverSessionHolder.INSTANCE.getDriverIdBySessionId(sessionId);
        // A null driver id and a driver id of 0 both map to -1, so callers only need to test for
        // -1.
        if (driverId == null || driverId == 0)
            return -1;

        return driverId;
    }

    public static Driver getDriverBySessionRequest(SocketRequest request) {
        return getDriverBySessionId(request.getArgumentByNameNotNull("SESSION_ID"));
    }

    public static long getDriverIdBySessionRequest(SocketRequest request) {
        return getDriverIdBySessionId(request.getArgumentByNameNotNull("SESSION_ID"));
    }

    public static String getSessionIdByDriverId(Long driverId) {
        // A null driver id and a missing session id both give the string "0", which
        // SessionIdStore.hasValidSession also treats as no session.
        if (driverId == null)
            return "0";
        else {
            String sessionId = DriverSessionHolder.INSTANCE.getSessionId(driverId);
            return sessionId != null ? sessionId : "0";
        }
    }

    public static String getSessionIdByDriver(Driver driver) {
        if (driver == null) {
            Log.e(logTag, "getSessionIdByDriver: driver is null");
            return "0";
        }
        return getSessionIdByDriverId(driver.getId());
    }

    public static HosLogEngine<ELEventFinal, Driver> getEngineEvents(Driver driver) {
        if (driver == null)
            return null;

        return DriverSessionHolder.INSTANCE.getELEngine(driver.getId());
    }

    public static HosFlagCalculator<ELEventFinal, Driver> getHosFlags(Driver driver) {
        if (driver == null)
            return null;

        return DriverSessionHolder.INSTANCE.getHosFlagsProvider(driver.getId());
    }

    public static DiagnosticEngine getCertificationLog(Driver driver) {
        if (driver == null)
            return null;

        return getCertificationLog(driver.getId());
    }

    public static CertificationCache getLoginLog(Driver driver) {
        return getLoginLog(driver.getId());
    }

    @Deprecated
    public static Driver getDriverByLegacyId(Long id) {
        return (Driver) CoreAccessor.getTerminalFor(id);
    }

    public static Driver getDriverByServerSideId(int serverId) {
        if (serverId == 0)
            return null; // server id 0 is considered "unset"

        // Checks the start driver, then the co-driver, and only then the static Driver lookup, so
        // drivers already in the session are found first.
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver != null && driver.getServerSideId() == serverId)
            return driver;

        driver = getHeldDriver();
        if (driver != null && driver.getServerSideId() == serverId)
            return driver;

        return Driver.getDriverByServerSideId(serverId);
    }

    /**
     * Null-safe check whether the driver is currently driving.
     */
    public static boolean isDriving(Driver driver) {
        // When FeatureFlags disables the driving check, every driver counts as not driving.
        return (driver != null) && !FeatureFlags.isDrivingCheckDisabled() && (driver.getCurrentDutyType() == DutyType.DRIVING);
    }

    public static boolean hasNoCar() {
        // A missing start driver counts as having no car.
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null)
            return true;

        return !driver.haveCar();
    }

    public static int getSessionCount() {
        return DriverSessionHolder.INSTANCE.getSessionCount();
    }

    public static boolean hasActiveSession() {
        LoginController loginController = getActiveLoginController();
        ExitController exitController = getActiveExitController();

        // The main session counts when at least one session exists and the holder has a current
        // login controller. The second session counts only while a switch is pending and the
        // presented driver's login or exit controller is still proceeding.
        boolean isMainSessionActive = (getSessionCount() > 0 && DriverSessionHolder.INSTANCE.getCurrentLoginController() != null);
        boolean isSecondSessionActive = isDriverSwitchPending() && ((loginController != null && loginController.isProceeding()) || (exitController != null && exitController.isProceeding()));

        return isMainSessionActive || isSecondSessionActive;
    }


    public static HosLogEngine<ELEventFinal, Driver> getEngineEvents(Long id) {
        return DriverSessionHolder.INSTANCE.getELEngine(id);
    }
    public static void setLoginLog(Long id, CertificationCache loginCache) {
        DriverSessionHolder.INSTANCE.setCertEngine(id, loginCache);
    }

    public static void setPresentedDriver(Long driverId, boolean fireCertificationAlert) {
        // The change is measured before the new id is stored; comparing afterwards would always
        // find equal ids and skip every notice below.
        boolean isDriverIDChanged = !ClientUtils.isEqualSafe(driverId, DriverSessionHolder.INSTANCE.getEndKey());
        DriverSessionHolder.INSTANCE.setPresentedDriverId(driverId);

        // The UI state refreshes on every call, even when the id is unchanged.
        TimeFormatter.UiStateManager.refresh();

        if (isDriverIDChanged) {
            EventBus.post("PRESENTED_DRIVER_CHANGED");

            TimeClockStatus.refreshStatusAsync();
            DriverLimitsWatcher.getInstance().dismissAllAlerts();

            Driver currentDriver = getCurrentDriver();
            // The uncertified-days dialog needs all of the following: a current driver who is not
            // driving, the certification check enabled, a co-driver present, uncertified days, an
            // exit controller that exists and is not proceeding, and fireCertificationAlert set to
            // true.
            ExitController exitCtrl = getExitController(driverId);

            // If there has actually been a change of driver, and you're not currently driving
            // and have non-certified days on the CURRENT driver...
            if (currentDriver != null && currentDriver.getCurrentDutyType() != DutyType.DRIVING &&
                    !FeatureFlags.isCertificationCheckDisabled() && getHeldDriver() != null &&
                    AbstractEventCertification.areNonCertifiedDays(currentDriver) && (exitCtrl != null && !exitCtrl.isProceeding()) && fireCertificationAlert)
                EventBroadcaster.showInfoDialogWithBundle(DialogInfoType.DIALOG_CHECK_NOT_CERTIFIED_DAYS, ClientUtils.toBundle("DRIVER_ARG", currentDriver));
        }
    }

    public static void setPresentedDriver(Long driverId) {
        setPresentedDriver(driverId, true);
    }

    public static void switchCoDriver(Long driverId) {
        // Uses the same compare-before-store order as setPresentedDriver, but against the driving
        // id, so DRIVER_CHANGE fires only on a real change.
        boolean isDriverIDChanged = !ClientUtils.isEqualSafe(driverId, DriverSessionHolder.INSTANCE.getDrivingDriverId());
        DriverSessionHolder.INSTANCE.setDrivingDriverId(driverId);

        if (isDriverIDChanged) {
            EventBus.post("DRIVER_CHANGE");
        }
    }

    public static void setCertificationLog(Long id, DiagnosticEngine engine) {
        DriverSessionHolder.INSTANCE.setDMEngine(id, engine);
    }

    public static void setEngineEvents(Long id, HosLogEngine<ELEventFinal, Driver> engine) {
        DriverSessionHolder.INSTANCE.setELEngine(id, engine);
    }

    public static LoginController getLoginController(Driver driver) {
        if (driver == null)
            return null;

        return DriverSession2.getLoginController(driver.getId());
    }

    public static LoginController getLoginController(Long zid) {
        return DriverSessionHolder.INSTANCE.getLoginController(zid);
    }

    public static ExitController getExitController(Driver driver) {
        if (driver == null)
            return null;

        return DriverSessionHolder.INSTANCE.getExitController(driver.getId());
    }

    public static ExitController getExitController(Long zid) {
        return DriverSessionHolder.INSTANCE.getExitController(zid);
    }

    public static StartWorkController getStartWorkController(Driver driver) {
        if (driver == null)
            return null;

        return DriverSessionHolder.INSTANCE.getStartWorkController(driver.getId());
    }

    public static StartWorkController getStartWorkController(Long zid) {
        return DriverSessionHolder.INSTANCE.getStartWorkController(zid);
    }

    public static boolean isDriverActive(Long zid) {
        return DriverSessionHolder.INSTANCE.isDrivingDriverId(zid);
    }

    public static DiagnosticEngine getCertificationLog(Long zid) {
        return DriverSessionHolder.INSTANCE.getDMEngine(zid);
    }

    public static CertificationCache getLoginLog(Long id) {
        return DriverSessionHolder.INSTANCE.getCertEngine(id);
    }
}
