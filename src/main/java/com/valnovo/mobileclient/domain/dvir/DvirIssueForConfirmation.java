/*
 * Keeps issues awaiting confirmation as Sugar ORM rows. parse builds an unsaved record from a
 * split list of strings and marks it unresolved with resolution timestamp -1.
 * getDvirsForConfirmationFromDB reads the unresolved rows for the current driver's car and, if one
 * is presented, the trailer. removeUnresolvedIssues deletes that same set in one transaction.
 * getWhenItWasMarkedAsCorrected looks up the earliest resolution time after a given report time.
 */
package com.valnovo.mobileclient.domain.dvir;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class DvirIssueForConfirmation extends SugarRecord {
    private int issueId;
    private String name;
    private int vehicleId;
    private boolean isTrailerIssue;
    private long resolutionTimestamp;

    /**
     * Not stored in the database, so it is null on every loaded row until setIsChecked is called.
     */
    @Ignore
    Boolean isChecked;

    /**
     * With no current driver this returns an empty list. Trailer rows are appended after the car
     * rows, and both are matched on the same vehicle_id column.
     */
    public static List<DvirIssueForConfirmation> getDvirsForConfirmationFromDB() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            return new ArrayList<DvirIssueForConfirmation>();
        }

        List<DvirIssueForConfirmation> dvirsForDriverCar = Select.from(DvirIssueForConfirmation.class)
                .where(Condition.prop("resolution_timestamp").eq("-1"), Condition.prop("vehicle_id").eq(driver.getCarId()))
                .list();
        Trailer trailer = DriverSession2.getPresentedTrailer();
        if (trailer != null) {
            List<DvirIssueForConfirmation> dvirsForDriverTrailer = Select.from(DvirIssueForConfirmation.class)
                    .where(Condition.prop("resolution_timestamp").eq("-1"), Condition.prop("vehicle_id").eq(trailer.getTrailerId()))
                    .list();
            dvirsForDriverCar.addAll(dvirsForDriverTrailer);
        }
        return dvirsForDriverCar;
    }

    /**
     * Returns the smallest resolution timestamp above reportedTimestamp for this issue and
     * vehicle, or 0 when there is none. Example: reported 1000 with rows at 900, 1500 and 2000
     * gives 1500. Unresolved rows hold -1, so they never match a report time of -1 or more.
     */
    public static long getWhenItWasMarkedAsCorrected(long reportedTimestamp, Integer issueId, long vehicleId) {
        DvirIssueForConfirmation ifc = Select.from(DvirIssueForConfirmation.class)
                .where(
                        Condition.prop("RESOLUTION_TIMESTAMP").gt(reportedTimestamp),
                            Condition.prop("ISSUE_ID").eq(issueId),
                                Condition.prop("VEHICLE_ID").eq(vehicleId)
                )
                .orderBy("RESOLUTION_TIMESTAMP").first();
        return ifc != null ? ifc.getResolutionTimestamp() : 0;
    }

    /**
     * Fields are read by position: name, issue id, vehicle id, trailer flag. The record is not
     * saved here.
     */
    public static DvirIssueForConfirmation parse(List<String> splitedStrings) {

                DvirIssueForConfirmation ifc = new DvirIssueForConfirmation();
                ifc.setName(ListValues.getString(splitedStrings, 0));
                ifc.setIssueId(ListValues.getInt(splitedStrings, 1));
                ifc.setVehicleId(ListValues.getInt(splitedStrings, 2));
                ifc.setTrailerIssue(ListValues.getBoolean(splitedStrings, 3));
                ifc.setResolutionTimestamp(-1);

                return ifc;

    }

    /**
     * Deletes only the unresolved rows for the current car and the presented trailer; with no
     * driver the list is empty and nothing is deleted.
     */
    public static void removeUnresolvedIssues() {
        SugarRecord.deleteInTx(getDvirsForConfirmationFromDB());
    }

    public int getIssueId() {
        return issueId;
    }

    public String getName() {
        return name;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public boolean isTrailerIssue() {
        return isTrailerIssue;
    }

    public long getResolutionTimestamp() {
        return resolutionTimestamp;
    }

    public Boolean getIsChecked() {
        return isChecked;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setTrailerIssue(boolean trailerIssue) {
        isTrailerIssue = trailerIssue;
    }

    public void setResolutionTimestamp(long resolutionTimestamp) {
        this.resolutionTimestamp = resolutionTimestamp;
    }

    public void setIsChecked(Boolean isChecked) {
        this.isChecked = isChecked;
    }
}
