/*
 * Represents a filled-in DVIR report stored with Sugar ORM. It is built either from a stored form
 * template, with fresh copies of its items, or from a report row read back from the database.
 * Static queries find stored reports by car id, trailer name, form id and time, and leave drafts
 * out unless the caller asks for in-progress reports. saveFilledForm saves the report and then
 * links and saves its issues under the returned row id. sendFormItems later sends each qualifying
 * issue to the server and stores how many went out, and getProgress counts sent issue rows against
 * that number. The issue list is cached lazily in a field, so whatever setIssues or the first load
 * puts there is what later calls use.
 */
package com.valnovo.mobileclient.domain.dvir;

import android.content.Context;
import android.database.SQLException;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.listener.TimeRange;
import com.valnovo.mobileclient.model.dvir.DvirIssueFilledFromDB;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits the template's form id, name, trip flags and trailer flag, so a filled report carries
 * its form's header along with its own data; as a TimeRange it covers a single instant.
 */
public class DvirReportFilled extends DvirReportTemplate implements TimeRange {

    private static final long serialVersionUID = 4674876782038698040L;

    public static final int DAYS_OF_COLLECTING_LAST_DVIRS = 10;

    public static final String TRAILER_ISSUES = "TRAILER_ISSUES";
    public static final String CAR_ISSUES = "CAR_ISSUES";

    /**
     * Zero marks a submitted report and any other value a draft; the queries below match the
     * stored column against "0" to skip drafts.
     */
    private int draft = 0;
    private long reportId;
    private String comment;
    private long timestamp;
    private String trailerName;
    /**
     * Nullable; isCreatedUnderVehicle checks it for zero before comparing it with a vehicle id.
     */
    private Long trailerLogId;
    private long carId;

    private PrePostTripMode mode;

    /**
     * Not a stored column; issue rows point back to this report through parent_form_report_id, and
     * getIssues loads them into this field on first use.
     */
    @Ignore
    protected List<DvirIssueFilled> issues;

    /**
     * Filled only by setIssuesFound; stays zero when that method is called with onList true.
     */
    private int issuesFound;

    @Ignore
    protected List<DvirIssueFilled> issuesByReportId;

    /**
     * The number of items sendFormItems handed to the server; getProgress returns it directly once
     * sendComplete is true.
     */
    private long itemToSendSize;

    private boolean sendComplete;

    private long lastSendTryTimestamp;

    /**
     * Returns an unsaved report made from the template with this form id and fresh copies of its
     * items, or null when the database throws or the form has no items.
     */
    public static DvirReportFilled createReportForDisplay(Integer formId){
        DvirReportFilled report = null;
        try {
            DvirReportTemplate reportTemp = Select.from(DvirReportTemplate.class)
                    .where(Condition.prop("form_id").eq(formId)).first();

            report = new DvirReportFilled(reportTemp);

            List<DvirIssueFilled> issuesByFormId = DvirIssueTemplate.getClonedIssuesForSubmitByFormId(formId);


            // An empty item list is treated as an unknown form; the exception is caught below,
            // reported, and turned into a null result.
            if (ClientUtils.isEmpty(issuesByFormId)) {
                throw new IllegalArgumentException("No report with given ID: " + formId);
            }


            report.setIssues(issuesByFormId);

            // Clearing the id makes a later save() treat this as a new record rather than reusing
            // any id carried over from the template.
            report.setId(null);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            ErrorReporter.report(e);
            return null;
        }
        return report;
    }

    public DvirReportFilled() {

    }

    public DvirReportFilled(DvirReportTemplate reportTemplate) {
        super();
        ClientUtils.copyFields(this, reportTemplate);
    }

    /**
     * Header fields come from the database row, but item states are not read from it: the items
     * are fresh copies of the form's template items, each set to FINE_LAST_FINE and tied to this
     * report id.
     */
    public DvirReportFilled(DvirIssueFilledFromDB dvirIssueFilledFromDB) {
        super();
        this.reportId = dvirIssueFilledFromDB.getReportId();
        this.formId = dvirIssueFilledFromDB.getFormId();
        this.formName = dvirIssueFilledFromDB.getFormName();
        this.timestamp = dvirIssueFilledFromDB.getLastDvirDate();
        this.comment = dvirIssueFilledFromDB.getCommentText();
        this.trailerName = dvirIssueFilledFromDB.getTrailerName();
        this.trailerLogId = dvirIssueFilledFromDB.getTrailerLogId();
        this.carId = dvirIssueFilledFromDB.getCarId();

        this.issues = DvirIssueTemplate.getClonedIssuesForSubmitByFormId(dvirIssueFilledFromDB.getFormId());
        for (DvirIssueFilled dvirIssueFilled: issues){
            dvirIssueFilled.setCurrentStatus(DvirStatus.FINE_LAST_FINE);
            dvirIssueFilled.setReportId(this.reportId);

        }
    }

