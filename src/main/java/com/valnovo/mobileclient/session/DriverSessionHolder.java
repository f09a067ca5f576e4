/*
 * Keeps the process-wide list of driver sessions, tracks which driver is driving and which is
 * presented, and answers lookups by driver id, session id or credentials. The list is loaded
 * lazily from driver ids stored in preferences, and each addition or removal writes the list back.
 * The driving and presented ids are cached in static fields backed by preferences. Most lookups
 * call getSessions and then iterate inside a block synchronized on the list. Removing or clearing
 * a driver reassigns the driving and presented ids and posts change events on the event bus.
 */
package com.valnovo.mobileclient.session;

import android.util.Log;

import com.brisazo.config.CoreHolder;
import com.brisazo.config.IdProvider;
import com.brisazo.config.TerminalProvider;
import com.brisazo.config.Terminal;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.hosflags.HosFlagCalculator;
import com.brisazo.util.EventBus;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.TripleDesCipher;

import java.util.ArrayList;

public enum DriverSessionHolder implements TerminalProvider, IdProvider {
    INSTANCE;
    /**
     * Cached presented driver id; getEndKey reads it from preferences while it is null, and
     * setPresentedDriverId writes it through.
     */
    private static Long presentedDriverId;
    /**
     * Cached driving driver id; getDrivingDriverId reads it from preferences while it is null, and
     * setDrivingDriverId writes it through.
     */
    private static Long drivingDriverId;
    /**
     * A session being logged in that is not yet in the list; loginDriver starts it, adds it and
     * sets this back to null.
     */
    private static DriverSession currentSession;
    private static final String LOG_TAG = DriverSessionHolder.class.getName();
    /**
     * This list is also the lock for every synchronized block here. Java intrinsic locks are
     * reentrant, so a method holding it can still call getSessions and getSessionById.
     */
    private static final ArrayList<DriverSession> sessions = new ArrayList<>();

    /**
     * Runs once, when INSTANCE is first initialized, registering this holder as both the terminal
     * provider and the id provider of CoreHolder.
     */
    DriverSessionHolder() {
        CoreHolder.terminalProvider = this;
        CoreHolder.idProvider = this;
    }

    public static DriverSession getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(DriverSession currentSession) {
        DriverSessionHolder.currentSession = currentSession;
    }

