/*
 * Builds login and logout events and uploads them. createLoginEvent fills a new ELEventFinal in a
 * fixed order: type and origin, standard fields, sequence id, current location, engine snapshot,
 * personal-use and outside-mode flags, record status and indicator status. The checksum comes
 * last, followed by a missing-field check. createLoginEventAndSend runs that on a background
 * thread for ELD-compliant drivers only, then saves the event and dispatches it, marking login
 * type 2 with a logout operation context.
 */
package com.valnovo.mobileclient.logs;

import android.location.Location;

import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;

public class AbstractEventLogin extends AbstractEventIntermediate {
    protected int loginType;

    public static ELEventFinal createLoginEvent( int loginType, final Driver dm ) {

        ELEventFinal event = new ELEventFinal();
        event.loginType = loginType;
        event.setEventType( 5 );
        event.setOrigin( 2 );

        event.fillStandardFields( dm );
        event.fillSequenceId();

        // The current fix goes through setLocation, so the ELD rules decide between real
        // coordinates and the sentinel values.
        Location location = GpsLocationService.getCurrentLocation();
        event.setLocation( location );

        event.applyEngineSnapshot();

        event.fillCreatedUnderCMVPersonalUse( dm );
        event.fillCreatedUnderOutsideMode( dm );

        event.setRecordStatus( 1 );

        event.fillDMIndicatorStatus();

        // Computed after every setter so it covers all filled fields; a field changed after this
        // line would leave the checksum stale.
        event.calculateCheckSum();

        DiagnosticService.checkMissingFields( event );

        return event;
    }

    protected void fillCreatedUnderCMVPersonalUse( Driver driver ){
        // When no engine exists for the driver, the flag keeps its current value.
        HosLogEngine< ELEventFinal, Driver > engine = DriverSession2.getEngineEvents(driver);
        if( engine != null ){

            this.createdUnderCMVPersonalUse = engine.isPersonalUseLast();
        }
    }

    public void fillCreatedUnderOutsideMode( Driver driver ){
        // An event in outside-vehicle mode is flagged directly; a duty event keeps its current
        // flag; any other event copies the engine's last outside-mode state.
        if( isOutsideVehicleMode() ){

            this.createdUnderOutsideMode = true;
        } else if( !isDutyEvent() ){

            final HosLogEngine< ELEventFinal, Driver > engine = DriverSession2.getEngineEvents( driver );
            if( engine != null ) {

                this.createdUnderOutsideMode = engine.isOutsideVehicleModeLast();
            }
        }
    }

    public static void createLoginEventAndSend( final int loginType, final Driver dm ){

        // A null or non-ELD-compliant driver gets no login event at all.
        if( dm != null && dm.isELDCompliance() ){

            // The work runs on a new thread, so this method returns before the event is created,
            // saved or sent.
            new Thread( () -> {

                final ELEventFinal event = createLoginEvent(loginType, dm );

                event.save();

                SocketRequest req = EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(dm), event);
                // Login type 2 gets the logout operation context on the request; every other type
                // is sent without one.
                if (loginType == 2) {
                    req.setOperationContext("LOGOUT_CONTEXT");
                }

                RequestDispatcher.forNoDriver( req ).dispatch();
            }).start();
        }
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
