/*
 * Plugs the cable into a logged-in app and follows the exchange in its order. The test waits on
 * the cable's printed events and the server request, then polls the engine cache until frames
 * arrive and checks the values parsed from them. The shadow named in @Config routes the app's
 * opening of the accessory to the cable process.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.values.Speed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J28: the FTS-Link cable plugged in while the driver is logged in: the app opens the accessory,
 * the cable answers its port discover, the app reads the cable's version and reports it to the
 * fleet server, opens the serial port, and the engine unit's frames reach the engine cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbCableHost.class)
public class UsbCableTest {

    @Test
    public void cableFeedsEngineData() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        UsbCableHost.plugIn(menu.getApplication());

        // The version is awaited before the server request, since the app can only report a
        // version it has read from the cable.
        UsbCableHost.awaitCable("version Ver 2.0.760");
        AppStartTest.awaitRequest("gps.android_insertcableversion", "Ver 2.0.760");
        UsbCableHost.awaitCable("port open");
        // Allows up to 100 runs of 100 ms, about ten seconds, for the first frame, which the cable
        // sends once a second while the port is open.
        for (int i = 0; i < 100 && EngineDataCache.getInstance().getEsn2() == null; i++) {
            AppStartTest.runFor(100);
        }
        EngineDataCache engine = EngineDataCache.getInstance();
        assertEquals("4630000101", engine.getEsn2());
        assertEquals("1FUJGLDR3CLBP8834", engine.getCachedVin());
        // 1609344 m is 1000 mi; the truck moves at 2235 cm/s (50 mph)
        assertTrue(engine.getVehicleMiles() + " mi", engine.getVehicleMiles() >= 1000.0 && engine.getVehicleMiles() < 1001.0);
        assertEquals(50.0, engine.getSpeed().convert(Speed.Unit.MILES_PER_HOUR), 0.1);
        assertEquals(2, EngineIoSelector.getInstance().getCurrentIoType());
    }
}
