/*
 * Models a driver's shipment as a Sugar ORM row whose start, end and add times are stored in
 * seconds, while the builder, the timestamp setters and the getters all work in milliseconds.
 * Shipments come from the Builder, from generate(), which fills one in for the session driver's
 * day, from parseResponse on a server row, or from copies. Static queries fetch a driver's rows by
 * document number, time overlap or end time. serverId and the two waiting flags mark rows the
 * server has not yet stored or accepted, and createCopyForCodriver saves such a row. equals,
 * hashCode and compareTo work on the stored seconds values.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.listener.TimeRange;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Shipment extends SugarRecord implements TimeRange, Serializable, Comparable<Shipment>
{
    private static final long serialVersionUID = 4761411156560703398L;

    private static final String TAG = Shipment.class.getName();

    /**
     * Marks a record with no server-side id yet; new instances start with it and
     * createCopyForCodriver resets its copy to it.
     */
    public static final long SERVER_ID_OF_NEW_ITEM = -1;
    public static final long WAITING = -2;

    // timestamps are stored in seconds
    Long startTimestamp;
    Long endTimestamp;
    /**
     * Set to the creation time by the no-arg constructor, so every Shipment built in code carries
     * one; parseResponse overwrites it with the server's value.
     */
    Long addTimestamp;
    Long driverId;

    String documentNumber;
    String bolNumber;

    String shipper;
    String commodity;

    /**
     * Keeps SERVER_ID_OF_NEW_ITEM until parseResponse or setServerId supplies a server id.
     */
    long serverId = SERVER_ID_OF_NEW_ITEM;

    /**
     * applyValues carries both flags over to the target, and getAcceptedForDriverAndAfterTimestamp
     * filters on the second one.
     */
    boolean waitingForSaveInServer = false;
    boolean waitingForAccepting = false;

    public Shipment ()
    {
        super();
        // Integer division drops the sub-second part, e.g. 1700000000789 ms becomes 1700000000 s.
        addTimestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Picks the first usable label: document number, else BOL number, else "shipper -> commodity"
     * when both are non-blank, else an empty string; a shipper without a commodity falls through
     * to "".
     */
    public String getNameToDisplay()
    {
        if (ClientUtils.isNotBlank(documentNumber))
        {
            return documentNumber;
        }
        else if (ClientUtils.isNotBlank(bolNumber))
        {
            return bolNumber;
        }
        else if (ClientUtils.isNotBlank(shipper)&&ClientUtils.isNotBlank(commodity))
        {
            return shipper+" -> "+commodity;

        }
        else return "";
    }

    /**
     * Collects values before construction; the two timestamp methods take milliseconds and store
     * seconds, and fields never set stay null.
     */
    public static class Builder
    {
        private Long startTimestamp;
        private Long endTimestamp;

        private String documentNumber;
        private String bolNumber;

        private String shipper;
        private String commodity;
        private Long driverId;

        public Builder withStartTimestamp(Long startTimestamp)
        {
            // A null input stays null rather than becoming 0, and getStartTimestamp later reports
            // such a value as 0.
            this.startTimestamp = startTimestamp != null ? startTimestamp / 1000 : null ;
            return this;
        }

        public Builder withEndTimestamp(Long endTimestamp)
        {
            this.endTimestamp = endTimestamp != null ? endTimestamp / 1000 : null ;
            return this;
        }

        public Builder withDocumentNumber(String documentNumber)
        {
            this.documentNumber = documentNumber;
            return this;
        }

        public Builder withBolNumber (String bol_number)
        {
            this.bolNumber = bol_number;
            return this;
        }

        public Builder withShipper(String shipper)
        {
            this.shipper = shipper;
            return this;
        }

        public Builder withCommodity(String commodity)
        {
            this.commodity = commodity;
            return this;
        }

        public Builder withDriverId (Long driverId)
        {
            this.driverId = driverId;
            return this;
        }

        /**
         * The private constructor copies values already converted to seconds, so they are not
         * divided a second time.
         */
        public Shipment build()
        {
            return new Shipment(this);
        }
    }

    /**
     * Builds an unsaved shipment for the current driver with all text fields empty, starting at
     * the day calendar for offset 0 and ending just before the calendar for offset 1.
     */
    public static Shipment generate()
    {
        Calendar cal = DateUtils.getDayCalendar(DriverSession2.getCurrentDriver(), 0);
        Calendar  calEnd = DateUtils.getDayCalendar(DriverSession2.getCurrentDriver(), 1);
        // Stepping back one millisecond keeps the end short of the next calendar's instant; after
        // the builder's division, e.g. 86399999 ms becomes 86399 s.
        calEnd.add(Calendar.MILLISECOND, -1);
        return new Builder().withDocumentNumber("").withBolNumber("").withDriverId(DriverSession2.getCurrentDriverId()).withShipper("").withCommodity("").withStartTimestamp(cal.getTimeInMillis()).withEndTimestamp(calEnd.getTimeInMillis()).build();
    }

    private Shipment(Shipment.Builder builder)
    {
        // Chaining to this() sets addTimestamp before the builder values are copied; serverId
        // keeps its new-item default.
        this();

        this.startTimestamp = builder.startTimestamp;
        this.endTimestamp = builder.endTimestamp;

        this.documentNumber = builder.documentNumber;
        this.bolNumber = builder.bolNumber;

        this.shipper = builder.shipper;
        this.commodity = builder.commodity;

        this.driverId = builder.driverId;
    }

    /**
     * The new instance gets its own addTimestamp from the constructor before it is passed,
     * together with this record, to ClientUtils.copyFields.
     */
    public Shipment copy()
    {
        Shipment shipment = new Shipment();
        ClientUtils.copyFields (shipment, this);
        return shipment;
    }

    /**
     * Takes milliseconds; the sub-second part is lost, so getStartTimestamp returns the value
     * rounded down to a whole second.
     */
    public void setStartTimestamp (long startTimestamp)
    {
        this.startTimestamp = startTimestamp / 1000;
    }

    public void setEndTimestamp (long endTimestamp)
    {
        this.endTimestamp = endTimestamp / 1000;
    }

    @Override
    public long getStartTimestamp()
    {
        // Converts the stored seconds back to milliseconds and reports 0 when unset.
        return startTimestamp == null ? 0 : startTimestamp * 1000;
    }

    @Override
    public long getEndTimestamp()
    {
        return endTimestamp == null ? 0 : endTimestamp * 1000;
    }

    /**
     * Unlike the other timestamp getters this returns a boxed Long, still 0 when unset.
     */
    public Long getAddTimestamp()
    {
        return addTimestamp == null ? 0 : addTimestamp * 1000;
    }

    public String getDocumentNumber()
    {
        return documentNumber;
    }

    public String getShipper()
    {
        return shipper;
    }

    public String getCommodity()
    {
        return commodity;
    }

    public long getDriverId()
    {
        return driverId;
    }

    /**
     * Copies the editable content and both waiting flags but leaves driverId, serverId,
     * addTimestamp and the record id of this object as they are, which lets createCopyForCodriver
     * then set its own driver.
     */
    public void applyValues(Shipment shipment)
    {
        this.startTimestamp = shipment.startTimestamp;
        this.endTimestamp = shipment.endTimestamp;
        this.documentNumber = shipment.documentNumber;
        this.bolNumber = shipment.bolNumber;
        this.shipper = shipment.shipper;
        this.commodity = shipment.commodity;
        this.waitingForSaveInServer = shipment.waitingForSaveInServer;
        this.waitingForAccepting = shipment.waitingForAccepting;
    }

    /**
     * Saves a new row for the session driver with this shipment's content, flagged as waiting for
     * acceptance and for saving on the server; this record itself is neither changed nor saved.
     */
    public void createCopyForCodriver()
    {
        Shipment shipment = new Shipment();
        shipment.applyValues(this);
        shipment.setDriverId ((DriverSession2.getSessionDriver().getId()));
        shipment.setWaitingForAccepting(true);
        shipment.setWaitingForSaveInServer(true);
        shipment.setServerId(SERVER_ID_OF_NEW_ITEM);
        shipment.save();
    }

    public static List<Shipment> getForDriver (long driverId)
    {
        // Returns every stored row for the driver, with no time filter.
        return Select.from(Shipment.class).where(Condition.prop("driver_id").eq(driverId)).list();
    }

    /**
     * Matches the driver and an exact document number; on SQLException it prints the trace and
     * returns an empty list.
     */
    public static List<Shipment> getForCustomerManifestNumber (long driverId, String customerManifestNumber)
    {
        try
        {
            return Select.from(Shipment.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("document_number").eq((Object) customerManifestNumber)).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns the driver's shipments that overlap the millisecond range, comparing in seconds; a
     * null driver gives an empty list without a query.
     */
    public static List<Shipment> getBetweenForDriver(Long driverId, long startTimestamp, long endTimestamp)
    {
        if (driverId == null) return new ArrayList<>();
        try
        {
            // Lowering the start by one second turns the strict '>' tests into '>= start second',
            // so a shipment beginning exactly at the range start is found, while the end stays
            // exclusive; e.g. 10000..20000 ms gives "9" and "20", and a shipment starting at 10 s
            // matches.
            String start = ""+(startTimestamp/1000-1);
            String end = ""+(endTimestamp/1000);
            // The seven values bind to the seven placeholders in order: the driver, then the
            // start/end pair once for each of the three clauses.
            String[] parameters = new String[]{driverId + "", start, end, start, end, start, end};
            // shipments that overlap the given range
            String condition = "(driver_id = ?) AND ((end_timestamp > ? AND end_timestamp < ?) OR (start_timestamp > ? AND start_timestamp < ?) OR (start_timestamp < ? AND end_timestamp > ?))";

            return Select.from(Shipment.class).where(condition, parameters).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static Boolean isShipment(Long driverId, long timestamp)
    {
        // A null driver and a failed query both yield false.
        if (driverId == null) return false;
        Long foundedDrivers = 0L;
        try
        {
            // Counts shipments whose stored range contains the given instant, converted to
            // seconds; both bounds are exclusive.
            foundedDrivers = Select.from(Shipment.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("start_timestamp").lt(timestamp/1000), Condition.prop("end_timestamp").gt(timestamp/1000)).count();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
        return foundedDrivers > 0;
    }

    /**
     * Finds the driver's shipments whose end lies strictly after the given millisecond instant,
     * which includes shipments still running at it.
     */
    public static List<Shipment> getForDriverAndAfterTimestamp(Long driverId, long timestamp)
    {
        if (driverId == null) return new ArrayList<>();
        try
        {
            return Select.from(Shipment.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("end_timestamp").gt(timestamp/1000)).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<Shipment> getAcceptedForDriverAndAfterTimestamp(Long driverId, long timestamp)
    {
        if (driverId == null) return new ArrayList<>();
        try
        {
            // Excludes rows whose waiting_for_accepting column compares equal to "1".
            return Select.from(Shipment.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("end_timestamp").gt(timestamp/1000), Condition.prop("waiting_for_accepting").notEq("1")).list();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Compares the timestamps, document and BOL numbers, shipper, commodity and driver; serverId,
     * the waiting flags and the record id are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Shipment shipment = (Shipment) o;

        if (startTimestamp != null ? !startTimestamp.equals(shipment.startTimestamp) : shipment.startTimestamp != null)
            return false;
        if (endTimestamp != null ? !endTimestamp.equals(shipment.endTimestamp) : shipment.endTimestamp != null)
            return false;
        if (addTimestamp != null ? !addTimestamp.equals(shipment.addTimestamp) : shipment.addTimestamp != null)
            return false;
        if (documentNumber != null ? !documentNumber.equals(shipment.documentNumber) : shipment.documentNumber != null)
            return false;
        if (bolNumber != null ? !bolNumber.equals(shipment.bolNumber) : shipment.bolNumber != null)
            return false;
        if (shipper != null ? !shipper.equals(shipment.shipper) : shipment.shipper != null)
            return false;
        if (commodity != null ? !commodity.equals(shipment.commodity) : shipment.commodity != null)
            return false;
        return driverId != null ? driverId.equals(shipment.driverId) : shipment.driverId == null;

    }

    /**
     * Hashes a subset of the fields that equals compares, leaving out bolNumber, so equal
     * shipments still share a hash code.
     */
    @Override
    public int hashCode()
    {
        int result = startTimestamp != null ? startTimestamp.hashCode() : 0;
        result = 31 * result + (endTimestamp != null ? endTimestamp.hashCode() : 0);
        result = 31 * result + (addTimestamp != null ? addTimestamp.hashCode() : 0);
        result = 31 * result + (documentNumber != null ? documentNumber.hashCode() : 0);
        result = 31 * result + (shipper != null ? shipper.hashCode() : 0);
        result = 31 * result + (commodity != null ? commodity.hashCode() : 0);
        result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
        return result;
    }

    /**
     * Maps one server row by position: 0 add, 1 start, 2 end, 3 shipper, 4 document number, 5
     * commodity, 6 server id, 7 BOL number. The timestamps are not divided by 1000, so the row's
     * values go straight into the seconds fields; the result is not saved.
     */
    public static Shipment parseResponse(List<String> shipmentLine)
    {
        Shipment shipment = new Shipment();
        // Overwrites the creation time the constructor has just set.
        shipment.addTimestamp = ListValues.getLong(shipmentLine, 0);
        shipment.startTimestamp = ListValues.getLong(shipmentLine, 1);
        shipment.endTimestamp = ListValues.getLong(shipmentLine, 2);
        shipment.shipper = ListValues.getString(shipmentLine, 3);

        shipment.documentNumber = ListValues.getString(shipmentLine, 4);
        shipment.bolNumber = ListValues.getString(shipmentLine, 7);
        shipment.commodity = ListValues.getString(shipmentLine, 5);

        shipment.serverId = ListValues.getInt(shipmentLine, 6);
        return shipment;
    }

    public String getBolNumber()
    {
        return bolNumber;
    }

    public long getServerId()
    {
        return serverId;
    }

    public boolean isWaitingForSaveInServer()
    {
        return waitingForSaveInServer;
    }

    public boolean isWaitingForAccepting()
    {
        return waitingForAccepting;
    }

    public void setDocumentNumber(String documentNumber)
    {
        this.documentNumber = documentNumber;
    }

    public void setBolNumber(String bolNumber)
    {
        this.bolNumber = bolNumber;
    }

    public void setShipper(String shipper)
    {
        this.shipper = shipper;
    }

    public void setCommodity(String commodity)
    {
        this.commodity = commodity;
    }

    public void setServerId(long serverId)
    {
        this.serverId = serverId;
    }

    public void setDriverId(Long driverId)
    {
        this.driverId = driverId;
    }

    public void setWaitingForSaveInServer(boolean waitingForSaveInServer)
    {
        this.waitingForSaveInServer = waitingForSaveInServer;
    }

    public void setWaitingForAccepting(boolean waitingForAccepting)
    {
        this.waitingForAccepting = waitingForAccepting;
    }

    /**
     * Orders by newest start first: a later start sorts before an earlier one, and equal starts
     * compare as 0 even when equals is false.
     */
    @Override
    public int compareTo(Shipment o)
    {
        if (this.startTimestamp > o.startTimestamp) return -1;
        if (this.startTimestamp < o.startTimestamp) return 1;
        return 0;
    }
}
