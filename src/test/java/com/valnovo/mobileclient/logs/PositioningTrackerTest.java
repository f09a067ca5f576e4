package com.valnovo.mobileclient.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.MileageHolderForCoordinates;
import com.valnovo.mobileclient.values.Speed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** J13's positioning malfunction counts the time without coordinates of the last 24 hours only. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTrackerTest {

    @Test
    public void positioningLeavesTheTotalADayLater() {
        SharedPrefs.instance.initialize(RuntimeEnvironment.getApplication());
        PositioningTracker tracker = new PositioningTracker(new Driver());
        tracker.initialize(new ArrayList<>());
        long start = System.currentTimeMillis();

        // the truck has driven 100 miles since the last coordinates: a minute of positioning
        EngineDataCache.getInstance().updateFromEcu(0, 100, 10, null, new Speed(0, Speed.Unit.MILES_PER_HOUR), null);
        tracker.update(start + 60000);
        // coordinates are recorded at 100 miles
        MileageHolderForCoordinates.INSTANCE.setValue(100d);
        tracker.update(start + 120000);
        assertTrue(tracker.getPositioningDuration() >= 60000);

        tracker.update(start + 120000 + 86400000L);
        assertEquals(0, tracker.getPositioningDuration());
    }
}
