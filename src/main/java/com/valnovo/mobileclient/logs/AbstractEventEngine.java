/*
 * Builds, saves and uploads event type 6 records, and holds the odometer and engine-hour values
 * that event subclasses share. The three static factories build a new record in one of three ways:
 * from a previous event, from the driver's session with a fresh engine snapshot, or as a copy of
 * another event. Each one computes the checksum only after every other field is set.
 * createIgnitionEventAndSend runs a factory on a new thread, saves the result and then dispatches
 * it. Instance methods fill the numeric fields from the engine-data cache, or from a blocking
 * server request when they are zero, and format them for display.
 */
package com.valnovo.mobileclient.logs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.api.LogEntry;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.exceptions.EngineDataOutdatedException;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineDataSnapshot;
import com.valnovo.mobileclient.singletons.MileageHolderForCoordinates;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractEventEngine extends AbstractEventLocation {
	private static final String TAG = AbstractEventEngine.class.getName();
	private static final DecimalFormat df1 = new DecimalFormat("0.0");
	/**
	 * Upper bound on the distance stored by applyEngineSnapshot: the odometer difference is
	 * clamped to 0..MAX_DISTANCE and then truncated to an int.
	 */
	private static final double MAX_DISTANCE = 6;

	/**
	 * A zero in either total makes checkAndFillEcuData ask the server for both values.
	 */
	protected double totalVehicleMiles;

	protected double totalEngineHours;

	protected int ignitionType;

	protected double elapsedEngineHours;

	protected double accumulatedVehicleMiles;

	protected double distanceSinceLastValidCoordinates;

	public double getTotalVehicleMiles() {
		return totalVehicleMiles;
	}

	public double getTotalEngineHours() {
		return totalEngineHours;
	}

	/**
	 * After ClientUtils.copyFields fills the new event from prevEvent, the id, server id and
	 * transaction id are cleared so the result is not tied to prevEvent's stored ids. An
	 * ignitionType of 1 becomes 2 when prevEvent is personal use and 1 otherwise; any other value
	 * becomes 4 or 3 in the same way.
	 */
	public static ELEventFinal createIgnitionEvent(ELEventFinal prevEvent, int ignitionType, String annotation) {
		ELEventFinal engineLog = new ELEventFinal();
		ClientUtils.copyFields(engineLog, prevEvent);
		engineLog.setId(null);
		engineLog.setServerId(0);
		engineLog.setTransactionId(0L);
		engineLog.setEventType(6);
		if (ignitionType == 1){
			engineLog.setIgnitionType(prevEvent.isCMVPersonalUse() ? 2 : 1);
		} else {
			engineLog.setIgnitionType(prevEvent.isCMVPersonalUse() ? 4 : 3);
		}
		engineLog.fillCreatedUnderOutsideMode(prevEvent.getDriver());
		engineLog.fillSequenceId();
		engineLog.setOrigin(1);
		engineLog.setAnnotation(annotation);
		engineLog.calculateCheckSum();
		return engineLog;
	}

	/**
	 * Personal use comes from the HOS engine's last log, and a missing engine counts as not
	 * personal use. A positive highestTimestamp is passed to fillStandardFields; null or zero uses
	 * the overload that takes only the driver. Location and engine snapshot are taken at build
	 * time, not copied from an earlier event.
	 */
	public static ELEventFinal createIgnitionEvent(Driver driver, int ignitionType, Long highestTimestamp) {
		ELEventFinal engineLog = new ELEventFinal();
		engineLog.setEventType(6);
		HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
		if (ignitionType == 1){
			engineLog.setIgnitionType(engine != null && engine.isPersonalUseLast() ? 2 : 1);
		} else {
			engineLog.setIgnitionType(engine != null && engine.isPersonalUseLast() ? 4 : 3);
		}
		if (highestTimestamp != null && highestTimestamp > 0){
			engineLog.fillStandardFields(driver, highestTimestamp, false);
		} else {
			engineLog.fillStandardFields(driver);
		}
		engineLog.fillSequenceId();
		engineLog.setOrigin(1);
		engineLog.setRuleSetId(driver.getAobrdrulesetId());
		engineLog.setLocation(GpsLocationService.getCurrentLocation());
		engineLog.applyEngineSnapshot();
		engineLog.fillCreatedUnderOutsideMode(driver);
		engineLog.setRecordStatus(1);
		engineLog.fillDMIndicatorStatus();
		engineLog.calculateCheckSum();
		DiagnosticService.checkMissingFields(engineLog);
		return engineLog;
	}

	/**
	 * Rebuilds engineEvent as a new record that keeps its timestamp, origin, coordinates, city,
	 * state, totals, distance and outside-mode flag, but sets elapsed hours and accumulated miles
	 * to 0. Personal use is read from the log before the source timestamp, so it reflects that
	 * moment rather than now. No engine, or no earlier log, counts as not personal use.
	 */
	public static ELEventFinal createIgnitionEventCopy(Driver driver, ELEventFinal engineEvent) {
		ELEventFinal engineLog = new ELEventFinal();

		engineLog.setEventType(6);
		HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
		LogEntry entry;
		boolean cmvPersonalUse = engine != null && (entry = engine.getLogBefore(engineEvent.getTimestamp())) != null && entry.isCMVPersonalUse();
		if (engineEvent.getIgnitionType() == 1){
			engineLog.setIgnitionType(cmvPersonalUse ? 2 : 1);
		} else {
			engineLog.setIgnitionType(cmvPersonalUse ? 4 : 3);
		}
		engineLog.fillStandardFields(driver, engineEvent.getTimestamp(), false);
		engineLog.fillSequenceId();
		engineLog.setOrigin(engineEvent.getOrigin());
		engineLog.setRuleSetId(driver.getAobrdrulesetId());

		engineLog.setLat(engineEvent.getLat());
		engineLog.setLon(engineEvent.getLon());
		engineLog.setCity(engineEvent.getCity());
		engineLog.setState(engineEvent.getState());

		engineLog.setTotalVehicleMiles(engineEvent.totalVehicleMiles);
		engineLog.setTotalEngineHours(engineEvent.totalEngineHours);
		engineLog.setElapsedEngineHours(0);
		engineLog.setAccumulatedVehicleMiles(0);
		engineLog.setDistanceSinceLastValidCoordinates(engineEvent.distanceSinceLastValidCoordinates);
		engineLog.setCreatedUnderOutsideMode(engineEvent.createdUnderOutsideMode);
		engineLog.setRecordStatus(1);
		engineLog.fillDMIndicatorStatus();
		engineLog.calculateCheckSum();
		DiagnosticService.checkMissingFields(engineLog);
		return engineLog;
	}
	
	/**
	 * Returns the newest stored type 6 event with ignition type 1 or 2 for this driver whose vin
	 * or car name matches the driver's current car. Returns null when the driver has no car or
	 * when no row matches.
	 */
	public static ELEventFinal getLastEngineOnEvent(Driver driver){
		Car car = driver.getCar();
		if (car == null){
			return null;
		}
		List<ELEventFinal> list = ELEventFinal.findWithQuery(ELEventFinal.class, "SELECT * FROM EL_EVENT_FINAL" +
				" WHERE driver_server_id = ? AND event_type = ? AND (ignition_type = ?  OR ignition_type = ? )" +
				" AND (vin = ?  OR car_Name = ? ) ORDER BY timestamp DESC LIMIT 1",
					String.valueOf(driver.getServerSideId()), String.valueOf(6), 
					String.valueOf(1), String.valueOf(2),
					String.valueOf(car.getVin()), String.valueOf(car.getName())
				);
		if (ClientUtils.isEmpty(list)){
			return null;
		}
		return list.get(0);
	}

	public abstract boolean isCMVPersonalUse();

	public int getIgnitionType() {
		return ignitionType;
	}

	public double getElapsedEngineHours() {
		return elapsedEngineHours;
	}

	public double getAccumulatedVehicleMiles() {
		return accumulatedVehicleMiles;
	}

	public double getDistanceSinceLastValidCoordinates() {
		return distanceSinceLastValidCoordinates;
	}

	public void setIgnitionType(int ignitionType) {
		this.ignitionType = ignitionType;
	}

	public void setTotalVehicleMiles(double totalVehicleMiles) {
		this.totalVehicleMiles = totalVehicleMiles;
	}

	public void setTotalEngineHours(double totalEngineHours) {
		this.totalEngineHours = totalEngineHours;
	}

	public void setElapsedEngineHours(double elapsedEngineHours) {
		this.elapsedEngineHours = elapsedEngineHours;
	}

	public void setAccumulatedVehicleMiles(double accumulatedVehicleMiles) {
		this.accumulatedVehicleMiles = accumulatedVehicleMiles;
	}

	public void setDistanceSinceLastValidCoordinates(double distanceSinceLastValidCoordinates) {
		this.distanceSinceLastValidCoordinates = distanceSinceLastValidCoordinates;
	}

	/**
	 * Both public overloads wrap creation in an EventFactory lambda, so the event is built on the
	 * spawned thread and not on the caller's.
	 */
	public static void createIgnitionEventAndSend(int ignitionType, Driver driver, Long highestTimestamp) {
		createIgnitionEventAndSend(driver, () -> createIgnitionEvent(driver, ignitionType, highestTimestamp));
	}
	
	public static void createIgnitionEventAndSend(int ignitionType, ELEventFinal prevEvent, String annotation) {
		EventFactory factory = () -> createIgnitionEvent(prevEvent,ignitionType, annotation);
		createIgnitionEventAndSend(prevEvent.getDriver(), factory);
	}

	/**
	 * Does nothing unless driver is non-null and ELD compliant. Otherwise the caller returns at
	 * once, and the event is built, saved locally and only then dispatched without a driver
	 * binding.
	 */
	private static void createIgnitionEventAndSend(Driver driver, EventFactory factory) {
		if (driver != null && driver.isELDCompliance()) {
			new Thread(() -> {
				ELEventFinal engineLog = factory.createEvent();
				engineLog.save();

				RequestDispatcher.forNoDriver(EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(driver), engineLog)).dispatch();
			}).start();
		}
	}

	private interface EventFactory {
		ELEventFinal createEvent();
	}

	public void applyEngineSnapshot() {
		applyEngineSnapshot(false);
	}

	/**
	 * With fullEventSet true, the cached snapshot is used as it is. Otherwise the method waits for
	 * a fresh snapshot; if EngineDataOutdatedException is thrown, it logs a warning and falls back
	 * to the cached one. A null snapshot zeroes every field.
	 */
	public void applyEngineSnapshot(boolean fullEventSet) {

		if (fullEventSet) {
			EngineDataSnapshot snapshot = EngineDataCache.getInstance().getSnapshot();
			applyEngineSnapshot(snapshot);
		} else {
			try {
				EngineDataSnapshot snapshot = EngineDataCache.getInstance().waitForSnapshot();
				applyEngineSnapshot(snapshot);
			} catch (EngineDataOutdatedException e1) {
				Log.w(TAG, "Error acquiring fresh engine data");
				EngineDataSnapshot snapshot = EngineDataCache.getInstance().getSnapshot();
				applyEngineSnapshot(snapshot);
			}
		}
	}
	
	/**
	 * Fills zero totals from the server and blocks the calling thread for up to 10 seconds. It
	 * returns early when both totals are already non-zero, when driver is null, when
	 * FragmentHostActivity.keepAlive is false, or when called on the main thread, where the wait
	 * would stall the UI.
	 */
	public void checkAndFillEcuData(Driver driver){
		if (totalEngineHours != 0 && totalVehicleMiles != 0){
			return;
		}
		if (driver == null){
			return;
		}
		if (!FragmentHostActivity.keepAlive) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.e(TAG, "checkAndFillEcuData on main thread!");
			return;
		}
		// Saving first gives the event an id, and the response is matched back to this event by
		// comparing that id with the one in the request.
		save();
		final AtomicBoolean responseReceived = new AtomicBoolean();
		FleetServerRequests.downloadEcuData(driver, driver.getCarId(), System.currentTimeMillis(), (ELEventFinal)this, true);
		BroadcastReceiver ecuReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Log.d(TAG,"received ecu from server");
				SocketRequest request = (SocketRequest) intent.getSerializableExtra("SOCKET_REQUEST");
				SocketResponse response = (SocketResponse) intent.getSerializableExtra("SOCKET_RESPONSE_DATA");
				double odometer = 0d;
				double engineHours2 = 0d;
				if (request != null && response != null){
					ELEventFinal evt = request.getSugarData(ELEventFinal.class);
					// A response for another event is ignored without setting the flag, so the
					// wait goes on.
					if (!ClientUtils.isEqualSafe(getId(), evt.getId())){
						return;
					}
					List<String> arguments = response.getArguments().get(0);
					// The first argument is divided by 1000 and multiplied by the
					// kilometre-to-mile factor, so 160934 becomes about 100.0 miles. The second is
					// divided by 60, so 600 becomes 10.0 hours.
					odometer = ListValues.getDouble(arguments, 0)/1000.0 * 0.621371192;
					engineHours2 = ListValues.getDouble(arguments, 1)/60.0;
					Log.d(TAG,"ecu from server odometer: " + odometer + "engineHours: " + engineHours2);
				}
				
				// Only positive values overwrite the fields. A missing request or response leaves
				// both values at 0 and changes nothing, but it still ends the wait.
				if (engineHours2 > 0){
					totalEngineHours = engineHours2;
				}
				if (odometer > 0){
					totalVehicleMiles = odometer;
				}
				// Here this is the receiver itself, so it stops listening after the first matching
				// response.
				EventBus.unregister(this);
				responseReceived.set(true);
			}
		};
        BroadcastReceiver inetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent != null){
                    // Going offline ends the wait early. A missing extra counts as online.
                    boolean onlineMode = intent.getBooleanExtra("IS_ONLINE", true);
                    if (!onlineMode){
                        responseReceived.set(true);
                    }
                }
            }
        };
		EventBus.register(ecuReceiver, "SOCKET_RESPONSE_OCCUREDGPS.android_getecudata");
        EventBus.register(inetReceiver, "INTERNET_STATUS_CHANGE");
		long start = System.currentTimeMillis();
		// Checks the flag every 100 ms until it is set or 10000 ms have passed. An interrupt is
		// only printed, and the loop continues.
		while (System.currentTimeMillis() - start <= 10000 && !responseReceived.get()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG,"checkAndFillEcuData: end:" + (System.currentTimeMillis() - start));
		EventBus.unregister(ecuReceiver);
        EventBus.unregister(inetReceiver);
	}

	/**
	 * The distance is the odometer minus the last value in MileageHolderForCoordinates, clamped
	 * and truncated. Against 1000, an odometer of 1005.7 gives 5, 1020 gives 6, and 990 gives 0.
	 * With no stored value lastKnown is 0, so any odometer of 6 or more stores 6.
	 */
	protected void applyEngineSnapshot(EngineDataSnapshot snapshot) {
		if (snapshot != null) {
			setTotalVehicleMiles(snapshot.getTotalVehicleMiles());
			setTotalEngineHours(snapshot.getTotalEngineHours());
			setElapsedEngineHours(snapshot.getElapsedEngineHours(getDriverServerId()));
			setAccumulatedVehicleMiles(snapshot.getAccumulatedVehicleMiles(getDriverServerId()));

			Double v = MileageHolderForCoordinates.INSTANCE.getValue();
			double lastKnown = v == null ? 0 : v.doubleValue();
			setDistanceSinceLastValidCoordinates((int)Math.max(0,Math.min(snapshot.getTotalVehicleMiles() - lastKnown, MAX_DISTANCE)));
		} else {
			setTotalVehicleMiles(0);
			setTotalEngineHours(0);
			setElapsedEngineHours(0);
			setAccumulatedVehicleMiles(0);
			setDistanceSinceLastValidCoordinates(0);
		}
	}

	/**
	 * The reduced variants remove every hyphen, so the '-' placeholder becomes an empty string and
	 * a negative value loses its sign.
	 */
	public String getReducedAccumulatedVehicleMilesString(){
		return getAccumulatedVehicleMilesString().replace("-", "");
	}

	public String getReducedTotalVehicleMilesString(){
		return getTotalVehicleMilesString().replace("-", "");
	}

	public String getReducedElapsedEngineHoursString(){
		return getElapsedEngineHoursString().replace("-", "");
	}

	public String getReducedTotalEngineHoursString(){
		return getTotalEngineHoursString().replace("-", "");
	}

	public String getReducedDistanceSinceLastValidCoordinatesString(){
		return getDistanceSinceLastValidCoordinatesString().replace("-", "");
	}

	/**
	 * Returns '-' when the event is personal use now or was created under it. Otherwise the value
	 * is rounded to a whole number, in km under a Canadian rule set and in mi otherwise; for
	 * example, 12.6 miles gives '13mi'.
	 */
	public String getAccumulatedVehicleMilesString(){
		if (!isCMVPersonalUse() && !createdUnderCMVPersonalUse) {
			boolean canadianRuleSet = DriverSession2.isCanadianRuleSet();
			if (canadianRuleSet){
				return Math.round(ClientUtils.milesToKm(accumulatedVehicleMiles)) + "km";
			}
			return Math.round(accumulatedVehicleMiles) + "mi";
		}
		return "-";
	}
	
	public String getTotalVehicleMilesString(){
		if (!isCMVPersonalUse() && !createdUnderCMVPersonalUse) {
			if (DriverSession2.isCanadianRuleSet()){
				return Math.round(ClientUtils.milesToKm(totalVehicleMiles)) + "km";
			}
			return Math.round(totalVehicleMiles) + "mi";
		}	
		return "-";
	}

	/**
	 * Pattern 0.0 gives one decimal, so 12.34 becomes '12.3'. Replacing the comma keeps a dot in
	 * locales that use a decimal comma.
	 */
	public String getElapsedEngineHoursString(){
		if (!isCMVPersonalUse() && !createdUnderCMVPersonalUse) {
			return df1.format(elapsedEngineHours).replace(",", ".");
		}
		return "-";
	}

	public String getTotalEngineHoursString(){
		if (!isCMVPersonalUse() && !createdUnderCMVPersonalUse) {
			return df1.format(totalEngineHours).replace(",", ".");
		}
		return "-";
	}
	
	/**
	 * Subtracts the elapsed engine hours, in milliseconds, from now; 1.5 hours gives 5400000 ms
	 * earlier. The result shifts with the clock on every call.
	 */
	public long getEngineOnTimestamp(){
		return System.currentTimeMillis() - (long)(elapsedEngineHours * 3600000.0);
	}

	/**
	 * Only the current personal-use flag hides this value; createdUnderCMVPersonalUse is not
	 * checked here.
	 */
	public String getDistanceSinceLastValidCoordinatesString() {
		if (isCMVPersonalUse()){
			return "-";
		}
		if (DriverSession2.isCanadianRuleSet()){
			return Math.round(ClientUtils.milesToKm(distanceSinceLastValidCoordinates)) + "km";
		}
		return Math.round(distanceSinceLastValidCoordinates) + "mi";
	}
}
