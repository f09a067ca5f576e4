/*
 * Creates, parses and counts certification events, and invalidates certified periods when a log is
 * edited. createCertificationEvent fills a new event from the driver, records it in the driver's
 * certification cache and checksums it; createCertificationEventAndSend then saves and dispatches
 * it. parseCertificationEvent rebuilds an event from CSV columns by fixed index. The two day-check
 * methods return 0 or false for a null driver or a disabled flag, query EventLogQuery for AOBRD
 * drivers, and otherwise ask the cache. updateLastEditTimestampToNow stamps the edit time and can
 * invalidate the cached period through decertifyPeriodOfLog.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;

import java.util.List;

public abstract class AbstractEventCertification extends AbstractEventLogin {
	
	private final static String TAG = AbstractEventCertification.class.getName();
	
	/**
	 * Set to the cache's edit count plus one on creation, read from column 10 on parse, and forced
	 * to 9 there when that value is zero or less.
	 */
	protected int numberOfCertificationsForDay;
	protected long invalidated;
	/**
	 * Passed to the cache's invalidateRange when this log's period is invalidated.
	 */
	protected long lastModificationTimestamp;
	
	private long certifiedTimestamp;
	
	private String timeZone;

	public static ELEventFinal createCertificationEvent(Driver driver, long certifiedTimestamp) {
		// The cache may be null; the count then stays at its default and the event is not added to
		// any cache.
		CertificationCache cache = DriverSession2.getLoginLog(driver);

		ELEventFinal elef = new ELEventFinal();
		elef.setEventType(4);
		elef.setOrigin(2);
		elef.fillStandardFields(driver);
		elef.fillSequenceId();
		elef.setLocation(GpsLocationService.getCurrentLocation());
		elef.setRuleSetId(driver.getAobrdrulesetId());
		elef.setRecordStatus(1);		
		elef.setCertifiedTimestamp(certifiedTimestamp);
		// For example, an edit count of 2 for this timestamp gives the event a count of 3.
		if (cache != null) {
			// +1 counts this certification itself
			elef.numberOfCertificationsForDay = cache.getEditCount(certifiedTimestamp) + 1;
		}
		elef.setTimeZone(driver.getTimeZone());
		elef.fillCreatedUnderCMVPersonalUse(driver);
		elef.fillCreatedUnderOutsideMode(driver);
		if (cache != null) {
			cache.addEvent(elef);
		}

		elef.fillDMIndicatorStatus();
		// The checksum is computed after every field setter in this method has run.
		elef.calculateCheckSum();
		DiagnosticService.onEventCreated(elef);
		return elef;
	}

	public static void createCertificationEventAndSend(Driver driver, long certificationMotherObjectTimestamp) {

		ELEventFinal event = createCertificationEvent(driver, certificationMotherObjectTimestamp);
		// Saved locally before the upload request is built and dispatched with the driver's
		// session id.
		event.save();
		RequestDispatcher.forNoDriver(EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(driver), event)).dispatch();
	}
	
	/**
	 * Column 1 is the event timestamp and column 0 the certified timestamp; column 14 is never
	 * read.
	 */
	public static ELEventFinal parseCertificationEvent(Driver driver, List<String> csvValues) {
		ELEventFinal event = new ELEventFinal();
		event.setDriver(driver);
		event.setEventType(4);
		event.setOrigin(2);

		event.setTimestamp(ListValues.getDurationMillis(csvValues, 1));      // 1

		long certifiedTimestamp = ListValues.getDurationMillis(csvValues, 0);      // 0

		event.setCertifiedTimestamp(certifiedTimestamp);

		event.setSequenceId(ListValues.getInt(csvValues, 2));        // 2
		event.setServerId(ListValues.getLong(csvValues, 5));            // 5
		event.setCarrierId(ListValues.getString(csvValues, 7));        // 7
		event.setCarrierName(ListValues.getString(csvValues, 6));        // 6
		event.setNumberOfCertificationsForDay(ListValues.getInt(csvValues, 10));            // 10
		event.setInvalidated(ListValues.getDurationMillis(csvValues, 11));    // 11 
		event.setTransactionId(ListValues.getLong(csvValues, 12));        // 12 
		event.setTimeZone(ListValues.getString(csvValues, 13));   // 13
		event.setTrailerNumber(ListValues.getString(csvValues, 9));    // 9
		
		event.setCarId(ListValues.getLong(csvValues, 3));     // 3
		event.setCarName(ListValues.getString(csvValues, 4));   // 4
		event.setVin(ListValues.getString(csvValues, 8));       // 8

		// A parsed count of zero or less is logged with the server id before the fallback is
		// applied.
		if (event.getNumberOfCertificationsForDay() <= 0) {
			Log.e(TAG, "NumberOfCertificationsForDay is 0 from database (FW-1774) id" + event.getServerId());
			// fall back to a fixed count when the stored value is missing
			event.setNumberOfCertificationsForDay(9);
		}
		event.setCreatedUnderCMVPersonalUse(ListValues.getBoolean(csvValues, 15));  // 15
		event.setAnnotation(ListValues.getString(csvValues, 16));                    // 16 
		event.setRecordStatus(ListValues.getInt(csvValues, 17));                            // 17 
		
		return event;
	}

	/**
	 * Returns 0 when the driver is null or the certification check flag is disabled, without
	 * touching the cache.
	 */
	public static long countNonCertifiedDays(Driver driver) {
		if (driver == null) {
			Log.w(TAG, "Can't verify logs - driver is null");
			return 0;
		}

		if (FeatureFlags.isCertificationCheckDisabled()) {
			return 0;
		}

		// AOBRD: query directly
		if (driver.isAOBRDCompliance()) {
			// The window starts at the date one day back from the driver's date, as computed by
			// DateUtils.
			long sinceMillis = DateUtils.getDateWithOffset(driver, -1).getTimeInMillis();
			// The server-side id is narrowed to an int for the query.
			return EventLogQuery.countUnverifiedSince(driver.getServerSideId().intValue(), sinceMillis);
		}

		// other compliances: use the certification cache
		long counter = 0;
		CertificationCache cache = DriverSession2.getLoginLog(driver);
		if (cache != null) {
			counter = cache.countCertifiedDays();
		}
		return counter;
	}
	
    public static boolean areNonCertifiedDays(Driver driver) {
    	
    	if(driver == null) {
			Log.w(TAG, "Can't verify logs - driver is null");
			return false;
		}
		
		// Stays false when the driver has no cache, so a missing cache reports no uncertified
		// days.
		boolean isNonCertifiedDays = false;
		if (FeatureFlags.isCertificationCheckDisabled()) {
			return false;
		}

		if (driver.isAOBRDCompliance()) {
			long sinceMillis = DateUtils.getDateWithOffset(driver, -1).getTimeInMillis();
			return EventLogQuery.hasUnverifiedSince(driver.getServerSideId().intValue(), sinceMillis);
		}

		CertificationCache cache = DriverSession2.getLoginLog(driver);
    	if (cache != null) {
    		isNonCertifiedDays = cache.hasNonCertifiedPeriods();
    	}		
		return isNonCertifiedDays;
	}

	/**
	 * Skips edited logs and updates the certification cache for this log's period.
	 * @return true when recertification is needed
	 */
	private boolean decertifyPeriodOfLog() {
		// Records with status 3 or 4 never touch the cache and never ask for recertification.
		if (this.recordStatus == 4 || this.recordStatus == 3) {
			return false;
		}
		boolean isEdited = false;
		CertificationCache cache = DriverSession2.getLoginLog(getDriver());
		if (cache == null) {
			return false;
		}
		
		// check log status from cache
		isEdited = cache.isPeriodCertified(getTimestamp(), getEndTimestamp())
				&& cache.hasTimestampBetween(getTimestamp(), getEndTimestamp());
	
		// update and persist
		cache.invalidateRange(getTimestamp(), getEndTimestamp(), getLastModificationTimestamp(), isAgriculturalExempt());
		return isEdited;
	}
	

	public void updateLastEditTimestampToNow() {
		// Every call stamps the time first, even when the driver is null or the event type makes
		// the rest of the method a no-op.
		this.lastModificationTimestamp = System.currentTimeMillis();

		// Only type 1 events that are not agricultural-exempt go on to invalidate the cached
		// period.
		if (this.eventType == 1 && !isAgriculturalExempt()) {

			if (getDriver() == null) {
				return;
			}

			boolean isEdit = decertifyPeriodOfLog();
			if (isEdit) {
				// certified logs were changed: ask for recertification
				EventBroadcaster.showInfoDialog(DialogInfoType.RECERTIFICATION_NEEDED);
			}			
		}
	}

	public int getNumberOfCertificationsForDay() {
		return numberOfCertificationsForDay;
	}
	
	public long getInvalidated() {
		return invalidated;
	}
	
	public long getLastModificationTimestamp() {
		return lastModificationTimestamp;
	}

	public long getCertifiedTimestamp() {
		return certifiedTimestamp;
	}

	public String getTimeZone() {
		return timeZone;
	}
	
	public void setNumberOfCertificationsForDay(int numberOfCertificationsForDay) {
		this.numberOfCertificationsForDay = numberOfCertificationsForDay;
	}

	public void setInvalidated(long invalidated) {
		this.invalidated = invalidated;
	}

	public void setLastModificationTimestamp(long lastModificationTimestamp) {
		this.lastModificationTimestamp = lastModificationTimestamp;
	}

	public void setCertifiedTimestamp(long certifiedTimestamp) {
		this.certifiedTimestamp = certifiedTimestamp;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
}
