/*
 * Replaces a driver's stored time clock events with those parsed from server rows, then publishes
 * the driver's latest event. startSync sets the driver, the since value and the rows, then runs
 * the task on the thread pool. syncClockEvents deletes the stored events for that driver and since
 * value, saves up to two events per row, and returns the last stored event. onClockEventsSynced
 * applies that event only if it belongs to the driver now in session.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.brisazo.util.EventBus;

import java.util.List;

public class TimeClockSyncTask extends AsyncTask<Void, Void, TimeClockEvent> {
	private static final String logTag = TimeClockSyncTask.class.getName();
	
	private Driver driver;
	private long since;
	private List<List<String>> rows;
	
	@SuppressWarnings("unchecked")
	@Override
	protected TimeClockEvent doInBackground(Void... v) {
		return syncClockEvents(v);
	}
	
	@Override
	protected void onPostExecute(TimeClockEvent result) {
		onClockEventsSynced(result);
	}
	
	protected TimeClockEvent syncClockEvents(final Void... params) {
		Log.i(logTag, "Async background");
		Thread.currentThread().setName(getClass().getSimpleName());
		
		// Deletes before inserting, so rows sent again replace stored events instead of adding
		// copies.
		TimeClockEvent.deleteAllTimeClockEventsForDriverId(driver.getId(), since);
		
		for(final List<String> row: rows) {
			// One row can hold both a clock-in and a clock-out; each is saved only if valid()
			// accepts it.
			final TimeClockEvent inEvent = TimeClockEvent.parseTimeClockInEvent(driver, row);
			if(inEvent.valid()) inEvent.save();
			
			final TimeClockEvent outEvent = TimeClockEvent.parseTimeClockOutEvent(driver, row);
			if(outEvent.valid()) outEvent.save();
		}
		
		TimeClockEvent lastClockEvent = TimeClockEvent.getLastClockEventForDriver(driver.getId());
		
		return lastClockEvent;
	}
	
	protected void onClockEventsSynced(TimeClockEvent clockEvent) {
		final Long currentDriverId = DriverSession2.getCurrentDriverId();
		// Skips the update when there is no session driver or no event, or when the session
		// switched drivers while the task ran.
		if(currentDriverId != null && clockEvent != null && currentDriverId.equals(clockEvent.getDriverId())) {
			TimeClockStatus.setClockEvent(clockEvent);
			EventBroadcaster.sendDownloadSuccess(DataType.TIMECLOCK_EVENTS);
			EventBus.post("TIME_CLOCK_STATUS_CHANGED", "NEW_TIME_CLOCK_STATUS", clockEvent, "MANUALLY", false);
		}
		Log.i(logTag, "Async finished");
	}
	
	@SuppressWarnings("unchecked")
	public void startSync(final Driver driver, final long since, final List<List<String>> rows) {
		Log.i(logTag, "Async requested ["+Thread.currentThread().getName()+"]");
		this.driver = driver;
		this.since = since;
		this.rows = rows;
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
