/*
 * Models a dispatched stop kept in the local database through the Select/Condition query API.
 * Stops are parsed from server field lists, merged into stored rows with fill, queried per driver
 * by status and assignment, and rendered as small HTML snippets for display. Every member shares
 * one numeric status code: server codes pass through parseStatus and a rejected flag to become
 * local codes such as 102 received, 103 viewed, 301 accepted, 110 started, 100 en route, 101
 * complete and 302 declined. Finders that take a driver id wrap their conditions with
 * getWithDriverAccess. On a null id or a thrown SQLException, the finders return an empty list,
 * null or zero. jumpToNext advances a route by promoting its first uncompleted stop, saving it and
 * broadcasting that the stop lists changed.
 */
package com.valnovo.mobileclient.domain.dispatch;

import android.app.Activity;
import android.database.SQLException;

import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.StopEventPathCoordinate;
import com.valnovo.mobileclient.model.Dispatchable;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stop event is used for field warrior purposes to indicate a route event
 */
public class StopEvent extends Dispatchable implements Serializable {

    /**
     * Public key string for passing a stop id; nothing in this class reads it.
     */
    public static final String STOP_ID_ARG = "STOP_ID";

    private static final String TAG = StopEvent.class.getName();
    private boolean assigned;        // assigned to driver ?
    private boolean createdManually; // created by the driver
    private int jobId;               // id of the job that groups stops
    private int stopId;              // unique id of the stop
    private String jobRefNo;
    private long arriveTime;
    private long departTime;
    /**
     * When false, getTimePresentation hides the arrival time even if one is set; both usage flags
     * default to true when the server field is absent.
     */
    private boolean arriveTimeUsage;
    private boolean departTimeUsage;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private double latitude;
    private double longitude;
    private String comments;
    private String phone;
    private String name;             // stop name
    private int routeOrder;
    private int status;
    private int sequentNumber;
    private int routeId;
    private String email;
    /**
     * The assigned layout defaults this to 1000 feet when absent, while the unassigned layout
     * never reads it, so those stops keep 0 and are left out by getNonZeroRadiusStops.
     */
    private float radiusInFeet;      // distance to consider as an arrival to the stop
    private String facilityName;


    /**
     * Written only through setStartTimestamp; neither constructor nor fill touches it, so a merge
     * keeps the local value.
     */
    private long startTimestamp;

    private boolean hasPath; // if stop coordinates are stored in the database

    /**
     * Builds a stop without parsing; status and radiusInFeet stay 0 unless set later.
     */
    public StopEvent(boolean assigned, long driverId, int jobId, int stopId,
                     long arriveTime, String address1, String city, String state, String name) {
        this.assigned = assigned;
        this.addDriverId(driverId); // assuming this dispatcheble belongs to the one driver from the beginning
        this.jobId = jobId;
        this.stopId = stopId;
        this.arriveTime = arriveTime;
        this.address1 = address1;
        this.city = city;
        this.state = state;
        this.name = name;
    }

