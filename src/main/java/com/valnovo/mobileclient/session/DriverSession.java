/*
 * Holds one driver's login session: a session record with its session id, the driver storage,
 * lazily built controllers, and per-driver event, diagnostic and certification engines kept in a
 * shared state object. startSession wires these for a driver id, and loadSession restores them
 * from a stored session id. close drops the session id and the controllers. The engine getters
 * rebuild an engine whenever the cached one belongs to another driver id, so the engines follow
 * the session's driver.
 */
package com.valnovo.mobileclient.session;

import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.hosflags.HosFlagCalculator;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.DriverEventReplacer;

import java.util.Objects;

public class DriverSession {
    /**
     * This is the id given to the last startSession; getDriverId uses it only when the session
     * record has no driver id.
     */
    private Long driverId;
    private DriverStorage driverState;
    private SessionIdStore sessionRecord;
    private StartWorkController startWorkController;
    private LoginController loginController;
    private ExitController exitController;
    private HosFlagCalculator<ELEventFinal, Driver> hosFlags;
    /**
     * Holds the event, diagnostic and certification engines; the getters below create missing ones
     * on demand.
     */
    private DriverSessionState engines = new DriverSessionState();

    /**
     * The session record is kept when it already exists for the same driver; the start and login
     * controllers are kept when they already exist.
     * Driver storage and the exit controller are always replaced.
     */
    public void startSession(Long driverId, String sessionId) {
        this.driverId = driverId;
        if (sessionRecord == null || !Objects.equals(sessionRecord.getDriverId(), driverId)) {
            sessionRecord = new SessionIdStore(driverId);
        }
        sessionRecord.setSessionId(sessionId);
        driverState = new DriverStorage(driverId);
        if (startWorkController == null) {
            startWorkController = new StartWorkController(driverId, this);
        }
        exitController = new ExitController(driverId, this);
        if (loginController == null) {
            loginController = new LoginController(this);
        }
        // Runs on every start, so a reused login controller is pointed at the new driver id.
        loginController.assignDriverId(driverId);
    }

    /**
     * Always builds a fresh record for the id and reads the session id stored there. Only when one
     * is stored is the session started with it and this object returned; otherwise the result is
     * null.
     */
    public DriverSession loadSession(Long driverId) {
        if (driverId == null) return null;
        sessionRecord = new SessionIdStore(driverId);
        String sessionId = sessionRecord.getSessionId();
        if (sessionId != null) {
            startSession(driverId, sessionId);
            return this;
        }
        return null;
    }

    public Driver getDriver() {
        if (driverState == null) return null;
        return driverState.getDriver();
    }

    public void setDriver(Driver driver) {
        // The exit controller is rebuilt when none exists, or when a different Driver object,
        // compared by reference, replaces the stored one. Driver storage must already exist, as
        // startSession creates it.
        if (exitController == null || driver != driverState.getDriver()) {
            exitController = new ExitController(driver.getId(), this);
        }
        driverState.setDriver(driver);
    }

    public void resetDriver() {
        driverState.clearDriver();
    }

    public String getSessionId() {
        if (sessionRecord == null) return null;
        return sessionRecord.getSessionId();
    }

    public void setSessionId(String sessionId) {
        sessionRecord.setSessionId(sessionId);
    }

    public void setOnline(boolean isLogged) {
        driverState.setLogged(isLogged);
    }

    /**
     * Validity comes from the session record, not from the logged flag that setOnline writes to
     * driver storage; isLogged reads that flag instead.
     */
    public boolean isOnline() {
        return sessionRecord.hasValidSession();
    }

    /**
     * The record's session id is cleared and the controllers are dropped, but driver storage and
     * engines stay; the controller getters below recreate controllers on demand.
     */
    public void close() {
        sessionRecord.clearSession();
        startWorkController = null;
        loginController = null;
        exitController = null;
    }

    public Long getDriverId() {
        // Prefers the record's driver id, then the field, but the field only when it is positive.
        // For example, with no record and a driverId of 0 the result is null.
        return sessionRecord != null && sessionRecord.getDriverId() != null ?
                sessionRecord.getDriverId() : driverId != null && driverId > 0 ? driverId : null;
    }

    public ExitController getExitController() {
        if (exitController == null) {
            exitController = new ExitController(driverId, this);
        }
        return exitController;
    }

    public StartWorkController getStartWorkController() {
        if (startWorkController == null) {
            startWorkController = new StartWorkController(driverId, this);
        }
        return startWorkController;
    }

    public LoginController getLoginController() {
        if (loginController == null) {
            loginController = new LoginController(this);
        }
        return loginController;
    }

    public HosLogEngine<ELEventFinal, Driver> getELEngine() {
        HosLogEngine<ELEventFinal, Driver> eventHosLogEngine = engines.getEngineEvents();
        // A cached engine whose driver has another id is discarded; one with no driver yet is kept
        // and given the current driver.
        if (eventHosLogEngine != null && eventHosLogEngine.getDriver() != null && !eventHosLogEngine.getDriver().getId().equals(driverId)) {
            eventHosLogEngine = null;
        }
        if (eventHosLogEngine == null) {
            eventHosLogEngine = new DriverEventReplacer.DriverEventEngine(getDriver());
            engines.setEngineEvents(eventHosLogEngine);
        } else {
            eventHosLogEngine.setDriverIfAbsent(getDriver());
        }
        return eventHosLogEngine;
    }

    public HosFlagCalculator<ELEventFinal, Driver> getHosFlagsProvider() {
        if (hosFlags == null) {
            hosFlags = new HosFlagCalculator<ELEventFinal, Driver>();
        }
        return hosFlags;
    }

    public void setELEngine(HosLogEngine<ELEventFinal, Driver> elEngine) {
        engines.setEngineEvents(elEngine);
    }

    public DiagnosticEngine getDMEngine() {
        DiagnosticEngine dmEngine = engines.getCertificationLog();
        // The engine's id is a primitive long, so != unboxes driverId and compares the values.
        if (dmEngine != null && dmEngine.driverId != driverId) {
            dmEngine = null;
        }
        if (dmEngine == null) {
            dmEngine = new DiagnosticEngine(getDriver());
            engines.setCertificationLog(dmEngine);
        }
        return dmEngine;
    }

    public void setDMEngine(DiagnosticEngine dmEngine) {
        engines.setCertificationLog(dmEngine);
    }

    public CertificationCache getCertEngine() {
        CertificationCache certEngine = engines.getLoginLog();
        // This is the same value comparison of driver ids as in getDMEngine.
        if (certEngine != null && certEngine.driverId != driverId) {
            certEngine = null;
        }
        if (certEngine == null) {
            certEngine = new CertificationCache(getDriver());
            engines.setLoginLog(certEngine);
        }
        return certEngine;
    }

    public void setCertEngine(CertificationCache certEngine) {
        engines.setLoginLog(certEngine);
    }

    public boolean isLogged() {
        return driverState.isLogged();
    }
}