    /**
     * Reads the issues field directly, so it must already be set or loaded. Only FAULT_LAST_FAULT
     * and FAULT_LAST_FINE make the report unsatisfactory; FINE_LAST_FAULT still counts as
     * satisfactory.
     */
    public boolean isSatisfactory() {
        for (DvirIssueFilled dvir : issues) {
            DvirStatus status = dvir.getCurrentStatus();
            if (status == DvirStatus.FAULT_LAST_FAULT || status == DvirStatus.FAULT_LAST_FINE) {
                return false;
            }
        }

        return true;
    }

    /**
     * With onList false, counts the issues whose isFine() is false; for example, three issues with
     * one fault give 1. With onList true the count stays zero. Like isSatisfactory, it reads the
     * field directly.
     */
    public void setIssuesFound(boolean onList) {
        issuesFound = 0;
        if (!onList) {
            for (DvirIssueFilled dvir : issues) {
                if (!dvir.isFine()) {
                    issuesFound++;
                }
            }
        }
    }

    /**
     * Searches for last DVIR (for the current car by default or the hitched trailer's name) and
     * returns its type
     */
    public static PrePostTripMode getLastDvirType(boolean forTrailer, Driver driver) {
        // A missing driver, car or hitched trailer, no matching report, or a database error all
        // give ANY.
        if (driver == null) {
            return PrePostTripMode.ANY;
        }

        Car currentCar = driver.getCar();
        if (currentCar == null) {
            return PrePostTripMode.ANY;
        }
        DvirReportFilled lastDvir = null;
        try {
            // The vehicle branch matches on the car's server id and the trailer branch on the
            // hitched trailer's name. Both take the newest submitted report of that kind by
            // timestamp.
            if (!forTrailer) {
                lastDvir = Select.from(DvirReportFilled.class)
                        .where(Condition.prop("car_id").eq(currentCar.getServerId())
                        , Condition.prop("draft").eq("0")
                        , Condition.prop("trailer_report").eq("0"))
                .orderBy("timestamp DESC").first();
            } else {
                Trailer trail = currentCar.getHitchedTrailer();
                if (trail == null) {
                    return PrePostTripMode.ANY;
                }

                lastDvir = Select.from(DvirReportFilled.class)
                        .where(Condition.prop("trailer_name").eq(trail.getName())
                                , Condition.prop("draft").eq("0")
                                , Condition.prop("trailer_report").eq("1"))
                .orderBy("timestamp DESC").first();
            }
            if (lastDvir != null) {
                return lastDvir.mode;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return PrePostTripMode.ANY;
        }

        return PrePostTripMode.ANY;
    }


    /**
     * True when any stored report row has the same report_id, whether it is a draft or not.
     */
    public boolean existInSugarORM(){

        DvirReportTemplate reportFilled = Select.from(DvirReportFilled.class)
                .where(Condition.prop("report_id").eq(reportId)).first();

        return (reportFilled == null) ? false : true;
    }

    /**
     * inProgressOnly true drops the draft filter, so drafts and submitted reports both come back;
     * false returns submitted ones only. In both cases the timestamp must be strictly later than
     * fromTime.
     */
    public static List<DvirReportFilled> getLastDvirsByCarIdAndAfterTime(long carId, long fromTime, boolean inProgressOnly) {
        if (inProgressOnly) {
            return Select.from(DvirReportFilled.class)
                    .where(Condition.prop("car_id").eq(carId)
                            , Condition.prop("timestamp").gt(fromTime)).list();
        }
        return Select.from(DvirReportFilled.class)
                .where(Condition.prop("draft").eq("0")
                        , Condition.prop("car_id").eq(carId)
                        , Condition.prop("timestamp").gt(fromTime)).list();
    }

    /** Collects DVIRs created after the given time for the current driver's car and its hitched trailer. */
    public static List<DvirReportFilled> getLastDvirsForCurrentVehiclesAndAfterTime (long fromTime){
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null){
            return new ArrayList<>();
        }

        // Keyed by local row id, so a report that both the car query and the trailer query return
        // is listed once.
        Map<Long, DvirReportFilled> dvirsMapById = new HashMap<>();

        Car car = driver.getCar();
        if (car != null) {
            // Passing true means drafts are included. The trailer query runs only when a car is
            // present.
            List<DvirReportFilled> dvirsByCarIdAndAfterTime = getLastDvirsByCarIdAndAfterTime(car.getServerId(), fromTime, true);
            for (DvirReportFilled dvir: dvirsByCarIdAndAfterTime){
                dvirsMapById.put(dvir.getId(), dvir);
            }
            Trailer trailer = car.getHitchedTrailer();
            if (trailer != null) {
                List<DvirReportFilled> dvirsByTrailerIdAndAfterTime = getLastDvirsByTrailerNameAndAfterTime(trailer.getName(), fromTime, true);
                for (DvirReportFilled dvir: dvirsByTrailerIdAndAfterTime){
                    dvirsMapById.put(dvir.getId(), dvir);
                }
            }
        }

        return ClientUtils.valuesToList(dvirsMapById);
    }


