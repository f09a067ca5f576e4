/*
 * Stores one fuel fill-up as a Sugar ORM record, so each instance is a row that save writes and
 * that the static queries read back by local id, server id, vehicle or driver. Server rows come in
 * through parse and are checked with isInDatabase before they are stored. Local edits are sent
 * later, and updateFuelLogServerId records the id the server returns and clears the waiting flag.
 * Volume is kept only in gallons; the liter getter and setter convert on the fly, and the string
 * methods render volume and price as fixed two-decimal text for display.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.brisazo.fieldwarrior.R;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.valnovo.mobileclient.model.ImageUriHolder;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.values.VolumeUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One refuelling of a vehicle by a driver: when, where (state and coordinates), what fuel, how
 * much (kept in gallons) and at what price, with an optional receipt photo.
 * <p>
 * serverId is the server's id of the entry once it is sent; -1 marks an entry never sent (-2 when
 * such an entry is edited), and -3 an entry the server refused as incorrect.
 */
public class FuelLogEntry extends SugarRecord implements ImageUriHolder, Serializable {

    private static final long serialVersionUID = 4184502817738205634L;

    public static final long SERVER_ID_OF_NEW_ITEM = -1;

    /**
     * The exact size of a US gallon in liters; getLiters multiplies by it and setLiters divides by
     * it.
     */
    private static final double LITERS_PER_GALLON = 3.785411784;

    /**
     * Fuel types as listed for fuel tax reports; the code is the position in this list and is what
     * is stored and sent to the server.
     */
    public enum FuelType {
        DIESEL(R.string.fuel_type_diesel),
        GASOLINE(R.string.fuel_type_gasoline),
        GASOHOL(R.string.fuel_type_gasohol),
        PROPANE(R.string.fuel_type_propane),
        LNG(R.string.fuel_type_lng),
        CNG(R.string.fuel_type_cng),
        ETHANOL(R.string.fuel_type_ethanol),
        METHANOL(R.string.fuel_type_methanol),
        E85(R.string.fuel_type_e85),
        M85(R.string.fuel_type_m85),
        A55(R.string.fuel_type_a55),
        BIODIESEL(R.string.fuel_type_biodiesel);

        private final int description;

        FuelType(int description) {
            this.description = description;
        }

        /**
         * Because the code is the ordinal, inserting, removing or reordering constants changes the
         * meaning of codes already stored and sent, so new fuel types belong at the end.
         */
        public int getCode() {
            return ordinal();
        }

        /** string resource */
        public int getDescription() {
            return description;
        }

        /** drawable resource */
        public int getIcon() {
            // Every fuel type returns the same icon; only the description differs.
            return R.drawable.ic_fuel_logs_transparent_24dp;
        }
    }

    /**
     * The states a fuel log (or a driver's licence) can be from: every US state and DC, with the
     * two-letter code that is stored and sent, and the name that is shown.
     */
    public enum AmericaStates {
        AK("AK", "Alaska"),
        AL("AL", "Alabama"),
        AR("AR", "Arkansas"),
        AZ("AZ", "Arizona"),
        CA("CA", "California"),
        CO("CO", "Colorado"),
        CT("CT", "Connecticut"),
        DC("DC", "District of Columbia"),
        DE("DE", "Delaware"),
        FL("FL", "Florida"),
        GA("GA", "Georgia"),
        HI("HI", "Hawaii"),
        IA("IA", "Iowa"),
        ID("ID", "Idaho"),
        IL("IL", "Illinois"),
        IN("IN", "Indiana"),
        KS("KS", "Kansas"),
        KY("KY", "Kentucky"),
        LA("LA", "Louisiana"),
        MA("MA", "Massachusetts"),
        MD("MD", "Maryland"),
        ME("ME", "Maine"),
        MI("MI", "Michigan"),
        MN("MN", "Minnesota"),
        MO("MO", "Missouri"),
        MS("MS", "Mississippi"),
        MT("MT", "Montana"),
        NC("NC", "North Carolina"),
        ND("ND", "North Dakota"),
        NE("NE", "Nebraska"),
        NH("NH", "New Hampshire"),
        NJ("NJ", "New Jersey"),
        NM("NM", "New Mexico"),
        NV("NV", "Nevada"),
        NY("NY", "New York"),
        OH("OH", "Ohio"),
        OK("OK", "Oklahoma"),
        OR("OR", "Oregon"),
        PA("PA", "Pennsylvania"),
        RI("RI", "Rhode Island"),
        SC("SC", "South Carolina"),
        SD("SD", "South Dakota"),
        TN("TN", "Tennessee"),
        TX("TX", "Texas"),
        UT("UT", "Utah"),
        VA("VA", "Virginia"),
        VT("VT", "Vermont"),
        WA("WA", "Washington"),
        WI("WI", "Wisconsin"),
        WV("WV", "West Virginia"),
        WY("WY", "Wyoming");

