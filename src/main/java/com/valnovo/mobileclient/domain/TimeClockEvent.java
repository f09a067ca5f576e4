/*
 * Records one clock-in or clock-out by a driver as a Sugar ORM row with a millisecond timestamp, a
 * position and an address. createNew stamps the current time and fills the position and address
 * from the latest GPS fix, while the two parse methods read the in or the out half of one server
 * row and do no location lookup. Static queries fetch a driver's events, the latest one, or those
 * before an instant for deletion in bulk. A timestamp of 0 marks a blank event; valid() reports
 * it, and getLastClockEventForDriver returns one when its query fails.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.brisazo.fieldwarrior.R;
import com.brisazo.geo.GeoPoint;
import com.brisazo.geo.NearestPlaceFinder;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimeClockEvent extends SugarRecord implements Serializable, Comparable<TimeClockEvent>
{

    /**
     * Milliseconds, unlike Shipment's seconds; the queries compare it without conversion.
     */
    long timestamp;
    boolean clockIn;
    long driverId;
    double latitude;
    double longitude;
    String address;

    /**
     * A null driver leaves driverId at 0; the location is filled in last, from the current GPS
     * fix.
     */
    private TimeClockEvent(long timeInMillis, boolean clockInValue, Long driverId)
    {
        this.timestamp = timeInMillis;
        this.clockIn = clockInValue;
        if (driverId != null)
        {
            this.driverId = driverId;
        }
        applyCurrentLocation();
    }

    public TimeClockEvent()
    {
        super();
    }

    /**
     * With a fix, stores its coordinates and an address built as "name, code" of the nearest known
     * place; without one, the coordinates stay 0 and the address is the localized not-available
     * string.
     */
    private void applyCurrentLocation()
    {

        if (GpsLocationService.getCurrentLocation() != null)
        {
            latitude = GpsLocationService.getCurrentLocation().getLatitude();
            longitude = GpsLocationService.getCurrentLocation().getLongitude();
            GeoPoint nearestPlace = NearestPlaceFinder.findNearest(latitude, longitude);
            address = nearestPlace.getName() + ", " + nearestPlace.getCode();
        }
        else
        {
            address = FieldWarriorApplication.getAppContext().getString(R.string.not_available);
        }
    }

    @Override
    public int compareTo(TimeClockEvent another)
    {
        // Ascending by timestamp, so sorting puts the oldest event first, the opposite of
        // Shipment's order.
        return timestamp < another.timestamp ? -1 : timestamp == another.timestamp ? 0 : 1;
    }

    public static List<TimeClockEvent> getAllForDriver(Long driver_id)
    {
        // A null driver gives an empty list without a query.
        if (driver_id == null) return new ArrayList<>();
        try
        {
            return Select.from(TimeClockEvent.class).where(Condition.prop("driver_id").eq(driver_id)).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Strictly before: an event at exactly the timestamp is kept.
     */
    private static List<TimeClockEvent> getAllForDriverBeforeTimestamp(long driver_id, long timestamp)
    {
        try
        {
            return Select.from(TimeClockEvent.class).where(Condition.prop("driver_id").eq(driver_id), Condition.prop("timestamp").lt(timestamp)).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Sorts the driver's events newest first and takes the first; a SQLException yields a blank
     * event whose valid() is false.
     */
    public static TimeClockEvent getLastClockEventForDriver(long driver_id)
    {
        try
        {
            return (TimeClockEvent) Select.from(TimeClockEvent.class).where(Condition.prop("driver_id").eq(driver_id)).orderBy("timestamp DESC").first();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new TimeClockEvent();
    }

    /**
     * Reads the clock-in half of a server row: index 0 time, 2 and 3 latitude and longitude, 6
     * address. It uses the no-arg constructor, so there is no GPS lookup and nothing is saved.
     */
    public static TimeClockEvent parseTimeClockInEvent (Driver driver, List<String> timeClockEvent)
    {
        TimeClockEvent tCEvent = new TimeClockEvent();
        tCEvent.setClockIn(true);
        tCEvent.setTimestamp(ListValues.getDurationMillis(timeClockEvent, 0));
        tCEvent.setLatitude(ListValues.getDouble(timeClockEvent, 2));
        tCEvent.setLongitude(ListValues.getDouble(timeClockEvent, 3));
        tCEvent.setAddress(ListValues.getString(timeClockEvent, 6));
        tCEvent.setDriverId(driver.getId());
        return tCEvent;
    }
    /**
     * Same row layout as parseTimeClockInEvent, using the clock-out columns 1, 4, 5 and 7.
     */
    public static TimeClockEvent parseTimeClockOutEvent (Driver driver, List<String> timeClockEvent)
    {
        TimeClockEvent tCEvent = new TimeClockEvent();
        tCEvent.setClockIn(false);
        tCEvent.setTimestamp(ListValues.getDurationMillis(timeClockEvent, 1));
        tCEvent.setLatitude(ListValues.getDouble(timeClockEvent, 4));
        tCEvent.setLongitude(ListValues.getDouble(timeClockEvent, 5));
        tCEvent.setAddress(ListValues.getString(timeClockEvent, 7));
        tCEvent.setDriverId(driver.getId());
        return tCEvent;
    }

    /**
     * Deletes, in one transaction, only the driver's events strictly older than the timestamp.
     */
    public static void deleteAllTimeClockEventsForDriverId(Long driver_id, long timestamp)
    {
        deleteInTx(getAllForDriverBeforeTimestamp(driver_id, timestamp));
    }

    public static TimeClockEvent createNew(boolean clockIn, Long driverId)
    {
        return new TimeClockEvent(System.currentTimeMillis(), clockIn, driverId);
    }

    /**
     * A timestamp of 0 marks an event that was never filled in, such as the fallback from
     * getLastClockEventForDriver.
     */
    public boolean valid()
    {
        return timestamp != 0;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public boolean isClockIn()
    {
        return clockIn;
    }

    public long getDriverId()
    {
        return driverId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getAddress()
    {
        return address;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setClockIn(boolean clockIn)
    {
        this.clockIn = clockIn;
    }

    public void setDriverId(long driverId)
    {
        this.driverId = driverId;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