    /**
     * Same as the car-id variant, but matched on trailer name.
     */
    public static List<DvirReportFilled> getLastDvirsByTrailerNameAndAfterTime(String trailerName, long afterTimestamp, boolean inProgressOnly) {
        if (inProgressOnly) {
            return Select.from(DvirReportFilled.class)
                    .where(Condition.prop("trailer_name").eq(trailerName)
                            , Condition.prop("timestamp").gt(afterTimestamp)).list();
        }
        return Select.from(DvirReportFilled.class)
                .where(Condition.prop("draft").eq("0")
                        , Condition.prop("trailer_name").eq(trailerName)
                        , Condition.prop("timestamp").gt(afterTimestamp)).list();
    }
    /**
     * Strictly earlier than beforeTime, with no draft filter, so drafts are included.
     */
    public static List<DvirReportFilled> getLastDvirsByCarIdAndBeforeTime(long carId, long beforeTime) {
        return Select.from(DvirReportFilled.class)
                .where(Condition.prop("car_id").eq(carId)
                        , Condition.prop("timestamp").lt(beforeTime)).list();
    }

    /**
     * Returns the newest submitted report for this form, matched by car id or by trailer name
     * depending on forTrailer. Any exception gives null.
     */
    public static DvirReportFilled getLastReport(long carId,
                                                 int reportFormId, String trailerName,
                                                 boolean forTrailer) {
        try {
            if (!forTrailer) {
                return Select.from(DvirReportFilled.class)
                        .where(Condition.prop("draft").eq("0")
                                , Condition.prop("form_id").eq(reportFormId)
                                , Condition.prop("car_id").eq(carId)
                        ).orderBy("timestamp  Desc").first();
            } else {
                return Select.from(DvirReportFilled.class).
                        where(Condition.prop("draft").eq("0")
                                , Condition.prop("form_id").eq(reportFormId)
                                , Condition.prop("trailer_name").eq(trailerName))
                        .orderBy("timestamp  Desc").first();
            }
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * A report covers one instant, so start and end are both its timestamp.
     */
    @Override
    public long getStartTimestamp() {
        return timestamp;
    }

    @Override
    public long getEndTimestamp() {
        return timestamp;
    }

    /**
     * Looks the report up by its local Sugar row id. A null id or a database error gives null.
     */
    public static DvirReportFilled getHistoricForm(Long driverHostingId) {
        if (driverHostingId == null) {
            return null;
        }
        try {
            return findById(DvirReportFilled.class, driverHostingId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the number of items already sent to the server
     *
     * @return long
     */
    public long getProgress() {
        // Once sending is marked complete, the stored total is returned without querying.
        if (sendComplete) {
            return itemToSendSize;
        }

        // Holds the shared DvirIssueFilled.dvirsLock while counting this report's issue rows
        // marked send_successfully; a database error reads as zero progress.
        synchronized (DvirIssueFilled.dvirsLock) {
            try {
                return Select.from(DvirIssueFilled.class)
                        .where(Condition.prop("parent_form_report_id").eq(getId())
                                , Condition.prop("send_successfully").eq("1")
                        ).count();
            } catch (SQLException e) {
                return 0;
            }
        }


    }


    /**
     * Returns the cached list, or else loads the rows linked to this report's local id and caches
     * them. A database error caches an empty list, so later calls do not try again.
     */
    public List<DvirIssueFilled> getIssues() {
        if (issues != null) {
            return issues;
        }

        try {
            return issues = Select.from(DvirIssueFilled.class)
                    .where(Condition.prop("parent_form_report_id").eq(getId())).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return issues = new ArrayList<>();
        }
    }

    /**
     * Cached separately from issues and keyed on the server report id through
     * DvirIssueFilled.getByReportId; an error caches an empty list.
     */
    public List<DvirIssueFilled> getIssuesByReportId() {
        if (issuesByReportId != null) {
            return issuesByReportId;
        }

        try {
            return issuesByReportId = DvirIssueFilled.getByReportId(getReportId());
        } catch (SQLException e) {
            e.printStackTrace();
            return issuesByReportId = new ArrayList<>();
        }
    }

    /** Saves the form with the given draft flag and then all its items linked to the saved form. */
    public void saveFilledForm(int draft) {
        // Every save, draft or final, records the time of the attempt.
        setLastSendTryTimestamp(System.currentTimeMillis());
        this.draft = draft;
        // The report is saved first because each issue needs the row id returned here as its
        // parent link before the issues are saved in one batch.
        long resultId = save();
        // Loads the issues if none are cached yet, since the loop below reads the field directly.
        getIssues();
        for (DvirIssueFilled issue: issues) {
            issue.setParentFormReportId(resultId);
        }
        SugarRecord.saveInTx(issues);
        EventBus.post("FORM_DRAFT_SAVED");
    }

    /**
     * True when any linked issue has more than five send attempts, that is six or more; a database
     * error gives false.
     */
    public boolean haveRejectedImages() {
        synchronized (DvirIssueFilled.dvirsLock) {
            long res = 0;
            try {
                res = Select.from(DvirIssueFilled.class)
                        .where(Condition.prop("parent_form_report_id").eq(getId())
                                , Condition.prop("try_to_send_count").gt(5)).count();
            } catch (SQLException e) {
                return false;
            }
            return res > 0;
        }

    }

    /** Sends each of its items separately and posts the submission events. */
    public void sendFormItems(Context context, SocketRequest request) {
        // Counts only the items actually handed to the server, not every issue.
        int sentParcels = 0;

        String sessionKey;
        Long driverId;
        String deviceId;
        // With a request, the session key, driver and device come from it; without one, the
        // current driver session supplies them and the device id stays null.
        if (request != null) {
            sessionKey = request.getArgumentByNameNotNull("SESSION_ID");
            driverId = request.getDriverId();
            deviceId = request.getOperationContext();
        } else {
            driverId = DriverSession2.getCurrentDriverId();
            sessionKey = DriverSession2.getPresentedSessionKey();
            deviceId = null;
        }

        for (DvirIssueFilled dvirIssue : getIssues()) {
            // Each issue is stamped with the server report id and saved before its send call.
            dvirIssue.setReportId(getReportId());
            dvirIssue.save();

            // Items with an image go through insertDvirItem. Items that are faulty, carry text, or
            // went from fault to fine go through insertDvirDetail. The rest are skipped and not
            // counted. For example, one photo item, one faulty item and two plain fine items give
            // sentParcels = 2.
            if (dvirIssue.isImageAttached()) {
                FleetServerRequests.insertDvirItem(dvirIssue, sessionKey, driverId, deviceId);
            } else if (!dvirIssue.isFine() || dvirIssue.hasProvidedText() || dvirIssue.getCurrentStatus() == DvirStatus.FINE_LAST_FAULT) {
                // fully satisfactory items without text are not sent
                FleetServerRequests.insertDvirDetail(dvirIssue, -1, sessionKey, driverId, deviceId);
            } else {
                continue;
            }

            sentParcels++;
        }
        // Stored and saved so that getProgress has a total to compare against.
        setItemToSendSize(sentParcels);
        save();

        // When nothing was sent there is nothing to wait for, so the fully-sent event is posted at
        // once with the trip mode and whether the report is for the vehicle. Otherwise a progress
        // dialog is keyed on "DVIR" plus the local id. NEW_DVIR_SUBMITTED is posted in both cases.
        if (sentParcels > 0) {
            ProgressDialogHelper.showProgressMessage(context,
                    ProgressType.DVIR_UPLOAD, sentParcels, "DVIR" + getId());
        } else {
            EventBus.post("DVIR_NEW_REPORT_FULLY_SEND"
                    , "PRE_POST_TRIP_MODE", mode
                    , "IS_FOR_VEHICLE", !trailerReport);
        }
        EventBus.post("NEW_DVIR_SUBMITTED");
    }

    /**
     * Deletes the local image files of issues that have an attached image, loading the issues
     * first if needed.
     */
    public void clearCreatedImages(){
        if (ClientUtils.isEmpty(getIssues())) {
            return;
        }
        for (DvirIssueFilled report: getIssues()){
            if (report.isImageAttached()) {
                PhotoUtils.deleteFile(FieldWarriorApplication.getAppContext(), report.getImageUriString());
            }
        }
    }

    /**
     * Any nonzero draft value counts as a draft.
     */
    public boolean isDraft() {
        return draft != 0;
    }

    /**
     * Two reports are equal only when the template check passes (same form id) and their report id
     * and timestamp also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DvirReportFilled)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        DvirReportFilled that = (DvirReportFilled) o;

        return !(reportId != that.reportId)
                && !(timestamp != that.timestamp);
    }

    /**
     * Matches equals: starts from the template hash, which is the form id, and folds in each long
     * by XOR-ing its high and low 32 bits; for example, a reportId of 5 contributes 5.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (reportId ^ (reportId >>> 32));
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    /**
     * A trailer report matches when its nonzero trailerLogId equals vehicleId, or when its trailer
     * name is vehicleId in decimal text (42 matches "42"). A vehicle report matches on carId only.
     */
    public boolean isCreatedUnderVehicle(long vehicleId) {
        if (isTrailerReport()) {
            if (ClientUtils.isNotZero(getTrailerLogId()) && getTrailerLogId().equals(vehicleId)) {
                return true;
            }
            return ClientUtils.isNotBlank(getTrailerName()) && getTrailerName().equals("" + vehicleId);
        }
        return getCarId() == vehicleId;
    }

    /**
     * Brackets mark which vehicle the report belongs to, e.g. "Form 7 [veh:12] tra:null null" with
     * the date in between. A timestamp of zero or less prints as an empty string.
     */
    @Override
    public String toString() {
        String vehTxt = "veh:" + getCarId();
        String traTxt = "tra:" + getTrailerName() + " " + getTrailerLogId();
        if (isTrailerReport()) {
            traTxt = '[' + traTxt + ']';
        } else {
            vehTxt = '[' + vehTxt + ']';
        }
        return getFormName() + ' ' + reportId + ' ' + (timestamp > 0 ? DateUtils.format(timestamp) : "") + ' ' + vehTxt + ' ' + traTxt;
    }

    public long getReportId() {
        return reportId;
    }

    public String getComment() {
        return comment;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTrailerName() {
        return trailerName;
    }

    public Long getTrailerLogId() {
        return trailerLogId;
    }

    public long getCarId() {
        return carId;
    }

    public PrePostTripMode getMode() {
        return mode;
    }

    public int getIssuesFound() {
        return issuesFound;
    }

    public long getItemToSendSize() {
        return itemToSendSize;
    }

    public boolean isSendComplete() {
        return sendComplete;
    }

    public int getDraft() {
        return draft;
    }

    public long getLastSendTryTimestamp() {
        return lastSendTryTimestamp;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTrailerName(String trailerName) {
        this.trailerName = trailerName;
    }

    public void setTrailerLogId(Long trailerLogId) {
        this.trailerLogId = trailerLogId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public void setMode(PrePostTripMode mode) {
        this.mode = mode;
    }

    /**
     * Replaces the cached list, so getIssues, saveFilledForm and sendFormItems use it instead of
     * loading rows from the database.
     */
    public void setIssues(List<DvirIssueFilled> issues) {
        this.issues = issues;
    }

    public void setIssuesByReportId(List<DvirIssueFilled> issuesByReportId) {
        this.issuesByReportId = issuesByReportId;
    }

    public void setItemToSendSize(long itemToSendSize) {
        this.itemToSendSize = itemToSendSize;
    }

    /**
     * Once true, getProgress returns itemToSendSize instead of counting rows.
     */
    public void setSendComplete(boolean sendComplete) {
        this.sendComplete = sendComplete;
    }

    /**
     * Only sets the field; saveFilledForm is what sets the draft value and saves it together.
     */
    public void setDraft(int draft) {
        this.draft = draft;
    }

    public void setLastSendTryTimestamp(long lastSendTryTimestamp) {
        this.lastSendTryTimestamp = lastSendTryTimestamp;
    }
}
