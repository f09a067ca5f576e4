/*
 * Holds a driver's profile as a Sugar ORM record, found by its driverId column. parse fills most
 * fields from a positional list of strings through ListValues helpers. It leaves profileId and
 * driverId untouched, so a caller must set driverId before saving for getDriverProfileFromDatabase
 * to find the row. Some fields start with defaults that apply until parse or a setter replaces
 * them.
 */
package com.valnovo.mobileclient.domain;

import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class DriverProfile extends SugarRecord {
	
	private int profileId;
	private String firstName;
	private String lastName;
	private String carrierName;
	private String carrierId;
	private String state;
	private String timeZone;
	private String licenseNumber;
	private String exemptReason;
	/**
	 * Starts at -1, and parse passes the same -1 to getIntOrDefault as its fallback.
	 */
	private int aobrdrulesetId = -1;
	private int ascInterval;
    private int autoOffDuty;
	/**
	 * parse keeps this within one day of minutes by taking it modulo 24*60 = 1440;
	 * setMidnightOffset applies no such reduction.
	 */
	private int midnightOffset = 0;
    /**
     * The key getDriverProfileFromDatabase matches on; parse never sets it.
     */
    private Long driverId;
	private long expirationLicenceDate;
    private boolean forceShipment;
    private boolean allowManualExempt;

	/**
	 * first() gives null when no profile has this driverId.
	 */
	public static DriverProfile getDriverProfileFromDatabase(long driverId) {
		return Select.from(DriverProfile.class)
				.where(Condition.prop("driver_id").eq(driverId)).first();
	}

	/**
	 * Positions are fixed: indexes 0 to 11 and 13 to 15 are read and index 12 is skipped, so the
	 * sender's field order must match exactly.
	 */
	public void parse(List<String> values) {
		setFirstName(ListValues.getString(values, 0));
		setLastName(ListValues.getString(values, 1));
		setCarrierName(ListValues.getString(values, 2));
		setCarrierId(ListValues.getString(values, 3));
		setAobrdrulesetId(ListValues.getIntOrDefault(values, 4, -1));
		setTimeZone(ListValues.getString(values, 5));
		setAscInterval(ListValues.getInt(values, 6));
        setAutoOffDuty(ListValues.getInt(values, 7));
		setLicenseNumber(ListValues.getString(values, 8));
		setState(ListValues.getString(values, 9));
		// Example: 1500 becomes 1500 % 1440 = 60. Java's % keeps the sign, so -60 stays -60 rather
		// than becoming 1380.
		setMidnightOffset(ListValues.getInt(values, 10) % (24 * 60));
		setExpirationLicenceDate(ListValues.getDateTimeMillis(values, 11));
		setExemptReason(ListValues.getString(values, 13));
        setForceShipment(ListValues.getBoolean(values, 14));
        setAllowManualExempt(ListValues.getBoolean(values, 15));
	}

	public int getProfileId() {
		return profileId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public String getCarrierId() {
		return carrierId;
	}

	public int getAobrdrulesetId() {
		return aobrdrulesetId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public int getAscInterval() {
		return ascInterval;
	}

    public int getAutoOffDuty() { return autoOffDuty; }

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public String getState() {
		return state;
	}

	public String getExemptReason() {
		return exemptReason;
	}
	
	public int getMidnightOffset() {
		return midnightOffset;
	}

	public Long getDriverId() {
		return driverId;
	}

	public long getExpirationLicenceDate() {
		return expirationLicenceDate;
	}

    public boolean isForceShipment() { return forceShipment; }

    public boolean isAllowManualExempt() { return allowManualExempt; }

    public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public void setCarrierId(String carrierId) {
		this.carrierId = carrierId;
	}

	public void setAobrdrulesetId(int aobrdrulesetId) {
		this.aobrdrulesetId = aobrdrulesetId;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setAscInterval(int ascInterval) {
		this.ascInterval = ascInterval;
	}

    public void setAutoOffDuty(int autoOffDuty) { this.autoOffDuty = autoOffDuty; }

    public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setExemptReason(String exemptReason) {
		this.exemptReason = exemptReason;
	}

	/**
	 * Stores the value as given; the modulo-1440 reduction only happens in parse.
	 */
	public void setMidnightOffset(int midnightOffset) {
		this.midnightOffset = midnightOffset;
	}

	/**
	 * Must be set before save for the row to be found by getDriverProfileFromDatabase.
	 */
	public void setDriverId(Long driverId) {
		this.driverId = driverId;
	}

	public void setExpirationLicenceDate(long expirationLicenceDate) {
		this.expirationLicenceDate = expirationLicenceDate;
	}

    public void setForceShipment(boolean forceShipment) { this.forceShipment = forceShipment; }

    public void setAllowManualExempt(boolean allowManualExempt) { this.allowManualExempt = allowManualExempt; }
}
