/*
 * Stores a dispatched job for a driver, built from either an assigned or an unassigned server item
 * list, and derives the job's status from its stop events. The driver queries pass the driver id
 * through getWithDriverAccess. Stops are loaded lazily and cached on the instance. One job per
 * driver can be marked exclusive, with its id kept in shared preferences under a key per driver.
 * updateJobStatus recomputes the status from the active stops and saves only when it changes, and
 * delete removes the stops before the job row.
 */
package com.valnovo.mobileclient.domain.dispatch;

import android.database.SQLException;

import com.brisazo.util.DateUtils;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.model.Dispatchable;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Job extends Dispatchable {

    /**
     * Prefix of the preferences key. The driver id is appended to it, so each driver has a
     * separate exclusive-job entry.
     */
    private static final String EXCLUSIVE_JOB_ID = "EXCLUSIVE_JOB_ID_";

    public static final String JOB_ID_ARG = "JOB_ID";

    private int jobId;
    private Integer routeId;
    private boolean seen;
    private boolean active;
    private String refNo;
    private boolean assigned;
    private long pickUpTimestamp;
    private long timestampOfComplete;
    private int status;
    private int routeOrder;

    private boolean assigningNow;

    /**
     * Not persisted. It is filled on the first getStops call and then reused by this instance.
     */
    @Ignore
    private List<StopEvent> stops;

    public Job(List<String> items, boolean ass) {

        this.assigned = ass;
        // Assigned and unassigned lists put route id and pickup time at different positions: 27
        // and 30 versus 21 and 19. Job id, reference number and route order share positions 0, 2
        // and 15. A missing route id defaults to 0, which is the value getFreeJobs selects on.
        if (assigned) {
            routeId = ListValues.getIntOrDefault(items, 27, 0);
            jobId = ListValues.getInt(items, 0);
            refNo = ListValues.getString(items, 2);
            pickUpTimestamp = ListValues.getDateMillis(items, 30);
            routeOrder = ListValues.getInt(items, 15);
        } else {
            routeId = ListValues.getIntOrDefault(items, 21, 0);
            jobId = ListValues.getInt(items, 0);
            refNo = ListValues.getString(items, 2);
            pickUpTimestamp = ListValues.getDateMillis(items, 19);
            routeOrder = ListValues.getInt(items, 15);
        }

        seen = false;
        active = false;
    }

    public Job() {
    }

    /**
     * Copies the server-side fields from another instance onto this one and then saves it. This
     * record keeps its own id, jobId, status, seen and active values.
     */
    public void fill(Job freeJob) {
        assigned = freeJob.assigned;
        refNo = freeJob.refNo;
        routeId = freeJob.routeId;
        routeOrder = freeJob.routeOrder;
        pickUpTimestamp = freeJob.pickUpTimestamp;
        fillWithCurrentDrivers();
        super.save();
    }

    @Override
    public int getUniqueId() {
        return jobId;
    }

    public static List<Job> getAllJobs(long driverId, boolean assigned) {
        try {
            return Select.from(Job.class)
                    .where(getWithDriverAccess(driverId
                            , Condition.prop("assigned").eq((Object) (assigned ? "1" : "0"))
                    ))
                    .list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<StopEvent> getStops() {
        // The cache is never cleared, so stops saved after the first call are not seen by this
        // instance. A failed query returns an empty list without caching it.
        if (stops != null) return stops;
        try {
            return stops = Select.from(StopEvent.class)
                    .where(Condition.prop("job_id").eq(jobId))
                    .list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<StopEvent> getActiveStops(){
        ItemFilter<StopEvent> filter = new ItemFilter<StopEvent>() {
            @Override
            public boolean shouldRetain(StopEvent item) {
                // Stops with status 302 are left out of the status calculation in updateJobStatus.
                return item.getStatus() != 302;
            }
        };
        return filter.getFiltered(getStops());
    }

    public static Job getJob(long driverId, int jobId) {
        try {
            return Select.from(Job.class)
                    .where(getWithDriverAccess(driverId
                            , Condition.prop("job_id").eq(jobId)))
                    .first();
        } catch (
                SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Job> getFreeJobs(Long driverId, boolean assignedOnly, boolean allowing_accepted) {
        if (driverId == null) return new ArrayList<>();

        try {
            // Both branches keep only jobs with route id 0 and drop status 4. With
            // allowing_accepted set, jobs with status 3 are excluded as well.
            if (allowing_accepted) {
                return Select.from(Job.class)
                        .where(getWithDriverAccess(driverId
                                , Condition.prop("route_id").eq((Object) "0")
                                , Condition.prop("assigned").eq((Object) (assignedOnly ? "1" : "0"))
                                , Condition.prop("status").notEq(4)
                                , Condition.prop("status").notEq(3)
                        ))
                        .list();
            } else {
                return Select.from(Job.class)
                        .where(getWithDriverAccess(driverId
                                , Condition.prop("route_id").eq((Object) "0")
                                , Condition.prop("assigned").eq((Object) (assignedOnly ? "1" : "0"))
                                , Condition.prop("status").notEq(4)
                        ))
                        .list();
            }
        } catch (
                SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public Job isInDatabase() {
        try {
            // Looks up by job id alone, without the driver filter used by the other queries.
            return Select.from(Job.class).where(
                    Condition.prop("job_id").eq(jobId)
            ).first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void logLine(String line) {
        LogSupport.getLogger(LogSupport.Instance.DISPATCH).log(
                new StringBuilder()
                        .append(isAssigned() ? "(A)" : "(U)")
                        .append("(").append(getStatus()).append(")")
                        .append("(").append(DateUtils.formatTimestamp(pickUpTimestamp)).append(")")
                        .append(getRefNo())
                        .append("(").append(getRouteId()).append("/").append(getJobId()).append(") ")
                        .append("job ").append(line)
                        .toString()
        );
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(isAssigned() ? "(A)" : "(U)")
                .append(getRefNo())
                .append("(").append(getRouteId()).append("/").append(getJobId()).append("), ")
                .append(DateUtils.formatTimestamp(pickUpTimestamp))
                .toString();
    }

    public static Job getExclusiveJob() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        // Returns null when no driver is logged in, when the driver has exclusive jobs disabled,
        // or when no job matches the stored id.
        if (currentDriver == null) return null;
        if (!currentDriver.isExclusiveJobEnabled()) return null;
        return getJob(currentDriver.getId(), getExclusiveJobId());
    }


    public static int getNonCompletedExclusiveJobId() {
        Job _exclusiveJob = getExclusiveJob();
        // Statuses 3 and 4 count as finished here, so a finished exclusive job yields -1, the same
        // as when none is set.
        if (_exclusiveJob != null && _exclusiveJob.getStatus() != 3 && _exclusiveJob.getStatus() != 4) {
            return _exclusiveJob.getJobId();
        }
        return -1;
    }

    private static int getExclusiveJobId() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) return -1;
        return SharedPrefs.instance.getPrefs().getInt(EXCLUSIVE_JOB_ID + currentDriver.getId(), -1);
    }

    public void setAsExclusive() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) return;
        if (!currentDriver.isExclusiveJobEnabled()) return;
        // Does nothing when no driver is logged in or the feature is off. Otherwise it overwrites
        // any previous exclusive job for that driver.
        SharedPrefs.instance.getPrefs().edit().putInt(EXCLUSIVE_JOB_ID + currentDriver.getId(), jobId).apply();
    }

    public void removeAsExclusive(Long driverId) {
        if (driverId == null) return;
        // The comparison reads the stored id of the current session driver, while the removed key
        // is built from the given driverId. After removal, success events are broadcast for both
        // assigned and unassigned stop downloads.
        if (getExclusiveJobId() == jobId) {
            SharedPrefs.instance.getPrefs().edit().remove(EXCLUSIVE_JOB_ID + driverId).apply();
            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
        }
    }

    public boolean isAccepted() {
        return (getStatus() == 1 || getStatus() == 2 || getStatus() == 3);
    }

    public boolean updateJobStatus() {
        // Status 4 is final here, and such a job is never recomputed.
        if (getStatus() == 4) return false;

        boolean allCompleted = true;
        boolean someInProgress = false;
        boolean someRejected = false;

        // Status 101 stops are skipped. A status of 110 or 100 marks the job in progress, 301
        // marks a rejection, and any other status only clears allCompleted.
        for (StopEvent currentEvent : getActiveStops()) {
            if (currentEvent.getStatus() == 101) continue;
            if (currentEvent.getStatus() == 110 || currentEvent.getStatus() == 100) {
                allCompleted = false;
                someInProgress = true;
            } else if (currentEvent.getStatus() == 301) {
                allCompleted = false;
                someRejected = true;
            } else allCompleted = false;
        }

        int updatedJobStatus = 0;
        // Precedence is 3, then 2, then 1, else 0. Example: stops with statuses 101, 301 and 110
        // set both someInProgress and someRejected, so the result is 2. With no active stops, or
        // only 101 ones, allCompleted stays true and the job becomes 3.
        if (allCompleted) updatedJobStatus = 3;
        else if (someInProgress) updatedJobStatus = 2;
        else if (someRejected) updatedJobStatus = 1;

        if (updatedJobStatus != getStatus()) {
            if (updatedJobStatus == 3){
                // Evaluated before setStatus and save, while the stored job is not yet 3, so the
                // exclusive job still counts as non-completed at this point.
                boolean isExclusive = getJobId() == getNonCompletedExclusiveJobId();
                for (StopEvent stop : getActiveStops()){
                    // Proximity updates with false are sent for each active stop, but only when
                    // this job is the exclusive one.
                    if( isExclusive )
                    EventBroadcaster.sendProximityUpdate(stop, false);
                }
            }
            setStatus(updatedJobStatus);
            save();
            // Returns true only when the status changed and was saved; otherwise it returns false.
            return true;
        }
        return false;
    }


    @Override
    public boolean delete() {
        // Stops are deleted first in one transaction, using the cached list when one is present.
        SugarRecord.deleteInTx(getStops());
        boolean result = super.delete();
        return result;
    }

}
