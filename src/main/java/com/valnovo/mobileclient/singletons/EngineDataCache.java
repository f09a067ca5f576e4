/*
 * Holds the latest engine values read from the ECU (timestamp, vehicle miles, engine hours, speed,
 * VIN and ESN) in one process-wide instance that resetInstance can replace. updateFromEcu is the
 * write path: it resolves the best VIN, compares VIN and ESN with the cached values and the
 * session vehicle to detect a vehicle change, zeroes absurd readings, then caches the values and
 * checks speed. Readers build EngineDataSnapshot objects either at once or through
 * waitForSnapshot, which blocks until both ECU and ECM timestamps are fresh. The calibrated flag
 * is static, so it outlives instance resets; every other field starts over.
 */
package com.valnovo.mobileclient.singletons;

import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.controllers.VinValidator;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.exceptions.EngineDataOutdatedException;
import com.valnovo.mobileclient.fragment.dialog.VinFromDriverDialog;
import com.valnovo.mobileclient.logs.AbstractEventEngine;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.Speed;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class EngineDataCache {

	private static boolean calibrated = false;
	private static final String LOG_TAG = "com.valnovo.mobileclient.singletons.d";

	/**
	 * Only 10 to 20 digits pass; setEsn ignores anything else.
	 */
	public static final Pattern ESN_PATTERN = Pattern.compile("^\\d{10,20}$");
	public static final Pattern VIN_PATTERN = Pattern.compile("^-?[a-zA-Z0-9]{12,20}$"); // 12 to 20 alphanumeric chars, optionally starting with a dash

	/**
	 * Created eagerly; anyone holding an old reference keeps seeing its values after
	 * resetInstance.
	 */
	private static EngineDataCache instance = new EngineDataCache();

	public static EngineDataCache getInstance() {
		return instance;
	}

	public static void resetInstance() {
		instance = new EngineDataCache();
	}

	private EngineDataCache() {}

	private Long timestamp;
	private Double vehicleMiles = 0D;
	private Double engineHours = 0D;
	/**
	 * Wall-clock time of the last cached ECU frame, set by cacheValues; this class only reads
	 * lastEcmMessageTime. Both must be within the last 12 s for connectivity to count.
	 */
	public final AtomicLong lastEcuMessageTime = new AtomicLong(0);
	public final AtomicLong lastEcmMessageTime = new AtomicLong(0);

	private Speed speed;
	private String esn; // do not set directly, use setEsn
	private String engineVin;
	private boolean engineVinReceived;
	private boolean powerCycleReset;
	private boolean cableAccessible;

    private String vin;

	/**
	 * Null or non-matching input leaves the previous ESN in place rather than clearing it.
	 */
	public void setEsn(String maybeEsn) {
		if (maybeEsn != null && ESN_PATTERN.matcher(maybeEsn).matches()) {
			esn = maybeEsn;
		}
	}

	/**
	 * Same rule as setEsn: a null or non-matching VIN is ignored and the previous one is kept.
	 */
	public void setVin(String maybeVin) {
		if (maybeVin != null && VIN_PATTERN.matcher(maybeVin).matches()) {
			vin = maybeVin;
		}
	}

	public void reportConnectivity() {
		// Reads the current singleton rather than this, so a call on a replaced instance still
		// checks the live timestamps.
		EngineDataCache instance = getInstance();
		final long currentTimeMillis = System.currentTimeMillis();
		// Both timestamps must be newer than 12000 ms ago; otherwise nothing is posted, not even a
		// failure.
		if (instance.lastEcuMessageTime.get() > currentTimeMillis - 12000L && instance.lastEcmMessageTime.get() > currentTimeMillis - 12000L) {
			EventBus.post("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_SUCCESS");
		}
	}

	public void updateFromEcu(long timestamp, double vehicleMiles, double engineHours, String incomingVin, Speed speed, String esn) {
		// The change and mismatch flags are computed before setVin and setEsn because they compare
		// against the values cached from the previous frame.
		final String vin = resolveVin(incomingVin);
		final boolean vinChanged = isVinChanged(vin);
		final boolean esnChanged = isEsnChanged(esn);
		final boolean vehicleVinMismatch = isVehicleVinMismatch(vin);
		final boolean vehicleEsnMismatch = isVehicleEsnMismatch(esn);
		String oldVin = this.vin;
		String oldEsn = this.esn;
		// setVin can reject the resolved VIN against VIN_PATTERN; the cache then keeps the old
		// VIN, while vinChanged was judged on the new one.
		setVin(vin);
		setEsn(esn);

		// Readings above one billion are logged and replaced by 0 before caching; zero miles also
		// skip the mileage offset in cacheValues.
		if (vehicleMiles > 1_000_000_000) {
			LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("we got bizarre value of Vehicle Miles from ECU [" + (long)vehicleMiles + "mi]");
			vehicleMiles = 0.0;
		}
		if (engineHours > 1_000_000_000) {
			LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("we got bizarre value of Engine Hours from ECU [" + (long)engineHours + "h]");
			engineHours = 0.0;
		}

		cacheValues(timestamp, vehicleMiles, engineHours, speed);

		// A change counts only when the new id differs both from the cached one and from the
		// session vehicle's, so reconnecting to the assigned vehicle posts nothing; the event is
		// held back while SessionActivity.backgroundDriverMissing is set.
		final boolean vehicleChanged = (vinChanged && vehicleVinMismatch) || (esnChanged && vehicleEsnMismatch);

		if (vehicleChanged && !SessionActivity.backgroundDriverMissing) {
			// vinFromVehicle and esnFromVehicle dereference the driver. This point is reached only
			// after a mismatch check returned true, and that check requires a non-null driver.
			LogSupport.getLogger(LogSupport.Instance.VEHICLES).log(
							"Vehicle change detected to VIN:" + vin + ", ESN:" + esn +
							", from VIN:" + oldVin + ", ESN:" + oldEsn +
							", because" + (vinChanged ? " vinChanged" : "") + (esnChanged ? " esnChanged" : "") +
							", and VIN from vehicle is:" + vinFromVehicle(DriverSession2.getLegacyDriver()) +
							", and ESN from vehicle is:" + esnFromVehicle(DriverSession2.getLegacyDriver()));
			EventBus.post("VIN_CHANGE_DETECTED", "VIN", vin, "ESN", esn);
		}

		LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Cached VIN["+getCachedVin()+"] ESN["+getEsn2()+"]");
	}

	private boolean isVinChanged(String vin) {
		String _vin = vin;
		// Dashes and case are ignored, and a null previous VIN counts as empty; e.g. cached
		// "-1abc..." against incoming "1ABC..." is no change. A blank incoming VIN never counts as
		// a change.
		_vin = _vin != null ? normalizeId(_vin) : _vin;
		String _oldVin = this.vin;
		_oldVin = _oldVin != null ? normalizeId(_oldVin) : "";
		return ClientUtils.isNotBlank(_vin) && !_oldVin.equals(_vin);
	}

	private String normalizeId(String vin) {
		if (ClientUtils.isNotBlank(vin))
			return vin.replace("-", "").toUpperCase();
		return "";
	}

	private boolean isEsnChanged(String esn) {
		String _oldEsn = this.esn;
		_oldEsn = _oldEsn != null ? normalizeId(_oldEsn) : "";
		// Only the cached ESN is normalized; the incoming ESN is compared as given.
		return ClientUtils.isNotBlank(esn) && !_oldEsn.equals(esn);
	}

	private String vinFromVehicle(Driver d) {
		// Returns marker strings for the log line in updateFromEcu.
		if (DriverSession2.hasNoCar())
			return "isNoVehicle";

		if (ClientUtils.isBlank(d.getCar().getVin()))
			return "empty";

		return d.getCar().getVin().replace("-", "");
	}

	private String esnFromVehicle(Driver d) {
		if (DriverSession2.hasNoCar())
			return "isNoVehicle";

		if (ClientUtils.isBlank(d.getCar().getEsn()))
			return "empty";

		return d.getCar().getEsn().replace("-", "");
	}

	private boolean isVehicleVinMismatch(String vin) {
		Driver d = DriverSession2.getLegacyDriver();
 		// False without a legacy driver. True when there is no car, when the car VIN is blank, or
 		// when the car VIN with dashes removed differs from vin, compared case-sensitively.
 		return d != null && (DriverSession2.hasNoCar() ||
				ClientUtils.isBlank(d.getCar().getVin()) ||
				!d.getCar().getVin().replace("-", "").equals(vin));
	}

	private boolean isVehicleEsnMismatch(String esn) {
		Driver d = DriverSession2.getLegacyDriver();
 		return d != null && (DriverSession2.hasNoCar() ||
				ClientUtils.isBlank(d.getCar().getEsn()) ||
				!d.getCar().getEsn().replace("-", "").equals(esn));
	}

	private String stripNonAlphanumeric(String vin) {
		if (ClientUtils.isNotBlank(vin)) {
			// Drops every character outside ASCII letters and digits and uppercases the rest; e.g.
			// "1ab-c d" becomes "1ABCD". Blank input gives "".
			return vin.replaceAll("[^a-zA-Z0-9]+", "").toUpperCase();
		}
		return "";
	}

	private void cacheValues(long timestamp, double vehicleMiles, double engineHours, Speed speed) {
		//set new values
		if (timestamp == 0 && vehicleMiles == 0 && engineHours == 0 && speed.floatValue() == 0) {
			LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Not Cached, all values are empty");
			return;
		}

		lastEcuMessageTime.set(System.currentTimeMillis());

		// Negative miles are flipped to positive, and the car's mileage offset is added only to a
		// positive reading; e.g. -1000 with offset 12.5 caches 1012.5, while 0 stays 0, so
		// hasVehicleMiles stays false.
		vehicleMiles = Math.abs(vehicleMiles) ;
		if(vehicleMiles > 0){
			vehicleMiles = vehicleMiles + getMileageOffset();
		}
		this.timestamp = timestamp;
		this.vehicleMiles = vehicleMiles;
		this.engineHours = Math.abs(engineHours);
		this.speed = speed;

		// Runs on every cached frame, so ASC_TRIGGER events are posted per frame and not only when
		// the state changes.
		checkSpeed(speed);

		logSnapshot(createSnapshot());
	}

	private void logSnapshot(EngineDataSnapshot snapshot) {
		StringBuilder logBuilder = new StringBuilder("Cached ");
		// The snapshot's getLatitude and getLongitude carry vehicle miles and engine hours, hence
		// the mi and h labels.
		logBuilder.append(snapshot.getRpm())
				.append("rpm ")
				.append(formatNumber(snapshot.getLatitude())).append("mi ")
				.append(formatNumber(snapshot.getLongitude())).append("h ");
		if (snapshot.getDriverEvent() != null) {
			// Per-driver accumulated values are logged only for drivers that have a last engine-on
			// event.
			logBuilder.append(formatNumber(snapshot.getAccumulatedVehicleMiles(snapshot.getDriverEvent().getDriverServerId()))).append("miD(A) ")
					.append(formatNumber(snapshot.getElapsedEngineHours(snapshot.getDriverEvent().getDriverServerId()))).append("hD(A) ");
		}
		if (snapshot.getCoDriverEvent() != null) {
			logBuilder.append(formatNumber(snapshot.getAccumulatedVehicleMiles(snapshot.getCoDriverEvent().getDriverServerId()))).append("miCD(A) ")
					.append(formatNumber(snapshot.getElapsedEngineHours(snapshot.getCoDriverEvent().getDriverServerId()))).append("hCD(A) ");
		}
		logBuilder.append(snapshot.getSpeed());

		LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log(logBuilder.toString());
	}

	private double getMileageOffset() {
		Driver currentDriver = DriverSession2.getLegacyDriver();
		// Without a driver or a car there is no offset.
		if(currentDriver == null){
			return 0.0;
		}
		if(DriverSession2.hasNoCar()){
			return 0.0;
		}
		return currentDriver.getCar().getMileageOffsetInMiles();
	}

	private void checkSpeed(Speed speed) {
		double speedInMph = speed.convert(Speed.Unit.MILES_PER_HOUR);
		// Below 0.1 mph posts STOP, 0.1 to 5 mph posts nothing, and above 400 mph only writes a
		// log line. In between, a start-terminal getMaxYMSpeedInMph above 0 and below the speed
		// takes precedence: with a limit of 10, 12 mph posts SPEED_OVER_MAX_YM_MPH and 8 mph posts
		// SPEED_OVER_5MPH.
		if (speedInMph < 0.1D) {
			EventBus.post("com.brisazo.fieldwarrior.ASC_TRIGGER", "MESSAGE", "STOP");
		} else if (speedInMph > 5) {
			if (speedInMph <= 400) {
				Driver startTerminal = (Driver) CoreAccessor.getStartTerminal();
				if (startTerminal != null && startTerminal.getMaxYMSpeedInMph() > 0 && startTerminal.getMaxYMSpeedInMph() < speedInMph) {
					EventBus.post("com.brisazo.fieldwarrior.ASC_TRIGGER", "MESSAGE", "SPEED_OVER_MAX_YM_MPH");
				} else {
					EventBus.post("com.brisazo.fieldwarrior.ASC_TRIGGER", "MESSAGE", "SPEED_OVER_5MPH");
				}
				LogSupport.getLogger(LogSupport.Instance.ASC).log(
						"5mph+ from ECU (" + speed.format(speedInMph) + "mph)");
			} else {
				LogSupport.getLogger(LogSupport.Instance.ASC).log(
						"we got bizarre value of Speed from ECU (" + speed.format(speedInMph) + "mph)");
			}
		}
	}

	private String formatNumber(Double d) {
		// At most one decimal place, e.g. 12.46 prints as 12.5; null prints N/A.
		return d!=null ? MessageFormat.format("{0,number,#.#}", d) : "N/A";
	}

    public boolean isEcuAccessible() {
		Driver hostDriver = DriverSession2.getLegacyDriver();
	    // && binds tighter than ||, so either miles and hours are both non-zero or the session car
	    // is flagged for the empty-ECU diagnostic exception.
	    return hasVehicleMiles() && hasEngineHours() ||
			    hostDriver!=null && hostDriver.haveCar() && hostDriver.getCar().isDiagnosticExceptionFromEmptyECU();
    }

	public boolean hasVehicleMiles() {
		return vehicleMiles!=null && vehicleMiles != 0;
	}

	public boolean hasEngineHours() {
		return engineHours!=null && engineHours != 0;
	}

	public void logPowerCycleReset(){
		LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Power cycle reset");
		// Only logs and requests fresh data; it does not set powerCycleReset.
		EventBroadcaster.requestEcuData("RESET POWER CYCLE");
	}

	public EngineDataSnapshot getSnapshot() {
		return createSnapshot();
	}

	// this method must be executed in separate thread otherwise it might block UI
	public synchronized EngineDataSnapshot waitForSnapshot() throws EngineDataOutdatedException {
		final long currentTimeMillis = System.currentTimeMillis();
		Log.v(LOG_TAG, "Start checking engine connection : " + currentTimeMillis);
		// Fast path: both timestamps are already within 12 s, so no request is sent.
		if (this.lastEcuMessageTime.get() > currentTimeMillis - 12000L && this.lastEcmMessageTime.get() > currentTimeMillis - 12000L) {
			EventBus.post("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_SUCCESS");
			return this.createSnapshot();
		}
		// The overall deadline is 12 s, and one re-request fires after 2 s. Because the method is
		// synchronized, concurrent callers wait their turn, each for up to that long.
		final long timeout = currentTimeMillis + 12000L;
		boolean postedExtraMsg = false;
		final long timeout2 = currentTimeMillis + 2000L;
		EventBroadcaster.requestEcuData("GET SNAPSHOT");
		while (System.currentTimeMillis() < timeout) {
			// Both timestamps must be newer than the moment the call started, not merely recent,
			// so a frame cached before the request does not end the wait.
			if (this.lastEcuMessageTime.get() <= currentTimeMillis || this.lastEcmMessageTime.get() <= currentTimeMillis) {
				if (System.currentTimeMillis() > timeout2 && !postedExtraMsg) {
					EventBroadcaster.requestEcuData("GET SNAPSHOT AGAIN");
					postedExtraMsg = true;
				}
				// Polls every 100 ms; an interrupt is swallowed and polling goes on until the
				// deadline.
				pause();
			} else {
				LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ECU acquired " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
				EventBus.post("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_SUCCESS");
				return this.createSnapshot();
			}
		}
		// Posts ECM_CONNECTIVITY_FAILED before throwing, so listeners hear of the timeout even if
		// the caller swallows the exception.
		LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ECU timeout " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
		EventBus.post("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_FAILED");
		throw new EngineDataOutdatedException("Engine data snapshot cannot be acquired within 5 seconds");
	}

	private EngineDataSnapshot createSnapshot() {
		// The driver comes from the start terminal and the co-driver from the held driver; a
		// missing one gives a null event, for which the snapshot reports no accumulation.
		Driver driver = (Driver) CoreAccessor.getStartTerminal();
		Driver coDriver = DriverSession2.getHeldDriver();

		ELEventFinal driverLastEvent = driver != null ? AbstractEventEngine.getLastEngineOnEvent(driver) : null;
		ELEventFinal coDriverLastEvent = coDriver != null ? AbstractEventEngine.getLastEngineOnEvent(coDriver) : null;

		return new EngineDataSnapshot(
				lastEcuMessageTime.get(),
				timestamp,
				vehicleMiles,
				engineHours,
				driverLastEvent,
				coDriverLastEvent,
				speed
		);
	}

	/**
	 * Set the engine VIN and mark it as received
	 *
	 * @param engineVin the engineVin to set
	 */
	public void setEngineVin(String engineVin) {
		this.engineVin = engineVin;
		// engineVinReceived stays true until the instance is reset, which keeps reportIncorrectVin
		// from showing its dialog.
		this.engineVinReceived = true;
	}

	public String getCachedVin() {
		// "0" is treated as no VIN.
		if (ClientUtils.isNotBlank(vin) && !"0".equals(vin)) {
			return vin;
		}

		return "";
	}

	public String getVinWithDashPrefix() {
		Driver currentDriver = DriverSession2.getLegacyDriver();
		if (ClientUtils.isNotBlank(vin) && !"0".equals(vin)) {
			return vin;
		} else if (currentDriver != null && currentDriver.haveCar() && currentDriver.getCar() != null) {
			// Falls back to the session car's VIN, prefixed with a dash unless it already starts
			// with one; e.g. "1ABC" becomes "-1ABC".
			String strCarVIN = currentDriver.getCar().getVin();
			if (ClientUtils.isNotBlank(strCarVIN)) {
				if (strCarVIN.charAt(0) != '-' ) {
					strCarVIN = "-" + strCarVIN;
				}
				return strCarVIN;
			}
		}
		return "";
	}

	public String getVehicleMilesText() {
		DecimalFormat decimalFormat = new DecimalFormat("0.##");
		// "0.##" keeps up to two decimals without grouping, and commas become dots, so a
		// decimal-comma locale still prints 1012.5 rather than 1012,5.
		return getVehicleMiles() != null ? decimalFormat.format(getVehicleMiles()).replace(",", ".") : "0";
	}

	/**
	 * Try to obtain best VIN from all available sources
	 * @return resolved VIN
	 */
	private String resolveVin(String vinFromBackgroundDriver) {
		// Sources are tried in this order: a valid normalized engine VIN, a non-blank result of
		// VinFromDriverDialog.getIncorrectVin, the incoming VIN if it is valid or validation is
		// disabled, the session car VIN with a dash prefix, and finally the cached VIN if it
		// contains the incoming one.
		final String vinD = stripNonAlphanumeric(vinFromBackgroundDriver);
		final String correctEsv = getNormalizedEngineVin();

		if (VinValidator.isValidVin(correctEsv)) {
			return correctEsv;
		}

		String incorrectVin = VinFromDriverDialog.getIncorrectVin(vinD);
		if (ClientUtils.isNotBlank(incorrectVin)) {
			return incorrectVin;
		}

		if (VinValidator.isValidVin(vinD) || FeatureFlags.isVinValidationDisabled()) {
			return vinD;
		}

		String vehicleVin = getSessionVin();
		if (VinValidator.isValidVin(vehicleVin)) {
			return "-" + vehicleVin;
		}

		String incomingVin = getCachedVin();
		// contains also matches a blank incoming VIN, so an empty reading keeps any cached VIN.
		if (ClientUtils.isNotBlank(incomingVin) && incomingVin.contains(vinD)) {
			return incomingVin;
		}

		reportIncorrectVin(vinD);
		// When nothing matched, the normalized engine VIN is returned even though it failed
		// validation, possibly as "".
		return correctEsv;
	}

	private String getSessionVin() {
		if (DriverSession2.getCar() == null) {
			return "";
		}
		return stripNonAlphanumeric(DriverSession2.getCar().getVin());
	}

	private String getNormalizedEngineVin() {
		return stripNonAlphanumeric(getEngineVin());
	}

	private void reportIncorrectVin(String vinFromLastCapture) {
		// The dialog is suppressed once an engine VIN has arrived or after a power-cycle reset.
		if (!isEngineVinReceived() && !isPowerCycleReset()) {
			EventBus.post("SHOW_INCORRECT_VIN_DIALOG", "VIN_FROM_ENGINE", vinFromLastCapture);
		}
	}

	private void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException ignored) {}
	}

	public Double getVehicleMiles() {
		return vehicleMiles;
	}

	public String getEngineVin() {
		return engineVin;
	}

	public boolean isEngineVinReceived() {
		return engineVinReceived;
	}

	public boolean isPowerCycleReset() {
		return powerCycleReset;
	}

	public Speed getSpeed() {
		return speed;
	}

	public String getEsn2() {
		return esn;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	/**
	 * True until the first frame from the current provider marked the cable accessible; a cache
	 * reset after all providers were lost starts over.
	 */
	public boolean shouldNotifyCableAccessible() {
		return !cableAccessible;
	}

	public void markCableAccessible() {
		cableAccessible = true;
	}

	public void setPowerCycleReset(boolean powerCycleReset) {
		this.powerCycleReset = powerCycleReset;
	}

	public void setCalibrated(boolean calibrated) {
		// Writes the static field, so every instance shares the value and it survives
		// resetInstance.
		EngineDataCache.calibrated = calibrated;
	}
}