    /**
     * Parses one server record by column index. Both layouts share columns 0 to 18 (ids, times,
     * address, coordinates, contact, ordering, status, rejected flag, sequence), but later columns
     * move: email is read from 34 when assigned and from 20 when not, routeId from 27 versus 21,
     * facilityName from 37 versus 25. Keep both branches in step when the record layout changes.
     */
    public StopEvent(List<String> fields, boolean assigned) {
        // the field layout differs for assigned and unassigned stops
        this.assigned = assigned;
        if (assigned) {
            jobId = ListValues.getInt(fields, 0);
            stopId = ListValues.getInt(fields, 1);
            // A missing reference number falls back to the app's localized not_available string.
            jobRefNo = ListValues.getStringOrDefault(fields, 2, FieldWarriorApplication.getAppContext().getString(R.string.not_available));
            arriveTime = ListValues.getDateMillis(fields, 3);
            departTime = ListValues.getDateMillis(fields, 4);
            arriveTimeUsage = ListValues.getBooleanOrDefault(fields, 31, true);
            departTimeUsage = ListValues.getBooleanOrDefault(fields, 32, true);
            address1 = ListValues.getString(fields, 5);
            address2 = ListValues.getString(fields, 6);
            city = ListValues.getString(fields, 7);
            state = ListValues.getString(fields, 8);
            zip = ListValues.getString(fields, 9);
            latitude = ListValues.getDouble(fields, 10);
            longitude = ListValues.getDouble(fields, 11);
            comments = ListValues.getString(fields, 12);
            email = ListValues.getString(fields, 34);
            phone = ListValues.getString(fields, 13);
            name = ListValues.getString(fields, 14);
            routeOrder = ListValues.getInt(fields, 15);
            // A missing status defaults to -1, which parseStatus leaves unchanged and
            // getStatusName prints as "no received".
            status = ListValues.getIntOrDefault(fields, 16, -1);
            // Example: a server code of 201 becomes 301 (accepted), and 204 becomes 103 (viewed).
            status = parseStatus(status);
            sequentNumber = ListValues.getInt(fields, 18);
            // Only this layout carries a radius; the 1000-foot default is 304.8 meters through
            // getRadiusInMeters.
            radiusInFeet = ListValues.getFloatOrDefault(fields, 35, 1000.0f);
            routeId = ListValues.getIntOrDefault(fields, 27, 0);
            facilityName = ListValues.getString(fields, 37);
            hasPath = ListValues.getBoolean(fields, 41);
            // The rejected flag at column 17 is applied after parseStatus, so a true flag
            // overrides any parsed status with 302 (declined).
            boolean rejected = ListValues.getBoolean(fields, 17);
            if (rejected) {
                status = 302;
            }
        } else {
            jobId = ListValues.getInt(fields, 0);
            stopId = ListValues.getInt(fields, 1);
            jobRefNo = ListValues.getStringOrDefault(fields, 2, FieldWarriorApplication.getAppContext().getString(R.string.not_available));
            arriveTime = ListValues.getDateMillis(fields, 3);
            departTime = ListValues.getDateMillis(fields, 4);
            address1 = ListValues.getString(fields, 5);
            address2 = ListValues.getString(fields, 6);
            city = ListValues.getString(fields, 7);
            state = ListValues.getString(fields, 8);
            zip = ListValues.getString(fields, 9);
            latitude = ListValues.getDouble(fields, 10);
            longitude = ListValues.getDouble(fields, 11);
            comments = ListValues.getString(fields, 12);
            email = ListValues.getString(fields, 20);
            phone = ListValues.getString(fields, 13);
            name = ListValues.getString(fields, 14);
            routeOrder = ListValues.getInt(fields, 15);
            status = ListValues.getIntOrDefault(fields, 16, -1);
            status = parseStatus(status);
            sequentNumber = ListValues.getInt(fields, 18);
            // In this layout routeId sits at column 21 and the time usage flags at 26 and 27;
            // radiusInFeet is not read, so it stays 0.
            routeId = ListValues.getIntOrDefault(fields, 21, 0);
            facilityName = ListValues.getString(fields, 25);
            arriveTimeUsage = ListValues.getBooleanOrDefault(fields, 26, true);
            departTimeUsage = ListValues.getBooleanOrDefault(fields, 27, true);
            hasPath = ListValues.getBoolean(fields, 666);
            boolean rejected = ListValues.getBoolean(fields, 17);
            if (rejected) {
                status = 302;
            }
        }
    }

    /**
     * Empty constructor; all fields keep Java defaults (status 0, assigned false, radius 0).
     */
    public StopEvent() {
    }

    public void setStatus(int status) {
        // The check reads the old status before it is overwritten, so the toolbar event fires
        // whenever a stop at 102 received gets a status, even the same one; 102 is also the status
        // getCountOfUnseen counts.
        if (this.status == 102) {
            // notify the toolbar to refresh the dispatch count
            EventBus.post("TOOLBAR_DISPATCH_COUNT_UPDATE");
        }
        this.status = status;
    }

