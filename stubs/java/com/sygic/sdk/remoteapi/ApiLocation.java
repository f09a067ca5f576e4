// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// the navigation app's location lookups.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.Position;

import java.util.Locale;

public class ApiLocation {

    private ApiLocation() {
    }

    /**
     * The address at a position. The stand-in app has no map data to look addresses up in, so the
     * address it gives is the position itself, "latitude, longitude" in degrees.
     *
     * @param maxTime milliseconds the call may take; the stand-in answers at once
     */
    public static String getLocationAddressInfo(Position position, int maxTime) throws GeneralException {
        Api.boundContext();
        return String.format(Locale.US, "%.5f, %.5f", position.getY() / 100000d, position.getX() / 100000d);
    }
}
