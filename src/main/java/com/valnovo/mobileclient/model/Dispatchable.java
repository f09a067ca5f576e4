/*
 * Base ORM record that tracks which drivers and vehicles a record belongs to, storing each set as
 * a string of bracketed ids such as "[12][34]". New instances are stamped with the session's
 * legacy and held drivers. getWithDriverAccess builds LIKE conditions against those strings for
 * queries. rewriteDriverId moves the deprecated single-id columns into the lists.
 */
package com.valnovo.mobileclient.model;

import android.database.SQLException;
import android.util.Log;
import android.util.LongSparseArray;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.google.android.gms.common.util.ArrayUtils;
import com.orm.query.Condition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Dispatchable extends com.orm.SugarRecord {
    private static final String TAG = Dispatchable.class.getName();

    @Deprecated
    private long driverId;
    @Deprecated
    private long vehicleId;

    /**
     * Concatenated bracketed ids; the brackets let a LIKE pattern "%[12]%" match id 12 without
     * matching 112 or 123.
     */
    private String driverIdList;
    private String vehicleIdList;

    public abstract int getUniqueId();

    public Dispatchable() {
        // Every new instance starts with the session's current drivers and vehicle already in its
        // lists.
        fillWithCurrentDrivers();
    }

    public void fillWithCurrentDrivers() {
        Driver driver = DriverSession2.getLegacyDriver();
        Driver heldDriver = DriverSession2.getHeldDriver();
        if (driver != null) {
            addDriverId(driver.getId());
            if (driver.haveCar()) {
                addVehicleId(driver.getCarId());
            }
        }
        if (heldDriver != null) {
            addDriverId(heldDriver.getId());
        }
    }

    /**
     * Matches records assigned to the driver, to the driver's vehicle, or both,
     * depending on the driver's dispatch mode.
     */
    protected static Condition[] getWithDriverAccess(Long driverId, Condition... otherConditions) {
        List<Condition> accessConditions = new LinkedList<>();

        Driver driver = DriverSession2.getDriverByLegacyId(driverId);
        if (driver == null) {
            Log.e(TAG, "can't find driver with driverId " + driverId);

            // Without a driver record the dispatch mode is unknown, so only the driver list is
            // matched.
            accessConditions.add(Condition.prop("driver_id_list").like("%[" + driverId + "]%"));
        } else {
            // Mode 0 adds both driver and vehicle conditions, 1 adds only the driver, and 2 only
            // the vehicle; any other value adds none, leaving just the caller's conditions.
            switch(driver.dispatchVehicleBased) {
                case 0:
                    accessConditions.add(Condition.prop("driver_id_list").like("%[" + driverId + "]%"));
                    accessConditions.add(Condition.prop("vehicle_id_list").like("%[" + driver.getCarId() + "]%"));
                    break;

                case 1:
                    accessConditions.add(Condition.prop("driver_id_list").like("%[" + driverId + "]%"));
                    break;

                case 2:
                    accessConditions.add(Condition.prop("vehicle_id_list").like("%[" + driver.getCarId() + "]%"));
                    break;
            }
        }

        // Access conditions come first, followed by the caller's conditions in their given order.
        accessConditions.addAll(ArrayUtils.toArrayList(otherConditions));
        return accessConditions.toArray(new Condition[0]);
    }

    protected void addDriverId(long driverId) {
        String did = "[" + driverId + "]";
        if (ClientUtils.isBlank(driverIdList)) {
            driverIdList = did;
        } else {
            // Checking the bracketed token keeps ids unique: adding 34 to "[345]" still appends,
            // giving "[345][34]".
            if (!driverIdList.contains(did)) {
                driverIdList = driverIdList + did;
            }
        }
    }

    protected void addVehicleId(long vehicleId) {
        String vid = "[" + vehicleId + "]";
        if (ClientUtils.isBlank(vehicleIdList)) {
            vehicleIdList = vid;
        } else {
            if (!vehicleIdList.contains(vid)) {
                vehicleIdList = vehicleIdList + vid;
            }
        }
    }

    private static <T extends Dispatchable> List<T> getWithDriverId(Class<T> clazz) {
        try {
            return com.orm.query.Select.from(clazz)
                    .where(Condition.prop("driver_id").gt(0))
                    .list();
        } catch (SQLException e) {
            // On a query failure an empty list is returned, so rewriteDriverId then changes
            // nothing.
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static <T extends Dispatchable> void rewriteDriverId(Class<T> clazz) {
        LongSparseArray<T> map = new LongSparseArray<>();
        // Rows sharing a getUniqueId are merged. The first one seen absorbs its own legacy ids,
        // has them zeroed and is kept in the map. Each later duplicate hands its ids to that kept
        // row, which is saved again, and is then deleted.
        for (T t : getWithDriverId(clazz)) {
            T existingOrder = map.get(t.getUniqueId());
            if (existingOrder != null) {
                existingOrder.addDriverId(((Dispatchable) t).driverId);
                existingOrder.addVehicleId(((Dispatchable) t).vehicleId);

                existingOrder.save();
                t.delete();
            } else {
                t.addDriverId(((Dispatchable) t).driverId);
                t.addVehicleId(((Dispatchable) t).vehicleId);
                ((Dispatchable) t).driverId = 0;
                ((Dispatchable) t).vehicleId = 0;
                // Zeroing before the save takes the row out of the driver_id > 0 set, so a later
                // run skips it.
                t.save();
                map.put(t.getUniqueId(), t);
            }
        }
    }
}