    /**
     * Fill in the object transferring all data and saving into DB
     *
     * @param stop the stop to take all data from
     */
    public void fill(StopEvent stop) {
        // jobId, stopId, createdManually and startTimestamp are not copied, so the stored row
        // keeps its identity and its locally set values.
        this.assigned = stop.assigned;
        this.jobRefNo = stop.jobRefNo;
        this.arriveTime = stop.arriveTime;
        this.departTime = stop.departTime;
        this.arriveTimeUsage = stop.arriveTimeUsage;
        this.departTimeUsage = stop.departTimeUsage;
        this.address1 = stop.address1;
        this.address2 = stop.address2;
        this.city = stop.city;
        this.state = stop.state;
        this.zip = stop.zip;
        this.latitude = stop.latitude;
        this.longitude = stop.longitude;
        this.comments = stop.comments;
        this.phone = stop.phone;
        this.name = stop.name;
        this.routeOrder = stop.routeOrder;
        this.sequentNumber = stop.sequentNumber;
        this.email = stop.email;
        this.radiusInFeet = stop.radiusInFeet;
        this.facilityName = stop.facilityName;
        this.routeId = stop.routeId;
        this.hasPath = stop.hasPath;

        // Status merge: an incoming 302 always wins, a locally declined stop takes the incoming
        // status, and otherwise the local status is kept. Example: local 110 with incoming 102
        // stays 110; local 302 with incoming 301 becomes 301. The field is set directly, so no
        // toolbar event is posted.
        int stopStatus = stop.status;
        if (stopStatus == 302) {
            this.status = 302;
        } else if (this.status == 302) {
            this.status = stopStatus;
        }

        // Called before save so anything it sets on this object goes into the same saved row.
        fillWithCurrentDrivers();

        save();
    }

    @Override
    public int getUniqueId() {
        // The server stop id, not the local row id, identifies this dispatchable.
        return stopId;
    }

    public List<StopAction> getStopActions() {
        return StopAction.getStopActions(stopId);
    }

    public List<StopAction> getVisibleStopActions() {
        return StopAction.getVisibleStopActions(stopId);
    }

