/*
 * Runs a router program as a child JVM, points the app at it over loopback, and checks what
 * reaches the engine cache and the location pings. The child's first output line carries its
 * address, from which the port is cut. Its later lines starting with "REQ " are gathered on a
 * daemon thread into received, which the assertions read. Wi-Fi state is faked through Robolectric
 * shadows before the settings are touched. The After method ends the process when the test is
 * over.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.view.StandardInputText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * J30: a driver whose company uses the vehicles' Wi-Fi routers (rwong) is on Truck 101's Wi-Fi; he
 * enters the router's address in the settings and connects. The app finds the truck's router in its
 * scan, asks it for the engine feed (stubs/router) and reads its frames into the engine cache; a
 * garbled frame is left out, and the router's GPS line becomes the location the app pings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouterFeedTest {

    /**
     * The child process, started in the test and destroyed in stopRouter.
     */
    private Process router;
    /**
     * Synchronized because the reader thread appends while the test thread reads the list in its
     * assertion.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopRouter() {
        router.destroy();
    }

    @Test
    public void routerFeedReachesEngineCache() throws Exception {
        // redirectErrorStream merges the child's error output into the same stream, so the first
        // line read is whatever the process prints first.
        router = new ProcessBuilder("java", "stubs/router/Router.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(router.getInputStream()));
        String address = out.readLine();
        String port = address.substring(address.lastIndexOf(':') + 1).trim();
        Thread reader = new Thread(() -> out.lines().filter(line -> line.startsWith("REQ ")).forEach(line -> received.add(line.substring(4))));
        // Daemon, so its blocking read cannot keep the JVM alive after the test.
        reader.setDaemon(true);
        reader.start();

        Activity menu = AppStartTest.startAndLogIn("rwong", "trucker4");

        // the phone is on the Wi-Fi of Truck 101's router (FTS and its ESN), which its scans see
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The same SSID as the scan result below, so the connected network and the scanned router
        // agree.
        shadowOf(connection).setSSID("FTS4630000101");
        shadowOf(connection).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(connection);
        ScanResult truckRouter = new ScanResult();
        truckRouter.SSID = "FTS4630000101";
        shadowOf(wifi).setScanResults(List.of(truckRouter));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Settings: the router's address in the router settings (the row's gear), then the row to connect
        AppStartTest.clickDrawerRow(menu, "Settings");
        View routerRow = AppStartTest.findShown(menu.getWindow().getDecorView(), R.id.cradlepoint);
        assertNotNull("the settings have no router row", routerRow);
        ViewGroup row = routerRow.findViewById(R.id.horizontal_contener);
        // The last child of the row's container is its gear. The row itself, clicked later, is
        // what connects.
        row.getChildAt(row.getChildCount() - 1).performClick();
        AppStartTest.runFor(500);
        DialogFragment settings = (DialogFragment) ((AppCompatActivity) menu).getSupportFragmentManager()
                .findFragmentByTag(DialogType.DIALOG_CRADLEPOINT_SETTINGS.getTag());
        assertNotNull("the router settings did not open", settings);
        ((StandardInputText) settings.getDialog().findViewById(R.id.ip_edit_text)).setText("127.0.0.1");
        ((StandardInputText) settings.getDialog().findViewById(R.id.port_edit_text)).setText(port);
        ((AlertDialog) settings.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStartTest.runFor(500);
        // Clicked only after the settings dialog is confirmed, so the connection uses the address
        // and port just entered.
        row.performClick();

        // the app asks the router for the feed from its address, and the router's two frames arrive
        EngineDataCache engine = EngineDataCache.getInstance();
        // Polls up to 200 × 100 ms = 20 s until vehicle miles read exactly 1010.0. Comparing with
        // Double.valueOf(...).equals avoids unboxing a null reading.
        for (int i = 0; i < 200 && !Double.valueOf(1010.0).equals(engine.getVehicleMiles()); i++) {
            AppStartTest.runFor(100);
        }
        // Only the first received request is compared. Because of min(1, size), an empty list
        // gives an empty sublist rather than an exception, and the whole list goes into the
        // failure message.
        assertEquals("the router received " + received, List.of("FieldWarriorIP:127.0.0.1"), received.subList(0, Math.min(1, received.size())));
        assertEquals(1010.0, engine.getVehicleMiles(), 0.05);
        assertEquals("4630000101", engine.getEsn2());

        // the router's GPS line is the location the app pings (lmu, provider type 3)
        String[] ping = AppStartTest.arguments(AppStartTest.awaitRequest("gps.android_insertgpslog", "40.75", "-74.15"));
        // The provider type is the last argument of the ping.
        assertEquals("3", ping[ping.length - 1]);
    }
}
