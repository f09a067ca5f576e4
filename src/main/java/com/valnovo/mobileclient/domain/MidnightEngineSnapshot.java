/*
 * Records a vehicle's state at the company's midnight for one driver, as a Sugar ORM row that also
 * serves as a VehicleStatus. A snapshot is built either from the driver's current duty type and
 * live engine data or by parsing a five-item server list, and getAllMidnightSnapshots loads every
 * stored row for a driver. The VehicleStatus getters return the truck id, the midnight timestamp
 * and the engine hours.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.api.VehicleStatus;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.exceptions.EngineDataOutdatedException;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineDataSnapshot;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class MidnightEngineSnapshot extends SugarRecord implements VehicleStatus {

    private long truckid;
    private DutyType status;
    private long theday;
    private double odometer;
    private double enginetotalhours;
    private long driverId;

    public MidnightEngineSnapshot(Driver driver) {
        // Fetches engine data before reading the driver, and the driver must be non-null because
        // its fields are read without a check.
        EngineDataSnapshot engineDataSnapshot = getEngineSnapshot();
        truckid = driver.getCarId();
        status = driver.getCurrentDutyType();
        // theday holds the company midnight computed for this driver from the current time, in
        // epoch milliseconds.
        this.theday = DateUtils.getCompanyMidnight(driver, System.currentTimeMillis()).getTimeInMillis();
        odometer = engineDataSnapshot.getLatitude();
        enginetotalhours = engineDataSnapshot.getLongitude();
        driverId = driver.getId();
    }

    public MidnightEngineSnapshot() {
    }


    private EngineDataSnapshot getEngineSnapshot() {
        EngineDataSnapshot engineDataSnapshot;
        try {
            // Blocks until the cache supplies fresh engine data; when EngineDataOutdatedException
            // is thrown, the last cached snapshot is used instead so construction still completes.
            engineDataSnapshot = EngineDataCache.getInstance().waitForSnapshot();
        } catch (EngineDataOutdatedException e) {
            // fall back to the last known snapshot
            Log.w(this.getClass().getName(), "Error acquiring fresh engine data");
            engineDataSnapshot = EngineDataCache.getInstance().getSnapshot();
        }
        return engineDataSnapshot;
    }

    /**
     * Parses a string list
     *
     * @param stringlist - List of 5 elements. [0] -Truck Id [1] - Status  ( D - Drive, S - Sleaper,  OFF- OFF Duty , ON - ON Duty )
     *                   [2]-unix timestamp at 12 AM,  [3] - Odometer  [4] - Total Engine Hours
     */
    public static MidnightEngineSnapshot parse(List<String> stringlist, Driver d) {
        MidnightEngineSnapshot midnight = new MidnightEngineSnapshot();
        midnight.truckid = ListValues.getLong(stringlist, 0);
        // The server status code is mapped through DutyType.fromServerValue; d must be non-null
        // because its id is read below without a check.
        midnight.status = ListValues.getParsed(stringlist, 1, v -> DutyType.fromServerValue(v));
        midnight.theday = ListValues.getDurationMillis(stringlist, 2);
        midnight.odometer = ListValues.getDouble(stringlist, 3);
        midnight.enginetotalhours = ListValues.getDouble(stringlist, 4);

        midnight.driverId = d.getId();
        return midnight;
    }


    public static List<MidnightEngineSnapshot> getAllMidnightSnapshots(long driverId) {
        try {
            // Returns rows in storage order with no sorting by day; a query error yields an empty
            // list.
            return Select.from(MidnightEngineSnapshot.class).where(
                    Condition.prop("driver_id").eq(driverId)
            ).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public long getTruckid() {
        return truckid;
    }

    public DutyType getStatus() {
        return status;
    }

    public long getTheday() {
        return theday;
    }

    @Override
    public double getOdometer() {
        return odometer;
    }

    public double getEnginetotalhours() {
        return enginetotalhours;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setTruckid(long truckid) {
        this.truckid = truckid;
    }

    public void setStatus(DutyType status) {
        this.status = status;
    }

    public void setTheday(long theday) {
        this.theday = theday;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public void setEnginetotalhours(double enginetotalhours) {
        this.enginetotalhours = enginetotalhours;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    @Override
    public long getVehicleServerId() {
        return truckid;
    }

    @Override
    public long getCompanyMidnightTimestamp() {
        return theday;
    }

    @Override
    public double getEngineHours() {
        return enginetotalhours;
    }

}