    public StopEvent isInDatabase() {
        try {
            // Matches on stop_id alone, with no driver filter, and returns the stored row rather
            // than this object; it gives null when no row matches or the query throws.
            return (StopEvent) Select.from(StopEvent.class).where(Condition.prop("stop_id").eq(stopId)).first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<StopEvent> getStops(long driverId, boolean assigned) {
        try {
            // The assigned flag is compared against "1" or "0".
            return Select.from(StopEvent.class).where(getWithDriverAccess(driverId, Condition.prop("assigned").eq(assigned ? "1" : "0"))).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<StopEvent> getNonZeroRadiusStops(Long driverId, int status) {
        if (driverId == null) {
            return new ArrayList<>();
        }
        try {
            // Returns stops with the given status whose arrival radius is above zero.
            return Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                    Condition.prop("status").eq(status),
                    Condition.prop("radius_in_feet").gt(0)
            )).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<StopEvent> getStartedStops(Long driverId) {
        if (driverId == null) {
            return new ArrayList<>();
        }
        try {
            // Keeps every status except 102, 103, -1, 101 and 302. That leaves 301 accepted, 110
            // started and 100 en route, and also any other code such as 0.
            return Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                    Condition.prop("status").notEq(102),
                    Condition.prop("status").notEq(103),
                    Condition.prop("status").notEq(-1),
                    Condition.prop("status").notEq(101),
                    Condition.prop("status").notEq(302)
            )).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<StopEvent> getFreeStops(Long driverId, boolean assigned, boolean includeInactive) {
        if (driverId == null) {
            return new ArrayList<>();
        }
        try {
            // Without includeInactive the query also excludes 101. With it, only 302 is excluded.
            // Both variants keep only stops with route_id 0 and the requested assigned flag.
            if (!includeInactive) {
                return Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                        Condition.prop("route_id").eq("0"),
                        Condition.prop("assigned").eq(assigned ? "1" : "0"),
                        Condition.prop("status").notEq(302),
                        Condition.prop("status").notEq(101)))
                        .list();
            } else {
                return Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                        Condition.prop("route_id").eq("0"),
                        Condition.prop("assigned").eq(assigned ? "1" : "0"),
                        Condition.prop("status").notEq(302)))
                        .list();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static StopEvent getStop(Long driverId, int stopId) {
        if (driverId == null) {
            return null;
        }
        try {
            // First stop with this server stop id within the driver's access, or null if none.
            return (StopEvent) Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                    Condition.prop("stop_id").eq(stopId)))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<StopEvent> getStopsByJobId(int jobId) {
        try {
            // No driver filter: returns every stored stop of the job.
            return Select.from(StopEvent.class).where(Condition.prop("job_id").eq(jobId)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static long getCountOfUnseen(Long driverId) {
        if (driverId == null) {
            return 0;
        }
        try {
            // Counts assigned stops still at 102 received, the status whose change setStatus
            // announces to the toolbar.
            return Select.from(StopEvent.class).where(getWithDriverAccess(driverId,
                    Condition.prop("status").eq(102),
                    Condition.prop("assigned").eq("1")
            )).count();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String getStatusName() {
        // Used only by toString; codes outside the list, including -1 and 0, print as "no
        // received".
        switch (status) {
            case 102:
                return "received";
            case 103:
                return "viewed";
            case 110:
                return "started";
            case 100:
                return "en route";
            case 101:
                return "complete";
            case 301:
                return "accepted";
            case 302:
                return "declined";
            default:
                return "no received";
        }
    }

    public static StopEvent getByLocalId(Long id) {
        if (id == null) {
            return null;
        }
        try {
            // Looks up by the local database id, unlike getStop, which uses the server stop id.
            return StopEvent.findById(StopEvent.class, id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getTimePresentation(Activity baseActivity) {
        String endOfLine;
        // Large screens keep label and time on one line; smaller ones put a line break between
        // them.
        if (ClientUtils.isLargeScreen(baseActivity)) {
            endOfLine = " ";
        } else {
            endOfLine = "<br/>";
        }
        String timePr = "";
        // Arrival is shown only when it is positive and enabled, and departure then follows on its
        // own line. If arrival is hidden, departure is shown alone, and the result is empty when
        // neither applies. Example: arrival enabled with departure disabled gives only the bold
        // arrival label and its time.
        if (getArriveTime() > 0 && isArriveTimeUsage()) {
            timePr += "<b>" + baseActivity.getString(R.string.arrival) + "</b>" + endOfLine + DateFormatter.formatMillis("MMM dd, yyyy h:mm a", getArriveTime());
            if (getDepartTime() > 0 && isDepartTimeUsage()) {
                timePr += "<br/><b>" + baseActivity.getString(R.string.departure) + "</b>" + endOfLine + DateFormatter.formatMillis("MMM dd, yyyy h:mm a", getDepartTime());
            }
        } else if (getDepartTime() > 0 && isDepartTimeUsage()) {
            timePr += "<b>" + baseActivity.getString(R.string.departure) + "</b>" + endOfLine + DateFormatter.formatMillis("MMM dd, yyyy h:mm a", getDepartTime());
        }
        return timePr;
    }

    public String getLocationPresentation() {
        // Builds HTML lines in this order: bold name, facility, address1, address2, then one
        // city/state/zip line. A <br/> is added only after existing text, so blank parts leave no
        // empty lines.
        String locationPr = "";
        if (ClientUtils.isNotBlank(getName())) {
            locationPr += "<b>" + getName() + "</b>";
        }
        if (ClientUtils.isNotBlank(getFacilityName())) {
            if (ClientUtils.isNotBlank(locationPr)) {
                locationPr += "<br/>";
            }
            locationPr += getFacilityName();
        }
        if (ClientUtils.isNotBlank(getAddress1())) {
            if (ClientUtils.isNotBlank(locationPr)) {
                locationPr += "<br/>";
            }
            locationPr += getAddress1();
        }
        if (ClientUtils.isNotBlank(getAddress2())) {
            if (ClientUtils.isNotBlank(locationPr)) {
                locationPr += "<br/>";
            }
            locationPr += getAddress2();
        }
        // Example: city Springfield, blank state and zip 62701 give "Springfield, 62701".
        String cityStateZipPr = "";
        if (ClientUtils.isNotBlank(getCity())) {
            cityStateZipPr += getCity();
        }
        if (ClientUtils.isNotBlank(getState())) {
            if (ClientUtils.isNotBlank(cityStateZipPr)) {
                cityStateZipPr += ", ";
            }
            cityStateZipPr += getState();
        }
        if (ClientUtils.isNotBlank(getZip())) {
            if (ClientUtils.isNotBlank(cityStateZipPr)) {
                cityStateZipPr += ", ";
            }
            cityStateZipPr += getZip();
        }
        if (ClientUtils.isNotBlank(cityStateZipPr)) {
            if (ClientUtils.isNotBlank(locationPr)) {
                locationPr += "<br/>";
            }
            locationPr += cityStateZipPr;
        }
        return locationPr;
    }

    public boolean isAccepted() {
        // Counts 301 as accepted, and also 110, 100 and 101; 102, 103, 302 and -1 are not
        // accepted.
        return getStatus() == 301 || getStatus() == 110 ||
                getStatus() == 100 || getStatus() == 101;
    }

    public float getRadiusInMeters() {
        // Converts feet to meters, for example 1000 feet to 304.8 meters.
        return radiusInFeet * .3048f;
    }

    /**
     * Activates the first uncompleted stop on the route of this stop
     */
    public void jumpToNext() {
        // Nothing changes when there is no current driver or no stored route for this stop's
        // routeId; the stop advanced may be another stop on the route, not this one.
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return;
        }
        Route route = Route.getRouteById(currentDriver.getId(), getRouteId());
        if (route == null) {
            return;
        }
        // Walks jobs and their active stops in the order returned and skips completed (101) stops.
        // It acts only on the first remaining stop, and if every stop is complete nothing changes.
        for (Job job : route.getJobs()) {
            for (StopEvent stopEvent : job.getActiveStops()) {
                if (stopEvent.getStatus() == 101) {
                    continue;
                }
                // A stop not yet accepted is accepted (301) and its job set to 1. An accepted stop
                // is started (110) when the driver has stop start enabled, otherwise marked en
                // route (100), and its job set to 2 in both cases.
                if (!stopEvent.isAccepted()) {
                    stopEvent.setStatus(301);
                    job.setStatus(1);
                } else if (currentDriver.isStopStartEnabled()) {
                    stopEvent.setStatus(110);
                    job.setStatus(2);
                } else {
                    stopEvent.setStatus(100);
                    job.setStatus(2);
                }
                // The chosen stop is marked assigned and saved before its path download is
                // requested.
                stopEvent.setAssigned(true);
                stopEvent.save();
                FleetServerRequests.downloadStopPath(currentDriver, stopEvent);
                job.setAsExclusive();
                job.save();
                // Both assigned and unassigned lists are announced because the stop may have moved
                // from one to the other.
                EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
                EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
                // Returning here means each call advances at most one stop.
                return;
            }
        }
    }

    public Job getJob() {
        try {
            // First job with this job id, or null when none is stored or the query throws.
            return (Job) Select.from(Job.class).where(Condition.prop("job_id").eq(jobId)).first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateJobStatus() {
        // Does nothing when the job is not stored.
        Job job = getJob();
        if (job != null) {
            job.updateJobStatus();
        }
    }

    @Override
    public String toString() {
        // Example output: "Stop: [Dock A] Assigned stopId:12 status:started, " followed by the
        // formatted arrive time.
        return new StringBuilder("Stop: [")
                .append(name)
                .append("] ")
                .append((assigned ? "Assigned" : "Unassigned"))
                .append(" stopId:").append(stopId)
                .append(" status:").append(getStatusName())
                .append(", ").append(DateUtils.format(arriveTime))
                .toString();
    }

    public void logLine(String message) {
        // Writes to the DISPATCH log: (A) or (U), the numeric status, arrive time, name and
        // route/job/stop ids, then "stop" and the message.
        LogSupport.getLogger(LogSupport.Instance.DISPATCH).log((isAssigned() ? "(A)" : "(U)") + "(" + getStatus() + ")(" + DateUtils.format(getArriveTime()) + ")" + getName()
                + "(" + getRouteId() + "/" + getJobId() + "/" + getStopId() + ") stop " + message);
    }

    public List<StopEventPathCoordinate> getCoordsList() {
        try {
            // Path points stored for this stop, ordered by their row id.
            return Select.from(StopEventPathCoordinate.class).where(Condition.prop("stop_id").eq(stopId)).orderBy("id").list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public ArrayList<NavigationPoint> getPathPoints() {
        ArrayList<NavigationPoint> points = new ArrayList<>();
        List<StopEventPathCoordinate> coordsList = getCoordsList();
        // With no stored path the list holds one point built from this stop, so callers get at
        // least one point.
        if (ClientUtils.isEmpty(coordsList)) {
            points.add(new NavigationPoint(this));
            return points;
        }
        for (StopEventPathCoordinate c : coordsList) {
            points.add(new NavigationPoint(c.getLat(), c.getLon()));
        }
        return points;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public boolean isCreatedManually() {
        return createdManually;
    }

    public int getJobId() {
        return jobId;
    }

    public int getStopId() {
        return stopId;
    }

    public String getJobRefNo() {
        return jobRefNo;
    }

    public long getArriveTime() {
        return arriveTime;
    }

    public long getDepartTime() {
        return departTime;
    }

    public boolean isArriveTimeUsage() {
        return arriveTimeUsage;
    }

    public boolean isDepartTimeUsage() {
        return departTimeUsage;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getComments() {
        return comments;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public int getRouteOrder() {
        return routeOrder;
    }

    public int getStatus() {
        return status;
    }

    public int getSequentNumber() {
        return sequentNumber;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getEmail() {
        return email;
    }

    public float getRadiusInFeet() {
        return radiusInFeet;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isHasPath() {
        return hasPath;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public void setCreatedManually(boolean createdManually) {
        this.createdManually = createdManually;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public void setJobRefNo(String jobRefNo) {
        this.jobRefNo = jobRefNo;
    }

    public void setArriveTime(long arriveTime) {
        this.arriveTime = arriveTime;
    }

    public void setDepartTime(long departTime) {
        this.departTime = departTime;
    }

    public void setArriveTimeUsage(boolean arriveTimeUsage) {
        this.arriveTimeUsage = arriveTimeUsage;
    }

    public void setDepartTimeUsage(boolean departTimeUsage) {
        this.departTimeUsage = departTimeUsage;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouteOrder(int routeOrder) {
        this.routeOrder = routeOrder;
    }

    public void setSequentNumber(int sequentNumber) {
        this.sequentNumber = sequentNumber;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRadiusInFeet(float radiusInFeet) {
        this.radiusInFeet = radiusInFeet;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setStartTimestamp(long startTimestamp) {
        // The only place in this class where startTimestamp is written.
        this.startTimestamp = startTimestamp;
    }

    public void setHasPath(boolean hasPath) {
        this.hasPath = hasPath;
    }

    // maps status codes received from the server to local stop statuses
    private int parseStatus(int statusCode) {
        // Maps incoming codes: 104 and 202 become 302 declined, 204 becomes 103 viewed, and 201
        // becomes 301 accepted. Any other code, such as 110 or -1, passes through unchanged.
        switch (statusCode) {
            case 104:
                statusCode = 302;
                break;
            case 204:
                statusCode = 103;
                break;
            case 201:
                statusCode = 301;
                break;
            case 202:
                statusCode = 302;
                break;
        }
        return statusCode;
    }
}
