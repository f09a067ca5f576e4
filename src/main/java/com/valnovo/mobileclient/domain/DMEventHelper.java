/*
 * Records DM event codes with a timestamp as Sugar ORM rows, tied to a driver through the driver's
 * server-side id rather than a stored Driver reference. createEventHelper copies driver and car
 * details into a new row and saves it. getLastEventHelper and getDMHelperDiagnosticsFrom24h filter
 * rows by that id and a DM code and order them by timestamp. The Driver object itself is not
 * persisted, so after loading it is fetched again lazily from driverServerId.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.orm.dsl.Ignore;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class DMEventHelper extends SugarRecord {

    @Ignore
	private Driver driver;
	private long carId;
	private String carName;
	public int dMEventCodeHelper;
    protected long timestamp;
    public int dMCodeHelper;
    private int driverServerId;

    public Driver getDriver() {
		// The looked-up Driver is cached in the field, so only the first call queries.
		if(driver == null) {
			driver = Driver.getDriverByServerSideId(driverServerId);
		}
		return driver;
	}

	public void setDriver(Driver driver) {
            // A null argument throws NullPointerException here, before the field is assigned.
            driverServerId = driver.getServerSideId();
		this.driver = driver;
	}

	@Override
	public long save() {
		// Keeps the stored column in step with the attached Driver; with no Driver attached, the
		// existing driverServerId is saved unchanged.
		if(driver != null){
			driverServerId = driver.getServerSideId();
		}
		return super.save();
	}

	public static void createEventHelper(Driver currentDriver, int dmCode, int dmEventCode, long eventStartDate){
		DMEventHelper dmEventHelper = new DMEventHelper();
		
		// With a null driver the row is still saved with driverServerId 0, carId 0 and carName
		// null, so driver-filtered queries only find it for a server id of 0.
		if(currentDriver != null){
            dmEventHelper.setDriver(currentDriver);
			dmEventHelper.setDriverServerId(currentDriver.getServerSideId());
			dmEventHelper.setCarId(currentDriver.getCarId());
			dmEventHelper.setCarName(currentDriver.getCarName());
        }
		dmEventHelper.setDMCodeHelper(dmCode);
        dmEventHelper.setDMEventCodeHelper(dmEventCode);
        // The queries compare this against System.currentTimeMillis(), so it must be epoch
        // milliseconds.
        dmEventHelper.timestamp = eventStartDate;
        dmEventHelper.save();
	}

    public static DMEventHelper getLastEventHelper(Driver driver, int dmCode){
        try {
            // first() returns null when no row matches; a null driver throws NullPointerException,
            // which the SQLException handler does not catch.
            return Select.from(DMEventHelper.class).where(Condition.prop("driver_server_id").eq(driver.getServerSideId()), Condition.prop("d_m_code_helper").eq(dmCode))
                    .orderBy("timestamp DESC").first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Helpers of the last 24 hours, plus the latest earlier one if its event code is 3
    public static List<DMEventHelper> getDMHelperDiagnosticsFrom24h(Driver driver, int dmCode){
        // Despite its name this is the cutoff 24 hours ago: 1000*60*60*24 = 86,400,000 ms, so a
        // current time of 90,000,000 gives 3,600,000.
        long timeNow = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
        try {
            // gt(timeNow - 1) admits timestamps at or after the cutoff, while the next query's
            // lt(timeNow) takes only earlier ones, so a row sits in one query or the other, never
            // both.
            List<DMEventHelper> eventHelpers = Select.from(DMEventHelper.class).where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                    Condition.prop("d_m_code_helper").eq(dmCode), Condition.prop("timestamp").gt(timeNow - 1)).orderBy("timestamp").list();
            // Newest row strictly before the cutoff, or null if none.
            DMEventHelper firstEventHelper = Select.from(DMEventHelper.class).where(Condition.prop("driver_server_id").eq(driver.getServerSideId()),
                    Condition.prop("d_m_code_helper").eq(dmCode), Condition.prop("timestamp").lt(timeNow)).orderBy("timestamp DESC").first();
            // The older helper is inserted before the ascending-ordered recent ones, so it comes
            // first.
            if(firstEventHelper != null && firstEventHelper.getDMEventCodeHelper() == 3) {
                eventHelpers.add(0, firstEventHelper);
            }
            return eventHelpers;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

	public int getDriverServerId() {
		return driverServerId;
	}

	public long getCarId() {
		return carId;
	}

	public String getCarName() {
		return carName;
	}

	public int getDMEventCodeHelper() {
		return dMEventCodeHelper;
	}

	public int getDMCodeHelper() {
		return dMCodeHelper;
	}

    public long getTimestamp() {
        return timestamp;
    }

    public void setDriverServerId(int driverServerId) {
		this.driverServerId = driverServerId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public void setDMEventCodeHelper(int dMEventCodeHelper) {
		this.dMEventCodeHelper = dMEventCodeHelper;
	}

	public void setDMCodeHelper(int dMCodeHelper) {
		this.dMCodeHelper = dMCodeHelper;
	}

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
