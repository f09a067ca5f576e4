/*
 * Persists one log event through Sugar ORM and holds what every event type shares: type, origin,
 * timestamp, sequence id, driver and co-driver snapshot, car, trailer and carrier. Fields marked
 * @Ignore hold objects resolved lazily and cached on the instance: getDriver works from
 * driverServerId, and getCar works from car id, VIN or name. save syncs driverServerId from the
 * cached driver and recomputes the checksum before writing. A serverId below -1000 encodes the
 * local id of an ancestor record whose server id is copied in on demand, and events sort by
 * timestamp, then sequence id.
 */
package com.valnovo.mobileclient.logs;

import android.content.Context;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Base class for all types of log events
 */
abstract class AbstractEventBase extends SugarRecord implements Serializable, Comparable<AbstractEventBase> {

    private final static String TAG = AbstractEventBase.class.getName();
    protected int eventType;
    protected int origin;
    protected long timestamp;
    protected long carId;
    protected String carName;
    private int driverServerId;
    protected Integer codriverServerSideId;
    protected String codriverFirstName;
    protected String codriverLastName;
    protected String codriverLicenceNumber;
    protected String codriverLicenceState;
    protected String codriverLogin;
    protected String carrierId;
    protected String carrierName;
    protected long serverId;
    /**
     * Starts empty rather than null, as does checkSum.
     */
    protected String annotation = "";
    protected String vin;
    protected String checkSum = "";
    protected int timeZoneOffset;
    protected Long verifiedDate;
    protected boolean createdUnderCMVPersonalUse;
    protected boolean createdUnderOutsideMode;
    protected String trailerNumber;
    /**
     * Orders events with equal timestamps in compareTo; the exact value -42 is tested by
     * isSequenceIdWaiting.
     */
    protected int sequenceId;
    @Ignore
    protected Car car; // not persisted; resolved lazily by getCar()
    /**
     * Not persisted; resolved lazily from driverServerId
     */
    @Ignore
    private Driver driver;
    /**
     * Not persisted
     */
    @Ignore
    private LinkedList<Shipment> shipmentList;


    public int getEventType() {
        return eventType;
    }


