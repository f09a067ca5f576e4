/*
 * Takes the app offline by closing the relay and clearing the network info, makes a duty change,
 * and watches the Room request queue. The change must stay queued and be flagged as dispatched
 * offline. A resync notification row is then added, the server reopened and a connectivity
 * broadcast sent. The test then waits until the change has reached the server twice and both the
 * change and event queues are empty. queued reads the queue afresh on every call, so each loop
 * sees the current state.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * J36: a duty change made while the fleet server is unreachable stays in the store-and-forward
 * queue, also once the app has gone over to its local cache, and is sent when the server is back;
 * the server's resync request (code 3) sends the driver's events again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreForwardTest {

    /** The queued calls of the function (Room, read off the main thread as the app reads it). */
    static List<QueuedRequest> queued(String function) throws Exception {
        // Loads the whole queue on a pool thread, waits with get, and keeps only the entries of
        // the function. It gives an empty list when none match.
        return CompletableFuture.supplyAsync(QueuedRequest.Companion::refresh).get().stream()
                .filter(q -> q.getFunctionName().equals(function)).collect(Collectors.toList());
    }

    @Test
    public void dutyChangeKeptWhileServerUnreachableThenSentAndResynced() throws Exception {
        Activity menu = startAndLogIn();
        // GPS fixes near Newark, NJ, 5 s apart as the app asks them, for the change's place (the first only seeds the next)
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.7357);
            fix.setLongitude(-74.1724);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // Elapsed realtime is set along with wall time, both read from the clocks at the
            // moment of each fix.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            runFor(5000);
        }

        // the truck leaves coverage: no network, and the server cannot be reached; the driver goes On Duty
        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved before it is removed so the same object can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        FleetServerRelay.close();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(network.getType(), null);
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        View tab = findView(menu.getWindow().getDecorView(), menu.getString(R.string.on_duty));
        // Climbs from the On Duty label to the enclosing view whose simple class name is TabView;
        // clicking that selects the tab.
        while (!tab.getClass().getSimpleName().equals("TabView")) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        runFor(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the change is queued; after the failed attempts the app goes over to its local cache,
        // which delivers it offline and keeps it for later
        String change = "GPS.android_inserteldhosstatus";
        // Up to 300 × 1000 ms = 300 s, until one entry exists and it is flagged as dispatched
        // offline.
        for (int i = 0; i < 300 && (queued(change).isEmpty() || !queued(change).get(0).isDispatchedOffline()); i++) {
            runFor(1000);
        }
        assertEquals(1, queued(change).size());
        assertTrue("the change was not delivered offline", queued(change).get(0).isDispatchedOffline());

        // back in coverage (the system announces the network), and the server asks for a resync (code 3)
        addServerRow("notifications jsmith '3','3'");
        // The resync row is added before the relay opens, so it is present when the app first
        // reaches the server again.
        FleetServerRelay.open();
        // Network info is restored before the broadcast, so the app finds a connected network when
        // it handles CONNECTIVITY_ACTION.
        shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        menu.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // the resync sends the driver's events again, the change among them; the stored change goes
        // once its deferral is over; no log upload is left in the queue
        String event = "GPS.android_inserteldevent";
        // Up to 400 s, until the change has been received twice and both queues are empty.
        for (int i = 0; i < 400 && (received(change).size() < 2 || !queued(change).isEmpty() || !queued(event).isEmpty()); i++) {
            runFor(1000);
        }
        assertEquals(1, received("GPS.android_clearrequest").size());
        // Exactly two sends of the change; a third would fail here.
        assertEquals(2, received(change).size());
        assertTrue(queued(change).isEmpty());
        assertTrue(queued(event).isEmpty());
    }
}
