/*
 * Stores one mileage figure for a given day and driver as a Sugar ORM row, with plain getters and
 * setters and no query or validation logic.
 */
package com.valnovo.mobileclient.domain;

import com.orm.SugarRecord;

import java.io.Serializable;

public class MilesEntry extends SugarRecord implements Serializable {
    private static final long serialVersionUID = 12092007001L;

    private int day;
    private double mileage;
    private long driverId;

    /**
     * Sugar ORM needs this no-argument constructor to build instances when loading rows.
     */
    public MilesEntry() {

    }

    public MilesEntry(int day, double mileage, long driverId) {
        this.day = day;
        this.mileage = mileage;
        this.driverId = driverId;
    }

    public int getDay() {
        return day;
    }

    public double getMileage() {
        return mileage;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }
}
