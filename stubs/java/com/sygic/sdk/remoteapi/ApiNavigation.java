// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// navigation to a way point. The stand-in app's route runs straight from the device's current
// position to the destination (great-circle distance) and its time is that distance at a fixed
// average speed.
package com.sygic.sdk.remoteapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.RouteInfo;
import com.sygic.sdk.remoteapi.model.WayPoint;

public class ApiNavigation {

    /** Average speed of the route, km/h. */
    private static final double AVERAGE_SPEED_KMH = 60d;

    /** Mean earth radius, meters. */
    private static final double EARTH_RADIUS_M = 6371008.8d;

    private static volatile WayPoint destination;

    private ApiNavigation() {
    }

    /**
     * Starts navigating to the way point, replacing any route in progress.
     *
     * @param flags         route options; the stand-in's straight route has none
     * @param searchAddress whether the way point's address is searched for instead of its position;
     *                      the stand-in always drives to the position
     * @param maxTime       milliseconds the call may take; the stand-in answers at once
     */
    public static void startNavigation(WayPoint wayPoint, int flags, boolean searchAddress, int maxTime) throws GeneralException {
        Api.boundContext();
        // Only keeps the way point here; the library has the navigation app plan and drive the
        // route.
        destination = wayPoint;
    }

    /**
     * What is left of the route from the device's last known position.
     *
     * @param extended whether the extended info is wanted; the stand-in has only distance and time
     * @param maxTime  milliseconds the call may take; the stand-in answers at once
     */
    public static RouteInfo getRouteInfo(boolean extended, int maxTime) throws GeneralException {
        final Context context = Api.boundContext();
        final WayPoint target = destination;
        if (target == null) {
            throw new GeneralException("No route is being navigated");
        }
        final Location here = lastKnownLocation(context);
        if (here == null) {
            throw new GeneralException("Current position unknown");
        }
        final double meters = greatCircleMeters(here.getLatitude(), here.getLongitude(),
                target.getY() / 100000d, target.getX() / 100000d);
        // At 60 km/h, or 16.67 m/s, 10000 m gives 600 s; the library's figures come from the
        // navigation app's own route instead.
        final double seconds = meters / (AVERAGE_SPEED_KMH / 3.6d);
        return new RouteInfo((int) Math.round(meters), (int) Math.round(seconds));
    }

    /** The newest fix any enabled provider holds, or null. */
    private static Location lastKnownLocation(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (final String provider : manager.getProviders(true)) {
            try {
                final Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (final SecurityException e) {
                // no permission for this provider
            }
        }
        return newest;
    }

    private static double greatCircleMeters(double lat1, double lon1, double lat2, double lon2) {
        final double phi1 = Math.toRadians(lat1);
        final double phi2 = Math.toRadians(lat2);
        final double dPhi = Math.toRadians(lat2 - lat1);
        final double dLambda = Math.toRadians(lon2 - lon1);
        final double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(h)));
    }
}
