/*
 * Holds one driver's identity, credentials, profile and server-sent permission flags as a
 * SugarRecord row, plus in-memory state that is not persisted. Settings arrive as a positional
 * string list in parseResponse and are merged into the stored row keyed by login through
 * insertOrUpdateDriver, which copies them with parseFromDriver. Loading by id or server id
 * overlays the stored DriverProfile through setProfile. Ruleset and duty type prefer the last
 * event in the session's HOS engine and fall back to stored values. The assigned car is cached in
 * a field and remembered by name in shared preferences, under a static lock shared with
 * saveDrivers.
 */
package com.valnovo.mobileclient.domain;

import android.content.SharedPreferences;
import android.util.Log;

import com.brisazo.config.CoreAccessor;
import com.brisazo.config.Terminal;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.api.DriverTimeContext;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.utils.SpeedWindow;
import com.valnovo.mobileclient.utils.TripleDesCipher;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class Driver extends SugarRecord implements Terminal, DriverTimeContext, Serializable {

    /**
     * Key prefix for the remembered car name. It is joined with the driver row id, so driver id 7
     * uses "SHARED_PREFERENCES_DRIVER_CAR_NAME7". saveCar writes the key, getCar reads it and
     * clearCar removes it.
     */
    public static final String DRIVER_CAR_NAME = "SHARED_PREFERENCES_DRIVER_CAR_NAME";

    private static final long serialVersionUID = -2869637127042542308L;
    private static final String TAG = Driver.class.getName();

    /**
     * Static, so one lock covers every Driver instance. getCar builds its cached car under it, and
     * saveDrivers holds it while giving the same car to both drivers, so the two cannot
     * interleave.
     */
    private static final Object carModificationLock = new Object();
    /**
     * Ruleset row id; -1 until the server or a profile sets it. getRuleSet falls back to this id
     * when the engine has no event. If no row matches, getRuleSet reports the problem and returns
     * a fake ruleset.
     */
    private int aobrdrulesetId = -1;

    /**
     * These public fields are filled by parseResponse and copied by parseFromDriver, except
     * forceShipment and allowManualExempt, which come only from setProfile. ascBackdating is set
     * only through its setter.
     */
    public boolean forceShipment;
    public boolean allowManualExempt;
    public boolean ascBackdating;
    public int usingIncabinAlertTTS;
    public int promptOnCrossingBorder;
    public boolean creationOfStopAllowed;
    public boolean cradlepointUsage;
    public boolean bluetoothUsage;
    public int dispatchVehicleBased;
    public boolean logoutAfterDvir;
    public boolean usageOfJackly;
    public int notificationsInterval_s;
    public boolean routeExclusiveModeEnabled;
    public boolean jumpToNextStop;
    public boolean routeStartEnabled;
    public boolean stopStartEnabled;
    public boolean completeRouteCompleteStops;

    /**
     * Values of hosType. SOURCE retention means the annotation does not exist at runtime.
     * isNoElog, isAOBRDCompliance and isELDCompliance compare against the literals 0, 1 and 2, so
     * these constants must keep those values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HosType {
        int NO_ELOG_ANY_KIND = 0;
        int AOBRD = 1;
        int ELD = 2;
    }

    /**
     * Held in minutes: getAutoStatusChangeInterval multiplies it by 60000 when the driver is
     * AOBRD. It may be null after setProfile, and getAutoStatusChangeInterval then returns 0.
     */
    private Integer autoStatusChangeInterval = 0;
    private Integer autoChangeOffDuty = 0;
    private String defaultVolumeUnit = "0";
    /**
     * Duty type as last received from the server. getCurrentDutyType returns it only when the
     * session engine has no event. setDutyType ignores null, so a null argument keeps the previous
     * value.
     */
    private DutyType dutyType = DutyType.OFF_DUTY;

    /**
     * One row per login. insertOrUpdateDriver looks the login up before saving, and
     * insertOrUpdateDriverStub deletes every row when it finds more than one for a login.
     */
    @Unique
    private String login;
    /**
     * In the stub path this is sha256Base64 of the plain password with salt. insertOrUpdateDriver
     * stores whatever it is given. Together with login it decides equals and hashCode.
     */
    private String password;
    private String salt;
    private String firstName;
    private String lastName;
    private String timeZone;
    private String licenseNumber;
    private String state;
    private String exemptReason;
    /**
     * Not persisted. It is created lazily by setCarrierName or setCarriedId, which setProfile
     * calls, so it is null until a profile or setter supplies it.
     */
    @Ignore
    private Carrier carrier;
    /**
     * May be null. Every comparison in getDriverByServerSideId checks for null before unboxing.
     */
    private Integer serverSideId;

    private boolean usageOfHos;
    private boolean dispatchAllowed;
    private boolean messagingAllowed;
    private boolean changingCompanyAllowed;
    private boolean navigationAllowed;
    private boolean showUnassignedStops;
    private boolean picturesInDispatchAllowed;
    private boolean declineAcceptAllow;
    private boolean trackingAllowed;
    private int stopOrder;
    private boolean checkLoginLocation;
    private boolean editStopInformationAllowed;
    private boolean forcePreTrip;
    private boolean forcePostTrip;
    private boolean ruleSetSelection;
    private boolean releaseStopAllowed;
    private boolean exclusiveJobEnabled;
    private boolean dvirInspectionAllowed;
    private boolean clockFeatureEnabled;
    private boolean clockLockOutEnabled;
    private boolean forceCarListOnLogin;
    private boolean changeDeviceId;
    private boolean hideUnassignedStopAddress;
    private boolean resendEventsAllowed;
    private boolean hitchTrailerAllowed;
    private boolean sygicAllowed;
    private boolean fuelLogsAllowed;
    private boolean upgradePromptSuppressed;
    private boolean violationSoundAllowed;
    private int midnightOffset;
    /**
     * One of the HosType values, read from response index 35. setHosSubtypesELD and
     * getAutoStatusChangeInterval branch on it.
     */
    private int hosType;
    /**
     * Epoch milliseconds; 0 means unknown. parseFromDriver and setProfile only overwrite it with
     * positive values, so a missing server value does not erase a locally known date.
     */
    private long expirationLicenceDate;
    private boolean promptOnDutyWhenFueling;
    private boolean requireHitchingTrailerOnLogin;
    private boolean requireHitchingTrailerOnStartWork;
    private boolean forceTrailerPreTripDuringLogin;
    private boolean forceTrailerPostTripDuringLogout;
    private boolean afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir;
    private boolean canBeCompletedOnlyIfThereIsFilledForm;
    private boolean supportForHandling133ErrorsFromNonVisibleAtrack;
    private int maxYMSpeedInMph;

    private int assignedCarId;

    /**
     * Cached car, not persisted with the driver. The link survives restarts through the car name
     * kept in shared preferences, which getCar uses to rebuild this field.
     */
    @Ignore
    private Car car;

    private boolean cleaningAppData;
    private boolean unhitchTrailerAfterPostTrip;
    private boolean copilotDownloadingWifiOnly;
    private boolean alertAboutLicenceExpiration;
    private boolean creationOfShipmentOnRouteStart;
    private boolean postTripOfTrailerBeforeTractorRequired;
    private boolean showingVehicleDvirOnStartOfWork;
    private boolean showingTrailerDvirOnStartOfWork;
    private boolean showingShipmentOnStartOfWork;
    private boolean certificationOnLogoutRequired;
    /**
     * ELD subtypes in insertion order, with duplicates dropped by the set. This set is also the
     * monitor that setHosSubtypesELD and getHosSubtypesELD use for both subtype collections.
     */
    @Ignore
    private final Set<HosSubtype> hosSubtypesELD = new LinkedHashSet<HosSubtype>();
    @Ignore
    private final List<HosSubtype> hosSubtypesClient = new LinkedList<HosSubtype>();

    /**
     * Runtime-only flag. resetStateOfMissingECUWarning sets it back to false.
     */
    @Ignore
    public boolean detectedWirelessWarningShowed;

    /**
     * Replaced wholesale by setCannedMessages while holding this list's monitor.
     */
    @Ignore
    private final List<CannedMessage> cannedMessages = new LinkedList<CannedMessage>();

    public Integer getServerSideId() {
        return serverSideId;
    }

    /**
     * Looks in three places in order: the ruleset of the last event in this driver's session
     * engine, then the database row for aobrdrulesetId, then a fake ruleset. Each call repeats the
     * engine and database lookups, so callers that need the value twice should keep the result.
     */
    public RuleSet getRuleSet() {
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(this);
        if (engine != null) {
            ELEventFinal elef = engine.getLastLog();
            if (elef != null && elef.getRuleset() != null) {
                return elef.getRuleset();
            }
        }

        final RuleSet rule = RuleSet.getRuleSetFromDatabaseById(aobrdrulesetId);
        if (rule != null) {
            return rule;
        }
        // Reaching this point means neither the engine nor the local table knows the id. The event
        // is logged and reported each time before the fake ruleset is returned.
        Log.e(TAG, "created Fake Ruleset! cannot find id=" + aobrdrulesetId + " in local database");
        ErrorReporter.reportEvent("Created driver with empty ruleset", "ruleset id", aobrdrulesetId);

        return RuleSet.createFakeRuleset();
    }

    /**
     * Prefers the duty type of the engine's last event, so it reflects locally recorded changes.
     * It falls back to the server value only when there is no engine or no event yet.
     */
    public DutyType getCurrentDutyType() {
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(this);
        if (engine != null) {
            ELEventFinal elef = engine.getLastLog();
            if (elef != null) {
                return elef.getDutyType();
            }
        }
        return dutyType;
    }

    @Override
    public DutyType getDutyTypeFromServer() {
        return dutyType;
    }

    /**
     * Loads the row by local id and overlays the stored DriverProfile, so names, carrier, ruleset
     * and time zone come from the profile when one exists. A null id or a missing row returns
     * null. Every call is logged at error level.
     */
    public static Driver getDriver(Long term) {
        Log.e(TAG, "getDriver called! " + term);
        if (term == null) {
            return null;
        }
        Driver foundDriver;
        foundDriver = Driver.findById(Driver.class, term);
        if (foundDriver != null) {
            foundDriver.setProfile(DriverProfile.getDriverProfileFromDatabase(foundDriver.getId()));
            return foundDriver;
        }
        return null;
    }

    /**
     * Checks the in-memory start terminal and the held driver before the database, so callers get
     * those exact live instances rather than fresh copies. Only a database hit gets the profile
     * overlay. Query failures are logged and reported, and the method then returns null instead of
     * throwing.
     */
    public static Driver getDriverByServerSideId(int serverSideId) {
        final Driver legacyDriver = (Driver) CoreAccessor.getStartTerminal();
        if (legacyDriver != null && legacyDriver.getServerSideId() != null && legacyDriver.getServerSideId() == serverSideId) {
            return legacyDriver;
        }
        final Driver heldDriver = DriverSession2.getHeldDriver();
        if (heldDriver != null && heldDriver.getServerSideId() != null && heldDriver.getServerSideId() == serverSideId) {
            return heldDriver;
        }

        try {
            // The id is passed as a string query argument. If several rows match, the first one
            // returned wins.
            List<Driver> loadDrivers = Driver.find(Driver.class, "SERVER_SIDE_ID = ?", "" + serverSideId);
            if (ClientUtils.isNotEmpty(loadDrivers)) {
                Driver driver = loadDrivers.get(0);
                driver.setProfile(DriverProfile.getDriverProfileFromDatabase(driver.getId()));
                return driver;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Cannot return driver because of Exception", e);
            ErrorReporter.reportException(e);
            return null;
        }
    }

    /**
     * Returns the first row whose login matches, or null. Unlike getDriver it does not apply the
     * profile overlay. insertOrUpdateDriver uses it to decide between insert and update.
     */
    public static Driver getDriverFromDatabase(String username) {
        List<Driver> loadDrivers = Driver.find(Driver.class, "LOGIN  = ?", "" + username);

        return loadDrivers.isEmpty() ? null : loadDrivers.get(0);
    }

    /**
     * Copies the server-provided settings from another Driver onto this one. It leaves out login,
     * password, salt, carrier, car, assignedCarId, exemptReason, forceShipment, allowManualExempt,
     * ascBackdating and the in-memory lists, so locally held values of these survive a server
     * refresh.
     */
    public void parseFromDriver(Driver driver) {
        this.firstName = driver.firstName;
        this.lastName = driver.lastName;
        this.usageOfHos = driver.usageOfHos;
        this.dispatchAllowed = driver.dispatchAllowed;
        this.messagingAllowed = driver.messagingAllowed;
        this.aobrdrulesetId = driver.aobrdrulesetId;
        this.timeZone = driver.timeZone;
        this.navigationAllowed = driver.navigationAllowed;
        this.changingCompanyAllowed = driver.changingCompanyAllowed;
        this.showUnassignedStops = driver.showUnassignedStops;
        this.picturesInDispatchAllowed = driver.picturesInDispatchAllowed;
        this.declineAcceptAllow = driver.declineAcceptAllow;
        this.trackingAllowed = driver.trackingAllowed;
        this.stopOrder = driver.stopOrder;
        this.checkLoginLocation = driver.checkLoginLocation;
        this.autoStatusChangeInterval = driver.autoStatusChangeInterval;
        this.autoChangeOffDuty = driver.autoChangeOffDuty;
        this.editStopInformationAllowed = driver.editStopInformationAllowed;
        this.forcePreTrip = driver.forcePreTrip;
        this.forcePostTrip = driver.forcePostTrip;
        this.ruleSetSelection = driver.ruleSetSelection;
        this.releaseStopAllowed = driver.releaseStopAllowed;
        this.exclusiveJobEnabled = driver.exclusiveJobEnabled;
        this.dvirInspectionAllowed = driver.dvirInspectionAllowed;
        this.clockFeatureEnabled = driver.clockFeatureEnabled;
        this.clockLockOutEnabled = driver.clockLockOutEnabled;
        this.forceCarListOnLogin = driver.forceCarListOnLogin;
        this.changeDeviceId = driver.changeDeviceId;
        this.hideUnassignedStopAddress = driver.hideUnassignedStopAddress;
        this.resendEventsAllowed = driver.resendEventsAllowed;
        this.hitchTrailerAllowed = driver.hitchTrailerAllowed;
        this.sygicAllowed = driver.sygicAllowed;
        this.fuelLogsAllowed = driver.fuelLogsAllowed;
        this.defaultVolumeUnit = driver.defaultVolumeUnit;
        this.upgradePromptSuppressed = driver.upgradePromptSuppressed;
        this.violationSoundAllowed = driver.violationSoundAllowed;
        this.dutyType = driver.dutyType;
        this.serverSideId = driver.serverSideId;
        this.midnightOffset = driver.midnightOffset;
        this.hosType = driver.hosType;
        this.usageOfJackly = driver.usageOfJackly;
        this.notificationsInterval_s = driver.notificationsInterval_s;
        this.routeExclusiveModeEnabled = driver.routeExclusiveModeEnabled;
        this.jumpToNextStop = driver.jumpToNextStop;
        this.routeStartEnabled = driver.routeStartEnabled;
        this.stopStartEnabled = driver.stopStartEnabled;
        this.completeRouteCompleteStops = driver.completeRouteCompleteStops;
        this.dispatchVehicleBased = driver.dispatchVehicleBased;
        this.cradlepointUsage = driver.cradlepointUsage;
        this.bluetoothUsage = driver.bluetoothUsage;
        this.logoutAfterDvir = driver.logoutAfterDvir;
        this.promptOnCrossingBorder = driver.promptOnCrossingBorder;
        this.certificationOnLogoutRequired = driver.certificationOnLogoutRequired;
        this.creationOfStopAllowed = driver.creationOfStopAllowed;
        this.promptOnDutyWhenFueling = driver.promptOnDutyWhenFueling;
        this.requireHitchingTrailerOnLogin = driver.requireHitchingTrailerOnLogin;
        this.cleaningAppData = driver.cleaningAppData;
        this.usingIncabinAlertTTS = driver.usingIncabinAlertTTS;
        this.unhitchTrailerAfterPostTrip = driver.unhitchTrailerAfterPostTrip;
        this.copilotDownloadingWifiOnly = driver.copilotDownloadingWifiOnly;
        this.alertAboutLicenceExpiration = driver.alertAboutLicenceExpiration;
        this.creationOfShipmentOnRouteStart = driver.creationOfShipmentOnRouteStart;
        this.postTripOfTrailerBeforeTractorRequired = driver.postTripOfTrailerBeforeTractorRequired;
        this.requireHitchingTrailerOnStartWork = driver.requireHitchingTrailerOnStartWork;
        this.showingVehicleDvirOnStartOfWork = driver.showingVehicleDvirOnStartOfWork;
        this.showingTrailerDvirOnStartOfWork = driver.showingTrailerDvirOnStartOfWork;
        this.showingShipmentOnStartOfWork = driver.showingShipmentOnStartOfWork;
        this.forceTrailerPreTripDuringLogin = driver.forceTrailerPreTripDuringLogin;
        this.forceTrailerPostTripDuringLogout = driver.forceTrailerPostTripDuringLogout;
        this.afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir = driver.afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir;
        this.canBeCompletedOnlyIfThereIsFilledForm = driver.canBeCompletedOnlyIfThereIsFilledForm;
        this.supportForHandling133ErrorsFromNonVisibleAtrack = driver.supportForHandling133ErrorsFromNonVisibleAtrack;
        this.maxYMSpeedInMph = driver.maxYMSpeedInMph;

        // Licence number, state and expiry are taken only when the incoming value is present. A
        // blank or zero value therefore keeps what this driver already had.
        if (ClientUtils.isNotBlank(driver.licenseNumber)) {
            this.licenseNumber = driver.licenseNumber;
        }
        if (ClientUtils.isNotBlank(driver.state)) {
            this.state = driver.state;
        }
        if (driver.expirationLicenceDate > 0) {
            this.expirationLicenceDate = driver.expirationLicenceDate;
        }
    }

    /**
     * Saves the passed instance itself, so the caller's object becomes the stored row and gains
     * its id.
     */
    private static Driver insertNewDriver(String username, String password, String salt, Driver driver) {
        driver.setLogin(username);
        driver.setPassword(password);
        driver.setSalt(salt);
        driver.save();
        return driver;
    }

    public static Driver insertOrUpdateDriver(Driver driver) {
        // Uses the instance's own login, password and salt as the lookup key and credentials.
        return insertOrUpdateDriver(driver.login, driver.password, driver.salt, driver);
    }

    /**
     * When a row with this login exists, that row is updated and returned, and the argument is
     * only a source of values. Callers must use the returned object, because it can differ from
     * the one passed in. Password and salt are always overwritten with the given ones.
     */
    public static Driver insertOrUpdateDriver(String username, String password, String salt, Driver driver) {
        Driver driverToUpdate = getDriverFromDatabase(username);
        if (driverToUpdate == null) {
            return insertNewDriver(username, password, salt, driver);
        }
        driverToUpdate.setPassword(password);
        driverToUpdate.setSalt(salt);
        driverToUpdate.parseFromDriver(driver);
        driverToUpdate.update();
        return driverToUpdate;
    }

    /**
     * Finds rows by login. If there are two or more, all are deleted in one transaction and a
     * fresh row is created. If there are none, a row is created with a random salt and the
     * password hashed with that salt. If there is exactly one, it is returned unchanged, and the
     * given password is neither checked nor stored.
     */
    public static Driver insertOrUpdateDriverStub(String username, String password) {
        final List<Driver> drivers = (List<Driver>) Select
                .from(Driver.class)
                .where(Condition.prop("login").eq(username))
                .list();
        if (drivers.size() > 1) {
            Log.e(TAG, "More than one driver with the particular username: " + username);
            Log.e(TAG, "Getting all of 'em out of the app");
            // clear() empties the local list too, so the empty-list branch below creates the
            // replacement row.
            deleteInTx(drivers);
            drivers.clear();
        }
        if (ClientUtils.isEmpty(drivers)) {
            Driver driverToUpdate = new Driver();
            driverToUpdate.setLogin(username);
            driverToUpdate.setSalt(TripleDesCipher.generateRandomString());
            driverToUpdate.setPassword(TripleDesCipher.sha256Base64(password, driverToUpdate.getSalt()));
            driverToUpdate.save();
            return driverToUpdate;
        } else {
            return drivers.get(0);
        }
    }

    public void setDutyType(DutyType dutyType) {
        if (dutyType != null) {
            this.dutyType = dutyType;
        }
    }

    /**
     * Reads the server reply by fixed position. Index 0 is usageOfHos, 33 is serverSideId, 35 is
     * hosType and 72 is maxYMSpeedInMph. Indices 6, 13, 28, 34 and 36 are not read here. The
     * result has no login, password or local id, so it is meant to be merged through
     * insertOrUpdateDriver or parseFromDriver.
     */
    public static Driver parseResponse(List<String> response) {
        Driver result = new Driver();
        result.usageOfHos = ListValues.getBoolean(response, 0);
        result.dispatchAllowed = ListValues.getBoolean(response, 1);
        result.messagingAllowed = ListValues.getBoolean(response, 2);
        result.changingCompanyAllowed = ListValues.getBoolean(response, 3);
        result.navigationAllowed = ListValues.getBoolean(response, 4);
        result.showUnassignedStops = ListValues.getBoolean(response, 5);
        result.declineAcceptAllow = ListValues.getBoolean(response, 7);
        result.picturesInDispatchAllowed = ListValues.getBoolean(response, 8);
        result.trackingAllowed = ListValues.getBoolean(response, 9);
        result.stopOrder = ListValues.getInt(response, 10);
        result.checkLoginLocation = ListValues.getBoolean(response, 11);
        result.editStopInformationAllowed = ListValues.getBoolean(response, 12);
        result.forcePreTrip = ListValues.getBoolean(response, 14);
        result.forcePostTrip = ListValues.getBoolean(response, 15);
        result.ruleSetSelection = ListValues.getBoolean(response, 16);
        result.releaseStopAllowed = ListValues.getBoolean(response, 17);
        result.exclusiveJobEnabled = ListValues.getBoolean(response, 18);
        result.dvirInspectionAllowed = ListValues.getBoolean(response, 19);
        result.clockFeatureEnabled = ListValues.getBoolean(response, 20);
        result.clockLockOutEnabled = ListValues.getBoolean(response, 21);
        result.forceCarListOnLogin = ListValues.getBoolean(response, 22);
        result.hideUnassignedStopAddress = ListValues.getBoolean(response, 23);
        result.changeDeviceId = ListValues.getBoolean(response, 24);
        result.resendEventsAllowed = ListValues.getBoolean(response, 25);
        result.hitchTrailerAllowed = ListValues.getBoolean(response, 26);
        result.sygicAllowed = ListValues.getBoolean(response, 27);
        result.fuelLogsAllowed = ListValues.getBoolean(response, 29);
        result.defaultVolumeUnit = ListValues.getString(response, 30);
        result.upgradePromptSuppressed = ListValues.getBoolean(response, 31);
        result.violationSoundAllowed = ListValues.getBoolean(response, 32);
        result.serverSideId = ListValues.getInt(response, 33);
        result.hosType = ListValues.getInt(response, 35);
        result.usageOfJackly = ListValues.getBoolean(response, 37);
        result.notificationsInterval_s = ListValues.getInt(response, 38);
        result.routeExclusiveModeEnabled = ListValues.getBoolean(response, 39);
        result.jumpToNextStop = ListValues.getBoolean(response, 40);
        result.routeStartEnabled = ListValues.getBoolean(response, 41);
        result.stopStartEnabled = ListValues.getBoolean(response, 42);
        result.completeRouteCompleteStops = ListValues.getBoolean(response, 43);
        // The OrDefault readers supply a fallback when that position cannot be used. Here
        // dispatchVehicleBased becomes 0 and, further on, promptOnCrossingBorder becomes -1.
        result.dispatchVehicleBased = ListValues.getIntOrDefault(response, 46, 0);
        result.logoutAfterDvir = ListValues.getBooleanOrDefault(response, 47, false);
        result.cradlepointUsage = ListValues.getBoolean(response, 44);
        result.bluetoothUsage = ListValues.getBoolean(response, 45);
        result.usingIncabinAlertTTS = ListValues.getIntOrDefault(response, 48, 0);
        result.creationOfStopAllowed = ListValues.getBoolean(response, 49);
        result.promptOnCrossingBorder = ListValues.getIntOrDefault(response, 50, -1);
        result.certificationOnLogoutRequired = ListValues.getBoolean(response, 51);
        result.requireHitchingTrailerOnLogin = ListValues.getBoolean(response, 52);
        result.promptOnDutyWhenFueling = ListValues.getBoolean(response, 53);
        result.cleaningAppData = ListValues.getBoolean(response, 54);
        result.unhitchTrailerAfterPostTrip = ListValues.getBoolean(response, 56);
        result.copilotDownloadingWifiOnly = ListValues.getBoolean(response, 57);
        result.alertAboutLicenceExpiration = ListValues.getBoolean(response, 58);
        result.creationOfShipmentOnRouteStart = ListValues.getBoolean(response, 60);
        result.postTripOfTrailerBeforeTractorRequired = ListValues.getBooleanOrDefault(response, 59, false);
        result.requireHitchingTrailerOnStartWork = ListValues.getBoolean(response, 63);
        result.showingVehicleDvirOnStartOfWork = ListValues.getBoolean(response, 64);
        result.showingTrailerDvirOnStartOfWork = ListValues.getBoolean(response, 65);
        result.showingShipmentOnStartOfWork = ListValues.getBoolean(response, 66);
        result.forceTrailerPreTripDuringLogin = ListValues.getBoolean(response, 61);
        result.forceTrailerPostTripDuringLogout = ListValues.getBoolean(response, 62);
        result.afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir = ListValues.getBoolean(response, 67);
        result.canBeCompletedOnlyIfThereIsFilledForm = ListValues.getBoolean(response, 68);
        result.supportForHandling133ErrorsFromNonVisibleAtrack = ListValues.getBoolean(response, 69);
        result.maxYMSpeedInMph = ListValues.getInt(response, 72);
        // These three positions go straight into app-wide preferences, not into the Driver.
        // Parsing therefore changes global settings at once, even if the returned object is
        // discarded. Split sleeper planning and the five-minute buffer default to true, and
        // browser disabling defaults to false.
        AppPreferences.getInstance().setPlanningSplitSleeper(ListValues.getBooleanOrDefault(response, 70, true));
        AppPreferences.getInstance().setFiveMinAscBuffer(ListValues.getBooleanOrDefault(response, 71, true));
        AppPreferences.getInstance().setDisablingWebBrowser(ListValues.getBooleanOrDefault(response, 55, false));
        return result;
    }

    /**
     * Sets the cache only. Nothing is written to preferences or the database, so the choice is
     * lost once this instance is gone.
     */
    public void setCarWithoutSave(Car car) {
        this.car = car;
    }

    /**
     * Caches the car and then records it through saveCar. Because of that, a new car row is saved
     * and its name is remembered for this driver id.
     */
    public void setCar(Car car) {
        this.car = car;
        saveCar();
    }

    /**
     * Relies on equals, which compares the SugarRecord base state plus login and password, so a
     * separately loaded copy of the same driver still counts as primary.
     */
    private boolean isPrimaryDriver() {
        final Driver primaryDriver = DriverSession2.getLegacyDriver();
        return Driver.this.equals(primaryDriver);
    }

    /**
     * Gives one Car instance to both the primary driver and the co-driver, when each exists. Each
     * driver remembers the car name under its own id and then has its own row persisted. Holding
     * the shared lock keeps getCar from building a copy halfway through.
     */
    public static void saveDrivers(Car car) {
        synchronized (carModificationLock) {
            Driver primaryDriver = DriverSession2.getLegacyDriver();
            final Driver coDriver = DriverSession2.getHeldDriver();
            if (primaryDriver != null) {
                primaryDriver.setCar(car);
                primaryDriver.saveThatDriver();
            }
            if (coDriver != null) {
                coDriver.setCar(car);
                coDriver.saveThatDriver();
            }
        }
    }

    /**
     * Builds the cached car only on first use and then keeps returning the same object. It tries
     * four sources in order. First, this driver's own car found by the remembered name. Second,
     * for the primary driver only, a copy of the co-driver's car. Third, a copy of any stored car
     * with that name. Last, an unsaved placeholder.
     */
    public Car getCar() {
        synchronized (carModificationLock) {
            if (car == null) {
                // An empty default means no car name was remembered for this driver id, which
                // skips the lookups that need a name.
                final String carName = SharedPrefs.instance.getPrefs().getString(DRIVER_CAR_NAME + getId(), "");
                if (ClientUtils.isNotBlank(carName)) {
                    car = Car.getByName(getId(), carName);
                }
                if (car == null && isPrimaryDriver()) {
                    final Driver coDriver = DriverSession2.getHeldDriver();
                    if (coDriver != null && coDriver.haveCar()) {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("using car from codriver, because car " + carName + " not found for driver " + getLogin() + " id " + getId());
                        // Copied and re-owned rather than shared, so this driver gets its own car
                        // row with its own driverId. haveCar() has just filled coDriver.car, so
                        // the direct field read sees a value.
                        car = coDriver.car.copy();
                        car.setDriverId(getId());
                        car.save();
                    }
                }
                if (car == null && ClientUtils.isNotBlank(carName)) {
                    LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("using car from db, because car " + carName + " not found for driver " + getLogin() + " id " + getId());
                    // Searches cars by name regardless of owner, taking the first match. The copy
                    // is then saved as this driver's own.
                    final List<Car> byName = Car.getAllByName(carName);
                    if (ClientUtils.isNotEmpty(byName)) {
                        car = byName.get(0).copy();
                        car.setDriverId(getId());
                        car.save();
                    }
                }
                if (car == null) {
                    if (ClientUtils.isNotBlank(carName)) {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("using placeholder car, because car " + carName + " not found for driver " + getLogin() + " id " + getId());
                    } else {
                        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("using placeholder car, because car is empty for driver " + getLogin() + " id " + getId());
                    }
                    // The placeholder is neither saved nor written to preferences, so a later new
                    // instance will run the whole search again.
                    car = new Car();
                }
            }
            return car;
        }
    }

    /**
     * Calls getCar, which may trigger the whole lookup. A car whose name is blank, such as a
     * placeholder without a name, counts as no car.
     */
    public boolean haveCar() {
        return getCar() != null && ClientUtils.isNotBlank(getCar().getName());
    }

    /**
     * Goes through getCar, so it never sees a null car, though a placeholder may be returned.
     */
    public long getCarId() {
        return getCar().getServerId();
    }

    public String getCarName() {
        return getCar().getName();
    }

    /**
     * Saves the car only when it has no row id yet, so changes to an already stored car are not
     * saved here. It then remembers the car name for this driver id so getCar can find it after a
     * restart. A null car does nothing.
     */
    public void saveCar() {
        if (car != null) {
            Long savedCarId = car.getId();
            if (savedCarId == null) {
                savedCarId = car.save();
            }
            final SharedPreferences.Editor edit = SharedPrefs.instance.getPrefs().edit();
            edit.putString(DRIVER_CAR_NAME + getId(), car.getName()).apply();
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("saved car " + car.getName() + " with id " + savedCarId + " for driver " + getLogin() + " id " + getId());
        }
    }

    /**
     * Only the remembered name is removed and the cached car field is left as it is. This instance
     * keeps returning that car, while any newly loaded instance will find no name.
     */
    public void clearCar() {
        if (car != null) {
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("cleared car " + car.getName() + " for driver " + getLogin() + " id " + getId());
        } else {
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("cleared unknown car for driver " + getLogin() + " id " + getId());
        }
        final SharedPreferences.Editor edit = SharedPrefs.instance.getPrefs().edit();
        edit.remove(DRIVER_CAR_NAME + getId()).apply();
    }

    public String getCarrierName() {
        // A null carrier yields a null name, and the getter never creates a carrier.
        if (carrier == null) {
            return null;
        }
        return carrier.getName();
    }

    /**
     * Creates the carrier on first use, so setting the name or the id alone is enough to give the
     * driver a carrier.
     */
    public void setCarrierName(String value) {
        if (carrier == null) {
            carrier = new Carrier();
        }
        carrier.setName(value);
    }

    public String getCarriedId() {
        if (carrier == null) {
            return null;
        }
        return carrier.getId();
    }

    public void setCarriedId(String value) {
        if (carrier == null) {
            carrier = new Carrier();
        }
        carrier.setId(value);
    }

    /**
     * Overlays the locally stored profile. A null profile changes nothing. Names, carrier, ruleset
     * id, time zone and the other settings are replaced even with blank values. Licence number,
     * state and expiry are replaced only when present, matching parseFromDriver.
     */
    public void setProfile(DriverProfile profile) {
        if (profile == null) {
            return;
        }
        this.setFirstName(profile.getFirstName());
        this.setLastName(profile.getLastName());
        this.setCarrierName(profile.getCarrierName());
        this.setCarriedId(profile.getCarrierId());
        this.setAobrdrulesetId(profile.getAobrdrulesetId());
        this.setTimeZone(profile.getTimeZone());
        this.setAutoStatusChangeInterval(profile.getAscInterval());
        this.setAutoChangeOffDuty(profile.getAutoOffDuty());
        this.setMidnightOffset(profile.getMidnightOffset());
        this.setExemptReason(profile.getExemptReason());
        this.setForceShipment(profile.isForceShipment());
        this.setAllowManualExempt(profile.isAllowManualExempt());
        if (ClientUtils.isNotBlank(profile.getLicenseNumber())) {
            this.setLicenseNumber(profile.getLicenseNumber());
        }
        if (ClientUtils.isNotBlank(profile.getState())) {
            this.setState(profile.getState());
        }
        if (profile.getExpirationLicenceDate() > 0) {
            this.setExpirationLicenceDate(profile.getExpirationLicenceDate());
        }
    }

    public boolean isCheckLoginLocation() {
        // The match is exact and case-sensitive, so only the login "Test" skips the location
        // check.
        return checkLoginLocation && !"Test".equals(login);
    }

    public List<HosSubtype> getHosSubtypesELD() {
        // Returns a copy made under the set's lock, so callers can iterate while the set is being
        // rebuilt.
        synchronized (hosSubtypesELD) {
            return new LinkedList<HosSubtype>(hosSubtypesELD);
        }
    }

    /**
     * Both collections are emptied and refilled under one lock. The split depends on hosType, so
     * it must already hold its final value. With hosType 2 and ids [1002, 5, 1003], the ELD set
     * becomes {1002, 1003} and the client list becomes [5]. With any other hosType, all three go
     * to the client list.
     */
    public void setHosSubtypesELD(List<HosSubtype> subtypes) {
        synchronized (hosSubtypesELD) {
            hosSubtypesELD.clear();
            hosSubtypesClient.clear();
            if (isELDCompliance()) {
                for (HosSubtype subtype : subtypes) {
                    final int hosId = subtype.getHosId();
                    if (hosId == 1002 || hosId == 1003) {
                        hosSubtypesELD.add(subtype);
                    } else {
                        hosSubtypesClient.add(subtype);
                    }
                }
            } else {
                hosSubtypesClient.addAll(subtypes);
            }
        }
    }

    public void setCannedMessages(List<CannedMessage> cannedMessages) {
        synchronized (this.cannedMessages) {
            this.cannedMessages.clear();
            this.cannedMessages.addAll(cannedMessages);
        }
    }

    /**
     * Reads the list without its lock and keeps the message order.
     */
    public List<String> getCannedMessagesString() {
        List<String> messages = new ArrayList<>();
        for (CannedMessage cannedMessage : cannedMessages) {
            messages.add(cannedMessage.getCannedMessage());
        }
        return messages;
    }

    /**
     * Filters by comparing statuses by reference, keeping the stored order. When nothing matches
     * it returns a new empty list, never null.
     */
    public List<HosSubtype> getHosSubTypesClient(DutyType dutyType) {
        List<HosSubtype> subTypes = new LinkedList<>();
        for (HosSubtype hosSubtype : hosSubtypesClient) {
            if (hosSubtype.getStatus() == dutyType) {
                subTypes.add(hosSubtype);
            }
        }
        return subTypes;
    }

    /**
     * Same filter over the ELD set. It iterates the live set, while getHosSubtypesELD returns a
     * locked copy.
     */
    public List<HosSubtype> getHosSubTypesELD(DutyType dutyType) {
        List<HosSubtype> subTypes = new LinkedList<>();
        for (HosSubtype hosSubtype : hosSubtypesELD) {
            if (hosSubtype.getStatus() == dutyType) {
                subTypes.add(hosSubtype);
            }
        }
        return subTypes;
    }

    @Override
    public TimeZone getTerminalTimeZone() {
        // Turns the stored zone string into a TimeZone through DateUtils, so its handling of a
        // null or unknown string applies here.
        final TimeZone tz = DateUtils.toTimeZone(getTimeZone());
        return tz;
    }

    /**
     * Falls back from full to partial names. "Ann" with a blank last name gives "Ann". A blank
     * first name gives just the last name, and with both blank the login is used. With all three
     * blank it returns the app's localized anonymous string.
     */
    public String getFullName() {
        if (ClientUtils.isBlank(firstName)) {
            if (ClientUtils.isBlank(lastName)) {
                if (ClientUtils.isBlank(login)) {
                    return FieldWarriorApplication.getAppContext().getString(R.string.return_anonymous_first_or_last_name);
                } else {
                    return login;
                }
            } else {
                return lastName;
            }
        } else {
            if (ClientUtils.isBlank(lastName)) {
                return firstName;
            } else {
                return firstName + " " + lastName;
            }
        }
    }

    /**
     * Same fallbacks as getFullName, but when both names are present the result is "Last, First".
     */
    public String getFullNameReversed() {
        if (ClientUtils.isBlank(firstName)) {
            if (ClientUtils.isBlank(lastName)) {
                if (ClientUtils.isBlank(login)) {
                    return FieldWarriorApplication.getAppContext().getString(R.string.return_anonymous_first_or_last_name);
                } else {
                    return login;
                }
            } else {
                return lastName;
            }
        } else {
            if (ClientUtils.isBlank(lastName)) {
                return firstName;
            } else {
                return lastName + ", " + firstName;
            }
        }
    }

    @Override
    public int getMidnightOffset() {
        return midnightOffset;
    }

    /**
     * Reads the cached car field directly instead of calling getCar. It returns an empty string
     * when the car has not been loaded yet or no trailer is hitched.
     */
    public String getTrailerNameForLogs() {
        if (car == null) {
            return "";
        }
        if (car.getHitchedTrailer() == null) {
            return "";
        }
        return car.getHitchedTrailer().getIdsToShow();
    }

    /**
     * Writes the current ruleset id into the stored profile. Without it, the next setProfile, for
     * example in getDriver, would restore the old id. Nothing happens when no profile row exists.
     */
    public void updateLocalProfileRuleset() {
        DriverProfile profile = DriverProfile.getDriverProfileFromDatabase(getId());
        if (profile != null) {
            profile.setAobrdrulesetId(aobrdrulesetId);
            profile.save();
        }
    }

    /**
     * Valid requires both a licence number and a state. Expiry is checked only when the expiry
     * alert is on, and a date at or before now counts as invalid. With the alert on and an expiry
     * of 0, the method returns false.
     */
    public boolean isLicenceDataIsValid() {
        if (ClientUtils.isBlank(getLicenseNumber())
                ||
                ClientUtils.isBlank(getState())) {
            return false;
        } else {
            if (isAlertAboutLicenceExpiration()) {
                if (expirationLicenceDate <= System.currentTimeMillis()) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getExpirationLicenceDateString() {
        // Formats epoch milliseconds, so an unknown date of 0 prints as the epoch start date.
        return TimeFormatter.dateFormat.format(expirationLicenceDate);
    }

    /**
     * Only AOBRD drivers use the stored minutes; 15 minutes becomes 900000 ms. A null value gives
     * 0. Every other hosType gets SpeedWindow.defaultWindowMillis, whatever is stored.
     */
    public long getAutoStatusChangeInterval() {
        if (isAOBRDCompliance()) {
            return autoStatusChangeInterval != null ? (long) autoStatusChangeInterval * 60000 : 0;
        }
        return SpeedWindow.defaultWindowMillis;
    }

    /**
     * Persists through insertOrUpdateDriver. If a row for the login already exists, that row is
     * the one updated and the returned copy is dropped. The driver-zone formatter is reset only
     * after the write.
     */
    public void saveThatDriver() {
        Log.v(TAG, "Driver saveDriver: " + getLogin());
        insertOrUpdateDriver(getLogin(), getPassword(), getSalt(), this);
        TimeFormatter.driverZoneFormat.reset();
    }

    public int getAssignedCarId() {
        return assignedCarId;
    }

    public int getAobrdrulesetId() {
        return aobrdrulesetId;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getState() {
        return state;
    }

    public boolean isUsageOfHos() {
        return usageOfHos;
    }

    public boolean isDispatchAllowed() {
        return dispatchAllowed;
    }

    public boolean isMessagingAllowed() {
        return messagingAllowed;
    }

    public boolean isNavigationAllowed() {
        return navigationAllowed;
    }

    public boolean isChangingCompanyAllowed() {
        return changingCompanyAllowed;
    }

    public boolean isShowUnassignedStops() {
        return showUnassignedStops;
    }

    public boolean isPicturesInDispatchAllowed() {
        return picturesInDispatchAllowed;
    }

    public boolean isDeclineAcceptAllow() {
        return declineAcceptAllow;
    }

    public boolean isTrackingAllowed() {
        return trackingAllowed;
    }

    public int getStopOrder() {
        return stopOrder;
    }

    public Integer getAutoChangeOffDuty() {
        return autoChangeOffDuty;
    }

    public boolean isEditStopInformationAllowed() {
        return editStopInformationAllowed;
    }

    public boolean isForcePreTrip() {
        return forcePreTrip;
    }

    public boolean isForcePostTrip() {
        return forcePostTrip;
    }

    public boolean isForceTrailerPreTripDuringLogin() {
        return forceTrailerPreTripDuringLogin;
    }

    public boolean isForceTrailerPostTripDuringLogout() {
        return forceTrailerPostTripDuringLogout;
    }

    public boolean isRuleSetSelection() {
        return ruleSetSelection;
    }

    public boolean isReleaseStopAllowed() {
        return releaseStopAllowed;
    }

    public boolean isExclusiveJobEnabled() {
        return exclusiveJobEnabled;
    }

    public boolean isDvirInspectionAllowed() {
        return dvirInspectionAllowed;
    }

    public boolean isCertificationOnLogoutRequired() {
        return certificationOnLogoutRequired;
    }

    public boolean isClockFeatureEnabled() {
        return clockFeatureEnabled;
    }

    public boolean isClockLockOutEnabled() {
        return clockLockOutEnabled;
    }

    public boolean isForceCarListOnLogin() {
        return forceCarListOnLogin;
    }

    public boolean isChangeDeviceId() {
        return changeDeviceId;
    }

    public boolean isHideUnassignedStopAddress() {
        return hideUnassignedStopAddress;
    }

    public boolean isResendEventsAllowed() {
        return resendEventsAllowed;
    }

    public boolean isHitchTrailerAllowed() {
        return hitchTrailerAllowed;
    }

    public boolean isSygicAllowed() {
        return sygicAllowed;
    }

    public boolean isFuelLogsAllowed() {
        return fuelLogsAllowed;
    }

    public String getDefaultVolumeUnit() {
        return defaultVolumeUnit;
    }

    public boolean isUpgradePromptSuppressed() {
        return upgradePromptSuppressed;
    }

    public boolean isViolationSoundAllowed() {
        return violationSoundAllowed;
    }

    public int getHosType() {
        return hosType;
    }

    public long getExpirationLicenceDate() {
        return expirationLicenceDate;
    }

    public String getExemptReason() {
        return exemptReason;
    }

    public Carrier getCarrier() {
        return carrier;
    }

    public boolean isAscBackdating() {
        return ascBackdating;
    }

    public boolean isUsageOfJackly() {
        return usageOfJackly;
    }

    public int getNotificationsInterval_s() {
        return notificationsInterval_s;
    }

    public boolean isRouteExclusiveModeEnabled() {
        return routeExclusiveModeEnabled;
    }

    public boolean isJumpToNextStop() {
        return jumpToNextStop;
    }

    public boolean isRouteStartEnabled() {
        return routeStartEnabled;
    }

    public boolean isStopStartEnabled() {
        return stopStartEnabled;
    }

    public boolean isCompleteRouteCompleteStops() {
        return completeRouteCompleteStops;
    }

    public boolean isForceShipment() {
        return forceShipment;
    }

    public boolean isAllowManualExempt() {
        return allowManualExempt;
    }

    public boolean isCradlepointUsage() {
        return cradlepointUsage;
    }

    public boolean isBluetoothUsage() {
        return bluetoothUsage;
    }

    public boolean isLogoutAfterDvir() {
        return logoutAfterDvir;
    }

    public int getPromptOnCrossingBorder() {
        return promptOnCrossingBorder;
    }

    public int getUsingIncabinAlertTTS() {
        return usingIncabinAlertTTS;
    }

    public int getDispatchVehicleBased() {
        return dispatchVehicleBased;
    }

    public boolean isCreationOfStopAllowed() {
        return creationOfStopAllowed;
    }

    public boolean isPromptOnDutyWhenFueling() {
        return promptOnDutyWhenFueling;
    }

    public boolean isRequireHitchingTrailerOnLogin() {
        return requireHitchingTrailerOnLogin;
    }

    public boolean isRequireHitchingTrailerOnStartWork() {
        return requireHitchingTrailerOnStartWork;
    }

    public boolean isCleaningAppData() {
        return cleaningAppData;
    }

    public boolean isDetectedWirelessWarningShowed() {
        return detectedWirelessWarningShowed;
    }

    public boolean isUnhitchTrailerAfterPostTrip() {
        return unhitchTrailerAfterPostTrip;
    }

    public boolean isCopilotDownloadingWifiOnly() {
        return copilotDownloadingWifiOnly;
    }

    public boolean isAlertAboutLicenceExpiration() {
        return alertAboutLicenceExpiration;
    }

    public boolean isCreationOfShipmentOnRouteStart() {
        return creationOfShipmentOnRouteStart;
    }

    public boolean isPostTripOfTrailerBeforeTractorRequired() {
        return postTripOfTrailerBeforeTractorRequired;
    }

    public boolean isShowingVehicleDvirOnStartOfWork() {
        return showingVehicleDvirOnStartOfWork;
    }

    public boolean isShowingTrailerDvirOnStartOfWork() {
        return showingTrailerDvirOnStartOfWork;
    }

    public boolean isShowingShipmentOnStartOfWork() {
        return showingShipmentOnStartOfWork;
    }

    public boolean isAfterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir() {
        return afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir;
    }

    public boolean isCanBeCompletedOnlyIfThereIsFilledForm() {
        return canBeCompletedOnlyIfThereIsFilledForm;
    }

    public boolean isSupportForHandling133ErrorsFromNonVisibleAtrack() {
        return supportForHandling133ErrorsFromNonVisibleAtrack;
    }

    public int getMaxYMSpeedInMph() {
        return maxYMSpeedInMph;
    }

    public List<HosSubtype> getHosSubtypesClient() {
        return hosSubtypesClient;
    }

    public void setAssignedCarId(int assignedCarId) {
        this.assignedCarId = assignedCarId;
    }

    public void setAobrdrulesetId(int aobrdrulesetId) {
        this.aobrdrulesetId = aobrdrulesetId;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setAutoStatusChangeInterval(Integer autoStatusChangeInterval) {
        this.autoStatusChangeInterval = autoStatusChangeInterval;
    }

    public void setAutoChangeOffDuty(Integer autoChangeOffDuty) {
        this.autoChangeOffDuty = autoChangeOffDuty;
    }

    public void setServerSideId(Integer serverSideId) {
        this.serverSideId = serverSideId;
    }

    public void setMidnightOffset(int midnightOffset) {
        this.midnightOffset = midnightOffset;
    }

    public void setExpirationLicenceDate(long expirationLicenceDate) {
        this.expirationLicenceDate = expirationLicenceDate;
    }

    public void setExemptReason(String exemptReason) {
        this.exemptReason = exemptReason;
    }

    public void setCarrier(Carrier carrier) {
        this.carrier = carrier;
    }

    public void setAscBackdating(boolean ascBackdating) {
        this.ascBackdating = ascBackdating;
    }

    public void setUsageOfJackly(boolean usageOfJackly) {
        this.usageOfJackly = usageOfJackly;
    }

    public void setNotificationsInterval_s(int notificationsInterval_s) {
        this.notificationsInterval_s = notificationsInterval_s;
    }

    public void setRouteExclusiveModeEnabled(boolean routeExclusiveModeEnabled) {
        this.routeExclusiveModeEnabled = routeExclusiveModeEnabled;
    }

    public void setJumpToNextStop(boolean jumpToNextStop) {
        this.jumpToNextStop = jumpToNextStop;
    }

    public void setRouteStartEnabled(boolean routeStartEnabled) {
        this.routeStartEnabled = routeStartEnabled;
    }

    public void setStopStartEnabled(boolean stopStartEnabled) {
        this.stopStartEnabled = stopStartEnabled;
    }

    public void setCompleteRouteCompleteStops(boolean completeRouteCompleteStops) {
        this.completeRouteCompleteStops = completeRouteCompleteStops;
    }

    public void setForceShipment(boolean forceShipment) {
        this.forceShipment = forceShipment;
    }

    public void setAllowManualExempt(boolean allowManualExempt) {
        this.allowManualExempt = allowManualExempt;
    }

    public void setCradlepointUsage(boolean cradlepointUsage) {
        this.cradlepointUsage = cradlepointUsage;
    }

    public void setBluetoothUsage(boolean bluetoothUsage) {
        this.bluetoothUsage = bluetoothUsage;
    }

    public void setLogoutAfterDvir(boolean logoutAfterDvir) {
        this.logoutAfterDvir = logoutAfterDvir;
    }

    public void setPromptOnCrossingBorder(int promptOnCrossingBorder) {
        this.promptOnCrossingBorder = promptOnCrossingBorder;
    }

    public void setUsingIncabinAlertTTS(int usingIncabinAlertTTS) {
        this.usingIncabinAlertTTS = usingIncabinAlertTTS;
    }

    public void setDispatchVehicleBased(int dispatchVehicleBased) {
        this.dispatchVehicleBased = dispatchVehicleBased;
    }

    public void setCreationOfStopAllowed(boolean creationOfStopAllowed) {
        this.creationOfStopAllowed = creationOfStopAllowed;
    }

    public void setPromptOnDutyWhenFueling(boolean promptOnDutyWhenFueling) {
        this.promptOnDutyWhenFueling = promptOnDutyWhenFueling;
    }

    public void setRequireHitchingTrailerOnLogin(boolean requireHitchingTrailerOnLogin) {
        this.requireHitchingTrailerOnLogin = requireHitchingTrailerOnLogin;
    }

    public void setRequireHitchingTrailerOnStartWork(boolean requireHitchingTrailerOnStartWork) {
        this.requireHitchingTrailerOnStartWork = requireHitchingTrailerOnStartWork;
    }

    public void setCleaningAppData(boolean cleaningAppData) {
        this.cleaningAppData = cleaningAppData;
    }

    public void setDetectedWirelessWarningShowed(boolean detectedWirelessWarningShowed) {
        this.detectedWirelessWarningShowed = detectedWirelessWarningShowed;
    }

    public void setUnhitchTrailerAfterPostTrip(boolean unhitchTrailerAfterPostTrip) {
        this.unhitchTrailerAfterPostTrip = unhitchTrailerAfterPostTrip;
    }

    public void setCopilotDownloadingWifiOnly(boolean copilotDownloadingWifiOnly) {
        this.copilotDownloadingWifiOnly = copilotDownloadingWifiOnly;
    }

    public void setAlertAboutLicenceExpiration(boolean alertAboutLicenceExpiration) {
        this.alertAboutLicenceExpiration = alertAboutLicenceExpiration;
    }

    public void setCreationOfShipmentOnRouteStart(boolean creationOfShipmentOnRouteStart) {
        this.creationOfShipmentOnRouteStart = creationOfShipmentOnRouteStart;
    }

    public void setPostTripOfTrailerBeforeTractorRequired(boolean postTripOfTrailerBeforeTractorRequired) {
        this.postTripOfTrailerBeforeTractorRequired = postTripOfTrailerBeforeTractorRequired;
    }

    public void setShowingVehicleDvirOnStartOfWork(boolean showingVehicleDvirOnStartOfWork) {
        this.showingVehicleDvirOnStartOfWork = showingVehicleDvirOnStartOfWork;
    }

    public void setShowingTrailerDvirOnStartOfWork(boolean showingTrailerDvirOnStartOfWork) {
        this.showingTrailerDvirOnStartOfWork = showingTrailerDvirOnStartOfWork;
    }

    public void setShowingShipmentOnStartOfWork(boolean showingShipmentOnStartOfWork) {
        this.showingShipmentOnStartOfWork = showingShipmentOnStartOfWork;
    }

    public void setAfterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir(boolean afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir) {
        this.afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir = afterHitchAskForPreDvirAndAfterUnhitchAskForPostDvir;
    }

    public void setCanBeCompletedOnlyIfThereIsFilledForm(boolean canBeCompletedOnlyIfThereIsFilledForm) {
        this.canBeCompletedOnlyIfThereIsFilledForm = canBeCompletedOnlyIfThereIsFilledForm;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Driver)) return false;
        final Driver other = (Driver) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$login = this.login;
        final Object other$login = other.login;
        if (this$login == null ? other$login != null : !this$login.equals(other$login)) return false;
        final Object this$password = this.password;
        final Object other$password = other.password;
        if (this$password == null ? other$password != null : !this$password.equals(other$password))
            return false;
        return true;
    }

    /**
     * Checked from the other side in equals, so a subclass that overrides canEqual can refuse
     * equality with a plain Driver.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Driver;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        final Object $login = this.login;
        result = result * 59 + ($login == null ? 43 : $login.hashCode());
        final Object $password = this.password;
        result = result * 59 + ($password == null ? 43 : $password.hashCode());
        return result;
    }

    @Override
    public Integer getCurrentRuleSetId() {
        return aobrdrulesetId;
    }

    public String getExpirationLicenceDateStringWithComa() {
        return TimeFormatter.dateWithComaFormat.format(expirationLicenceDate);
    }

    public boolean isELDCompliance() {
        // Each of these checks compares hosType with a HosType literal. isElogAllowed is true for
        // both 1 and 2, and also for any other non-zero value.
        return hosType == 2;
    }

    public boolean isNoElog() {
        return hosType == 0;
    }

    public boolean isElogAllowed() {
        return hosType != 0;
    }

    public boolean isAOBRDCompliance() {
        return hosType == 1;
    }

    /**
     * Calls getRuleSet twice, which repeats the engine and database lookup. The false branch is
     * reached only if getRuleSet returns null.
     */
    public boolean isExempt() {
        if (getRuleSet() != null) {
            return getRuleSet().isExempt();
        }

        return false;
    }

    public boolean isStopOrderReversed() {
        // Only the value 1 means reversed order; 0 and every other value keep the normal order.
        return stopOrder == 1;
    }

    /**
     * Clears the runtime flag so the missing-ECU warning can be shown again during this session.
     */
    public void resetStateOfMissingECUWarning() {
        setDetectedWirelessWarningShowed(false);
    }
}
