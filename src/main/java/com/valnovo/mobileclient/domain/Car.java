/*
 * Represents a driver's vehicle as a Sugar ORM record, scoped by driver id, and supplies the
 * database lookups that find one by server id, name, VIN or ESN. parseArguments turns server rows
 * from a socket response into cars. getCarFromSetVehicleByVin resolves a vehicle-set reply through
 * truck id, VIN and ESN, and saves a stub car with server id -1 when nothing matches.
 * requestCarChange records the selected car's name in shared preferences, resets the mileage
 * holder and posts a VEHICLE_CHANGE event. A hitched trailer is kept both as name, log id and id
 * strings and as a Trailer object that generateTrailer builds on demand from the name.
 */
package com.valnovo.mobileclient.domain;

import android.content.Context;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.MileageHolderForCoordinates;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends SugarRecord, so each instance maps to a table row whose columns follow the non-static
 * fields; save() writes it and the queries below use the matching column names such as server_id
 * and driver_id.
 */
public class Car extends SugarRecord implements Serializable {

  private static final String TAG = Car.class.getCanonicalName();
  private static final long serialVersionUID = -3031018940845796591L;

  /**
   * Shared-preferences key under which requestCarChange stores the selected car's name, or null
   * when no car is selected.
   */
  public static final String SELECTED_CAR = "SELECTED_CAR";
  public static final String ARGUNEMT_ESN = "ARGUNEMT_ESN";
  public static final String REASON_FOR_CHANGE = "REASON_FOR_CHANGE";
  /**
   * One-letter codes for how a car change was triggered. requestCarChange treats only the DVIR
   * code as not a real change, and shouldReDownloadLogs maps each code to whether logs are fetched
   * again.
   */
  public static final String CHANGE_BY_VIN = "V";
  public static final String CHANGE_BY_REQUEST = "C";
  public static final String CHANGE_BY_DVIR = "R";
  public static final String CHANGE_BY_CODRIVER = "D";
  public static final String CHANGE_BY_NFC = "N";
  public static final String CHANGE_BY_FORCE = "F";
  public static final String CHANGE_BY_WIRELESS = "W";
  public static final String CHANGE_BY_MANUAL = "M";
  public static final String CHANGE_BY_HARDCODED = "H";
    public static final String CHANGE_BY_HAND_VIN = "O";
  public static final String CHANGE_BY_ONE_IN_LIST = "S";
  /**
   * Server id given to cars stored on the device without a server record. getAllFromIH and
   * findByNameInLocallyCreated filter on the same value written as a literal -1.
   */
  public static final int LOCALLY_CREATED_CAR = -1;

  public static final String FIND_VEHICLE_BY_ESN = "FIND_VEHICLE_BY_ESN";

  private int serverId;
  private String name;
  private String vin;
  public String esn;
  private boolean issue;
  /**
   * Distance from the last location passed to setDistanceInRelationTo. Double.MAX_VALUE means it
   * has not been computed, and toString then leaves the distance out.
   */
  private double distance_m = Double.MAX_VALUE;
  /**
   * Latitude and longitude from the server. toString and setDistanceInRelationTo treat the
   * position as missing when neither value is above zero.
   */
  private double lat;
  private double lon;
  /**
   * Trailer log id, name and id kept as strings. generateTrailer rebuilds hitchedTrailer from
   * trailerName, and unhitchHitchedTrailer clears all three to empty strings.
   */
  private String trailerLogId;
  private String trailerName;
  private String trailerId;
  private boolean commercial;
  private Integer defaultDvirForm;
  private boolean diagnosticExceptionFromEmptyECU;
  private Integer defaultPreTripForm;
  private Integer defaultPostTripForm;
  private long driverId;
  private String manufacturer;
  /**
   * Cached trailer object, filled on demand by generateTrailer.
   */
  private Trailer hitchedTrailer;
  //offset that should be appended to any mileage reported, in meters
  private int mileageOffsetInMeters;