    /**
     * getSessions returns the live list itself, so the loop under the lock sees current entries;
     * sessions without a driver are skipped.
     */
    public void forEachDriver(DriverCallback driverCallback) {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (session != null && session.getDriver() != null) {
                    driverCallback.runForDriver(session.getDriver());
                }
            }
        }
    }

    public void forEachDriverHolder(DriverHolderCallback driverHolderCallback) {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (session != null) {
                    driverHolderCallback.runForDriverHolder(session);
                }
            }
        }
    }

    /**
     * getELEngine builds an engine for any session lacking one, so the null check only filters
     * what getELEngine itself returns.
     */
    public void forEachELEngine(ELEngineCallback ELEngineCallback) {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (session != null && session.getELEngine() != null) {
                    ELEngineCallback.runForDriverELEngine(session.getELEngine());
                }
            }
        }
    }

    @Override
    public Long getStartKey() {
        Driver drivingDriver = getDrivingDriver();
        if (drivingDriver != null) return drivingDriver.getId();
        return null;
    }

    @Override
    public Terminal findTerminal(Long id) {
        return getDriver(id);
    }

    /**
     * The list is loaded from preferences only while it is empty. Each stored id goes through
     * loadSession, and ids with no stored session id are skipped. The live list is returned, so
     * callers iterate it under the same lock.
     */
    public ArrayList<DriverSession> getSessions() {
        synchronized (sessions) {
            if (ClientUtils.isEmpty(sessions)) {
                ArrayList<Long> savedDriverIds = AppPreferences.getInstance().getDriversList();
                if (ClientUtils.isEmpty(savedDriverIds)) return sessions;
                for (Long id : savedDriverIds) {
                    if (id != null) {
                        DriverSession session = new DriverSession().loadSession(id);
                        if (session != null) {
                            sessions.add(session);
                        }
                    }
                }
            }
        }
        return sessions;
    }

    /**
     * When a session already holds this driver id, that session's driver is replaced and the
     * method returns. The UI state reset and the driver or co-driver change event run only when no
     * session holds the id.
     */
    public void setDriver(Driver d) {
        if (d == null) {
            Log.v(LOG_TAG, "Driver setDriver: null");
            return;
        } else {
            Log.v(LOG_TAG, "Driver setDriver: " + d.getLogin());
        }
        // These steps run before the session lookup, so the driver is stored and reported even
        // when no session holds it.
        Driver.insertOrUpdateDriver(d);
        sendDriverInfo(d, false);
        synchronized (sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe(d.getId(), session.getDriverId())) {
                    session.setDriver(d);
                    return;
                }
            }
        }
        TimeFormatter.UiStateManager.reset();
        boolean changeDriver = isDrivingDriverId(d.getId());
        if (changeDriver) {
            EventBus.post("DRIVER_CHANGE");
        } else {
            EventBus.post("CODRIVER_CHANGE");
        }
    }

    /**
     * Passes the full name, the server-side id and the stored company key to the error reporter as
     * user info.
     */
    public void sendDriverInfo(Driver driver, boolean isErrorMessage) {
        String driverInfo = driver.getFullName();
        String driverId = String.valueOf(driver.getServerSideId());
        String companyId = AppPreferences.getInstance().getCompanyKey();
        ErrorReporter.setUserInfo(driverInfo, driverId, companyId, isErrorMessage);
    }

    /**
     * With a pending current session, it is started with the driver and session id, appended and
     * saved, and then cleared. In that branch the logged-in driver always becomes the presented
     * one. With no pending session, only an existing session's session id is replaced, if such a
     * session exists.
     */
    public void loginDriver(Driver driver, String sessionId) {
        synchronized (sessions) {
            DriverSession loginHolder = getCurrentSession();
            if (loginHolder != null) {
                loginHolder.startSession(driver.getId(), sessionId);
                addSession(loginHolder);
                setCurrentSession(null);
                // A size of 1 means this is the only session, so its driver also becomes driving;
                // a later login leaves the driving id unchanged.
                if (sessions.size() == 1) {
                    setDrivingDriverId(driver.getId());
                }
                setPresentedDriverId(driver.getId());
            } else {
                DriverSession driverHolder = DriverSessionHolder.INSTANCE.getSessionById(driver.getId());
                if (driverHolder != null) {
                    driverHolder.setSessionId(sessionId);
                }
            }
        }
    }

    /**
     * Registers the offline session of a driver who logged in against the stored credentials, as
     * loginDriver does for a server session.
     */
    public void registerLocalSession(String sessionId, Long driverId) {
        Driver driver = getDriver(driverId);
        if (driver != null) {
            loginDriver(driver, sessionId);
        }
    }

    /**
     * The only caller, loginDriver, holds the list lock, and each addition rewrites the stored
     * driver list.
     */
    private void addSession(DriverSession session) {
        sessions.add(session);
        saveSessions();
    }

    /**
     * An empty list clears the stored ids instead of saving an empty list.
     */
    private void saveSessions() {
        if (ClientUtils.isEmpty(sessions)) {
            AppPreferences.getInstance().clearDriversList();
        } else {
            AppPreferences.getInstance().saveDriversList(sessions);
        }
    }

    public LoginController getLoginController(Long id) {
        ArrayList<DriverSession> sessions = getSessions();
        if (id != null && !ClientUtils.isEmpty(sessions)) {
            synchronized (DriverSessionHolder.sessions) {
                for (DriverSession session : sessions) {
                    if (ClientUtils.isEqualSafe(session.getDriverId(), id)) {
                        return session.getLoginController();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the driver id of the first session whose session id equals the given one, compared
     * with isEqualSafe.
     */
    public Long getDriverIdBySessionId(String sessionId) {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe((Object) session.getSessionId(), (Object) sessionId)) {
                    return session.getDriverId();
                }
            }
        }
        return null;
    }

    /**
     * Each stored driver's salt is used to hash the given password with sha256Base64, and the
     * result is compared with the stored password along with the login. Sessions without a driver
     * are skipped, and the first match is returned.
     */
    public DriverSession findSessionByCredentials(String driverName, String password) {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (session == null || session.getDriver() == null) continue;
                if (ClientUtils.isEqualSafe((Object) session.getDriver().getLogin(), (Object) driverName)
                        && ClientUtils.isEqualSafe((Object) session.getDriver().getPassword(),
                        (Object) TripleDesCipher.sha256Base64(password, session.getDriver().getSalt())))
                    return session;
            }
        }
        return null;
    }

    public LoginController getCurrentLoginController() {
        DriverSession currentSession = getCurrentSession();
        if (currentSession == null) {
            return null;
        }
        return currentSession.getLoginController();
    }

    public boolean hasNoSessions() {
        ArrayList<DriverSession> sessions = DriverSessionHolder.INSTANCE.getSessions();
        return ClientUtils.isEmpty(sessions);
    }

    /**
     * True for zero or one session.
     */
    public boolean isSingleDriver() {
        ArrayList<DriverSession> sessions = DriverSessionHolder.INSTANCE.getSessions();
        return sessions.size() <= 1;
    }

    /**
     * Both overloads compare the controller's driver id with the driving driver id through
     * isEqualSafe.
     */
    public boolean isDriving(LoginController loginController) {
        return ClientUtils.isEqualSafe(getDrivingDriverId(), loginController.getDriverId());
    }

    public boolean isDriving(ExitController exitController) {
        return ClientUtils.isEqualSafe(getDrivingDriverId(), exitController.getDriverId());
    }

    public ExitController getExitController(Long id) {
        ArrayList<DriverSession> sessions = getSessions();
        if (id == null || ClientUtils.isEmpty(sessions)) return null;
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe(session.getDriverId(), id)) {
                    return session.getExitController();
                }
            }
        }
        return null;
    }

    public StartWorkController getStartWorkController(Long id) {
        ArrayList<DriverSession> sessions = getSessions();
        // The loop calls getSessions again; it returns the same list object, this time read under
        // the lock.
        if (id != null && !sessions.isEmpty()) {
            synchronized (DriverSessionHolder.sessions) {
                for (DriverSession session : getSessions()) {
                    if (ClientUtils.isEqualSafe(session.getDriverId(), id)) {
                        return session.getStartWorkController();
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * An id that isZero rejects gives null. A session's driver is returned only when its own id
     * equals the requested one. If no session matches, the driver is read through
     * Driver.getDriver.
     */
    public Driver getDriver(Long driverId) {
        if (ClientUtils.isZero(driverId)) return null;
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe(session.getDriverId(), driverId)) {
                    Driver sd = session.getDriver();
                    if (sd != null && driverId.equals(sd.getId())) return sd;
                }
            }
        }
        return Driver.getDriver(driverId);
    }

    public Driver getDrivingDriver() {
        return getDriver(getDrivingDriverId());
    }

    /**
     * Returns the first session whose id differs from the driving id. For example, sessions 7 and
     * 9 with driving id 7 give driver 9, while a lone session 7 gives null.
     */
    public Driver getCoDriver() {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (!ClientUtils.isEqualSafe(session.getDriverId(), getDrivingDriverId())) {
                    return session.getDriver();
                }
            }
        }
        return null;
    }

    public void setLogged(Long driverId, boolean logged) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "setLogged: driverHolder = null");
            return;
        }
        driverHolder.setOnline(logged);
    }

    /**
     * This is a linear search by id; a miss is logged as an error and gives null, which the
     * wrappers below turn into null, false or an early return.
     */
    public DriverSession getSessionById(Long driverId) {
        if (driverId == null) return null;
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe(driverId, session.getDriverId())) {
                    return session;
                }
            }
        }
        Log.e(LOG_TAG, "getDriverHolderById: There is no driver with id = " + driverId);
        return null;
    }

    /**
     * An unknown id counts as not logged.
     */
    public boolean isLogged(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "isLogged: driverHolder = null");
            return false;
        }
        return driverHolder.isLogged();
    }

    public boolean isDrivingDriverId(Long id) {
        Long drivingDriverId = getDrivingDriverId();
        return ClientUtils.isEqualSafe(drivingDriverId, id);
    }

    /**
     * Null or zero ids are ignored. Under the list lock the session is closed, its driver and all
     * three engines are cleared, and then it is removed from the list.
     */
    public void clearDriver(Long driverId) {
        if (driverId == null || driverId == 0) {
            Log.v(LOG_TAG, "Driver clearDriver: null");
            return;
        }
        Log.v(LOG_TAG, "Driver clearDriver: " + driverId);
        synchronized (sessions) {
            // This is captured before removeDriver runs, because removeDriver moves the driving id
            // to the first remaining session.
            boolean changeDriver = isDrivingDriverId(driverId);
            DriverSession driverHolder = getSessionById(driverId);
            if (driverHolder == null) {
                Log.e(LOG_TAG, "clearDriver: driver already cleared driverHolder = null");
                return;
            }
            driverHolder.close();
            driverHolder.resetDriver();
            driverHolder.setELEngine(null);
            driverHolder.setDMEngine(null);
            driverHolder.setCertEngine(null);
            removeDriver(driverId);
            if (FieldWarriorApplication.isGarminModel780()) {
                EventBus.post("CLEAR_DASHCAM_SETTINGS");
            }
            if (changeDriver) {
                EventBus.post("DRIVER_CHANGE");
            } else {
                EventBus.post("CODRIVER_CHANGE");
            }
        }
    }

    /**
     * Returns the driving driver's session id, or null with an error logged when no session has
     * that id.
     */
    @Deprecated
    @Override
    public String getId() {
        Long drivingDriverId = getDrivingDriverId();
        return getSessionId(drivingDriverId);
    }

    public String getSessionId(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "getDriverSessionId: driverHolder = null");
            return null;
        }
        return driverHolder.getSessionId();
    }

    public void setSessionId(String sessionId, Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "setDriverSessionId: driverHolder = null");
            return;
        }
        driverHolder.setSessionId(sessionId);
    }

    /**
     * Closes the session, dropping its session id and controllers, but unlike clearDriver leaves
     * it in the list.
     */
    public void clearSessionId(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "clearSessionId: driverHolder = null");
            return;
        }
        driverHolder.close();
    }

    // Returns the first session driver whose id differs from the presented driver id.
    public Driver getNonPresentedDriver() {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                // getEndKey is called once per loop pass and reads preferences again while its
                // cached value is null.
                if (!ClientUtils.isEqualSafe(session.getDriverId(), getEndKey())) {
                    return session.getDriver();
                }
            }
        }
        return null;
    }

    /**
     * An unknown id counts as offline; otherwise the session record's validity decides.
     */
    public boolean isSessionOnline(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "isSessionOnline: driverHolder = null");
            return false;
        }
        return driverHolder.isOnline();
    }

    /**
     * The engine accessors below delegate to the session's getters, which create a missing engine
     * or replace one built for another driver id.
     */
    public HosLogEngine<ELEventFinal, Driver> getELEngine(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "getELEngine: driverHolder = null");
            return null;
        }
        return driverHolder.getELEngine();
    }

    public HosFlagCalculator<ELEventFinal, Driver> getHosFlagsProvider(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "getHosFlagsProvider: driverHolder = null");
            return null;
        }
        return driverHolder.getHosFlagsProvider();
    }

    public void setELEngine(Long driverId, HosLogEngine<ELEventFinal, Driver> elEngine) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "setElEngine: driverHolder = null");
            return;
        }
        driverHolder.setELEngine(elEngine);
    }

    public CertificationCache getCertEngine(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "getCertEngine: driverHolder = null");
            return null;
        }
        return driverHolder.getCertEngine();
    }

    public void setCertEngine(Long driverId, CertificationCache certEngine) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "setCertEngine: driverHolder = null");
            return;
        }
        driverHolder.setCertEngine(certEngine);
    }

    public DiagnosticEngine getDMEngine(Long driverId) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "getDMEngine: driverHolder = null");
            return null;
        }
        return driverHolder.getDMEngine();
    }

    public void setDMEngine(Long driverId, DiagnosticEngine dmEngine) {
        DriverSession driverHolder = getSessionById(driverId);
        if (driverHolder == null) {
            Log.e(LOG_TAG, "setDMEngine: driverHolder = null");
            return;
        }
        driverHolder.setDMEngine(dmEngine);
    }

    /**
     * The co-driver here is the last session whose id differs from the driving id, as
     * getCoDriverSession picks it.
     */
    public Long getCoDriverId() {
        DriverSession coDriverSession = getCoDriverSession();
        if (coDriverSession == null) return null;
        return coDriverSession.getDriverId();
    }

    /**
     * The whole list is scanned, so if several sessions share the driving id the last one wins.
     */
    public DriverSession getDrivingSession() {
        DriverSession res = null;
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (ClientUtils.isEqualSafe(session.getDriverId(), getDrivingDriverId())) {
                    res = session;
                }
            }
        }
        return res;
    }

    /**
     * Unlike getCoDriver, which returns the first non-driving driver, this returns the last
     * non-driving session. With sessions 7, 9 and 11 and driving id 7, this gives 11 while
     * getCoDriver gives 9.
     */
    public DriverSession getCoDriverSession() {
        DriverSession res = null;
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession session : sessions) {
                if (!ClientUtils.isEqualSafe(session.getDriverId(), getDrivingDriverId())) {
                    res = session;
                }
            }
        }
        return res;
    }

    public String getCoDriverSessionId() {
        DriverSession coDriverSession = getCoDriverSession();
        if (coDriverSession == null) return null;
        return coDriverSession.getSessionId();
    }

    /**
     * The id is written through to preferences, so getEndKey can reload it when the static field
     * is null.
     */
    public void setPresentedDriverId(Long presentedDriverIdNew) {
        presentedDriverId = presentedDriverIdNew;
        AppPreferences.getInstance().setLongPref("SHARED_PREF_PRESENTED_DRIVER_ID", presentedDriverId);
    }

    @Override
    public Long getEndKey() {
        if (presentedDriverId == null) {
            presentedDriverId = AppPreferences.getInstance().getLongPref("SHARED_PREF_PRESENTED_DRIVER_ID");
        }
        return presentedDriverId;
    }

    public void setDrivingDriverId(Long drivingDriverIdNew) {
        drivingDriverId = drivingDriverIdNew;
        AppPreferences.getInstance().setLongPref("SHARED_PREF_DRIVING_DRIVER_ID", drivingDriverId);
    }

    /**
     * Preferences are consulted only while the cached field is null.
     */
    public Long getDrivingDriverId() {
        if (drivingDriverId == null) {
            drivingDriverId = AppPreferences.getInstance().getLongPref("SHARED_PREF_DRIVING_DRIVER_ID");
        }
        return drivingDriverId;
    }

    /**
     * Iterates by index over a copy of the list, since clearDriver removes entries from the
     * list itself. The final clear() empties the list.
     */
    public void clearAllSessions() {
        synchronized (sessions) {
            ArrayList<DriverSession> driverSessions = new ArrayList<>(getSessions());
            for (int i = 0; i < driverSessions.size(); i++) {
                DriverSession driverSession = driverSessions.get(i);
                if (driverSession != null && driverSession.getDriverId() != null) {
                    DriverSessionHolder.INSTANCE.clearDriver(driverSession.getDriverId());
                }
            }
            // After the per-driver clears, calibration is reset, the pending login session is
            // dropped, and the list and the stored ids are emptied.
            EngineDataCache.getInstance().setCalibrated(false);
            currentSession = null;
            sessions.clear();
            AppPreferences.getInstance().clearDriversList();
        }
    }

    /**
     * The size is read without the lock and without the lazy load that getSessions does, so it can
     * be 0 before the first getSessions call.
     */
    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * When the id is unknown, remove(null) removes nothing unless the list holds a null entry. If
     * the list is then empty, both ids become null and START_LOGIN_ACTIVITY is posted. Otherwise
     * the first remaining session becomes both driving and presented.
     */
    public void removeDriver(Long driverId) {
        synchronized (sessions) {
            DriverSession driverHolder = getSessionById(driverId);
            if (driverHolder == null) {
                Log.e(LOG_TAG, "removeDriverFromList: driver with id " + driverId + " not on the list");
            }
            sessions.remove(driverHolder);
            saveSessions();
            if (sessions.isEmpty()) {
                setDrivingDriverId(null);
                setPresentedDriverId(null);
                EventBus.post("START_LOGIN_ACTIVITY");
                return;
            }
            DriverSession newDriving = sessions.get(0);
            if (newDriving == null) {
                setPresentedDriverId(null);
                setDrivingDriverId(null);
                return;
            }

            // The theme change is posted only when the removed driver was the presented one,
            // before the presented id moves to the new first session.
            Long presentedDriverId = getEndKey();
            if (ClientUtils.isEqualSafe(presentedDriverId, driverId)) {
                EventBus.post("CHANGE_THEME_OF_APP");
            }
            setDrivingDriverId(newDriving.getDriverId());
            setPresentedDriverId(newDriving.getDriverId());
        }
    }

    /**
     * Every session must report logged, so an empty list gives true.
     */
    public boolean isAllLogged() {
        ArrayList<DriverSession> sessions = getSessions();
        synchronized (DriverSessionHolder.sessions) {
            for (DriverSession d : sessions) {
                if (!d.isLogged()) return false;
            }
        }
        return true;
    }

    public interface DriverCallback {
        void runForDriver(Driver driver);
    }

    public interface DriverHolderCallback {
        void runForDriverHolder(DriverSession driverHolder);
    }

    public interface ELEngineCallback {
        void runForDriverELEngine(HosLogEngine elEngine);
    }
}
