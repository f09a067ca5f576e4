/*
 * Puts the tracker in range before login so the app's scan can find it, then polls until the ESN
 * reaches EngineDataCache and checks that the frame's values arrived there.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;

import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J29: a driver whose access enables Bluetooth logs in with the phone's Bluetooth on and the
 * truck's tracker in range: the vehicle choice scans and lists the tracker as Truck 101, whose ESN
 * it advertises; choosing it connects the app's GATT client, and the tracker's frames reach the
 * engine cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTrackerTest {

    @Test
    public void trackerFeedsEngineData() throws Exception {
        BleTracker.switchOn(RuntimeEnvironment.getApplication());
        AppStartTest.startAndLogIn("tnguyen", "trucker3");

        // Up to 100 rounds of 100 ms; the ESN appears once a frame has been read.
        for (int i = 0; i < 100 && EngineDataCache.getInstance().getEsn2() == null; i++) {
            AppStartTest.runFor(100);
        }
        EngineDataCache engine = EngineDataCache.getInstance();
        assertEquals(BleTracker.ESN, engine.getEsn2());
        assertEquals(BleTracker.VIN, engine.getCachedVin());
        // The frame's odometer of 1609.344 km, read back as 1000 miles within 0.01.
        assertEquals(1000.0, engine.getVehicleMiles(), 0.01);
        assertEquals(5, EngineIoSelector.getInstance().getCurrentIoType());
    }
}
