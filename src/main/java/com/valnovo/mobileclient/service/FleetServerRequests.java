/*
 * Builds one request per server operation and sends it straight away; none of the methods return
 * anything. Each public method fills a SocketRequest with a call type, a server function name and
 * ordered arguments. Most of them put the session id first. Some also set data slots and an
 * operation context. The request then goes to a RequestDispatcher factory that picks the target: a
 * Driver, a driver id, the presented session, the logged-in driver, or no driver at all. Values
 * come from shared singletons such as DriverSession2, AppPreferences, SharedPrefs,
 * GpsLocationService and EngineDataCache. Some methods mark LoginController stages as completed,
 * either when they skip their request or after sending it. Items with media or images first send a
 * gps.getblobstorageid request and carry their local ids with it.
 */
package com.valnovo.mobileclient.service;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketRequest.CallType;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.model.GpsPingType;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.ProviderType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.navigation.NavigationInfo;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.DistanceTracker;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.singletons.StatusHolder;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.values.Speed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public final class FleetServerRequests {

  /**
   * Tag for the android Log calls in this class. downloadTrailers logs under its own literal tag
   * instead.
   */
  private final static String logTag = "com.valnovo.mobileclient.service.e";

  /**
   * The class holds only static methods, and the private constructor stops anyone from creating an
   * instance.
   */
  private FleetServerRequests() {
  }

  /**
   * Asks for a cursor result keyed only by the driver's session id. A null driver is logged at
   * error level.
   */
  public static void downloadDvirConfirmation(Driver driver) {
    if (driver == null) {
      Log.e(logTag, "getDvirConfirmation: driver is null");
    }
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETDVIRCONFIRMATION")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Downloads a list of all vehicles applicable to this driver.
   */
  public static void downloadCarList(Driver driver) {
    // With no driver, the VEHICLES progress indicator is hidden before returning, so an indicator
    // shown for the vehicle list is cleared even though nothing is sent.
    if (driver == null) {
      Log.w(logTag, "fetchRemoteCarList: driver is null");
      EventBroadcaster.hideProgress(ProgressType.VEHICLES);
      return;
    }
    // Arguments are the driver's session id and then the device id. fetchCarByEsn calls the same
    // procedure with the ESN added as a third argument.
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.android_getvehicles")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(AppPreferences.getInstance().getDeviceId()))
        .dispatch();
  }

  /**
   * Reuses the vehicle-list procedure but adds the ESN and the operation context
   * FIND_VEHICLE_BY_ESN, which sets this lookup apart from a plain downloadCarList call.
   */
  public static void fetchCarByEsn(Driver driver, String esn) {
    if (driver == null) {
      return;
    }
    // An ESN of five characters or fewer is dropped with a debug log: "12345" returns here, while
    // "123456" is sent. A null ESN does not match this check and is sent as a null argument.
    if (esn != null && esn.length() <= 5) {
      Log.d(logTag, "fetchCarByEsn: esn lenght must be greater than 5 chars - ignoring esn = " + esn);
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.android_getvehicles")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(AppPreferences.getInstance().getDeviceId())
        .addArgument(esn, "ARGUNEMT_ESN")
        .setOperationContext("FIND_VEHICLE_BY_ESN"))
        .dispatch();
  }

  /**
   * Nothing is sent unless the driver is ELD compliant. The flag is read straight from the driver,
   * so the driver must not be null here.
   */
  public static void downloadUnassignedEld(Driver driver) {
    if (!driver.isELDCompliance()) {
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADUNASSIGNED")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Cursor request keyed only by the driver's session id. It has no null guard of its own.
   */
  public static void downloadShipments(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADSHIPMENTS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Same shape as downloadShipments, differing only in the procedure name.
   */
  public static void reviewTimeClock(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_REVIEWTIMECLOCK")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Clock events use the presented session key, not a per-driver session, and go through
   * forPresentedSession. The event time is sent as a UTC date, followed by latitude and longitude
   * in that order.
   */
  public static void clockIn(TimeClockEvent event) {
    String presentedSessionId = DriverSession2.getPresentedSessionKey();
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.ANDROID_CLOCKIN")
        .addArgument(presentedSessionId, "SESSION_ID")
        .addArgumentDateUTC(event.getTimestamp())
        .addArgument(event.getLatitude())
        .addArgument(event.getLongitude()))
        .dispatch();
  }

  /**
   * Mirror of clockIn. Only the function name differs, so the argument order must stay identical
   * between the two.
   */
  public static void clockOut(TimeClockEvent event) {
    String presentedSessionId = DriverSession2.getPresentedSessionKey();
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.ANDROID_CLOCKOUT")
        .addArgument(presentedSessionId, "SESSION_ID")
        .addArgumentDateUTC(event.getTimestamp())
        .addArgument(event.getLatitude())
        .addArgument(event.getLongitude()))
        .dispatch();
  }

  /**
   * The global session id, the device id and the fresh-login flag are the only arguments. The
   * encrypted username, station key and company key go through setData, setData2 and setData3
   * rather than addArgument. The request is routed by the given driver id.
   */
  public static void fetchDriverAccess(String cryptedUsername, String stationKey, String companyKey, Long driverId) {
    String deviceId = AppPreferences.getInstance().getDeviceId();
    RequestDispatcher.forDriverId(driverId, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETDRIVERACCESS")
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
        .addArgument(deviceId)
        .addArgument(AppPreferences.getInstance().getFreshLogin())
        .setData(cryptedUsername)
        .setData2(stationKey)
        .setData3(companyKey))
        .dispatch();
  }

  /**
   * Same procedure as fetchDriverAccess, with two differences: it takes the presented session id
   * instead of the global one, and a constant 0 takes the place of the fresh-login preference.
   */
  public static void fetchDriverAccessNoSession(String cryptedUsername, String stationKey, String companyKey, Long driverId) {
    String deviceId = AppPreferences.getInstance().getDeviceId();
    RequestDispatcher.forDriverId(driverId, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETDRIVERACCESS")
        .addArgument(DriverSession2.getPresentedSessionId(), "SESSION_ID")
        .addArgument(deviceId)
        .addArgument(0)
        .setData(cryptedUsername)
        .setData2(stationKey)
        .setData3(companyKey))
        .dispatch();
  }

  /**
   * Login with an explicitly chosen company key. The request carries no data flag.
   */
  public static void login(Context context, String username, String password, String companyKey) {
    performLogin(context, username, password, companyKey, false);
  }

  /**
   * Login with the company key stored in AppPreferences. It passes true so that performLogin marks
   * the request as a default-key login.
   */
  public static void loginWithDefaultKey(Context context, String username, String password) {
    performLogin(context, username, password, AppPreferences.getInstance().getCompanyKey(), true);
  }

  /**
   * Shows the AUTHENTICATION progress dialog before any work. The request is then dispatched with
   * forNoDriver, so no driver is attached to it.
   */
  private static void performLogin(Context context, String username, String password, String companyKey, boolean defaultKey) {
    ProgressDialogHelper.showProgress(context, ProgressType.AUTHENTICATION);
    String appVersion;
    try {
      // The app's versionName is looked up from the package manager. Any failure is caught and the
      // string "unknown" is sent instead, so the login request still goes out.
      appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.e(logTag, "Error fetching the version number");
      appVersion = "unknown";
    }
    // Arguments are named USERNAME, PASS, COMPANY_KEY and VERSION, in that order, and use the
    // androidlogin procedure without the GPS prefix.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("androidlogin")
        .addArgument(username, "USERNAME")
        .addArgument(password, "PASS")
        .addArgument(companyKey, "COMPANY_KEY")
        .addArgument(appVersion, "VERSION");

    // Only default-key logins carry a data value (Boolean true). Otherwise the data slot is left
    // unset.
    if (defaultKey) {
      request.setData(true);
    }
    RequestDispatcher.forNoDriver(request).dispatch();
  }

  /**
   * Takes the session bound to the driver and falls back to the global session id when that one is
   * blank.
   */
  public static void downloadLoginGeofences(Driver driver) {
    String sessionId = DriverSession2.getSessionIdByDriver(driver);
    if (ClientUtils.isBlank(sessionId)) {
      sessionId = DriverSession2.getSessionId();
    }
    // The driver object and its local id are attached through setData and setData2. driver.getId()
    // is dereferenced here, so a null driver cannot reach this point.
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETLOGINGEOFENCES")
        .addArgument(sessionId, "SESSION_ID")
        .setData(driver)
        .setData2(driver.getId()))
        .dispatch();
    // The DOWNLOADING_GEOFENCES progress event is broadcast after the dispatch call returns.
    EventBroadcaster.sendProgress(ProgressType.DOWNLOADING_GEOFENCES);
  }

  public static void downloadEldLogs(Driver driver, String reason) {
    // -1 means "resume from the stored last-downloaded timestamp", as handled in
    // requestLogs.
    FleetServerRequests.requestLogs(driver, reason, -1);
  }

  /**
   * A negative since reads the resume point from SharedPrefs under "LAST_DOWNLOADED_DUTY_LOG" plus
   * the driver id. For example, driver id 7 gives the key LAST_DOWNLOADED_DUTY_LOG7, and a missing
   * value defaults to 0. A zero or positive since is used as given.
   */
  public static void requestLogs(Driver driver, String reason, long since) {
    long downloadSince;
    if (since < 0) {
      downloadSince = SharedPrefs.getPrefs().getLong("LAST_DOWNLOADED_DUTY_LOG" + driver.getId(), 0L);
    } else {
      downloadSince = since;
    }
    // Arguments are the session id, the start time as a UTC date, a constant 1, and the download
    // limit from ELEventFinal.getLimitOfLogsDownloading().
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADELDLOGS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgumentDateUTC(Math.max(0L, downloadSince))
        .addArgument(1)
        .addArgument(ELEventFinal.getLimitOfLogsDownloading())
        ;
    // A non-blank reason becomes the operation context. When the reason is blank, no context is
    // set.
    if (ClientUtils.isNotBlank(reason)) {
      request.setOperationContext(reason);
    }
    RequestDispatcher.forDriver(driver, request).dispatch();
  }

  /**
   * Historical counterpart of requestLogs. It uses the same argument layout under a different
   * procedure name.
   */
  public static void downloadHistoricalEldLogs(Driver driver, long since) {
    long downloadSince;
    // Same resume rule as requestLogs, but it uses the separate historical preference
    // key.
    if (since < 0) {
      downloadSince = SharedPrefs.getPrefs().getLong("LAST_DOWNLOADED_HISTORICAL_LOG" + driver.getId(), 0L);
    } else {
      downloadSince = since;
    }
    // Unlike requestLogs, this never sets an operation context, so there is no reason value to tag
    // this download with.
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADELDLOGSHIST")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgumentDateUTC(Long.valueOf(Math.max(0L, downloadSince)))
        .addArgument(1)
        .addArgument(ELEventFinal.getLimitOfLogsDownloading()))
        .dispatch();
  }

  /**
   * A FUNCTION call carrying the session id of the given driver, then the old and the new password
   * as unnamed positional arguments.
   */
  public static void changePassword(String oldPassword, String newPassword, Driver presentedDriver) {
    RequestDispatcher.forDriver(presentedDriver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_CHANGEPASSWORD")
        .addArgument(DriverSession2.getSessionIdByDriver(presentedDriver), "SESSION_ID")
        .addArgument(oldPassword)
        .addArgument(newPassword))
        .dispatch();
  }

  /**
   * Both the driver and the car are required. Each missing one is logged separately and the method
   * returns without sending.
   */
  public static void sendSelectedCar(Driver driver, Car car, String reason) {
    if (driver == null || car == null) {
      if (driver == null) {
        Log.e(logTag, "sendSelectedCarToSocket: driver is null");
      } else {
        Log.e(logTag, "sendSelectedCarToSocket: car is null");

      }
      return;
    }
    // The master driver id stays 0 unless a held driver exists.
    Integer masterDriverId = 0;
    double currentLat = 0d;
    double currentLon = 0d;
    // Latitude and longitude stay 0.0 when GpsLocationService has no current location.
    Location currentLocation = GpsLocationService.getCurrentLocation();
    if (currentLocation != null) {
      currentLat = GpsLocationService.getCurrentLocation().getLatitude();
      currentLon = GpsLocationService.getCurrentLocation().getLongitude();
    }
    Driver legacyDriver = DriverSession2.getLegacyDriver();
    Driver heldDriver = DriverSession2.getHeldDriver();
    // With a held driver, the master is the legacy driver if the driver being sent is the held one
    // itself; otherwise it is the held driver. Example: held B and legacy A give master A when
    // sending for B, and master B when sending for A. If legacy is null and the request is for B,
    // the master is B.
    if (heldDriver != null) {
      if (legacyDriver != null && driver == heldDriver) {
        masterDriverId = legacyDriver.getServerSideId();
      } else {
        masterDriverId = heldDriver.getServerSideId();
      }
    }

    // The reason is sent both as the REASON_FOR_CHANGE argument and in the data slot. The car is
    // attached as data2, and the current time is added as a UTC date.
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.fw_setvehicle")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(car.getServerId())
        .addArgument(reason, "REASON_FOR_CHANGE")
        .addArgumentCurrentDateUTC()
        .addArgument(currentLat)
        .addArgument(currentLon)
        .addArgument(masterDriverId)
        .setData(reason)
        .setSugarIdAsData2(car))
        .dispatch();
  }

  /**
   * A missing session id (null or the string "0") marks both DVIR_HISTORY_SAVE and
   * DVIR_HISTORY_LATE_DOWNLOAD as completed on the driver's login controller, if one exists. Those
   * stages are then recorded as done even though nothing is requested.
   */
  public static void requestDvirHistoryForCar(Long driverId, Car presentedCar) {
    String driverSessionId = DriverSession2.getSessionIdByDriverId(driverId);
    if (driverSessionId == null || ClientUtils.isEqualSafe("0", driverSessionId)) {
      Log.e(logTag, "requestDvirHistoryForCar: driverSessionId is null ");
      LoginController controller = DriverSession2.getLoginController(driverId);
      if (controller != null) {
        controller.markStageCompleted(LoginController.Stage.DVIR_HISTORY_SAVE);
        controller.markStageCompleted(LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
      }
      return;
    }
    // A null car sends nothing and marks no stages. The request goes through forPresentedSession
    // but uses the session id of the given driver.
    if (presentedCar != null) {
      RequestDispatcher.forPresentedSession(new SocketRequest()
          .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
          .setFunctionName("GPS.ANDROID_GETDVIRHISTORY")
          .addArgument(driverSessionId, "SESSION_ID")
          .addArgument(presentedCar.getServerId())
          .setOperationContext("CAR_ISSUES"))
          .dispatch();
    }
  }

  /**
   * Same procedure and session check as requestDvirHistoryForCar. The second argument here is the
   * car's trailer log id, and the context is TRAILER_ISSUES instead of CAR_ISSUES.
   */
  public static void requestDvirHistoryForTrailer(Long driverId, Car presentedCar,
      Trailer trailer) {
    String driverSessionId = DriverSession2.getSessionIdByDriverId(driverId);
    if (driverSessionId == null || ClientUtils.isEqualSafe("0", driverSessionId)) {
      Log.e(logTag, "requestLastDvirByTrailer: driverSessionId is null ");
      LoginController controller = DriverSession2.getLoginController(driverId);
      if (controller != null) {
        controller.markStageCompleted(LoginController.Stage.DVIR_HISTORY_SAVE);
        controller.markStageCompleted(LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
      }
      return;
    }
    // When the trailer is null, nothing is sent and no stages are marked.
    if (trailer != null) {
      RequestDispatcher.forPresentedSession(new SocketRequest()
          .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
          .setFunctionName("GPS.ANDROID_GETDVIRHISTORY")
          .addArgument(driverSessionId, "SESSION_ID")
          .addArgument(presentedCar.getTrailerLogId())
          .setOperationContext("TRAILER_ISSUES"))
          .dispatch();
    }
  }

  /**
   * The UTC date of the last form request is the first argument, ahead of SESSION_ID.
   * LOGIN_FORMS_ONLY is set to 1.
   */
  public static void downloadForms(Driver presentedDriver) {
    RequestDispatcher.forDriver(presentedDriver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETFORMS")
        .addArgumentDateUTC(FormTemplate.getLastFormRequestTimestamp())
        .addArgument(DriverSession2.getSessionIdByDriver(presentedDriver), "SESSION_ID")
        .addArgument(1, "LOGIN_FORMS_ONLY")).dispatch();
  }

  /**
   * Same procedure as downloadForms without the LOGIN_FORMS_ONLY argument. The current time in
   * milliseconds is attached as data.
   */
  public static void downloadFormsWithTimestamp(Driver driver) {
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETFORMS")
        .addArgumentDateUTC(FormTemplate.getLastFormRequestTimestamp())
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID");
    request.setData(System.currentTimeMillis());
    RequestDispatcher.forDriver(driver, request).dispatch();
  }

  /**
   * Returns with an error log when there is no driver or when DVIR inspection is not allowed for
   * it. Otherwise only the session id is sent.
   */
  public static void downloadDvirIssues(Driver driver) {
    if (driver == null || !driver.isDvirInspectionAllowed()) {
      Log.e(logTag, "downloadDvirsAll: driver is null or dvirs are not allowed");
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DVIR_GETISSUES")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Same guard and procedure as downloadDvirIssues. It adds the driver's car id and PRE_TRIP_ONLY
   * set to 1.
   */
  public static void downloadPreTripDvirIssues(Driver driver) {
    if (driver == null || !driver.isDvirInspectionAllowed()) {
      Log.e(logTag, "downloadDvirsPreTrip: driver is null or dvirs are not allowed");
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DVIR_GETISSUES")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(driver.getCarId())
        .addArgument(1, "PRE_TRIP_ONLY"))
        .dispatch();
  }

  /**
   * Any exception while building or dispatching is caught and logged, so callers never see a
   * failure from this method.
   */
  public static void downloadTrailers(Driver driver) {
    try {
      String deviceId = AppPreferences.getInstance().getDeviceId();
      RequestDispatcher.forDriver(driver, new SocketRequest()
          .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
          .setFunctionName("GPS.ANDROID_GETTRAILERS")
          .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
          .addArgument(deviceId))
          .dispatch();
    } catch (Exception ex) {
      Log.e("CallHandlingHelper", "Error downloading trailers", ex);
    }
  }

  /**
   * A null driver is logged as a warning and nothing is sent. Otherwise the session id and a
   * constant 2 are sent.
   */
  public static void downloadHosLogSuggestions(Driver driver) {
    if (driver == null) {
      Log.w(logTag, "fetchLogEdits: driver is null");
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADHOSLOGSUGGEST")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(2))
        .dispatch();
  }

  /**
   * Sends the server id, sequence id, last-modification time, batch id and checksum, then a
   * constant 0 and the car id. The event is attached through setSugarIdAsData. Once dispatched,
   * the batch-completion check runs for the same event.
   */
  public static void acceptHosSuggestion(Driver driver, ELEventFinal event) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_ACCEPTHOSSUGGESTION")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(event.getServerId(), "HOS_ID_DATA")
        .addArgument(event.getSequenceId(), "SEQUENCE_ID")
        .addArgumentDateUTC(Long.valueOf(event.getLastModificationTimestamp()))
        .addArgument(event.getUpdateBatchId())
        .addArgument(event.getCheckSum())
        .addArgument(0)
        .addArgument(event.getCarId())
        .setSugarIdAsData(event))
        .dispatch();
    markHosEditBatchComplete(driver, event);
  }

  /**
   * Carries fewer arguments than the accept request: no sequence id, checksum, constant or car id.
   * It runs the same batch-completion check afterwards.
   */
  public static void rejectHosSuggestion(Driver driver, ELEventFinal event) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_REJECTHOSSUGGESTION")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(event.getServerId(), "HOS_ID_DATA")
        .addArgumentDateUTC(Long.valueOf(event.getLastModificationTimestamp()))
        .addArgument(event.getUpdateBatchId())
        .setSugarIdAsData(event))
        .dispatch();
    markHosEditBatchComplete(driver, event);
  }

  /**
   * The completion request is sent only when EventLogQuery.isBatchEmpty reports the event's batch
   * as empty at call time. It carries just the session id and the batch id.
   */
  public static void markHosEditBatchComplete(Driver driver, ELEventFinal event) {
    if (EventLogQuery.isBatchEmpty(event)) {
      RequestDispatcher.forDriver(driver, new SocketRequest()
          .setCallType(CallType.FUNCTION)
          .setFunctionName("GPS.ANDROID_MARKHOSEDITBATCHCOMPLE")
          .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
          .addArgument(event.getUpdateBatchId()))
          .dispatch();
    }
  }

  /**
   * @param withAtPickup whether an additional flag argument of 1 is sent
   */
  public static void sendStopTransmitted(StopEvent stop, boolean withAtPickup) {
    // A plain STORED_PROCEDURE keyed by the global session id and the stop id, routed to the
    // logged-in driver.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.ANDROID_STOP_TRANSMITTED")
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
        .addArgument(stop.getStopId(), "STOP_ID");
    // The trailing 1 is only added when requested, so the server sees either two or three
    // arguments.
    if (withAtPickup) {
      request.addArgument(1);
    }
    RequestDispatcher.forLoggedInDriver(request).dispatch();
  }

  /**
   * Sends the remaining time in seconds and the remaining distance reported by the navigation provider.
   *
   * @param requestId identifier sent along with the ETA
   * @param navigationInfo navigation state, or null if the provider does not support it
   * @param providerType provider whose calculation source code is sent, if not null
   */
  public static void sendEta(int requestId, NavigationInfo navigationInfo, NavigationManager.ProviderType providerType) {
    // A null navigationInfo sends nothing and only logs a warning.
    if (navigationInfo == null) {
      Log.w(logTag, "cannot send ETA because it's not supported by Navigation Provider");
      return;
    }
    // The remaining time is (eta − now) / 1000, truncated to int. For example, an ETA 90,500 ms
    // ahead sends 90, and an ETA already in the past sends a negative number. The remaining
    // distance is passed as the provider reports it.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.ANDROID_INSERTETA")
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
        .addArgument(requestId)
        .addArgumentCurrentDateUTC()
        .addArgument((int) ((navigationInfo.getEta().getTime() - System.currentTimeMillis()) / 1000))
        .addArgument(navigationInfo.getRemainingDistance());
    // The provider's calculation source code is appended only when a provider type is given. The
    // request is routed to the current driver id.
    if (providerType != null) {
      request.addArgument(providerType.getCalculationSourceCode());
    }
    RequestDispatcher.forDriverId(DriverSession2.getCurrentDriverId(), request).dispatch();
  }

  /**
   * Uses the session of the driver being updated but dispatches with forNoDriver. The license
   * number, state and expiration string follow the server-side driver id.
   */
  public static void updateDriverInfo(Driver driverToUpdate) {
    RequestDispatcher.forNoDriver(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_UPDATEDRIVERINFO")
        .addArgument(DriverSession2.getSessionIdByDriver(driverToUpdate), "SESSION_ID")
        .addArgument(driverToUpdate.getServerSideId())
        .addArgument(driverToUpdate.getLicenseNumber())
        .addArgument(driverToUpdate.getState())
        .addArgument(driverToUpdate.getExpirationLicenceDateString()))
        .dispatch();
  }

  /**
   * Long.MAX_VALUE as the upper bound means the newest stored event timestamp is used as the
   * resume point.
   */
  public static void downloadAllEldLogs(Driver driver) {
    downloadEldLogsUpTo(driver, Long.MAX_VALUE);
  }

  /**
   * Same as downloadEldEventLogsUpTo with no upper bound, over a caller-supplied event list.
   */
  public static void downloadEldEventLogs(Driver driver, List<ELEventFinal> events) {
    downloadEldEventLogsUpTo(driver, events, Long.MAX_VALUE);
  }

  /**
   * The event list comes from EventLogQuery.findEventsWithTypeAboveThree for this driver.
   */
  public static void downloadEldLogsUpTo(Driver driver, long timestampUpTo) {
    List<ELEventFinal> events = EventLogQuery.findEventsWithTypeAboveThree(driver);
    downloadEldEventLogsUpTo(driver, events, timestampUpTo);
  }

  /**
   * Picks the largest event timestamp strictly between 0 and timestampUpTo. For events at 100, 250
   * and 400 with an upper bound of 300, the result is 250. An empty list, or one with no event
   * inside the range, sends 0.
   */
  public static void downloadEldEventLogsUpTo(Driver driver, List<ELEventFinal> events, long timestampUpTo) {
    long timestamp = 0;
    for (ELEventFinal e : events) {
      if (e.getTimestamp() > timestamp && e.getTimestamp() < timestampUpTo) {
        timestamp = e.getTimestamp();
      }
    }
    // Argument order is the session id, a constant 0, the chosen timestamp as a UTC date, and the
    // download limit.
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADELDEVENTLOGS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(0)
        .addArgumentDateUTC(Long.valueOf(timestamp))
        .addArgument(ELEventFinal.getLimitOfLogsDownloading()))
        .dispatch();

  }

  /**
   * The session id is followed by a constant 3.
   */
  public static void downloadCertifications(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADCERTIFICATIONS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(3))
        .dispatch();
  }

  /**
   * Cursor request keyed only by the driver's session id.
   */
  public static void downloadEtlTransmissions(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_DOWNLOADETLDRANSMISION")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Uses the presented session key and forNoDriver. It sends the server id, sequence id and batch
   * id of the event, and attaches the event.
   */
  public static void markHosSuggestion(ELEventFinal event) {
    RequestDispatcher.forNoDriver(new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_MARKHOSSUGGESTION")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(event.getServerId(), "HOS_ID_DATA")
        .addArgument(event.getSequenceId(), "SEQUENCE_ID")
        .addArgument(event.getUpdateBatchId())
        .setSugarIdAsData(event))
        .dispatch();
  }

  /**
   * Sends the invalidation time and the certification time as UTC dates, then the driver's server
   * id, under the presented session key.
   */
  public static void removeEldCertification(ELEventFinal event) {
    RequestDispatcher.forNoDriver(new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_REMOVEELDCERTIFICATION")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgumentDateUTC(Long.valueOf(event.getInvalidated()))
        .addArgumentDateUTC(Long.valueOf(event.getCertifiedTimestamp()))
        .addArgument(event.getDriverServerId()))
        .dispatch();
  }

  /**
   * Only sent when the driver has a car. The car id and the VIN follow the session id.
   */
  public static void setVehicleVin(Driver driver, String vin) {
    if (driver.haveCar()) {
      RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE)
          .setFunctionName("GPS.ANDROID_SETVEHICLEVIN")
          .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
          .addArgument(driver.getCarId())
          .addArgument(vin))
          .dispatch();
    }
  }

  /**
   * Argument order: the original event's server id, the driver's server id, the unassigned event's
   * sequence id and rule set id, its last-modification time, VERSION 1, its VIN and its checksum.
   */
  public static void acceptUnassignedLog(Driver driver, ELEventFinal originalEvent, ELEventFinal unassignedEvent) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.android_ACCEPTUNNASIGNEDLOG")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(originalEvent.getServerId())
        .addArgument(driver.getServerSideId())
        .addArgument(unassignedEvent.getSequenceId())
        .addArgument(unassignedEvent.getRuleSetId())
        .addArgumentDateUTC(Long.valueOf(unassignedEvent.getLastModificationTimestamp()))
        .addArgument(1, "VERSION")
        .addArgument(unassignedEvent.getVin())
        .addArgument(unassignedEvent.getCheckSum())
        .setSugarIdAsData(unassignedEvent))
        .dispatch();
  }

  /**
   * Here the last-modification time comes before the sequence id, which is the reverse of the
   * order in acceptUnassignedLog. Each procedure's argument order has to be kept as it is.
   */
  public static void rejectUnassignedLog(Driver driver, ELEventFinal originalEvent, ELEventFinal unassignedEvent) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.ANDROID_REJECTUNNASIGNEDLOG")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(originalEvent.getServerId())
        .addArgument(driver.getServerSideId())
        .addArgumentDateUTC(Long.valueOf(unassignedEvent.getLastModificationTimestamp()))
        .addArgument(unassignedEvent.getSequenceId())
        .addArgument(1, "VERSION")
        .setSugarIdAsData(unassignedEvent))
        .dispatch();
  }

  /**
   * Sends the current time rather than the event's modification time, then the driver's server id
   * and the unassigned sequence id.
   */
  public static void undoHosUnassigned(Driver driver, ELEventFinal originalEvent, ELEventFinal unassignedEvent) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.ANDROID_UNDOHOSUNASSIGNED")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(originalEvent.getServerId())
        .addArgumentCurrentDateUTC()
        .addArgument(driver.getServerSideId())
        .addArgument(unassignedEvent.getSequenceId())
        .setSugarIdAsData(unassignedEvent))
        .dispatch();
  }

  // DVIR
  public static void insertDvirHeader(DvirReportFilled reportFilled) {
    // Numeric fields such as issue count, form id and car id are turned into strings with "" +
    // value before being added. LOGOUT_CONTEXT is set while the request is built.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_DVIR_INSERTHEADER")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgumentDateUTC(reportFilled.getTimestamp())
        .addArgument("" + reportFilled.getIssuesFound())
        .addArgument(reportFilled.getComment())
        .addArgument("" + reportFilled.getFormId())
        .addArgument(reportFilled.getTrailerName())
        .addArgument("" + reportFilled.getCarId())
        .addArgument(reportFilled.getTrailerLogId())
        .setOperationContext("LOGOUT_CONTEXT");

    // The mode's server value is appended only for a non-null mode other than ANY. The optional
    // arguments are positional, so when the mode is skipped, the driver id takes the slot right
    // after the trailer log id.
    if (reportFilled.getMode() != null && reportFilled.getMode() != PrePostTripMode.ANY) {
      request.addArgument(reportFilled.getMode().getServerValue());
    }

    // The current driver's server id is appended only when a current driver exists, so the request
    // has eight, nine or ten arguments.
    Driver currentDriver = DriverSession2.getCurrentDriver();
    if (currentDriver != null) {
      request.addArgument(currentDriver.getServerSideId());
    }
    if (reportFilled.getMode() == PrePostTripMode.POST_TRIP) {
      request.setOperationContext("LOGOUT_CONTEXT");
    }
    // The local report id travels as data and is not sent as an argument.
    request.setData(reportFilled.getId());
    RequestDispatcher.forPresentedSession(request).dispatch();
  }

  /**
   * Falls back to 0.0 for latitude and longitude when there is no current location.
   */
  public static void insertForm(FormReportFilled filled) {
    double currentLat = 0d;
    double currentLon = 0d;
    Location currentLocation = GpsLocationService.getCurrentLocation();
    if (currentLocation != null) {
      currentLat = GpsLocationService.getCurrentLocation().getLatitude();
      currentLon = GpsLocationService.getCurrentLocation().getLongitude();
    }
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_INSERTFORM")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(filled.getFormId())
        .addArgumentDateUTC(filled.getTimestamp())
        .addArgument(currentLat)
        .addArgument(currentLon)
        .setSugarIdAsData(filled)
        ;
    // A non-zero stop id takes precedence, and the route id is sent only when the stop id is 0. At
    // most one of them is appended.
    if (filled.getStopId() != 0) {
      request.addArgument(filled.getStopId());
    } else if (filled.getRouteId() != 0L) {
      request.addArgument(filled.getRouteId());
    }
    // Logout-type forms, matched by FormType.LOGOUT's position, get LOGOUT_CONTEXT.
    if (filled.getRequestedType() == FormType.LOGOUT.getPosition()) {
      request.setOperationContext("LOGOUT_CONTEXT");
    }
    RequestDispatcher.forPresentedSession(request).dispatch();
  }

  /**
   * A null location sends nothing.
   */
  public static void sendGpsPing(Location location, GpsPingType gpsPingType) {
    if (location == null) {
      return;
    }
    String deviceId = AppPreferences.getInstance().getDeviceId();
    double distanceInMeters = DistanceTracker.getInstance().getTotalDistanceMeters();
    // The session id comes late in this argument list, after the device id, the position data and
    // three constant zeros.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("gps.android_insertgpslog")
        .addArgument(deviceId)
        .addArgument(location.getLatitude()) // lat
        .addArgument(location.getLongitude()) // lon
        .addArgument(location.getSpeed()) // speed (m/s)
        .addArgument(location.getBearing()) // heading (degrees)
        .addArgumentCurrentDateUTC()
        .addArgument(distanceInMeters)
        .addArgument((int) (EngineLinkService.getVoltage() * 100f))
        .addArgument(location.getAccuracy() / 5.0f)
        .addArgument(0)
        .addArgument(0)
        .addArgument(0)
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
        .addArgument(gpsPingType != null ? gpsPingType.getType() : 0)
        .addArgument(ProviderType.fromString(location.getProvider()).getType());
    // Routed to the legacy driver id rather than to a driver passed in.
    RequestDispatcher.forDriverId(DriverSession2.getLegacyDriverId(), request).dispatch();
  }

  /**
   * Always works on the legacy driver. When there is none, the CHECKING_VIN progress indicator is
   * hidden and nothing is sent.
   */
  public static void setVehicleByVin(String vin, String esn) {
    Driver driver = DriverSession2.getLegacyDriver();

    if (driver == null) {
      Log.e(logTag, "setVehicleByVin: vin[" + vin + "] esn[" + esn + "] with null driver!");
      EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
      return;
    }

    Log.i(logTag, "setVehicleByVin: vin[" + vin + "] esn[" + esn + "]");

    // Sends the named VIN and ESN arguments around the current time and the current latitude and
    // longitude.
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_SETVEHICLEBYVIN")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(vin, "VIN")
        .addArgumentCurrentDateUTC()
        .addArgumentCurrentLat("")
        .addArgumentCurrentLon("")
        .addArgument(esn, "ESN"))
        .dispatch();
  }

  /**
   * Downloads historic mileage.
   */
  public static void downloadHistoricMileage(Driver driver) {
    // Only the dispatch is wrapped in a try block. A null driver returns early with an error log.
    if (driver == null) {
      Log.e(logTag, "Error downloading historic mileage - driver null");
      return;
    }
    try {
      RequestDispatcher.forDriver(driver, new SocketRequest()
          .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
          .setFunctionName("GPS.android_getdistances")
          .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
          .dispatch();
    } catch (Exception e) {
      Log.e(logTag, "Error downloading historic mileage", e);
    }
  }

  /**
   * Same guard and try block as downloadHistoricMileage, but this is a FUNCTION call rather than a
   * cursor procedure.
   */
  public static void downloadDailyMileage(Driver driver) {
    if (driver == null) {
      Log.e(logTag, "Error downloading daily mileage - driver null");
      return;
    }
    try {
      RequestDispatcher.forDriver(driver, new SocketRequest()
          .setCallType(CallType.FUNCTION)
          .setFunctionName("GPS.ANDROID_GETMILESTODAY")
          .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
          .dispatch();
    } catch (Exception e) {
      Log.e(logTag, "Error downloading daily mileage", e);
    }
  }

  /**
   * Same null guard as the mileage downloads, but a failure during dispatch is not caught here.
   */
  public static void downloadFuelHistory(Driver driver) {
    if (driver == null) {
      Log.e(logTag, "Error downloading fuel history - driver null");
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETFUELLOGS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * A null driver sends nothing. The communicator status and voltage value are followed by the GPS
   * satellite count, the accuracy factor and the StatusHolder status.
   */
  public static void sendVehicleStatus(Driver driver, int communicatorStatus, float voltageTemperature) {
    if (driver == null) {
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("!N")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(communicatorStatus)
        .addArgument(voltageTemperature)
        .addArgument(GpsLocationService.getSatellitesInFix())
        .addArgument(GpsLocationService.getAccuracyFactor())
        .addArgument(StatusHolder.getInstance().getStatus()))
        .dispatch();
  }

  /**
   * When the driver is null or unassigned stops are hidden for it, DOWNLOAD_UNASSIGNED_STOPS is
   * marked completed on the driver's login controller, if one is found, and nothing is sent.
   */
  public static void downloadUnassignedStops(Driver driver) {
    if (driver == null || !driver.isShowUnassignedStops()) {
      LoginController controller = DriverSession2.getLoginController(driver);
      if (controller != null) {
        controller.markStageCompleted(LoginController.Stage.DOWNLOAD_UNASSIGNED_STOPS);
      }
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETALLUNASSIGNEDSTOPS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(1))
        .dispatch();
  }

  /**
   * Reads the session id from DriverSessionHolder.INSTANCE by local driver id, unlike most methods
   * here, which use DriverSession2. The request is routed to the logged-in driver.
   */
  public static void insertCableVersion(Driver driver, String deviceVersion) {
    String driverSessionId = DriverSessionHolder.INSTANCE.getSessionId(driver.getId());
    RequestDispatcher.forLoggedInDriver(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("gps.android_insertcableversion")
        .addArgument(driverSessionId, "SESSION_ID")
        .addArgument(deviceVersion)
        .addArgument(driver.getCarId()))
        .dispatch();
  }

  /**
   * Sends a snapshot of EngineDataCache values. Each text field is passed through
   * addArgumentWithLimit with its own cap: source 100, VIN 20, ESN2 50, app version 20, second
   * source 100.
   */
  public static void sendEcuLog(Driver presentedDriver) {
    EngineDataCache cache = EngineDataCache.getInstance();
    Context appContext = FieldWarriorApplication.getAppContext();
    String appVersion;
    try {
      // A version lookup failure falls back to "unknown", as in performLogin.
      appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.e(logTag, "Error fetching the version number");
      appVersion = "unknown";
    }
    //noinspection SpellCheckingInspection
    DecimalFormat nf = new DecimalFormat("0.##");
    RequestDispatcher.forDriver(presentedDriver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("gps.android_eculog")
        .addArgument(DriverSession2.getSessionIdByDriver(presentedDriver), "SESSION_ID")
        .addArgumentWithLimit(EngineIoSelector.getInstance().getProviderName(), 100) // source
        .addArgument(cache.getTimestamp() != null ? cache.getTimestamp() : 0)
        .addArgument(EngineDataCache.getInstance().getVehicleMilesText()) // miles
        .addArgumentWithLimit(cache.getVinWithDashPrefix(), 20) // vin
        .addArgument(cache.getSpeed() != null ?
            nf.format(cache.getSpeed().getValue(Speed.Unit.CENTIMETERS_PER_SECOND)).replace(",", ".")
            : "0") // speed in cm/s
        .addArgumentWithLimit(cache.getEsn2(), 50) // esn2
        .addArgumentWithLimit(appVersion, 20) // appVersion
        .addArgumentWithLimit(getEcuLogSource(), 100)) // Source
        .dispatch();

    // The stage update needs the driver's id, so it is skipped for a null driver. The request has
    // already been dispatched by then.
    if (presentedDriver == null) {
      return;
    }
    LoginController controller = DriverSession2.getLoginController(presentedDriver.getId());
    // ECU_LOG is marked completed only while it is still pending on this driver's login
    // controller.
    if (controller != null && controller.isAnyStagePending(new LoginController.Stage[]{LoginController.Stage.ECU_LOG})) {
      controller.markStageCompleted(LoginController.Stage.ECU_LOG);
    }
  }

  /**
   * For other IO types, this falls back to the same provider name used as the first source
   * argument, so both source arguments then match.
   */
  private static String getEcuLogSource() {
    int currentIoType = EngineIoSelector.getInstance().getCurrentIoType();
    // IO types 2 and 3 report the linked device instead of the provider name
    if (currentIoType == 2 || currentIoType == 3) {
      return EngineLinkService.deviceName;
    }
    return EngineIoSelector.getInstance().getProviderName();
  }

  /**
   * Sends both drivers' server ids, the original event's server id as HOS_ID_DATA2, the unassigned
   * sequence id and the current time, under LOGOUT_CONTEXT. Both events are attached as data.
   */
  public static void initiateHosTransfer(Driver driver, Driver driverB, ELEventFinal originalEvent, ELEventFinal unassignedEvent) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_HOSINITIATETRANSFER")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(driver.getServerSideId())
        .addArgument(originalEvent.getServerId(), "HOS_ID_DATA2")
        .addArgument(driverB.getServerSideId())
        .addArgument(unassignedEvent.getSequenceId(), "SEQUENCE_ID")
        .addArgumentCurrentDateUTC()
        .setSugarIdAsData(unassignedEvent)
        .setSugarIdAsData2(originalEvent)
        .setOperationContext("LOGOUT_CONTEXT"))
        .dispatch();
    // After dispatching, the same identifiers are written to the CONNECTIVITY log.
    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("GPS.ANDROID_HOSINITIATETRANSFER: (SESSION_ID: "
        + DriverSession2.getSessionIdByDriver(driver)
        + " DRIVER_A: " + driver.getServerSideId() + " Hosid: " + originalEvent.getServerId()
        + " DRIVER_B: " + driverB.getServerSideId() + " SEQUENCE_ID: " + unassignedEvent.getSequenceId() + " )");
  }

  /**
   * Accept and reject differ only in the second argument, 1 here and 0 in
   * completeHosTransferReject. The session and the routing come from the event's own driver.
   */
  public static void completeHosTransferAccept(ELEventFinal originalEvent) {
    {
      final SocketRequest request = new SocketRequest()
          .setCallType(CallType.FUNCTION)
          .setFunctionName("GPS.ANDROID_HOSCOMPLETETRANSFER")
          .addArgument(DriverSession2.getSessionIdByDriver(originalEvent.getDriver()), "SESSION_ID")
          .addArgument(1)
          .addArgument(originalEvent.getTransactionId(), "TRANSACTION_ID")
          .addArgument(originalEvent.getDriverServerId())
          .addArgumentCurrentDateUTC()
          .setSugarIdAsData(originalEvent)
          .setOperationContext("LOGOUT_CONTEXT");
      RequestDispatcher.forDriver(originalEvent.getDriver(), request).dispatch();
    }
    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("GPS.ANDROID_HOSCOMPLETETRANSFER-accept: (SESSION_ID: "
        + DriverSession2.getSessionIdByDriver(originalEvent.getDriver()) + " transactionid: " + originalEvent.getTransactionId() + " driverid: " + originalEvent.getDriverServerId() + " )");
  }

  /**
   * Same request as completeHosTransferAccept, with 0 as the second argument. It is followed by a
   * CONNECTIVITY log entry.
   */
  public static void completeHosTransferReject(ELEventFinal originalEvent) {
    final SocketRequest request = new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_HOSCOMPLETETRANSFER")
        .addArgument(DriverSession2.getSessionIdByDriver(originalEvent.getDriver()), "SESSION_ID")
        .addArgument(0)
        .addArgument(originalEvent.getTransactionId(), "TRANSACTION_ID")
        .addArgument(originalEvent.getDriverServerId())
        .addArgumentCurrentDateUTC()
        .setSugarIdAsData(originalEvent)
        .setOperationContext("LOGOUT_CONTEXT");
    RequestDispatcher.forDriver(originalEvent.getDriver(), request).dispatch();
    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("GPS.ANDROID_HOSCOMPLETETRANSFER-reject:SESSION_ID: "
        + DriverSession2.getSessionIdByDriver(originalEvent.getDriver()) + " transactionid: " + originalEvent.getTransactionId() + " driverid: " + originalEvent.getDriverServerId() + " )");
  }

  /**
   * An entry that has an image URI but a zero blob id only requests a blob storage id, with the
   * entry as data2 and the context INSERT_FUEL_LOG_ITEM, and then returns. The insert itself is
   * only sent by a call made once the entry has a non-zero blob id or no image.
   */
  public static void insertFuelLog(FuelLogEntry fuelLogEntry, Driver presentedDriver) {
    if (ClientUtils.isNotBlank(fuelLogEntry.getImageUriString()) && ClientUtils.isZero(fuelLogEntry.getBlobId())) {
      RequestDispatcher.forNoDriver(new SocketRequest()
          .setCallType(CallType.FUNCTION)
          .setFunctionName("gps.getblobstorageid")
          .setSugarIdAsData2(fuelLogEntry)
          .setOperationContext("INSERT_FUEL_LOG_ITEM"))
          .dispatch();
      return;
    }
    // The insert sends the fill-up time, vehicle, position, price, gallons, fuel type, the server
    // id as FUEL_LOG_SERVER_ID, the state and the blob id.
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_INSERTFUELLOG")
        .addArgument(DriverSession2.getSessionIdByDriver(presentedDriver), "SESSION_ID")
        .addArgumentDateUTC(fuelLogEntry.getFillupTimestamp())
        .addArgument(fuelLogEntry.getVehicleId())
        .addArgument(fuelLogEntry.getLatitude())
        .addArgument(fuelLogEntry.getLongitude())
        .addArgument(fuelLogEntry.getPrice())
        .addArgument(fuelLogEntry.getGallons())
        .addArgument(fuelLogEntry.getFuelType())
        .addArgument(fuelLogEntry.getServerId(), "FUEL_LOG_SERVER_ID")
        .addArgument(fuelLogEntry.getState())
        .addArgument(fuelLogEntry.getBlobId())
        .setSugarIdAsData(fuelLogEntry)
        ;
    RequestDispatcher.forDriver(presentedDriver, request).dispatch();
  }

  /**
   * The shipment's server id is the first argument, placed before SESSION_ID. The document number
   * is capped at 252 characters.
   */
  public static void insertShipment(Shipment shipment) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_INSERT_SHIPMENT")
        .addArgument(shipment.getServerId(), "SHIPMENT_SERVER_ID" /* shipmentID */)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgumentDateUTC(shipment.getStartTimestamp())
        .addArgumentDateUTC(shipment.getEndTimestamp())
        .addArgumentDateUTC(shipment.getAddTimestamp())
        .addArgument(shipment.getShipper())
        .addArgumentWithLimit(shipment.getDocumentNumber(), 252)
        .addArgument(shipment.getCommodity())
        .addArgument(shipment.getBolNumber())
        .setSugarIdAsData(shipment))
        .dispatch();
  }

  /**
   * The session and the routing both come from the event's driver. Two UTC dates are sent: the
   * event time and the verified date.
   */
  public static void verifyEventLog(ELEventFinal eventLog) {
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.ANDROID_VERIFYEVENTLOG")
        .addArgument(DriverSession2.getSessionIdByDriver(eventLog.getDriver()), "SESSION_ID")
        .addArgumentDateUTC(eventLog.getTimestamp())
        .addArgument(eventLog.getDutyTypeServerValue())
        .addArgumentDateUTC(eventLog.getVerifiedDate())
        .setSugarIdAsData(eventLog)
        ;
    RequestDispatcher.forDriver(eventLog.getDriver(), request).dispatch();
  }

  /**
   * FUNCTION call keyed only by the driver's session id.
   */
  public static void checkForBeta(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.android_checkforbeta")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  public static void sendLogcat(String logcatContent, Long driverId) {
    // Content longer than 1,500,000 characters is replaced by a short notice string, so a request
    // still goes out carrying that notice instead of the log.
    if (logcatContent.length() > 1500000) {
      Log.w(logTag, "Max sent log size exceeded, not sending out");
      logcatContent = "Max sent log size exceeded, not sending out";
    }
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gos = null;
      try {
        gos = new GZIPOutputStream(baos);
        gos.write(logcatContent.getBytes("utf-8"));
        // The GZIP stream is closed before the buffer is read, because closing writes the
        // remaining compressed data and the trailer. Reading before that would yield an incomplete
        // archive.
        gos.close();

        // NO_WRAP yields Base64 on a single line with no line breaks inside the payload.
        String compressed = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        Log.i(logTag, "About to push logcat, " + logcatContent.length() +
            " chars, " + compressed.length() + " bytes compressed and encode");

        // The compressed payload goes in data2 on a blob storage id request with the context
        // LOGCAT. No session argument is added.
        RequestDispatcher.forDriverId(driverId, new SocketRequest()
            .setCallType(CallType.FUNCTION)
            .setFunctionName("gps.getblobstorageid")
            .setOperationContext("LOGCAT")
            .setData2(compressed))
            .dispatch()
        ;

      } catch (Exception e) {
        Log.e(logTag, "Error sending logcat", e);
      } finally {
        // The finally block closes both streams on every path, including the one where the GZIP
        // stream was never created.
        try {
          baos.close();
          if (gos != null) {
            gos.close();
          }
        } catch (IOException e) {
          Log.e(logTag, "Error sending hos logcat - error closing streams", e);
        }
      }
    }
  }

  /**
   * The session id is added without the SESSION_ID name that most other requests use, followed by
   * the request type.
   */
  public static void clearRequest(Driver driver, int requestType) {
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.android_clearrequest")
        .addArgument(DriverSession2.getSessionIdByDriver(driver))
        .addArgument(requestType))
        .dispatch();
  }

  public static void downloadEcuData(Driver presentedDriver, Long driverId, Long sessionId, ELEventFinal lastEcuCertifyLog, boolean ecuDataRequest) {
    // A given certification event whose target missing transfer id is zero stops the download. A
    // null event does not, and the request is then sent with no attached record.
    if (lastEcuCertifyLog != null) {
      if (ClientUtils.isZero(lastEcuCertifyLog.getTargetMissingTransferId())) {
        return;
      }
    }
    // The session comes from the legacy driver, even though the request is routed to
    // presentedDriver. The sessionId parameter is sent as a UTC date.
    SocketRequest socketRequest = new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.android_getecudata")
        .addArgument(DriverSession2.getSessionIdByDriver(DriverSession2.getLegacyDriver()), "SESSION_ID")
        .addArgument(driverId)
        .addArgumentDateUTC(sessionId)
        .setSugarIdAsData(lastEcuCertifyLog)
        ;
    // Requests flagged as ECU data requests get PRIORITY_CONTEXT.
    if(ecuDataRequest) {
      socketRequest.setOperationContext("PRIORITY_CONTEXT");
    }
    RequestDispatcher.forDriver(presentedDriver, socketRequest).dispatch();
  }

  public static void insertSessionInfo(Driver driver) {
    String deviceId = AppPreferences.getInstance().getDeviceId();
    // Counts this driver's stored events matching type 1 and status 1. The count is sent after the
    // device manufacturer, model and Android release.
    long countNotDownloadedEvents = EventLogQuery.countByDriverTypeAndStatus(driver.getServerSideId(), 1, 1);

    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.android_insertsessioninfo")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(Build.MANUFACTURER)
        .addArgument(Build.MODEL)
        .addArgument(Build.VERSION.RELEASE)
        .addArgument(countNotDownloadedEvents)
        .addArgument(deviceId))
        .dispatch();
  }

  /**
   * Sends the event's server id as HOS_ID_DATA and its driver's server id, under that driver's
   * session.
   */
  public static void invalidateSpecial(ELEventFinal eventLog) {
    SocketRequest request = new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.android_invalidate_special")
        .addArgument(DriverSession2.getSessionIdByDriver(eventLog.getDriver()), "SESSION_ID")
        .addArgument(eventLog.getServerId(), "HOS_ID_DATA")
        .addArgument(eventLog.getDriverServerId())
        .setSugarIdAsData(eventLog);
    RequestDispatcher.forDriver(eventLog.getDriver(), request).dispatch();
  }

  /**
   * Acknowledges one message by its server id under the presented session key.
   */
  public static void messageReceived(MessengerMessage message) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.android_message_received")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(message.getServerMessageId()))
        .dispatch();
  }

  public static void markMessagesRead(List<MessengerMessage> messages) {
    // An empty list sends nothing. Otherwise one separate request is dispatched per message, in
    // list order.
    if (ClientUtils.isNotEmpty(messages)) {
      for (MessengerMessage m : messages) {
        RequestDispatcher.forPresentedSession(new SocketRequest()
            .setCallType(CallType.STORED_PROCEDURE)
            .setFunctionName("GPS.ANDROID_MESSAGE_READ")
            .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
            .addArgument(m.getServerMessageId()))
            .dispatch();
      }
    }
  }

  /**
   * The body is capped at 2000 characters and followed by an empty string and the priority. The
   * message is attached as data.
   */
  public static void insertMessage(MessengerMessage message) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.android_insertmessage")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgumentWithLimit(message.getBody(), 2000)
        .addArgument("")
        .addArgument(message.getPriority())
        .setSugarIdAsData(message))
        .dispatch();
  }

  /**
   * A null driver sends nothing.
   */
  public static void downloadStops(Driver driver) {
    if (driver == null) {
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETSTOPS")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  /**
   * A null driver sends nothing.
   */
  public static void downloadMessages(Driver driver) {
    if (driver == null) {
      return;
    }
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.ANDROID_GETMESSAGES")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();
  }

  public static void downloadIncabinFeedback(Driver driver) {
    if (driver == null) {
      return;
    }
    // The app locale's language code is upper-cased, so "en" is sent as "EN". No call type is set
    // on this request.
    Locale locale = LocaleUtils.loadAppLocale();
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setFunctionName("GPS.ANDROID_GETINCABINFEEDBACK")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(locale.getLanguage().toUpperCase()))
        .dispatch();
  }

  public static void insertDvirItem(DvirIssueFilled issueFilled, String mediaPath, Long driverId, String driverLogoutInProgress) {
    // Items already sent successfully are skipped.
    if (issueFilled.isSendSuccessfully()) {
      return;
    }
    // A positive retry count is reset to zero and saved before the new attempt, so each explicit
    // send starts counting from zero.
    if (issueFilled.getTryToSendCount() > 0) {
      issueFilled.setTryToSendCount(0);
      issueFilled.save();
    }
    // Requests a blob storage id with the report id, the issue's local id and the media path in
    // data slots, under INSERT_DVIR_ITEM plus the logout-in-progress value.
    RequestDispatcher.forDriverId(driverId, new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("gps.getblobstorageid")
        .setData(issueFilled.getReportId())
        .setData2(issueFilled.getId())
        .setData4(mediaPath)
        .setOperationContext("INSERT_DVIR_ITEM", driverLogoutInProgress))
        .dispatch();
  }

  public static void insertDvirDetail(DvirIssueFilled filled, int detailType,
                                      String sessionId, Long driverId, String driverLogoutInProgress) {
    if (filled.isSendSuccessfully()) {
      return;
    }
    if (filled.getTryToSendCount() > 0) {
      filled.setTryToSendCount(0);
      filled.save();
    }
    // Signature items send an empty string instead of their value. Other values are capped at 255
    // characters.
    String data = filled.getStringValue();
    if (filled.getType() == InputItem.InputType.SIGNATURE) {
      data = "";
    }
    // The logout-in-progress value is used directly as the operation context. The issue's local id
    // travels as data.
    RequestDispatcher.forDriverId(driverId, new SocketRequest()
        .setCallType(CallType.STORED_PROCEDURE)
        .setFunctionName("GPS.ANDROID_DVIR_INSERTDETAIL")
        .addArgument(sessionId, "SESSION_ID")
        .addArgument(filled.getReportId())
        .addArgument(filled.getIssueId())
        .addArgument(detailType)
        .addArgumentWithLimit(data, 255)
        .addArgument(filled.isIssueForIH())
        .setData(filled.getId())
        .setOperationContext(driverLogoutInProgress))
        .dispatch();
  }

  /**
   * Same skip and retry reset as insertDvirItem. It then requests a blob storage id with the
   * server id, the item, the page and the media path in data slots, under INSERT_FORM_ITEM.
   */
  public static void insertFormItem(FormItemFilled itemFilled, Long serverId,
                                    int page, String mediaPath, Long driverId, String driverLogoutInProgress) {
    if (itemFilled.isSendSuccessfully()) {
      return;
    }
    if (itemFilled.getTryToSendCount() > 0) {
      itemFilled.setTryToSendCount(0);
      itemFilled.save();
    }
    RequestDispatcher.forDriverId(driverId, new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("gps.getblobstorageid")
        .setData(serverId)
        .setSugarIdAsData2(itemFilled)
        .setData3(page)
        .setData4(mediaPath)
        .setOperationContext("INSERT_FORM_ITEM", driverLogoutInProgress))
        .dispatch();
  }

  /**
   * Same skip and retry reset as insertFormItem. It sends the field id, the media path and both
   * copy indexes as arguments, and carries the detail type in data3.
   */
  public static void insertFormItemDetail(FormItemFilled itemFilled, Long serverId, String mediaPath,
                                          int detailType, String sessionId, Long driverId,
                                          String driverLogoutInProgress) {
    if (itemFilled.isSendSuccessfully()) {
      return;
    }
    if (itemFilled.getTryToSendCount() > 0) {
      itemFilled.setTryToSendCount(0);
      itemFilled.save();
    }
    RequestDispatcher.forDriverId(driverId, new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.ANDROID_INSERTFORMDETAIL")
        .addArgument(sessionId, "SESSION_ID")
        .addArgument(serverId)
        .addArgument(itemFilled.getFieldId())
        .addArgument(mediaPath)
        .addArgument(itemFilled.getCopy())
        .addArgument(itemFilled.getGroupCopy())
        .setSugarIdAsData(itemFilled)
        .setData3(detailType)
        .setOperationContext(driverLogoutInProgress))
        .dispatch();
  }

  public static void insertStop(Driver driver, StopEvent stop) {
    // A null driver or a null stop sends nothing.
    if (driver == null || stop == null) {
      return;
    }
    Calendar calendar = Calendar.getInstance();
    TimeZone timeZone = calendar.getTimeZone();
    // Whole hours of the raw offset of the default time zone, without daylight saving. UTC−5 gives
    // −18,000,000 / 3,600,000 = −5, and UTC+5:30 gives 19,800,000 / 3,600,000, which truncates to
    // 5.
    long tzOffset = timeZone.getRawOffset() / (60 * 60 * 1000);
    // The current time comes first, before SESSION_ID. Text fields are capped (job ref 40, name
    // 40, address 120, comments 255), and latitude or longitude are sent as empty strings when
    // exactly 0.
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName("GPS.ANDROID_INSERTSTOP")
        .addArgumentCurrentDateUTC()
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(-1)
        .addArgumentWithLimit(stop.getJobRefNo(), 40)
        .addArgumentWithLimit(stop.getName(), 40)
        .addArgument(driver.getServerSideId())
        .addArgument(driver.getCarId())
        .addArgumentWithLimit(stop.getAddress1(), 120)
        .addArgumentWithLimit(stop.getComments(), 255)
        .addArgumentDateUTC(stop.getArriveTime())
        .addArgument("")
        .addArgument(stop.getLatitude() != 0 ? stop.getLatitude() + "" : "")
        .addArgument(stop.getLongitude() != 0 ? stop.getLongitude() + "" : "")
        .addArgument(tzOffset)
        .setSugarIdAsData(stop))
        .dispatch();
  }

  /**
   * @param record the record whose id is attached to the request
   * @param imageSourceType document type of the image
   * @param imageSourceId document id of the image
   * @param imageType image type sent as the last argument
   */
  public static void downloadImageById(com.orm.SugarRecord record, int imageSourceType, long imageSourceId, int imageType) {
    // The only BINARY_DOWNLOAD call in this class. The document type and id are named arguments,
    // and the record is attached as data.
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName("GPS.ANDROID_GETIMAGEBYID")
        .setCallType(CallType.BINARY_DOWNLOAD)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(imageSourceType, "DOCUMENT_TYPE")
        .addArgument(imageSourceId, "DOCUMENT_ID")
        .addArgument(imageType)
        .setSugarIdAsData(record))
        .dispatch();
  }

  /**
   * Same as callJobFunction, except that the job id is read from the stop event, which is the
   * record attached.
   */
  @Deprecated()
  public static void callJobFunctionForStop(String functionName, StopEvent stopEvent) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName(functionName)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(stopEvent.getJobId(), "JOB_ID")
        .setSugarIdAsData(stopEvent))
        .dispatch();
  }

  /**
   * Runs a caller-named function with the presented session key and the job id. No call type is
   * set.
   */
  public static void callJobFunction(String functionName, Job job) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName(functionName)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(job.getJobId(), "JOB_ID")
        .setSugarIdAsData(job))
        .dispatch();
  }


  /**
   * Same pattern as callJobFunction, keyed by STOP_ID.
   */
  public static void callStopFunction(String functionName, StopEvent stopEvent) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName(functionName)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(stopEvent.getStopId(), "STOP_ID")
        .setSugarIdAsData(stopEvent))
        .dispatch();
  }

  /**
   * Same pattern as callJobFunction, keyed by ROUTE_ID.
   */
  public static void callRouteFunction(String functionName, Route route) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName(functionName)
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
        .addArgument(route.getRouteId(), "ROUTE_ID")
        .setSugarIdAsData(route))
        .dispatch();
  }

  /**
   * The rule set id is sent as an argument and is also kept in the data slot. The session id here
   * is the global one.
   */
  public static void requestEldTransmission(int rulesetId, String requestType) {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.android_requesteldtransmission")
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
        .addArgument(rulesetId)
        .addArgument(requestType)
        .setData(rulesetId))
        .dispatch();
  }

  /**
   * Passes the last auto data download time stored in AppPreferences for this driver's local id,
   * so only data since that moment is requested.
   */
  public static void downloadFormDatabases(Driver driver) {
    AppPreferences appPreferences = AppPreferences.getInstance();
    long lastDownload = appPreferences.getLastAutoDataDownload(driver.getId());
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.android_getformdatabases")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgumentDateUTC(Long.valueOf(lastDownload)))
        .dispatch();
  }

  /**
   * Sends only the presented session key. No call type is set.
   */
  public static void clearAppData() {
    RequestDispatcher.forPresentedSession(new SocketRequest()
        .setFunctionName("GPS.ANDROID_CLEARAPPDATA")
        .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID"))
        .dispatch();
  }

  /**
   * Downloads the path of a stop that has one but whose coordinates are not loaded yet.
   * @param driver a driver who wants to download the path
   * @param stopEvent an event with the information about a path to use
   */
  public static void downloadStopPath(Driver driver, StopEvent stopEvent) {
    // A null driver, a stop without a path, or a stop whose coordinates are already loaded sends
    // nothing. The checks are evaluated in that order.
    if (driver == null) {
      return;
    }
    if (!stopEvent.isHasPath()) {
      return;
    }
    if (ClientUtils.isNotEmpty(stopEvent.getCoordsList())) {
      return;
    }

    // The stop id is the only argument after the session, and the stop itself is attached so the
    // request carries it.
    RequestDispatcher.forDriver(driver, new SocketRequest()
        .setFunctionName("GPS.android_getpath")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(stopEvent.getStopId())
        .setSugarIdAsData(stopEvent))
        .dispatch();
  }

  public static void downloadGarminCamSettings(Driver driver) {
    // Nothing is sent for a null driver. Otherwise the driver's car id follows the session id.
    if (driver != null) {
      String sessionId = DriverSession2.getSessionIdByDriver(driver);
      long carId = driver.getCarId();
      RequestDispatcher.forDriver(driver, new SocketRequest()
          .setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
          .setFunctionName("GPS.ANDROID_GETGARMINCAMSETTINGS")
          .addArgument(sessionId, "SESSION_ID")
          .addArgument(carId))
          .dispatch();
    }

  }

  /**
   * Uses the global session id and routes to the logged-in driver rather than to a given driver.
   */
  public static void requestLiveStream() {
    RequestDispatcher.forLoggedInDriver(new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("GPS.android_getlivestreamrequest")
        .addArgument(DriverSession2.getSessionId(), "SESSION_ID"))
        .dispatch();
  }

  /**
   * FUNCTION call sending the new rule set id under the driver's session.
   */
  public static void changeRuleset(Driver driver, int rulesetId) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.FUNCTION)
        .setFunctionName("GPS.android_changeruleset")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(rulesetId))
        .dispatch();
  }

  /**
   * The function name here uses the "android." prefix rather than "GPS.".
   */
  public static void downloadSystemMessages(Driver driver) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.STORED_PROCEDURE_WITH_CURSOR)
        .setFunctionName("android.getsystemmessages")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID"))
        .dispatch();

  }

  /**
   * Acknowledges one system message by its server id under the driver's session.
   */
  public static void markSystemMessageReceived(Driver driver, Long serverSystemMessageId) {
    RequestDispatcher.forDriver(driver, new SocketRequest().setCallType(CallType.FUNCTION).setFunctionName("android.marksystemmessagereceived")
        .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
        .addArgument(serverSystemMessageId))
        .dispatch();
  }
}
