/*
 * Checks that routing to a stop through an installed third-party navigation package leads to an
 * ETA report to the fleet server. The package is registered in Robolectric's package manager
 * before the app starts. A GPS fix is then simulated, the stop is opened from the dispatch list
 * and its map button pressed. The arguments of the GPS.ANDROID_INSERTETA request are then checked
 * for seconds, metres and source.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;

/**
 * J34: with the navigation app installed, the driver navigates to the stop Acme Warehouse; the app
 * hands the stop to the navigation app (SygicNavigation, found by NavigationManager), which routes
 * there from the truck's position, and reports the ETA to the fleet server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Test
    public void navigatingToStopSendsEtaOfNavigationAppsRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo navigationApp = new PackageInfo();
        navigationApp.packageName = "com.sygic.truck";
        navigationApp.applicationInfo = new ApplicationInfo();
        navigationApp.applicationInfo.packageName = "com.sygic.truck";
        // Installed before startAndLogIn, so the package is already present from the app's first
        // moment and nothing depends on noticing a later install.
        shadowOf(app.getPackageManager()).installPackage(navigationApp);
        Activity menu = AppStartTest.startAndLogIn();

        // the truck is 12 km north of the warehouse (40.7357, -74.1724)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // At 111 040 metres per degree of latitude, 12 000 / 111 040 ≈ 0.1081°, so the fix lies
        // about 12 km due north at the same longitude.
        here.setLatitude(40.7357 + 12_000 / 111_040d);
        here.setLongitude(-74.1724);
        here.setAccuracy(5f);
        here.setTime(ShadowSystem.currentTimeMillis());
        // The fix is pushed through the LocationManager shadow, and the second of run time after
        // it lets the app take it up before the stop is opened.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppStartTest.runFor(1000);

        // the stop's detail, from the dispatch list, and its map button
        menu.findViewById(R.id.toolbar_dispatch_button).performClick();
        AppStartTest.runFor(2000);
        AppStartTest.confirmInfoDialogs();
        AppStartTest.clickText(menu, "    Acme Warehouse");
        AppStartTest.awaitView(menu, "Job JOB-7001");
        AppStartTest.findShown(menu.getWindow().getDecorView(), R.id.stops_icon_seemap).performClick();

        // the ETA of the navigation app's route (12 km at its 60 km/h: 720 s), source 1 (Sygic)
        String[] eta = AppStartTest.arguments(AppStartTest.awaitRequest("GPS.ANDROID_INSERTETA", "8001"));
        // Index 3 holds the seconds and index 4 the metres, each within a small tolerance for
        // rounding: 720 ± 5 s and 12 000 ± 50 m. Index 5 must be exactly "1".
        assertEquals(720, Integer.parseInt(eta[3]), 5);
        assertEquals(12_000, Integer.parseInt(eta[4]), 50);
        assertEquals("1", eta[5]);
    }
}