    public long getCarId() {
        return carId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Zero is allowed; any negative value throws before the field changes.
     */
    public void setTimestamp(long timestamp) {
        if (timestamp < 0)
            throw new IllegalArgumentException("Timestamp cannot be negative");

        this.timestamp = timestamp;
    }

    public Driver getDriver() {
        // A null lookup is not cached, so each call retries the lookup by driverServerId.
        if (driver == null) {
            driver = Driver.getDriverByServerSideId(driverServerId);
        }
        return driver;
    }

    public Driver getCoDriver() {
        // Null means no co-driver. The result is not cached, so each call may build a new Driver.
        if (codriverServerSideId == null) {
            return null;
        }
        Driver coDriver = DriverSession2.getDriverByServerSideId(codriverServerSideId);

        // When DriverSession2 does not find the co-driver, a positive id rebuilds a Driver from
        // the snapshot fields that fillCoDriverData stored; an id of 0 or less yields null.
        if (coDriver == null && codriverServerSideId > 0) {
            coDriver = new Driver();
            coDriver.setFirstName(getCodriverFirstName());
            coDriver.setServerSideId(getCodriverServerSideId());
            coDriver.setLastName(getCodriverLastName());
            coDriver.setLicenseNumber(getCodriverLicenceNumber());
            coDriver.setState(getCodriverLicenceState());
            coDriver.setLogin(getCodriverLogin());
        }
        return coDriver;
    }

    public String getDriverName() {
        // Falls back to the no_driver text when no driver is found, and to no_name when the driver
        // has no full name.
        if (getDriver() == null) {
            return FieldWarriorApplication.getAppContext().getString(R.string.no_driver);
        } else if (getDriver().getFullName() == null) {
            return FieldWarriorApplication.getAppContext().getString(R.string.no_name);
        }
        return getDriver().getFullName();
    }

    public void setDriver(Driver driver) {
        // A null driver, or one without a server id, stores 0 as driverServerId, while the given
        // object is still cached.
        if (driver != null && driver.getServerSideId() != null) {
            this.driverServerId = driver.getServerSideId();
        } else {
            this.driverServerId = 0;
        }
        this.driver = driver;
    }

    @Override
    public long save() {
        // Unlike setDriver, a driver without a server id leaves the stored driverServerId as it
        // was.
        if (driver != null && driver.getServerSideId() != null) {
            this.driverServerId = driver.getServerSideId();
        }
        // The checksum is computed just before the write so that the stored value matches the
        // saved fields; the setters alone do not update it.
        this.calculateCheckSum();

        return super.save();
    }

    public void fillCustomCarrier() {
        // Reads the cached driver field, not getDriver, so a driver not yet resolved is passed as
        // null. With no carrier, both fields become empty strings.
        this.setCarrierName(CarrierHolder.hasCarrier() ? CarrierHolder.resolveCarrier(this.driver).getName() : "");
        this.setCarrierId(CarrierHolder.hasCarrier() ? CarrierHolder.resolveCarrier(this.driver).getId() : "");
    }

    public String getCarrierNameForScreens() {
        // A blank stored name falls back to the carrier resolved for the driver, and to "-" when
        // none resolves.
        if (ClientUtils.isBlank(carrierName)) {
            Carrier carrier = CarrierHolder.resolveCarrier(this.getDriver());
            if (carrier == null)
                return "-";
            else
                return carrier.getName();
        }
        return carrierName;
    }

    /**
     * Returns the session driver other than the given one, or null when there is no held driver.
     */
    public Driver getSecondDriver(Driver firstDriver) {
        final Driver heldDriver = DriverSession2.getHeldDriver();
        // Driver.equals decides the match. If the held driver is firstDriver, the legacy driver is
        // returned instead, and that can itself be null.
        if (heldDriver == null) return null;
        return heldDriver.equals(firstDriver) ? DriverSession2.getLegacyDriver() : heldDriver;
    }

    public void fillCoDriverData(Driver coDriver) {
        // A null co-driver leaves all stored co-driver fields unchanged.
        if (coDriver == null) return;

        this.setCodriverFirstName(coDriver.getFirstName());
        this.setCodriverServerSideId(coDriver.getServerSideId());
        this.setCodriverLastName(coDriver.getLastName());
        this.setCodriverLicenceNumber(coDriver.getLicenseNumber());
        this.setCodriverLicenceState(coDriver.getState());
        this.setCodriverLogin(coDriver.getLogin());
    }

    public void fillCarAndTrailerForDriver(Driver driver) {
        // driver must not be null; its car id, car name and trailer name for logs are copied as
        // they are.
        this.setCarId(driver.getCarId());
        this.setCarName(driver.getCarName());
        this.setTrailerNumber(driver.getTrailerNameForLogs());
    }

    public String getCodriverFullName() {
        // Joins the non-blank parts with ", ": first name X and last name Y give "X, Y", only Y
        // gives "Y", and neither gives an empty string.
        String codriverFullName = ClientUtils.isNotBlank(codriverFirstName) ? codriverFirstName : "";
        codriverFullName += ClientUtils.isNotBlank(codriverLastName) ? ((ClientUtils.isNotBlank(codriverFullName) ? ", " : "")
                + codriverLastName) : "";
        return codriverFullName;
    }

    public String getCodriverFullNameReversed() {
        // Same as getCodriverFullName with the order swapped: last name Y and first name X give
        // "Y, X".
        String civilianCaption = ClientUtils.isNotBlank(codriverLastName) ? codriverLastName : "";
        civilianCaption += ClientUtils.isNotBlank(codriverFirstName) ? ((ClientUtils.isNotBlank(civilianCaption) ? ", " : "")
                + codriverFirstName) : "";
        return civilianCaption;
    }

    public void calculateCheckSum() {
        // The cast throws ClassCastException unless this object is an ELEventFinal.
        setCheckSum(EventChecksum.calculateChecksum((ELEventFinal) this));
    }

    // -------------- Other methods

    public int getChangeType() {
        // Only origin 1 maps to change type 1; every other origin, unknown ones included, gives 0.
        return (origin == 1) ? 1 : 0;
    }

    /**
     * @param context Context for accessing string resources
     * @return localized name of an event origin
     */
    public String getOriginName(Context context) {

        // Origins 1, 2 and 3 map to the auto, driver and auth_user strings; any other value, 0
        // included, gives unidentified.
        switch (origin) {
            case 1:
                return context.getString(R.string.auto);
            case 2:
                return context.getString(R.string.driver);
            case 3:
                return context.getString(R.string.auth_user);
            default:
                return context.getString(R.string.unidentified);
        }
    }

    /**
     * Resolves the car by server id, VIN or name and stores it on the saved log entry.
     *
     * @return selected car
     */
    public Car getCar() {
        // Resolution runs only while no car is cached and a driver exists. Without a driver, the
        // method returns the cached car, which may be null.
        if (car == null && getDriver() != null) {
            // Lookups go by server id (only when carId is positive), then by VIN, then by name,
            // each scoped to the driver's local id. setCar then fills any blank id, name or VIN
            // from the match.
            if (carId > 0) setCar(Car.getByServerId(getDriver().getId(), carId));

            if (car == null && ClientUtils.isNotBlank(vin)) {
                setCar(Car.getByVin(getDriver().getId(), vin));
            }

            if (car == null && ClientUtils.isNotBlank(carName))
                setCar(Car.getByName(getDriver().getId(), carName));

            // Writes the resolved car onto the stored ELEventFinal with this record's local id,
            // which is a separately loaded instance. A failing save is logged and ignored, so the
            // getter still returns the car.
            if (car != null && getId() != null && getId() != 0) {
                ELEventFinal elef = ELEventFinal.findByLocalId(getId());
                if (elef != null) {
                    elef.setCar(car);
                    try {
                        elef.save();
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot save car in Log because app is dead", e);
                    }
                }
            }
        }

        return car;
    }

    public void setCar(Car car) {
        this.car = car;

        // A null car clears the cached reference but keeps the stored id, name and VIN.
        if (car == null) return;

        // Existing values are never overwritten: carId is set only when 0, and name and VIN only
        // when blank.
        if (carId == 0) carId = car.getServerId();

        if (ClientUtils.isBlank(carName))
            carName = car.getName();

        if (ClientUtils.isBlank(vin))
            vin = car.getVin();
    }

    /**
     * @return car name; if blank, taken from the resolved car when found.
     */
    public String getCarName() {
        // A blank name triggers car resolution, which may also fill vin and carId and save the car
        // onto the stored event.
        if (ClientUtils.isBlank(carName)) {
            getCar();
            if (car != null)
                carName = car.getName();
        }
        return carName;
    }

    /**
     * @return car vin; if blank, taken from the resolved car when found.
     */
    public String getVin() {
        // Takes the same lazy path as getCarName; if no car resolves, the blank or null VIN is
        // returned.
        if (ClientUtils.isBlank(vin)) {
            getCar();
            if (car != null)
                vin = car.getVin();
        }
        return vin;
    }

    public boolean isSequenceIdWaiting() {
        // True only for the exact value -42; any other sequence id, 0 included, gives false.
        return sequenceId == -42;
    }

    public void assignShipment(Shipment shipment) {
        // The list is created on the first shipment and is never persisted.
        if (shipmentList == null) shipmentList = new LinkedList<>();
        shipmentList.add(shipment);
    }

    public String getShipmentString(String separator) {
        // A null or empty list gives "-". Otherwise the display names are joined, so "A" and "B"
        // with ", " give "A, B". The separator is skipped while the result is still blank, so
        // blank leading names add none.
        if (ClientUtils.isEmpty(shipmentList)) return "-";
        String resultString = "";
        for (Shipment shipment : shipmentList) {
            if (ClientUtils.isNotBlank(resultString)) resultString += separator;
            resultString += shipment.getNameToDisplay();
        }
        return resultString;
    }

    public String getSeqIdAsHex() {
        // Pads to four upper-case hex digits, so 26 gives 0x001A. A negative id prints its 32-bit
        // two's complement, so -1 gives 0xFFFFFFFF.
        return String.format("0x%04X", sequenceId);
    }

    /**
     * If serverId is below -1000, looks up the ancestor record by the local id encoded in it (-serverId - 1000).
     * If the ancestor is found and its serverId is above 0, that serverId is copied to this one and the record is saved.
     *
     * @return true if serverId have been changed
     */
    public boolean fillServerIdFromAncestor() {
        // For example, serverId -1005 looks up local id 5 and -1001 looks up local id 1; -1000
        // itself is not below the bound and is left alone. The save also recalculates the
        // checksum.
        if (serverId < -1000L) {
            ELEventFinal parent = ELEventFinal.findByLocalId(-serverId - 1000L);
            if (parent != null && parent.serverId > 0) {
                setServerId(parent.serverId);
                this.save();
                return true;
            }
        }
        return false;
    }

    public boolean fillSequenceIdIfPossible() {
        // Each successful call takes a new id from the generator and saves. Before the generator
        // is ready, nothing changes and the method returns false.
        if (SequenceIdGenerator.isSequenceInitialized()) {
            setSequenceId(SequenceIdGenerator.nextSequenceId());
            this.save();
            return true;
        }

        return false;
    }

    public long getServerId() {
        // Reading the id can save the record, because fillServerIdFromAncestor writes a resolved
        // ancestor id. If the ancestor has no positive server id yet, the negative value is
        // returned.
        if (this.serverId < -1000L) {
            fillServerIdFromAncestor();
        }

        return this.serverId;
    }

    public String getTrailerName() {
        // Without a driver or a matching trailer, the raw trailerNumber is returned, and that may
        // be null.
        Driver driver = this.getDriver();
        if (driver == null) return this.getTrailerNumber();

        Trailer trailer = Trailer.getTrailerById(driver.getId(), this.getTrailerNumber());
        if (trailer == null) return this.getTrailerNumber();

        return trailer.getName();
    }

    public boolean isToday() {
        // The timestamp must be strictly after the start of the driver's day; an event exactly at
        // that instant does not count as today.
        Calendar calendar = DateUtils.getStartOfDay(this.getDriver());
        return calendar.getTimeInMillis() < this.getTimestamp();
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public String getAnnotation() {
        return annotation;
    }

    public int getOrigin() {
        return origin;
    }

    public int getDriverServerId() {
        return driverServerId;
    }

    public Integer getCodriverServerSideId() {
        return codriverServerSideId;
    }

    public String getCodriverFirstName() {
        return codriverFirstName;
    }

    public String getCodriverLastName() {
        return codriverLastName;
    }

    public String getCodriverLicenceNumber() {
        return codriverLicenceNumber;
    }

    public String getCodriverLicenceState() {
        return codriverLicenceState;
    }

    public String getCodriverLogin() {
        return codriverLogin;
    }

    public String getTrailerNumber() {
        return trailerNumber;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public boolean isCreatedUnderCMVPersonalUse() {
        return createdUnderCMVPersonalUse;
    }

    public boolean isCreatedUnderOutsideMode() {
        return createdUnderOutsideMode;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public LinkedList<Shipment> getShipmentList() {
        return shipmentList;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setDriverServerId(int driverServerId) {
        this.driverServerId = driverServerId;
    }


    public void setCodriverServerSideId(Integer codriverServerSideId) {
        this.codriverServerSideId = codriverServerSideId;
    }

    public void setCodriverFirstName(String codriverFirstName) {
        this.codriverFirstName = codriverFirstName;
    }

    public void setCodriverLastName(String codriverLastName) {
        this.codriverLastName = codriverLastName;
    }

    public void setCodriverLicenceNumber(String codriverLicenceNumber) {
        this.codriverLicenceNumber = codriverLicenceNumber;
    }

    public void setCodriverLicenceState(String codriverLicenceState) {
        this.codriverLicenceState = codriverLicenceState;
    }

    public void setCodriverLogin(String codriverLogin) {
        this.codriverLogin = codriverLogin;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setTrailerNumber(String trailerNumber) {
        this.trailerNumber = trailerNumber;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setVerifiedDate(Long verifiedDate) {
        this.verifiedDate = verifiedDate;
    }

    public void setCreatedUnderCMVPersonalUse(boolean createdUnderCMVPersonalUse) {
        this.createdUnderCMVPersonalUse = createdUnderCMVPersonalUse;
    }

    public void setCreatedUnderOutsideMode(boolean createdUnderOutsideMode) {
        this.createdUnderOutsideMode = createdUnderOutsideMode;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public void setShipmentList(LinkedList<Shipment> shipmentList) {
        this.shipmentList = shipmentList;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    // -------------- Comparable

    @Override
    public int compareTo(AbstractEventBase another) {
        // Compares timestamps first, then sequenceId for ties; two events equal in both compare as
        // 0.
        int result = Long.valueOf(timestamp).compareTo(another.timestamp);
        if (result == 0) {
            result = Integer.valueOf(sequenceId).compareTo(another.sequenceId);
        }
        return result;
    }


}
