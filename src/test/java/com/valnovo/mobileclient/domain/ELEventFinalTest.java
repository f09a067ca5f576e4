package com.valnovo.mobileclient.domain;

import static org.junit.Assert.assertEquals;

import com.orm.SugarContext;
import com.valnovo.mobileclient.logs.EventLogQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8's edit: the log the driver edits was read before the server's answer gave it its id. */
@RunWith(RobolectricTestRunner.class)
public class ELEventFinalTest {

    @Test
    public void editKeepsTheServerIdThatCameAfterTheLogWasRead() {
        SugarContext.init(RuntimeEnvironment.getApplication());
        ELEventFinal added = new ELEventFinal();
        added.setAnnotation("Sleeper berth rest");
        long id = added.save();
        ELEventFinal shown = ELEventFinal.findByLocalId(id);
        EventLogQuery.updateServerIdAndTransactionId(id, 100013L, 7L);

        ELEventFinal edited = shown.copy();
        edited.setAnnotation("Sleeper berth, long rest");
        ELEventFinal.updateEventInDb(shown, edited);

        assertEquals(100013L, ELEventFinal.findByLocalId(id).getServerId());
        assertEquals(100013L, edited.getServerId());
    }

    /** J7: the HOS engine matches a log's vehicle with the midnight snapshot's truck by the car's server id. */
    @Test
    public void vehicleServerIdIsTheCars() {
        ELEventFinal driving = new ELEventFinal();
        driving.setServerId(100013L);
        driving.setCar(new Car(101, "Truck 101", "VIN101", "ESN101", false, 1L, true, "Volvo"));
        assertEquals(Long.valueOf(101L), driving.getVehicleServerId());
    }
}
