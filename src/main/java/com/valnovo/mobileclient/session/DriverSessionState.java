/*
 * Plain holder for one driver's HOS log engine, diagnostic engine and certification cache, with a
 * getter and setter for each field and no checks. Every field starts null and stays null until it
 * is set, and no access is synchronized.
 */
package com.valnovo.mobileclient.session;

import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;

/**
 * Holds a driver's engine events, certification log and login log in memory.
 */

class DriverSessionState {
    /**
     * The setters replace a value without closing or resetting the one it replaces.
     */
    private HosLogEngine<ELEventFinal, Driver> engineEvents;
    private DiagnosticEngine certificationLog;
    private CertificationCache loginLog;

    public HosLogEngine<ELEventFinal, Driver> getEngineEvents() {
        return engineEvents;
    }

    public DiagnosticEngine getCertificationLog() {
        return certificationLog;
    }

    public CertificationCache getLoginLog() {
        return loginLog;
    }

    public void setEngineEvents(HosLogEngine<ELEventFinal, Driver> engineEvents) {
        this.engineEvents = engineEvents;
    }

    public void setCertificationLog(DiagnosticEngine certificationLog) {
        this.certificationLog = certificationLog;
    }

    public void setLoginLog(CertificationCache loginLog) {
        this.loginLog = loginLog;
    }
}
