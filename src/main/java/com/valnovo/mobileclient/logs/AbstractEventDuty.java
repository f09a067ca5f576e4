/*
 * Holds the duty-status part of an electronic log event (duty type, exception flags, subtype ids,
 * rule set id and end timestamps) on top of the fields inherited from AbstractEventEngine. Static
 * factories build ELEventFinal instances in two ways: locally through createDutyEventTemplate and
 * createDutyEvent, or from positional string lists through parseDutyEvent and
 * parseUnassignedEvent; generateFake builds a sample event. Exception flags travel to and from the
 * server as one bitmask string, and are turned into localized text for display. The list helpers
 * sort events newest first and then derive each duty event's end from the next newer duty event.
 * Local creation resolves the rule set id before the origin, because fillOrigin reads the rule
 * set.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.controllers.VinValidator;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.session.DriverSession2;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import static com.valnovo.mobileclient.FieldWarriorApplication.getAppContext;
import static com.valnovo.mobileclient.service.GpsLocationService.getCurrentLocation;
import static com.valnovo.mobileclient.utils.ClientUtils.isNotBlank;
import static com.valnovo.mobileclient.utils.ClientUtils.isNotEmpty;
import static com.valnovo.mobileclient.utils.ListValues.getBoolean;
import static com.valnovo.mobileclient.utils.ListValues.getDouble;
import static com.valnovo.mobileclient.utils.ListValues.getDurationMillis;
import static com.valnovo.mobileclient.utils.ListValues.getInt;
import static com.valnovo.mobileclient.utils.ListValues.getIntOrDefault;
import static com.valnovo.mobileclient.utils.ListValues.getLong;
import static com.valnovo.mobileclient.utils.ListValues.getParsed;
import static com.valnovo.mobileclient.utils.ListValues.getString;

public abstract class AbstractEventDuty extends AbstractEventEngine {

    private static final String TAG = AbstractEventDuty.class.getCanonicalName();

    /**
     * Bit flags for the duty exceptions. getSocketCodeForException ORs the set flags into one
     * integer and setExceptionsFromSocketCode tests each bit back, so each mask must stay a
     * distinct single bit.
     */
    public static final int maskForAdverseConditions = 0x1;
    public static final int maskForExceed16hrUsed = 0x2;
    public static final int maskForOilfieldWaiting = 0x4;
    public static final int maskForBusPassenger = 0x8;
    public static final int maskForSeatPassenger = 0x10;
    public static final int maskForDeferringOffduty = 0x20;

    public static final int maskForOutsideVehicleMode = 0x40;
    public static final int maskForSplitSleeper = 0x80;

    /**
     * Taken from field 35 of a server duty record in parseDutyEvent.
     */
    protected long transactionId;
    /**
     * End of the event in epoch milliseconds. assignEndTimestamp derives it for lists of events,
     * and parseUnassignedEvent reads it from the record.
     */
    public long endTimestamp;
    public long endTimestampForUnassignedLog;

    // duty type for duty event, blank for other types of events
    protected DutyType dutyType;

    // exceptions in duty event
    protected boolean adverseConditions;
    protected boolean outsideVehicleMode;
    protected boolean deferringOffduty;
    protected boolean seatPassenger;
    protected boolean oilfieldException;
    protected boolean exceed16hrUsed;

    /**
     * Split sleeper planning flag, reached through isPlanningSplitSleeper and
     * setIsPlanningSplitSleeper and carried as bit 0x80.
     */
    protected boolean isSplitSleeper;

    /**
     * Two subtype ids are kept. isYardMoves and isCMVPersonalUse read subtypeIdELD for
     * ELD-compliant drivers and subtypeId otherwise, with 1002 meaning yard moves and 1003
     * personal use in both.
     */
    protected int subtypeId;
    protected int subtypeIdELD;
    /**
     * -1 marks an unset rule set; fillRuleSetId replaces negative input with an inherited id.
     */
    protected Integer ruleSetId = -1;

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public DutyType getDutyType() {
        return dutyType;
    }

    /**
     * Looks the rule set up by id on every call and may return null, which isAgriculturalExempt
     * and fillOrigin both handle.
     */
    public RuleSet getRuleset() {
        RuleSet ruleSet = RuleSet.getRuleSetFromDatabaseById(ruleSetId);
        // events north of the 60th parallel use the northern variant of the rule set
        if (getLat() >= 60 && ruleSet != null) {
            return ruleSet.getNorthRuleset();
        }
        return ruleSet;
    }

    /**
     * Treats a missing rule set as not exempt: getRuleset can return null, and the resulting
     * NullPointerException becomes false.
     */
    public boolean isAgriculturalExempt() {
        try {
            return getRuleset().isExempt();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Only ON_DUTY and DRIVING count as active; a null duty type gives false, because
     * EnumSet.contains returns false for null.
     */
    public boolean isDutyTypeActive() {
        EnumSet<DutyType> dutyTypeSet = EnumSet.of(DutyType.ON_DUTY, DutyType.DRIVING);
        return dutyTypeSet.contains(dutyType);
    }

    /**
     * A missing driver counts as ELD compliant, so the ELD subtype id is then the one consulted.
     */
    public boolean isEldCompliance() {
        Driver driver = getDriver();
        return driver == null || driver.isELDCompliance();
    }

    public boolean isYardMoves() {
        if (isEldCompliance()) {
            return (subtypeIdELD == 1002);
        } else {
            return (subtypeId == 1002);
        }
    }

    @Override
    public boolean isCMVPersonalUse() {
        if (isEldCompliance()) {
            return (subtypeIdELD == 1003);
        } else {
            return (subtypeId == 1003);
        }
    }

    /**
     * Yard moves and personal use take precedence over any custom subtype. Otherwise a positive
     * subtypeId is matched against the driver's client subtypes for this duty type, and null is
     * returned when nothing matches or subtypeId is zero or less.
     */
    public String getSubtypeDescription() {
        String description = null;

        if (isYardMoves()) {
            description = getAppContext().getString(R.string.yard_moves);
        } else if (isCMVPersonalUse()) {
            description = getAppContext().getString(R.string.cmv_personal_use);
        } else {
            if (subtypeId > 0) {
                List<HosSubtype> hosSubTypes = getDriver().getHosSubTypesClient(dutyType);
                if (isNotEmpty(hosSubTypes)) {
                    for (HosSubtype hosSubtype : hosSubTypes) {
                        if (hosSubtype.getHosId() == subtypeId) {
                            description = hosSubtype.getDescription();
                            break;
                        }
                    }
                }
            }
        }

        return description;
    }

    /**
     * Joins the localized names of the set exceptions with comma separators in a fixed order. For
     * example, adverse conditions plus oilfield waiting give those two names separated by a comma;
     * with no flag set the result is an empty string. Split sleeper and deferring off duty are not
     * part of this text.
     */
    public String getExceptionDescription() {
        String description = "";
        if (isAdverseConditions()) {
            description += getAppContext().getString(R.string.adverse_conditions);
        }
        if (isSeatPassenger()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.seat_passenger);
        }

        if (isExceed16hrUsed()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.is_exceed_16hr_used);
        }

        if (isOilfieldException()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.oilfield_waiting);
        }
        if (isOutsideVehicleMode()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.outside_vehicle);
        }
        return description;
    }

    /**
     * Builds the same list as getExceptionDescription plus split sleeper, then puts the free-text
     * annotation on its own line above it. Either part alone is returned when the other is blank.
     */
    public String getAnnotationWithException() {
        String description = "";
        if (isAdverseConditions()) {
            description += getAppContext().getString(R.string.adverse_conditions);
        }
        if (isSeatPassenger()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.seat_passenger);
        }

        if (isExceed16hrUsed()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.is_exceed_16hr_used);
        }

        if (isOilfieldException()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.oilfield_waiting);
        }
        if (isOutsideVehicleMode()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.outside_vehicle);
        }

        if (isPlanningSplitSleeper()) {
            if (isNotBlank(description)) {
                description += ", ";
            }
            description += getAppContext().getString(R.string.split_sleeper);
        }
        if (isNotBlank(annotation) && isNotBlank(description)) {
            return annotation + "\n" + description;
        } else if (isNotBlank(annotation)) {
            return annotation;
        } else {
            return description;
        }
    }

    /**
     * Event type 1 marks duty events. createDutyEventTemplate, createDutyEvent, generateFake and
     * parseUnassignedEvent set it, parseDutyEvent defaults to it, and assignEndTimestamp branches
     * on this check.
     */
    public boolean isDutyEvent() {
        return eventType == 1;
    }

    /**
     * Encodes the exception flags as the decimal string of the bitmask. For example, adverse
     * conditions and split sleeper give 0x1 | 0x80 = 129, sent as "129"; with no flags the result
     * is "0".
     */
    public String getSocketCodeForException() {
        int code = 0;
        if (adverseConditions) {
            code |= maskForAdverseConditions;
        }
        if (exceed16hrUsed) {
            code |= maskForExceed16hrUsed;
        }
        if (oilfieldException) {
            code |= maskForOilfieldWaiting;
        }
        if (seatPassenger) {
            code |= maskForSeatPassenger;
        }
        if (deferringOffduty) {
            code |= maskForDeferringOffduty;
        }

        if (outsideVehicleMode) {
            code |= maskForOutsideVehicleMode;
        }
        if (isSplitSleeper) {
            code |= maskForSplitSleeper;
        }
        return "" + code;
    }

    /**
     * Inverse of getSocketCodeForException. Every flag is overwritten from its bit, so a bit
     * absent from code clears that flag; for example, 18 (0x10 | 0x2) sets seatPassenger and
     * exceed16hrUsed and clears the rest.
     */
    public void setExceptionsFromSocketCode(int code) {
        adverseConditions = (code & maskForAdverseConditions) > 0;
        exceed16hrUsed = (code & maskForExceed16hrUsed) > 0;
        oilfieldException = (code & maskForOilfieldWaiting) > 0;
        seatPassenger = (code & maskForSeatPassenger) > 0;
        deferringOffduty = (code & maskForDeferringOffduty) > 0;
        outsideVehicleMode = (code & maskForOutsideVehicleMode) > 0;
        isSplitSleeper = (code & maskForSplitSleeper) > 0;
    }

    /**
     * Reports reduced precision for personal-use events, for event type 6 with ignition type 2 or
     * 4, and for event types 4, 5 and 7 created under personal use. Every other event counts as
     * conventional.
     */
    @Override
    public boolean isConventionalPrecision() {
        boolean isConventional = true;

        if (isCMVPersonalUse()) {
            isConventional = false;
        } else if (eventType == 6 && (ignitionType == 2 || ignitionType == 4)) {
            isConventional = false;
        } else if (createdUnderCMVPersonalUse && (eventType == 5 || eventType == 7 || eventType == 4)) {
            isConventional = false;
        }

        return isConventional;
    }

    /**
     * Builds an unsaved off-duty event stamped now at the current GPS location, with sentinel
     * sequence id -42 and the driver's default rule set. Origin ends up 2, since fillOrigin yields
     * 2 on every branch when given 2.
     */
    public static ELEventFinal createDutyEventTemplate(Driver driver) {
        ELEventFinal log = new ELEventFinal();
        log.setEventType(1);
        log.setDutyType(DutyType.OFF_DUTY);
        log.fillStandardFields(driver, System.currentTimeMillis(), false);
        log.setSequenceId(-42);
        log.setLocation(getCurrentLocation(), "", "");
        // fillOrigin reads the rule set and the latitude, so it must run after fillRuleSetId and
        // setLocation.
        log.fillRuleSetId(driver.getAobrdrulesetId());
        log.fillOrigin(2);
        log.fillDMIndicatorStatus();
        return log;
    }

    /**
     * Builds a new local duty event at ts with the given flags and subtype ids. A negative
     * ruleSetId is filled from the engine's last event or the driver's default. The origin becomes
     * 2 when the resolved rule set is exempt, or, if no rule set resolves, when the driver is
     * exempt.
     */
    public static ELEventFinal createDutyEvent(
            DutyType dutyType, long ts, String annotation,
            boolean adverseConditionsVal,
            boolean outsideVehicleVal,
            boolean exceed16Val,
            boolean seatPassengerVal,
            boolean deferringOffdutyVal,
            boolean oilfieldExceptionVal,
            boolean isPlanningSplitSleeper,
            Driver driver,
            int subtypeId,
            int subtypeIdELD,
            int origin,
            int ruleSetId
    ) {
        ELEventFinal log = new ELEventFinal();
        log.setSubtypeId(subtypeId);
        log.setSubtypeIdELD(subtypeIdELD);
        log.setEventType(1);
        log.setAdverseConditions(adverseConditionsVal);

        log.setOutsideVehicleMode(outsideVehicleVal);

        log.fillCreatedUnderOutsideMode(driver);

        log.setSeatPassenger(seatPassengerVal);
        log.setDeferringOffduty(deferringOffdutyVal);
        log.setExceed16hrUsed(exceed16Val);
        log.setOilfieldException(oilfieldExceptionVal);
        log.setIsPlanningSplitSleeper(isPlanningSplitSleeper);
        log.fillStandardFields(driver, ts);
        log.fillSequenceId();
        log.setDutyType(dutyType);
        log.setAnnotation(annotation);
        // The rule set must be resolved before fillOrigin, which decides the origin from it.
        log.fillRuleSetId(ruleSetId);
        log.fillOrigin(origin);
        log.fillDMIndicatorStatus();
        return log;
    }

    /**
     * Maps a server duty record, given as a list of strings indexed by field position, onto a new
     * event. Timestamps at positions 1 and 14 arrive in seconds and are scaled to milliseconds,
     * while position 34 goes through getDurationMillis. Event type and record status default to 1.
     */
    public static ELEventFinal parseDutyEvent(Driver driver, List<String> data) {
        ELEventFinal log = new ELEventFinal();
        log.setDriverServerId(getInt(data, 39));
        log.setEventType(getIntOrDefault(data, 40, 1));
        log.setServerId(getLong(data, 0));
        log.setSequenceId(getInt(data, 21));

        log.setDutyType(getParsed(data, 11, DutyType::fromServerValue));
        log.setSubtypeId(getInt(data, 16));
        log.setSubtypeIdELD(getInt(data, 17));

        log.setTimestamp(getLong(data, 1) * 1000);
        log.setRuleSetId(getInt(data, 15));
        log.setVerifiedDate(getLong(data, 14) * 1000);
        log.setAnnotation(getString(data, 18));
        log.setOrigin(getInt(data, 19));
        log.setCarrierId(getString(data, 8));
        log.setCarrierName(getString(data, 7));

        // Exception flags arrive packed in field 33 in the same bitmask layout that
        // getSocketCodeForException produces.
        log.setExceptionsFromSocketCode(getInt(data, 33));
        log.setMalfunctionIndicatorStatus(getBoolean(data, 23));
        log.setDiagnosticIndicatorStatus(getBoolean(data, 24));
        log.setLastModificationTimestamp(getDurationMillis(data, 34));
        log.setRecordStatus(getIntOrDefault(data, 41, 1));

        log.setTransactionId(getLong(data, 35));
        // Runs after setRecordStatus, so pending-transfer code 2 replaces the parsed record status
        // with 3.
        log.parsePendingTransferServerCode(getInt(data, 36));
        log.setCodriverFirstName(getString(data, 29));
        log.setCodriverLastName(getString(data, 30));
        log.setCodriverLicenceNumber(getString(data, 31));
        log.setCodriverLicenceState(getString(data, 32));

        log.setCodriverLogin(getString(data, 37));
        log.setCodriverServerSideId(getInt(data, 38));

        log.setTrailerNumber(getString(data, 4));

        log.setCarId(getInt(data, 3));
        log.setCarName(getString(data, 2));
        log.setVin(getString(data, 5));
        log.setCity(getString(data, 9));
        log.setState(getString(data, 10));
        log.setLat(getDouble(data, 12));
        log.setLon(getDouble(data, 13));
        log.setManualLocation(getBoolean(data, 22));

        log.setTotalVehicleMiles(getDouble(data, 6));
        log.setAccumulatedVehicleMiles(getDouble(data, 25));
        log.setTotalEngineHours(getDouble(data, 20));
        log.setElapsedEngineHours(getDouble(data, 26));
        log.setDistanceSinceLastValidCoordinates(getDouble(data, 27));

        // The flags already carry the exceptions, so the fixed exception labels are stripped from
        // the annotation text; getAnnotationWithException appends localized names instead.
        log.removeExceptionsFromAnnotation();

        // an event without a known vehicle gets a locally created car with the given name
        if (log.getCarId() == -1L) {
            Car car = Car.findByNameInLocallyCreated(driver.getId(), log.getCarName());
            // A car is saved only when no locally created car has this name and the name is not
            // blank. Its VIN keeps only letters and digits, so for example "AB-12 3" becomes
            // "AB123".
            if (car == null && isNotBlank(log.getCarName())) {
                car = new Car();
                car.setDriverId(driver.getId());
                car.setVin(log.getVin().replaceAll("[^a-zA-Z0-9]+", ""));
                car.setName(log.getCarName());
                car.setServerId(-1);
                car.setCommercial(true);
                car.save();
            }
        }

        // A zero or negative modification time falls back to the event timestamp. A value later
        // than the device clock is logged and clamped to now.
        if (log.getLastModificationTimestamp() <= 0) {
            log.setLastModificationTimestamp(log.getTimestamp());
        } else if (log.getLastModificationTimestamp() > System.currentTimeMillis()) {
            Log.e(TAG, "Parsed event with LastModificationTimestamp in future (FW-2351) [" + getString(data, 34) + "]");
            log.setLastModificationTimestamp(System.currentTimeMillis());
        }

        return log;
    }

    /**
     * Expects a non-null annotation. Each fixed label is removed wherever it occurs, leaving the
     * surrounding spaces and separators in place; replaceAll reads the labels as regular
     * expressions, which these plain words match literally.
     */
    protected void removeExceptionsFromAnnotation() {
        String copy = annotation;
        copy = copy.replaceAll("Inclement weather", "");
        copy = copy.replaceAll("16h shorthaul exception", "");
        copy = copy.replaceAll("Oilfield waiting", "");
        copy = copy.replaceAll("Passenger seat exception", "");
        copy = copy.replaceAll("Deferring off duty", "");
        copy = copy.replaceAll("Away from vehicle", "");

        annotation = copy;
    }

    /**
     * Turns the server's pending-transfer code into sentinel suggested ids: 2 gives -44 plus
     * record status 3, 1 gives -45, and any other value leaves the event unchanged. The casts
     * require this object to be an ELEventFinal.
     */
    protected void parsePendingTransferServerCode(int pendingTransfer) {
        switch (pendingTransfer) {
            case 2:
                ELEventFinal log = ((ELEventFinal) this);
                log.setSuggestedId(-44L);
                log.setRecordStatus(3);
                break;
            case 1:
                ((ELEventFinal) this).setSuggestedId(-45L);
                break;
        }
    }

    /**
     * Builds a sample on-duty event covering the last hour up to now, with fixed origin, server
     * id, location and odometer values. Car fields come from the current driver's car when one is
     * set, and a fixed VIN replaces that car's VIN when it fails VinValidator.
     */
    public static ELEventFinal generateFake() {
        ELEventFinal log = new ELEventFinal();
        log.setEventType(1);
        log.setDutyType(DutyType.ON_DUTY);
        log.setOrigin(4);
        log.setServerId(666);
        log.setTimestamp(System.currentTimeMillis() - 3600 * 1000);
        log.setEndTimestamp(System.currentTimeMillis());
        if (DriverSession2.getCurrentDriver().haveCar()) {
            log.setCarId(DriverSession2.getCurrentDriver().getCarId());
            log.setCarName(DriverSession2.getCurrentDriver().getCarName());
            log.setVin(DriverSession2.getCurrentDriver().getCar().getVin());
            if (!VinValidator.isValidVin(log.getVin())) {
                log.setVin("3GCUKREC8EG281356");
            }
        }
        log.setCity("Za gorami");
        log.setState("NY");
        log.setLat(50.0);
        log.setLon(20.0);
        log.setTotalVehicleMiles(500.0);
        log.setAccumulatedVehicleMiles(100.0);
        log.setTotalEngineHours(500.0);
        log.setElapsedEngineHours(100.0);
        log.setDistanceSinceLastValidCoordinates(5.0);
        return log;
    }

    /**
     * Maps an unassigned-driving record, whose field layout differs from parseDutyEvent, onto a
     * duty event with origin 4. Start and end go through getDurationMillis, the sequence id
     * defaults to -1 and the distance since the last valid coordinates is set to zero.
     */
    public static ELEventFinal parseUnassignedEvent(List<String> data) {
        ELEventFinal result = new ELEventFinal();
        result.setEventType(1);
        result.setDutyType(getParsed(data, 1, DutyType::fromServerValue));
        result.setOrigin(4);
        result.setServerId(getLong(data, 11));
        result.setTimestamp(getDurationMillis(data, 2));
        result.setEndTimestamp(getDurationMillis(data, 3));
        result.setSequenceId(getIntOrDefault(data, 13, -1));
        result.setCarId(getInt(data, 0));
        result.setCarName(getString(data, 10));
        result.setVin(getString(data, 12));
        result.setCity(getString(data, 8));
        result.setState(getString(data, 9));
        result.setLat(getDouble(data, 6));
        result.setLon(getDouble(data, 7));
        result.setTotalVehicleMiles(getDouble(data, 4));
        result.setAccumulatedVehicleMiles(getDouble(data, 666));
        result.setTotalEngineHours(getDouble(data, 5));
        result.setElapsedEngineHours(getDouble(data, 666));
        result.setDistanceSinceLastValidCoordinates(0);
        return result;
    }

    /**
     * Returns an empty string instead of failing when no duty type is set.
     */
    public String getDutyTypeServerValue() {
        if (getDutyType() == null) {
            return "";
        }
        return getDutyType().getServerValue();
    }

    /**
     * Expects the list newest first, as sortReversed leaves it. Each duty event ends where the
     * newer duty event visited before it starts, the newest duty event ends now, and non-duty
     * events get a zero-length span. For example, duty events starting at 10:00 and 08:00 get ends
     * of now and 10:00.
     */
    public static void assignEndTimestamp(List<ELEventFinal> result) {
        ELEventFinal lastWithDutyType = null;

        for (ELEventFinal item : result) {
            if (item.isDutyEvent()) {
                if (lastWithDutyType != null) {
                    item.setEndTimestamp(lastWithDutyType.getTimestamp());
                } else {
                    item.setEndTimestamp(System.currentTimeMillis());
                }
                lastWithDutyType = item;
            } else {
                item.setEndTimestamp(item.getTimestamp());
            }
        }
    }

    /**
     * Sorts newest first by the key timestamp*31 - recordStatus, so among equal timestamps a lower
     * record status comes first, for example status 1 ahead of status 3. Timestamps one
     * millisecond apart differ by 31 in this key, so a status difference below 31 never reorders
     * distinct timestamps.
     */
    public static void sortReversed(List<ELEventFinal> result) {
        Comparator<ELEventFinal> comparator = (o1, o2) -> {
            long prio2 = o2.getTimestamp() * 31L - o2.getRecordStatus();
            long prio1 = o1.getTimestamp() * 31L - o1.getRecordStatus();
            return prio2 < prio1 ? -1 : (prio2 == prio1 ? 0 : 1);
        };

        try {
            Collections.sort(result, comparator);
        } catch (IllegalArgumentException ignored) {
            Collections.sort(result);
            Collections.reverse(result);
        }
    }

    /**
     * A non-negative id is used as is. Otherwise the id is inherited from the last event in the
     * driver's engine, falling back to the driver's default rule set when there is no engine or no
     * event yet.
     */
    public void fillRuleSetId(int ruleSetId) {
        if (ruleSetId >= 0) {
            setRuleSetId(ruleSetId);
        } else {
            HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(getDriver());
            if (engine != null) {
                ELEventFinal lastEvent = engine.getLastLog();
                if (lastEvent != null) {
                    setRuleSetId(lastEvent.getRuleSetId());
                } else {
                    setRuleSetId(getDriver().getAobrdrulesetId());
                }
            } else {
                setRuleSetId(getDriver().getAobrdrulesetId());
            }
        }
    }

    /**
     * Forces origin 2 when the event's rule set is exempt, or, when no rule set resolves, when the
     * driver is exempt; otherwise the given origin is kept. This relies on ruleSetId and the
     * latitude already being set.
     */
    public void fillOrigin(int origin) {
        if (getRuleset() != null) {
            if (getRuleset().isExempt()) {
                setOrigin(2);
            } else {
                setOrigin(origin);
            }
        } else {
            if (getDriver().isExempt()) {
                setOrigin(2);
            } else {
                setOrigin(origin);
            }
        }
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getEndTimestampForUnassignedLog() {
        return endTimestampForUnassignedLog;
    }

    public boolean isExceed16hrUsed() {
        return exceed16hrUsed;
    }

    public boolean isAdverseConditions() {
        return adverseConditions;
    }

    public boolean isOutsideVehicleMode() {
        return outsideVehicleMode;
    }

    /**
     * Stores into isSplitSleeper, the field encoded as bit 0x80.
     */
    public void setIsPlanningSplitSleeper(boolean isPlanningSplitSleeper) {
        this.isSplitSleeper = isPlanningSplitSleeper;
    }

    public boolean isPlanningSplitSleeper() {
        return isSplitSleeper;
    }

    public boolean isSeatPassenger() {
        return seatPassenger;
    }

    public boolean isDeferringOffduty() {
        return deferringOffduty;
    }

    public boolean isOilfieldException() {
        return oilfieldException;
    }

    public int getSubtypeId() {
        return subtypeId;
    }

    public int getSubtypeIdELD() {
        return subtypeIdELD;
    }

    public Integer getRuleSetId() {
        return ruleSetId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setEndTimestampForUnassignedLog(long endTimestampForUnassignedLog) {
        this.endTimestampForUnassignedLog = endTimestampForUnassignedLog;
    }

    public void setDutyType(DutyType dutyType) {
        this.dutyType = dutyType;
    }

    public void setExceed16hrUsed(boolean exceed16hrUsed) {
        this.exceed16hrUsed = exceed16hrUsed;
    }

    public void setAdverseConditions(boolean adverseConditions) {
        this.adverseConditions = adverseConditions;
    }

    public void setOutsideVehicleMode(boolean outsideVehicleMode) {
        this.outsideVehicleMode = outsideVehicleMode;
    }

    public void setSeatPassenger(boolean seatPassenger) {
        this.seatPassenger = seatPassenger;
    }

    public void setDeferringOffduty(boolean deferringOffduty) {
        this.deferringOffduty = deferringOffduty;
    }

    public void setOilfieldException(boolean oilfieldException) {
        this.oilfieldException = oilfieldException;
    }

    public void setSubtypeId(int subtypeId) {
        this.subtypeId = subtypeId;
    }

    public void setSubtypeIdELD(int subtypeIdELD) {
        this.subtypeIdELD = subtypeIdELD;
    }

    public void setRuleSetId(Integer ruleSetId) {
        this.ruleSetId = ruleSetId;
    }
}