        /**
         * Each code equals its constant's name, so valueOf on a stored state code yields the
         * matching constant.
         */
        private final String code;
        private final String description;

        AmericaStates(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    private Long driverId;
    private long vehicleId;
    /**
     * New local entries start as never sent; parse overwrites this with the server's id.
     */
    private long serverId = SERVER_ID_OF_NEW_ITEM;
    private Long fillupTimestamp;
    /**
     * Holds a FuelType code; null means no type was chosen, though the setter takes a primitive
     * int and cannot clear it.
     */
    private Integer fuelType;
    /**
     * The only stored volume; liters are derived from it on demand.
     */
    private Double gallons;
    private Double price;
    private String state;
    private Double latitude;
    private Double longitude;
    private String imageUriString;
    private Integer blobId;
    /**
     * Cleared by updateFuelLogServerId once the server returns an id for the entry.
     */
    private boolean waitingForSaveInServer;
    /**
     * Counts send attempts; incrementTryToSendCount saves each increase right away.
     */
    private int tryToSendCount;

    public FuelLogEntry() {
    }

    /**
     * Reads a fuel log row of the server: server id, fill-up date and time (UTC), vehicle id,
     * latitude, longitude, price, gallons, fuel type code, state code and receipt blob id.
     */
    public static FuelLogEntry parse(Driver driver, List<String> row) {
        // The driver id comes from the caller, not from the row, and the entry is not saved here;
        // image URI, waiting flag and try count keep their defaults of null, false and 0.
        FuelLogEntry entry = new FuelLogEntry();
        entry.driverId = driver.getId();
        entry.serverId = ListValues.getLong(row, 0);
        entry.fillupTimestamp = ListValues.getDateTimeMillis(row, 1);
        entry.vehicleId = ListValues.getLong(row, 2);
        entry.latitude = ListValues.getDouble(row, 3);
        entry.longitude = ListValues.getDouble(row, 4);
        entry.price = ListValues.getDouble(row, 5);
        entry.gallons = ListValues.getDouble(row, 6);
        entry.fuelType = ListValues.getInt(row, 7);
        entry.state = ListValues.getString(row, 8);
        // The blob id is the one column read through getIntOrNull, matching the nullable Integer
        // field that downloadImage passes on.
        entry.blobId = ListValues.getIntOrNull(row, 9);
        return entry;
    }

    /**
     * True when the entry's driver already has an entry stored under the same server id.
     */
    public static boolean isInDatabase(FuelLogEntry entry) {
        // Both conditions must match, so the same server id under another driver does not count.
        // Unsent entries share server id -1, so for an entry still at -1 this is true as soon as
        // the driver has any stored unsent entry.
        return Select.from(FuelLogEntry.class)
                .where(Condition.prop("driver_id").eq(entry.driverId),
                        Condition.prop("server_id").eq(entry.serverId))
                .count() > 0;
    }

    public static FuelLogEntry getByLocalId(Long id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        try {
            return findById(FuelLogEntry.class, id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static FuelLogEntry getByServerId(long serverId) {
        // There is no driver condition: if two drivers hold entries with the same server id,
        // whichever row the query returns first wins.
        return Select.from(FuelLogEntry.class)
                .where(Condition.prop("server_id").eq(serverId))
                .first();
    }

    /**
     * The vehicle's latest fill-up, or null when it has none.
     */
    public static FuelLogEntry fetchLastFuelLogForVehicle(long vehicleId) {
        // In SQLite, nulls sort last under DESC, so an entry without a fill-up time is returned
        // only when the vehicle has no timed entry.
        return Select.from(FuelLogEntry.class)
                .where(Condition.prop("vehicle_id").eq(vehicleId))
                .orderBy("fillup_timestamp DESC")
                .first();
    }

    /**
     * The driver's fuel logs, latest fill-up first; empty without a driver.
     */
    public static List<FuelLogEntry> fetchLogsForDriver(Long driverId) {
        if (driverId == null) {
            // Returns a new mutable list instead of querying, so callers never get null.
            return new ArrayList<>();
        }
        return Select.from(FuelLogEntry.class)
                .where(Condition.prop("driver_id").eq(driverId))
                .orderBy("fillup_timestamp DESC")
                .list();
    }

    /**
     * Stores the id the server gave the entry; the entry is then no longer waiting to be saved.
     */
    public static void updateFuelLogServerId(Long localId, long serverId) {
        FuelLogEntry entry = getByLocalId(localId);
        // An unknown local id is silently ignored.
        if (entry != null) {
            entry.serverId = serverId;
            entry.waitingForSaveInServer = false;
            entry.save();
        }
    }

    /**
     * Copies every stored value of the other entry but its local id.
     */
    public void applyValues(FuelLogEntry other) {
        // serverId, the waiting flag and the try count are copied too, so this entry takes over
        // the other's send state; its own local id is kept, so a following save updates this row
        // rather than the other's.
        driverId = other.driverId;
        vehicleId = other.vehicleId;
        serverId = other.serverId;
        fillupTimestamp = other.fillupTimestamp;
        fuelType = other.fuelType;
        gallons = other.gallons;
        price = other.price;
        state = other.state;
        latitude = other.latitude;
        longitude = other.longitude;
        imageUriString = other.imageUriString;
        blobId = other.blobId;
        waitingForSaveInServer = other.waitingForSaveInServer;
        tryToSendCount = other.tryToSendCount;
    }

    /**
     * Asks the server for the receipt photo; the reply stores it as this entry's image.
     */
    public void downloadImage() {
        // This entry is passed as the ImageUriHolder whose image the reply sets, together with its
        // server id and blob id.
        FleetServerRequests.downloadImageById(this, 3, serverId, blobId);
    }

    /**
     * The volume in the given unit with two decimals; empty when no volume is set.
     */
    public String getGallonsString(VolumeUnit unit) {
        // Any unit other than LITER gives gallons. Example: 10 gallons asked for in LITER become
        // 37.85411784, shown as "37.85". Locale.US keeps the decimal point a dot whatever the
        // device locale.
        Double volume = unit == VolumeUnit.LITER ? getLiters() : gallons;
        return volume == null ? "" : String.format(Locale.US, "%.2f", volume);
    }

    /**
     * The price with two decimals; empty when no price is set.
     */
    public String getPriceString() {
        // Example: 12.5 becomes "12.50"; Locale.US fixes the dot as separator.
        return price == null ? "" : String.format(Locale.US, "%.2f", price);
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public Long getFillupTimestamp() {
        return fillupTimestamp;
    }

    /**
     * Takes a primitive long, so the timestamp can be set but not cleared to null through here.
     */
    public void setFillupTimestamp(long fillupTimestamp) {
        this.fillupTimestamp = fillupTimestamp;
    }

    /** the {@link FuelType} code, null when none is chosen */
    public Integer getFuelType() {
        return fuelType;
    }

    public void setFuelType(int fuelType) {
        this.fuelType = fuelType;
    }

    public Double getGallons() {
        return gallons;
    }

    public void setGallons(Double gallons) {
        this.gallons = gallons;
    }

    public Double getLiters() {
        // Example: 2 gallons give 7.570823568 liters.
        return gallons == null ? null : gallons * LITERS_PER_GALLON;
    }

    public void setLiters(Double liters) {
        // Example: 37.85411784 liters store 10 gallons. Only gallons are kept, so a value set in
        // liters reads back through a division and a multiplication and may differ in the last
        // floating-point digits.
        this.gallons = liters == null ? null : liters / LITERS_PER_GALLON;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /** the {@link AmericaStates} code */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getImageUriString() {
        return imageUriString;
    }

    @Override
    public void setImageUriString(String imageUriString) {
        this.imageUriString = imageUriString;
    }

    public Integer getBlobId() {
        return blobId;
    }

    public void setBlobId(Integer blobId) {
        this.blobId = blobId;
    }

    public boolean isWaitingForSaveInServer() {
        return waitingForSaveInServer;
    }

    public void setWaitingForSaveInServer(boolean waitingForSaveInServer) {
        this.waitingForSaveInServer = waitingForSaveInServer;
    }

    @Override
    public int getTryToSendCount() {
        return tryToSendCount;
    }

    @Override
    public void incrementTryToSendCount() {
        // Saved at once, so the count survives a restart; for an entry never saved, Sugar's save
        // inserts a new row.
        tryToSendCount++;
        save();
    }
}
