/*
 * Stores a DVIR form template with Sugar ORM: a form id and name, pre-trip, post-trip and trailer
 * flags, an assigned truck id and a default item status. Static helpers query templates, filtering
 * by the trailer flag and trip mode, and turn database errors into empty results, null or false.
 * Equality and hashing use the form id alone, and DvirReportFilled extends this class and builds
 * on that identity.
 */
package com.valnovo.mobileclient.domain.dvir;

import android.database.SQLException;
import android.util.SparseArray;

import com.valnovo.mobileclient.model.dvir.DvirIssueTemplateFromDB;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are protected so the filled-report subclass can set them directly when it is built from a
 * database row.
 */
public class DvirReportTemplate extends SugarRecord implements Serializable {


    private static final long serialVersionUID = -6481085501870419441L;

    protected int formId;
    protected String formName;

    protected boolean preTrip;
    protected boolean postTrip;
    protected int assignedTruckId;

    /**
     * False means a vehicle form; the queries below compare the stored column with "1" for trailer
     * forms and "0" for vehicle forms.
     */
    protected boolean trailerReport = false;
    /**
     * Starts as NOT_SET unless the constructor that takes a database row sets it.
     */
    protected DvirStatus defaultStatus = DvirStatus.NOT_SET;

    public DvirReportTemplate() {

    }


    /**
     * Builds the form header from a row of item template data, which carries the form's id, name,
     * flags and default status.
     */
    public DvirReportTemplate(DvirIssueTemplateFromDB issueFromDB) {
        super();
        this.formId = issueFromDB.getFormId();
        this.formName = issueFromDB.getFormName();
        this.preTrip = issueFromDB.isPreTrip();
        this.postTrip = issueFromDB.isPostTrip();
        this.trailerReport = issueFromDB.isTrailerIssue();
        this.defaultStatus = issueFromDB.getDefaultStatus();
        this.assignedTruckId = issueFromDB.getAssignedTruckId();
    }

    /**
     * Returns every stored template, or an empty list on a database error.
     */
    public static List<DvirReportTemplate> getAll() {
        try {
            return Select.from(DvirReportTemplate.class).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }


    /**
     * Returns the first template with this form id, or null when there is none or the database
     * throws.
     */
    public static DvirReportTemplate getByFormId(int id) {
        DvirReportTemplate dvirReportTemplate = null;
        try {
            dvirReportTemplate = Select.from(DvirReportTemplate.class)
                    .where(Condition.prop("form_id").eq(id)).first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dvirReportTemplate;
    }

    /**
     * Identity is the form id alone, so two templates with the same id but different names are
     * equal; hashCode returns the form id to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DvirReportTemplate)) {
            return false;
        }

        DvirReportTemplate that = (DvirReportTemplate) o;

        return !(formId != that.formId);
    }

    @Override
    public int hashCode() {
        return formId;
    }

    /**
     * Maps each form id to its name; if two rows share a form id, the later one overwrites the
     * earlier. A database error gives an empty array.
     */
    public static SparseArray<String> getReportsSimpleDataByMode(PrePostTripMode mode, boolean forVehicles) {
        List<DvirReportTemplate> dvirReportList;

        try {
            dvirReportList = getDvirReportsByMode(mode, forVehicles);
            SparseArray<String> dvirTypeArray = new SparseArray<>();


            for (DvirReportTemplate form : dvirReportList) {
                dvirTypeArray.put(form.getFormId(), form.getFormName());
            }

            return dvirTypeArray;

        } catch (SQLException e) {
            e.printStackTrace();
            return new SparseArray<>();
        }
    }

    /**
     * A null mode is treated as ANY. forVehicles true selects trailer_report "0". PRE_TRIP and
     * POST_TRIP also require their flag; for example, POST_TRIP with forVehicles false returns
     * trailer forms with post_trip set. ANY and every other mode return all forms of that kind.
     */
    public static List<DvirReportTemplate> getDvirReportsByMode(PrePostTripMode mode, boolean forVehicles) {
        if (mode == null) {
            mode = PrePostTripMode.ANY;
        }
        try {
            List<DvirReportTemplate> dvirReportList = null;
            switch (mode) {
                case ANY:
                    dvirReportList = Select.from(DvirReportTemplate.class)
                            .where(Condition.prop("trailer_report").eq(!forVehicles ? "1" : "0"))
                            .list();
                break;
                case PRE_TRIP:
                    dvirReportList = Select.from(DvirReportTemplate.class)
                            .where(Condition.prop("trailer_report").eq(!forVehicles ? "1" : "0"),
                                    Condition.prop("pre_trip").eq("1"))
                            .list();
                    break;
                case POST_TRIP:
                    dvirReportList = Select.from(DvirReportTemplate.class)
                            .where(Condition.prop("trailer_report").eq(!forVehicles ? "1" : "0"),
                                    Condition.prop("post_trip").eq("1"))
                            .list();
                    break;
                default:
                    dvirReportList = Select.from(DvirReportTemplate.class)
                            .where(Condition.prop("trailer_report").eq(!forVehicles ? "1" : "0"))
                            .list();
                    break;
            }
            return dvirReportList;

        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * True when at least one trailer template is stored; a database error gives false.
     */
    public static boolean isAnyTrailerDvirPresent() {
        try {
            return Select.from(DvirReportTemplate.class)
                    .where(Condition.prop("trailer_report").eq("1"))
                    .count() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public boolean isPreTrip() {
        return preTrip;
    }

    public boolean isPostTrip() {
        return postTrip;
    }

    public boolean isTrailerReport() {
        return trailerReport;
    }

    public DvirStatus getDefaultStatus() {
        return defaultStatus;
    }

    public int getAssignedTruckId() {
        return assignedTruckId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setPreTrip(boolean preTrip) {
        this.preTrip = preTrip;
    }

    public void setPostTrip(boolean postTrip) {
        this.postTrip = postTrip;
    }

    public void setTrailerReport(boolean trailerReport) {
        this.trailerReport = trailerReport;
    }

    public void setDefaultStatus(DvirStatus defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public void setAssignedTruckId(int assignedTruckId) {
        this.assignedTruckId = assignedTruckId;
    }
}
