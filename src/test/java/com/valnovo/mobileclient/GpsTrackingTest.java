/*
 * Feeds simulated GPS fixes through Robolectric's ShadowLocationManager after login and checks
 * what reaches the fleet server. It first checks the location pings: their count, their latitudes
 * and the distance each reports. It then simulates a GNSS status with six satellites used in the
 * fix and polls the periodic status requests until one carries that count. The helper fix builds
 * each Location at a fixed longitude with the simulated clock's current times, so the app sees
 * each fix as taken when it is simulated. Pings are read from the requests recorded by
 * AppStartTest, split into arguments by position.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * J35: after the login the GPS reports fixes 600 m apart along the road, one of them too coarse; the
 * app pings the fleet server with the distance driven, and its periodic status carries the GPS
 * status and the satellites used in the fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsTrackingTest {

    /**
     * METERS_PER_DEGREE turns metres north into degrees of latitude: 600 m is 600 / 111040 ≈
     * 0.0054034°, added to LAT.
     */
    private static final double LAT = 40.7357, LON = -74.1724, METERS_PER_DEGREE = 111_040d;

    @Test
    public void fixesArePingedWithDistanceAndStatusCarriesSatellites() throws Exception {
        AppStartTest.startAndLogIn();
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));

        // the truck drives north: a fix every 10 s, 600 m on; the coarse one (80 m) is not used
        double[][] fixes = {{0, 5}, {600, 5}, {900, 80}, {1200, 5}, {1800, 5}};
        // Each row is {metres north of LAT, accuracy in metres}; ten simulated seconds pass after
        // every fix.
        for (double[] fix : fixes) {
            gps.simulateLocation(fix(LAT + fix[0] / METERS_PER_DEGREE, (float) fix[1]));
            AppStartTest.runFor(10_000);
        }
        List<String[]> pings = new ArrayList<>();
        for (String request : AppStartTest.received("gps.android_insertgpslog")) {
            pings.add(AppStartTest.arguments(request));
        }
        // Five fixes give three pings: the first fix and the 80 m one send none.
        assertEquals("pings " + pings.size(), 3, pings.size());
        // the fixes at 600, 1200 and 1800 m, with the distance driven since the first one used; not the coarse one
        double[] at = {600, 1200, 1800}, driven = {0, 600, 1200};
        for (int i = 0; i < 3; i++) {
            // Argument 1 is the latitude and argument 6 the distance driven; 1e-6 degrees is about
            // 0.11 m at 111040 m per degree, and the distance may differ by up to 2 m.
            assertEquals(LAT + at[i] / METERS_PER_DEGREE, Double.parseDouble(pings.get(i)[1]), 1e-6);
            assertEquals(driven[i], Double.parseDouble(pings.get(i)[6]), 2.0);
        }

        // the receiver reports 7 satellites, 6 of them used in the fix; the next periodic status has them
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 7; svid++) {
            // The usedInFix flag is svid <= 6, so satellites 1 to 6 count as used and satellite 7
            // does not.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid <= 6, false, 0f, false, 0f);
        }
        gps.simulateGnssStatus(status.build());
        String[] vehicleStatus = null;
        // Up to 90 rounds of 2 s, so 180 simulated seconds. Each round scans every recorded status
        // and keeps the last one whose argument 3 is "6", stopping once one is found.
        for (int i = 0; i < 90 && vehicleStatus == null; i++) {
            AppStartTest.runFor(2000);
            for (String request : AppStartTest.received("!N")) {
                String[] args = AppStartTest.arguments(request);
                if (args[3].equals("6")) {
                    vehicleStatus = args;
                }
            }
        }
        // The message lists every status received, and the null check turns a missing status into
        // an assertion failure instead of a NullPointerException.
        assertEquals("no status with the satellites in fix: " + AppStartTest.received("!N"), "6", vehicleStatus == null ? null : vehicleStatus[3]);
        // GPS status 3: fixes are coming in
        assertEquals("3", vehicleStatus[5]);
    }

    private static Location fix(double latitude, float accuracy) {
        // Builds a GPS-provider fix at the given latitude and accuracy, always at LON. Both the
        // wall time and the elapsed realtime come from Robolectric's clock, so the fix is dated at
        // the moment it is simulated.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
