/*
 * Persists a dispatch route and answers route queries for the signed-in driver. A route is built
 * from a positional string row whose layout depends on whether it is assigned, and then saved
 * through the ORM base type. Static queries limit results to the driver through
 * getWithDriverAccess and return an empty list or null instead of throwing. The exclusive route id
 * is kept in shared preferences under a key per driver. Accept, decline and complete push status
 * changes down to the route's jobs and their stops, and startIt saves the new status before it
 * opens forms and calls the server.
 */
package com.valnovo.mobileclient.domain.dispatch;

import android.database.SQLException;
import android.os.Bundle;

import com.brisazo.util.DateUtils;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.model.Dispatchable;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class Route extends Dispatchable {

    /**
     * The driver id is appended to this prefix to build the preferences key, so each driver keeps
     * a separate exclusive route; driver 7 reads "EXCLUSIVE_ROUTE_ID_7".
     */
    private static final String EXCLUSIVE_ROUTE_ID = "EXCLUSIVE_ROUTE_ID_";

    public static final String ROUTE_ID_ARG = "ROUTE_ID";

    private int routeId;
    private String customerManifestNo;
    private String commodityCode;
    private String shipper;
    private long timestamp;
    private String name;
    private long estimate;
    private boolean assigned;
    private int status;
    @Ignore
    private List<Job> jobs;

    /**
     * Assigned and unassigned rows put the same fields at different positions: assigned rows use
     * 27, 28, 33, 29, 40 and 39, unassigned rows use 21 to 24. A missing route id becomes 0.
     */
    public Route(List<String> values, boolean assigned) {
        this.assigned = assigned;
        if (assigned) {
            this.routeId = ListValues.getIntOrDefault(values, 27, 0);
            this.customerManifestNo = ListValues.getString(values, 28);
            this.name = ListValues.getString(values, 33);
            this.timestamp = ListValues.getDateMillis(values, 29);
            this.commodityCode = ListValues.getString(values, 40);
            this.shipper = ListValues.getString(values, 39);
        } else {
            this.routeId = ListValues.getIntOrDefault(values, 21, 0);
            this.customerManifestNo = ListValues.getString(values, 22);
            this.name = ListValues.getString(values, 23);
            this.timestamp = ListValues.getDateMillis(values, 24);
            this.commodityCode = ListValues.getString(values, 666);
            this.shipper = ListValues.getString(values, 666);
        }
    }

    public Route() {
    }

    /**
     * Copies every field except routeId, status and the cached jobs, so this record keeps its own
     * id and status while taking the other route's data; it then saves.
     */
    public void fill(Route route) {
        this.assigned = route.assigned;
        this.customerManifestNo = route.customerManifestNo;
        this.commodityCode = route.commodityCode;
        this.shipper = route.shipper;
        this.name = route.name;
        this.timestamp = route.timestamp;
        this.estimate = route.estimate;

        this.fillWithCurrentDrivers();
        this.save();
    }

    @Override
    public int getUniqueId() {
        return this.routeId;
    }

    /**
     * Returns an empty list for a null driver or on SQL errors. The assigned flag is compared as
     * the stored text "1" or "0". Status 4 is always excluded, and status 3 is excluded as well
     * only when canceled is true.
     */
    public static List<Route> getAllRoutes(Long currentDriverId, boolean assigned, boolean canceled) {
        if (currentDriverId == null) {
            return new ArrayList<>();
        }

        try {
            String assignedValue = assigned ? "1" : "0";

            if (canceled) {
                return Select.from(Route.class)
                        .where(getWithDriverAccess(currentDriverId,
                                Condition.prop("assigned").eq(assignedValue),

                                Condition.prop("status").notEq(4),
                                Condition.prop("status").notEq(3)))
                        .list();
            } else {
                return Select.from(Route.class)
                        .where(getWithDriverAccess(currentDriverId,
                                Condition.prop("assigned").eq(assignedValue),

                                Condition.prop("status").notEq(4)))
                        .list();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static List<Route> getAllStartedRoutes(Long currentDriverId) {
        if (currentDriverId == null) {
            return new ArrayList<>();
        }

        try {
            // not matter if it's assigned or unassigned
            return Select.from(Route.class)
                    .where(getWithDriverAccess(currentDriverId,
                            Condition.prop("status").eq(2)))
                    .list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Matches by route id alone, with no driver filter, and returns null when no row matches or on
     * an SQL error.
     */
    public Route isInDatabase() {
        try {
            return Select.from(Route.class)
                    .where(Condition.prop("route_id").eq(this.routeId))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first successful call caches the query result, so jobs saved later are not seen until
     * setJobs replaces the cache. An error returns a new empty list without caching it, so the
     * next call queries again.
     */
    public List<Job> getJobs() {
        if (this.jobs != null) {
            return this.jobs;
        }

        try {
            this.jobs = Select.from(Job.class)
                    .where(Condition.prop("route_id").eq(this.routeId))
                    .orderBy("route_order, pick_up_timestamp")
                    .list();

            return this.jobs;
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * -1 is the default that getExclusiveRouteId returns when no preference is stored, so an unset
     * exclusive route returns null without querying.
     */
    public static Route getRouteById(Long currentDriverId, int routeId) {
        if (currentDriverId == null || routeId == -1) {
            return null;
        }

        try {
            return Select.from(Route.class)
                    .where(getWithDriverAccess(currentDriverId, Condition.prop("route_id").eq(routeId)))
                    .first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // exclusive route
    public static Route getExclusiveRoute() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return null;
        }
        if (!currentDriver.isRouteExclusiveModeEnabled()) {
            return null;
        }

        return getRouteById(currentDriver.getId(), getExclusiveRouteId());
    }

    /**
     * Returns -1 when there is no exclusive route or its status is 3 or 4.
     */
    public static int getNonCompletedExclusiveRouteId() {
        Route route = getExclusiveRoute();
        if (route != null &&
            route.getStatus() != 3 &&
            route.getStatus() != 4) {
            return route.getRouteId();
        }
        return -1;
    }

    /**
     * Uses the session's current driver id; if that id is null, the key becomes the prefix
     * followed by "null".
     */
    public static int getExclusiveRouteId() {
        return SharedPrefs.INSTANCE
            .getPrefs()
            .getInt(EXCLUSIVE_ROUTE_ID + DriverSession2.getCurrentDriverId(), -1);
    }

    /**
     * Does nothing unless exclusive mode is enabled. apply() writes the preference asynchronously,
     * so the value is visible in memory at once.
     */
    public void setAsExclusive() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return;
        }
        if (!currentDriver.isRouteExclusiveModeEnabled()) {
            return;
        }
        SharedPrefs.INSTANCE
            .getPrefs()
            .edit()
            .putInt(EXCLUSIVE_ROUTE_ID + currentDriver.getId(), this.routeId)
            .apply();
    }

    /**
     * The check reads the key of the current session driver, while the removal uses the driver id
     * passed in; the key is removed only when the stored id equals this route.
     */
    public void removeAsExclusive(long currentDriverId) {
        if (getExclusiveRouteId() != this.routeId) {
            return;
        }
        SharedPrefs.INSTANCE
            .getPrefs()
            .edit()
            .remove(EXCLUSIVE_ROUTE_ID + currentDriverId)
            .apply();
    }

    /**
     * Each job gets status 1 and is marked assigned, and each active stop gets status 301 and is
     * marked assigned. A path download is requested for every stop it accepts.
     */
    public void acceptAllStopsInside() {
        for (Job job : getJobs()) {
            job.setStatus(1);
            job.setAssigned(true);
            job.save();

            for (StopEvent stop : job.getActiveStops()) {
                stop.setStatus(301);
                stop.setAssigned(true);
                stop.save();

                FleetServerRequests.downloadStopPath(DriverSession2.getCurrentDriver(), stop);
            }
        }
    }

    /**
     * Unlike accept and complete, this walks every stop of each job, not only the active ones,
     * setting jobs to 4 and stops to 302.
     */
    public void declineAllStopsInside() {
        for (Job job : getJobs()) {
            job.setStatus(4);
            job.save();

            for (StopEvent stop : job.getStops()) {
                stop.setStatus(302);
                stop.save();
            }
        }
    }

    /**
     * The exclusive-job check runs once per job, after the job is saved with status 3 and before
     * its stops are processed. Only stops of that job send a proximity update with false, and each
     * job is then cleared as exclusive.
     */
    public void completeAllStopsInside() {
        for (Job job : getJobs()) {
            job.setStatus(3);
            job.save();

            boolean isExclusiveJob = job.getJobId() == Job.getNonCompletedExclusiveJobId();

            for (StopEvent stop : job.getActiveStops()) {
                stop.setStatus(101);
                stop.save();

                if (isExclusiveJob) {
                    EventBroadcaster.sendProximityUpdate(stop, false);
                }
            }

            job.removeAsExclusive(DriverSession2.getCurrentDriverId());
        }
    }

    /**
     * Statuses 1, 2 and 3 count as accepted.
     */
    public boolean isAccepted() {
        return this.getStatus() == 1 || this.getStatus() == 2 || this.getStatus() == 3;
    }

    @Override
    public String toString() {
        return "Route: " + this.name + ", " + DateUtils.formatTimestamp(this.timestamp);
    }

    /**
     * Builds a line such as "(A)(2)(<time>)North(15) route start": assigned marker, status,
     * formatted timestamp, name, then route id.
     */
    public void logLine(String message) {
        LogSupport.getLogger(LogSupport.Instance.DISPATCH).log(
                (this.isAssigned() ? "(A)" : "(U)") +
                        "(" + this.getStatus() + ")" +
                        "(" + DateUtils.formatTimestamp(this.getTimestamp()) + ")" +
                        this.getName() + "(" + this.getRouteId() + ")" +
                        " route " + message);
    }

    /**
     * Status 2 is saved before the form request and broadcast run, so the stored row, which
     * getAllStartedRoutes finds by status 2, is already updated when they act.
     */
    public void startIt() {
        this.logLine("start");

        this.setStatus(2);
        this.save();

        this.tryToOpenForm(this, FormType.ROUTE_STARTED);
        EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);

        FleetServerRequests.callRouteFunction("GPS.ANDROID_CHECKIN", this);
    }

    /**
     * Sends the route id, not the route object, as the form data, along with the form type, to the
     * form list fragment.
     */
    private void tryToOpenForm(Route data, FormType formType) {
        // show forms
        final Bundle arguments = new Bundle();
        arguments.putSerializable("FORM_TYPE_REQUEST", formType);
        arguments.putInt("FORM_DATA", data.getRouteId());
        EventBroadcaster.changeFragment(FragmentType.FORM_LIST, arguments);
    }

    public int getRouteId() {
        return routeId;
    }

    public String getCustomerManifestNo() {
        return customerManifestNo;
    }

    public String getCommodityCode() {
        return commodityCode;
    }

    public String getShipper() {
        return shipper;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEstimate() {
        return estimate;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public int getStatus() {
        return status;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setCustomerManifestNo(String customerManifestNo) {
        this.customerManifestNo = customerManifestNo;
    }

    public void setCommodityCode(String commodityCode) {
        this.commodityCode = commodityCode;
    }

    public void setShipper(String shipper) {
        this.shipper = shipper;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEstimate(long estimate) {
        this.estimate = estimate;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }
}