  /**
   * Returns every car of the driver, both server-sent and locally created. A null driver id yields
   * an empty list instead of running a query.
   */
  public static List<Car> getAll(Long driverId) {
    if(driverId == null) {
      return new ArrayList<>();
    }
    return Select.from(Car.class).where(Condition.prop("driver_id").eq(driverId)).list();
  }

  //only cars received from the server, locally created ones are skipped
  public static List<Car> getAllFromIH(Long driverId) {
    if(driverId == null) {
      return new ArrayList<>();
    }
    // The literal -1 must stay equal to LOCALLY_CREATED_CAR for this filter to drop the stub rows.
    return Select.from(Car.class).where(
            Condition.prop("driver_id").eq(driverId),
            Condition.prop("server_id").notEq(-1)
    ).list();
  }

  /**
   * Matches the name across all drivers, since no driver id condition is applied. An SQLException
   * is printed and an empty list is returned.
   */
  public static List<Car> getAllByName(String name) {
    try {
      return Select.from(Car.class).where(Condition.prop("name").eq((Object) name)).list();
    } catch (SQLException ex) {
      ex.printStackTrace();
      return new ArrayList<>();
    }
  }

  /**
   * Returns the first row of this driver with the given server id. Returns null when the driver id
   * is null, when nothing matches, or when the query throws SQLException.
   */
  public static Car getByServerId(Long driverId, long serverId) {
    if(driverId == null) {
      return null;
    }
    try {
      return (Car) Select.from(Car.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("server_id").eq(serverId)).first();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Same query as getByServerId with the conditions in the other order. getCarFromSetVehicleByVin
   * uses it with the truck id taken from the server reply.
   */
  private static Car getByTruckId(Long driverId, Integer truckId) {
    if(driverId == null) {
      return null;
    }
    try {
      return (Car) Select.from(Car.class).where(Condition.prop("server_id").eq(truckId), Condition.prop("driver_id").eq(driverId)).first();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Takes a primitive driver id, so there is no null guard. Returns null when no car of that
   * driver has exactly this name.
   */
  public static Car getByName(long driverId, String name) {
    try {
      return (Car) Select.from(Car.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("name").eq((Object) name)).first();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Matches the VIN as given or with a leading dash, but only among the driver's cars.
   */
  public static Car getByVin(Long driverId, String vin) {
    if(driverId == null) {
      return null;
    }
    try {
      // Sorting by server_id descending prefers server-sent rows over stubs. If rows with server
      // id 57 and -1 both match, the row with 57 is returned.
      return (Car) Select.from(Car.class).whereOr(Condition.prop("vin").eq((Object) vin), Condition.prop("vin").eq((Object) ("-" + vin)))
                               .where(Condition.prop("driver_id").eq(driverId))
                               .orderBy("server_id DESC").first();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Exact ESN match among the driver's cars, preferring the highest server id as getByVin does.
   */
  public static Car getByEsn(Long driverId, String esn) {
    if(driverId == null) {
      return null;
    }
    try {
      return (Car) Select.from(Car.class).where(Condition.prop("esn").eq((Object) esn), Condition.prop("driver_id").eq(driverId))
                               .orderBy("server_id DESC").first();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Accepts three ESN spellings and returns null for any other shape. Each query returns only the
   * first match.
   */
  public static Car getByPartialEsn(Long driverId, String esn) {
    if(driverId == null) {
      return null;
    }
    // F followed by 6 to 15 digits: the F is dropped and the rest is matched as a suffix, so
    // F1234567 finds a stored ESN ending in 1234567.
    if (esn.matches("^F\\d{6,15}$")) {
      try {
        return (Car) Select.from(Car.class).where(Condition.prop("esn").like("%" + esn.substring(1)), Condition.prop("driver_id").eq(driverId)).first();
      } catch (SQLException ex) {
        ex.printStackTrace();
        return null;
      }
    } else if (esn.matches("^FTS\\d{9,15}$")) {
      try {
        return (Car) Select.from(Car.class).where(Condition.prop("esn").eq((Object) esn.substring(3)), Condition.prop("driver_id").eq(driverId)).first();
      } catch (SQLException ex) {
        ex.printStackTrace();
        return null;
      }
    } else if (esn.matches("^\\d{9,15}$")) {
      try {
        return (Car) Select.from(Car.class).where(Condition.prop("esn").like("%" + esn), Condition.prop("driver_id").eq(driverId)).first();
      } catch (SQLException ex) {
        ex.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Finds a stub car (server id -1) of this driver with exactly this name.
   * getCarFromSetVehicleByVin names its stubs after their VIN or ESN.
   */
  public static Car findByNameInLocallyCreated(Long driverId, String name) {
    if(driverId == null) {
      return null;
    }
    try {
      return (Car) Select.from(Car.class).where(
              Condition.prop("name").eq((Object) name),
              Condition.prop("driver_id").eq(driverId),
              Condition.prop("server_id").eq(-1)
      ).first();
    } catch (SQLException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public int getServerId() {
    return serverId;
  }

  /**
   * No-argument constructor, needed by Sugar ORM to build records from rows and used by copy.
   */
  public Car() {

  }

  /**
   * VIN and ESN are stripped of every character that is not an ASCII letter or digit, so 1HG-CM
   * 826 is stored as 1HGCM826. Null values stay null.
   */
  public Car(int serverId, String name, String vin, String esn, boolean issue, long driverId, boolean commercial, String manufacturer) {
    this.serverId = serverId;
    this.name = name;
    if (vin != null) {
      this.vin = vin.replaceAll("[^a-zA-Z0-9]+", "");
    }
    if (esn != null) {
      this.esn = esn.replaceAll("[^a-zA-Z0-9]+", "");
    }
    this.issue = issue;
    this.driverId = driverId;
    this.commercial = commercial;
    this.manufacturer = manufacturer;
  }

  /**
   * Only a DVIR-sourced change counts as not real. It skips the mileage reset, the preference
   * write, the progress hide, Driver.saveDrivers and the logging. A null car clears the selection.
   */
  public static void requestCarChange(Car car, String source) {
    boolean realChange = !CHANGE_BY_DVIR.equals(source);
    if (realChange) {
      MileageHolderForCoordinates.INSTANCE.setValue(0.0);
      LogSupport.getLogger(LogSupport.Instance.VEHICLES)
              .log("Car change was detected: " + (car != null ? car.getName() : "null") + " source: " + source);
      SharedPrefs.instance.getPrefs().edit().putString(SELECTED_CAR, car != null ? car.getName() : null).apply();
      EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
      Driver.saveDrivers(car);
      if (car != null) {
        Trailer trailer = car.getHitchedTrailer();
        if (trailer != null) {
          LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("change selected car to " + car.getName() + " with trailer " + trailer.getName());
        } else {
          LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("change selected car to " + car.getName() + " without trailer");
        }
      } else {
        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("change selected car to none");
      }
    }
    // Posted on every call, including DVIR sources, so listeners must check CAR_REAL_CHANGE.
    // VEHICLE_CHANGE_SOURCE is always 0 here.
    EventBus.post("VEHICLE_CHANGE",
               "CAR_OBJECT", car,
               "CAR_SOURCE", source,
               "CAR_REAL_CHANGE", realChange,
               "VEHICLE_CHANGE_SOURCE", 0
    );
  }

  /**
   * A blank reason means re-download. The NFC, hardcoded, one-in-list, manual, co-driver and DVIR
   * codes return false. The VIN, request, force, wireless and hand-VIN codes, and any unknown
   * code, return true.
   */
  public static boolean shouldReDownloadLogs(String reason) {
    if (ClientUtils.isBlank(reason)) {
      return true;
    }
    return !(CHANGE_BY_NFC.equals(reason) || CHANGE_BY_HARDCODED.equals(reason) || CHANGE_BY_ONE_IN_LIST.equals(reason) ||
             CHANGE_BY_MANUAL.equals(reason) ||  CHANGE_BY_CODRIVER.equals(reason) || CHANGE_BY_DVIR.equals(reason));
  }

  /**
   * Copies field by field through ClientUtils.copyFields. Clearing the id detaches the copy from
   * the original row, so saving the copy does not overwrite the source record.
   */
  public Car copy() {
    Car car = new Car();
    ClientUtils.copyFields(car, this);
    car.setId(null);

    return car;
  }

  /**
   * Leaves distance_m unchanged when the location is null or when neither coordinate is above
   * zero, which is the same no-location rule toString uses. Otherwise it stores the haversine
   * distance from ClientUtils.
   */
  public void setDistanceInRelationTo(Location location) {
    if (location == null || !(lat > 0 || lon > 0)) {
      return;
    }
    distance_m = ClientUtils.haversineDistance(location.getLatitude(), location.getLongitude(), lat, lon);
  }

  /**
   * Builds cars from response rows by column: 0 name, 1 server id, 2 issue flag, 3 trailer name, 4
   * trailer log id, 5 and 6 lat and lon, 7 commercial code, 8 default DVIR and pre-trip form, 9
   * trailer id, 10 VIN, 11 post-trip form, 12 ESN, 13 manufacturer, 14 mileage offset in meters.
   * The cars are not saved here, though generateTrailer may save a new Trailer.
   */
  public static List<Car> parseArguments(SocketResponse response, long driverId) {
    List<Car> result = new LinkedList<>();
    for (List row : response.getArguments()) {
      // Rows with fewer than two values are logged and skipped, because name and server id are
      // required.
      if (row == null || row.size() < 2) {
        Log.w(TAG, "Incomplete row fetched: " + row);
        continue;
      }

      String name = ListValues.getString(row, 0);
      int serverId = ListValues.getInt(row, 1);
      boolean issue = ListValues.getBoolean(row, 2);
      String vin = ListValues.getString(row, 10);
      String esn = ListValues.getString(row, 12);
      String manufacturer = ListValues.getString(row, 13);
      // A blank name, or the text null in any letter case, drops the row.
      if (ClientUtils.isBlank(name) || "null".equals(name.toLowerCase())) {
        Log.e(TAG, "parseArguments: there is car named null :(");
        continue;
      }
      // Commercial starts as true from this constructor call; column 7 below may change it.
      Car car = new Car(serverId, name, vin, esn, issue, driverId, true, manufacturer);
      // Coordinates are read only when the row reaches index 6. Otherwise they stay 0, which
      // counts as no location.
      if (row.size() > 6) {
        car.lat = ListValues.getDouble(row, 5);
        car.lon = ListValues.getDouble(row, 6);
      }
      // Code 0 clears commercial, 1 keeps it, and 2 keeps it and also sets the empty-ECU
      // diagnostic exception. Any other value leaves the constructor's true.
      switch (ListValues.getInt(row, 7)) {
        case 0:
          car.setCommercial(false);
          break;
        case 1:
          car.setCommercial(true);
          break;
        case 2:
          car.setCommercial(true);
          car.setDiagnosticExceptionFromEmptyECU(true);
          break;
      }
      // Column 8 feeds both the default DVIR form and the default pre-trip form.
      if (row.size() > 8) {
        Integer defaultForm = ListValues.getIntOrNull(row, 8);
        car.setDefaultDvirForm(defaultForm);
        car.setDefaultPreTripForm(defaultForm);
      }
      if (row.size() > 11) {
        car.setDefaultPostTripForm(ListValues.getIntOrNull(row, 11));
      }

      car.trailerName = ListValues.getString(row, 3);
      car.trailerLogId = ListValues.getString(row, 4);
      car.trailerId = ListValues.getString(row, 9);
      car.mileageOffsetInMeters = ListValues.getInt(row, 14);
      // Links or creates the Trailer object from the trailer name just read.
      car.generateTrailer();
      result.add(car);
    }

    return result;
  }

  /**
   * The empty strings leave generateTrailer no name to use, so getHitchedTrailer returns null
   * afterwards. The change is saved at once.
   */
  public void unhitchHitchedTrailer() {
    trailerLogId = "";
    trailerName = "";
    trailerId = "";
    hitchedTrailer = null;
    save();
  }

  /**
   * The trailer must be non-null, because its name is read first for logging. The numeric trailer
   * id is kept as a string, and the car is saved.
   */
  public void setHitchedTrailer(Trailer trailer, String trailerLogId) {
    LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("trailer " + trailer.getName() + " is hitched to car " + this.name);
    this.trailerLogId = trailerLogId;
    this.trailerName = trailer.getName();
    this.trailerId = trailer.getTrailerId() + "";
    this.hitchedTrailer = trailer;
    this.save();
  }

  /**
   * Does nothing when a trailer is already cached or the name is blank. Otherwise it reuses the
   * driver's stored Trailer with that name, or creates and saves a new one from the id and name
   * strings.
   */
  public void generateTrailer() {
    if (this.hitchedTrailer != null) {
      return;
    }
    if (ClientUtils.isNotBlank(trailerName)) {
      Trailer t = Trailer.getTrailer(driverId, trailerName);
      if (t != null) {
        this.hitchedTrailer = t;
        return;
      }
      this.hitchedTrailer = new Trailer(driverId, trailerId, trailerName);
      hitchedTrailer.save();
    }
  }

  /**
   * Builds the trailer lazily on first access. It may still return null when no trailer name is
   * set.
   */
  public Trailer getHitchedTrailer() {
    if (this.hitchedTrailer == null) {
      generateTrailer();
    }
    return this.hitchedTrailer;
  }

  //offline lookup in the database, first by VIN, then by ESN
  public static Car getCarFromSetVehicleByVinLocally(SocketRequest request) {
    long driverId = DriverSession2.getDriverIdBySessionRequest(request);

    String vin = request.getArgumentByNameNotNull("VIN");
    // A blank VIN skips straight to the ESN lookup. Unlike getCarFromSetVehicleByVin, no stub is
    // created, so null means neither lookup matched.
    Car car = ClientUtils.isNotBlank(vin) ? Car.getByVin(driverId, vin) : null;
    if (car != null) {
      LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car selected automatically by VIN (offline) and fetched from database: " + car);
      return car;
    }

    String esn = request.getArgumentByNameNotNull("ESN");
    car = Car.getByEsn(driverId, esn);
    if (car != null) {
      LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car selected automatically by ESN (offline) and fetched from database: " + car);
    }
    return car;
  }

  /**
   * Resolves the car for a vehicle-set exchange in this order: truck id from the reply, then VIN,
   * then ESN, then a saved stub. Returns null when nothing matches and both VIN and ESN are blank
   * or 0.
   */
  public static Car getCarFromSetVehicleByVin(SocketRequest request, SocketResponse response) {
    Car car = null;
    int truckId = response.getFirstInt();
    long driverId = DriverSession2.getDriverIdBySessionRequest(request);


    String vin = request.getArgumentByNameNotNull("VIN");
    String esn = request.getArgumentByNameNotNull("ESN");

    // A truck id of 0 is still looked up here, but the stub below reuses only a positive id.
    if (truckId >= 0) {
      car = Car.getByTruckId(driverId, truckId);
      if (car != null) {
        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car selected automatically by Truck ID and fetched from database: " + car);
        return car;
      }
    }

    car = ClientUtils.isNotBlank(vin) ? Car.getByVin(driverId, vin) : null;

    if (car != null) {
      //Car fetched from database, truck exists as an asset and was fetched
      LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car selected automatically by VIN and fetched from database: " + car);
    } else {
      car = Car.getByEsn(driverId, esn);
      if (car != null) {
        //Car fetched from database, truck exists as an asset and was fetched
        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car selected automatically by ESN and fetched from database: " + car);
      } else {
        //Could not fetch the car, but at least it exists (allow to work with it until all assets are fetched)
        if (ClientUtils.isNotBlank(vin) && !"0".equals(vin)) {
          // The stub is named after its VIN. For example, truck id 0 and VIN ABC123 give a car
          // named ABC123 with server id -1, which isLocallyCreated then reports.
          car = new Car(truckId > 0 ? truckId : LOCALLY_CREATED_CAR, vin, vin, esn, false, driverId, true, null);
          car.save();
          LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car exists as an asset, but hasn't been fetched yet, using a temporary stub: " + car);
        } else if (ClientUtils.isNotBlank(esn) && !"0".equals(esn)) {
          // With no usable VIN, the ESN serves as both name and ESN, and the VIN stays null.
          car = new Car(truckId > 0 ? truckId : LOCALLY_CREATED_CAR, esn, null, esn, false, driverId, true, null);
          car.save();
          LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Car exists as an asset, but hasn't been fetched yet, using a temporary stub: " + car);
        }
      }
    }
    return car;
  }

  /**
   * True only for server id -1. A stub that received a positive truck id counts as server-sent.
   */
  public boolean isLocallyCreated() {
    return serverId == LOCALLY_CREATED_CAR;
  }

  /**
   * Picks the issue or no-issue icon. In night mode the drawable is tinted with the theme's
   * icon_color using SRC_ATOP, which recolors its opaque pixels.
   */
  public Drawable getIsIssueIcon(Context ctx) {
    Drawable drawable;
    if (isIssue()) {
      drawable = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_dvir_issue_multidp, null);
    } else {
      drawable = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_dvir_no_issue_multidp, null);
    }

    if (drawable != null && FragmentHostActivity.nightMode) {
      drawable.setColorFilter(ThemeResources.getThemeColor(ctx, R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
    }
    return drawable;
  }

  /**
   * Works like getIsIssueIcon, choosing the colored or the grey commercial-vehicle icon.
   */
  public Drawable getIsCommercialIcon(Context ctx) {
    Drawable drawable;
    if (isCommercial()) {
      drawable = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_cmv_color_multidp, null);
    } else {
      drawable = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_cmv_grey_multidp, null);
    }

    if (drawable != null && FragmentHostActivity.nightMode) {
      drawable.setColorFilter(ThemeResources.getThemeColor(ctx, R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
    }
    return drawable;
  }

  /**
   * Compares the manufacturer with the literal, ignoring letter case. A null manufacturer gives
   * false.
   */
  public boolean usedAtrack() {
    return manufacturer != null && "atrack".equals(manufacturer.toLowerCase());
  }

  @Override
  public String toString() {
    // Example: name Truck 7 with a location and a distance of 1523.9 gives Truck 7(1523m away),
    // since the int cast truncates. With both coordinates at or below zero it gives Truck 7 (no
    // location).
    return
            name
            + (lat > 0 || lon > 0 ? "" : " (no location)")
            + (distance_m < Double.MAX_VALUE ? "(" + (int) distance_m + "m away)" : "")
            ;
  }

  /**
   * Compares the SugarRecord part through super.equals, then VIN, ESN, the flags, the computed
   * distance, the coordinates, the trailer data, the forms and the manufacturer. Name, server id,
   * driver id and mileage offset are not compared. Because distance_m is compared, the same car
   * measured from two locations is unequal.
   */
  @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Car)) return false;
        final Car other = (Car) o;
        // canEqual keeps the check symmetric if a subclass narrows equality.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$vin = this.vin;
        final Object other$vin = other.vin;
        if (this$vin == null ? other$vin != null : !this$vin.equals(other$vin)) return false;
        final Object this$esn = this.esn;
        final Object other$esn = other.esn;
        if (this$esn == null ? other$esn != null : !this$esn.equals(other$esn)) return false;
        if (this.issue != other.issue) return false;
        if (Double.compare(this.distance_m, other.distance_m) != 0) return false;
        if (Double.compare(this.lat, other.lat) != 0) return false;
        if (Double.compare(this.lon, other.lon) != 0) return false;
        final Object this$hitchedTrailer = this.hitchedTrailer;
        final Object other$hitchedTrailer = other.hitchedTrailer;
        if (this$hitchedTrailer == null ? other$hitchedTrailer != null : !this$hitchedTrailer.equals(other$hitchedTrailer))
            return false;
        final Object this$trailerName = this.trailerName;
        final Object other$trailerName = other.trailerName;
        if (this$trailerName == null ? other$trailerName != null : !this$trailerName.equals(other$trailerName))
            return false;
        final Object this$trailerLogId = this.trailerLogId;
        final Object other$trailerLogId = other.trailerLogId;
        if (this$trailerLogId == null ? other$trailerLogId != null : !this$trailerLogId.equals(other$trailerLogId))
            return false;
        final Object this$trailerId = this.trailerId;
        final Object other$trailerId = other.trailerId;
        if (this$trailerId == null ? other$trailerId != null : !this$trailerId.equals(other$trailerId)) return false;
        if (this.commercial != other.commercial) return false;
        final Object this$defaultDvirForm = this.defaultDvirForm;
        final Object other$defaultDvirForm = other.defaultDvirForm;
        if (this$defaultDvirForm == null ? other$defaultDvirForm != null : !this$defaultDvirForm.equals(other$defaultDvirForm))
            return false;
        if (this.diagnosticExceptionFromEmptyECU != other.diagnosticExceptionFromEmptyECU) return false;
        final Object this$defaultPreTripForm = this.defaultPreTripForm;
        final Object other$defaultPreTripForm = other.defaultPreTripForm;
        if (this$defaultPreTripForm == null ? other$defaultPreTripForm != null : !this$defaultPreTripForm.equals(other$defaultPreTripForm))
            return false;
        final Object this$defaultPostTripForm = this.defaultPostTripForm;
        final Object other$defaultPostTripForm = other.defaultPostTripForm;
        if (this$defaultPostTripForm == null ? other$defaultPostTripForm != null : !this$defaultPostTripForm.equals(other$defaultPostTripForm))
            return false;
        final Object this$manufacturer = this.manufacturer;
        final Object other$manufacturer = other.manufacturer;
        if (this$manufacturer == null ? other$manufacturer != null : !this$manufacturer.equals(other$manufacturer))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Car;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, starting from super.hashCode, so equal
        // cars share a hash. Before each multiply by 59, a null field adds 43 and a boolean adds
        // 79 or 97.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $vin = this.vin;
        result = result * PRIME + ($vin == null ? 43 : $vin.hashCode());
        final Object $esn = this.esn;
        result = result * PRIME + ($esn == null ? 43 : $esn.hashCode());
        result = result * PRIME + (this.issue ? 79 : 97);
        // Each double is folded by XOR of the high and low halves of its bit pattern, the same way
        // Double.hashCode does it.
        final long $distance_m = Double.doubleToLongBits(this.distance_m);
        result = result * PRIME + (int) ($distance_m ^ ($distance_m >>> 32));
        final long $lat = Double.doubleToLongBits(this.lat);
        result = result * PRIME + (int) ($lat ^ ($lat >>> 32));
        final long $lon = Double.doubleToLongBits(this.lon);
        result = result * PRIME + (int) ($lon ^ ($lon >>> 32));
        final Object $hitchedTrailer = this.hitchedTrailer;
        result = result * PRIME + ($hitchedTrailer == null ? 43 : $hitchedTrailer.hashCode());
        final Object $trailerName = this.trailerName;
        result = result * PRIME + ($trailerName == null ? 43 : $trailerName.hashCode());
        final Object $trailerLogId = this.trailerLogId;
        result = result * PRIME + ($trailerLogId == null ? 43 : $trailerLogId.hashCode());
        final Object $trailerId = this.trailerId;
        result = result * PRIME + ($trailerId == null ? 43 : $trailerId.hashCode());
        result = result * PRIME + (this.commercial ? 79 : 97);
        final Object $defaultDvirForm = this.defaultDvirForm;
        result = result * PRIME + ($defaultDvirForm == null ? 43 : $defaultDvirForm.hashCode());
        result = result * PRIME + (this.diagnosticExceptionFromEmptyECU ? 79 : 97);
        final Object $defaultPreTripForm = this.defaultPreTripForm;
        result = result * PRIME + ($defaultPreTripForm == null ? 43 : $defaultPreTripForm.hashCode());
        final Object $defaultPostTripForm = this.defaultPostTripForm;
        result = result * PRIME + ($defaultPostTripForm == null ? 43 : $defaultPostTripForm.hashCode());
        final Object $manufacturer = this.manufacturer;
        result = result * PRIME + ($manufacturer == null ? 43 : $manufacturer.hashCode());
        return result;
    }

    public String getName() {
        return this.name;
    }

    public String getVin() {
        return this.vin;
    }

    public String getEsn() {
        return this.esn;
    }

    public boolean isIssue() {
        return this.issue;
    }

    /**
     * Double.MAX_VALUE until setDistanceInRelationTo stores a value.
     */
    public double getDistance_m() {
        return this.distance_m;
    }

    public String getTrailerName() {
        return this.trailerName;
    }

    public String getTrailerLogId() {
        return this.trailerLogId;
    }

    public boolean isCommercial() {
        return this.commercial;
    }

    public Integer getDefaultDvirForm() {
        return this.defaultDvirForm;
    }

    public boolean isDiagnosticExceptionFromEmptyECU() {
        return this.diagnosticExceptionFromEmptyECU;
    }

    public Integer getDefaultPreTripForm() {
        return this.defaultPreTripForm;
    }

    public Integer getDefaultPostTripForm() {
        return this.defaultPostTripForm;
    }

    public long getDriverId() {
        return this.driverId;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    /**
     * These setters only assign the field; callers must call save() to persist a change.
     */
    public void setServerId(final int serverId) {
        this.serverId = serverId;
    }


    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Unlike the constructor, setVin and setEsn store the value without stripping any characters.
     */
    public void setVin(final String vin) {
        this.vin = vin;
    }

    public void setEsn(final String esn) {
        this.esn = esn;
    }

    public void setIssue(final boolean issue) {
        this.issue = issue;
    }

    public void setCommercial(final boolean commercial) {
        this.commercial = commercial;
    }

    public void setDefaultDvirForm(final Integer defaultDvirForm) {
        this.defaultDvirForm = defaultDvirForm;
    }

    public void setDiagnosticExceptionFromEmptyECU(final boolean diagnosticExceptionFromEmptyECU) {
        this.diagnosticExceptionFromEmptyECU = diagnosticExceptionFromEmptyECU;
    }

    public void setDefaultPreTripForm(final Integer defaultPreTripForm) {
        this.defaultPreTripForm = defaultPreTripForm;
    }

    public void setDefaultPostTripForm(final Integer defaultPostTripForm) {
        this.defaultPostTripForm = defaultPostTripForm;
    }

    public void setDriverId(final long driverId) {
        this.driverId = driverId;
    }

    public void setManufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Converts the meter offset to miles at 0.000621371192 miles per meter. For example, 1609
     * meters gives about 0.9998 miles.
     */
    public double getMileageOffsetInMiles(){
      return this.mileageOffsetInMeters * 0.000621371192;
    }
}
