/*
 * Turns database rows, each a list of strings for one filled issue of an earlier DVIR report, into
 * issue objects and then into filled reports. fromRows parses each row by fixed column positions
 * and stamps every issue with the caller's vehicle and trailer ids. toReports groups those issues
 * by report id in first-seen order, copies each fetched value onto the matching issue inside its
 * report, and fills trip and trailer flags from the form's template. Missing columns read as an
 * empty string and blank numeric cells read as zero, so a short row yields defaults rather than an
 * exception.
 */
package com.valnovo.mobileclient.model.dvir;

import android.util.Log;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueTemplate;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DvirIssueFilledFromDB extends DvirIssueTemplate {

    private static final long serialVersionUID = -8485336809658057875L;
    private static final String TAG = DvirIssueFilledFromDB.class.getName();

    // DVIR report
    // formId is inherited
    private String formName;
    /**
     * Performed date parsed by DateUtils.parseDate, or 0 when the cell is blank or absent.
     */
    private long   lastDvirDate;
    protected String commentText;
    private String   issuesFound;
    /**
     * Not read from the row; fromRows sets it from its vehicleId argument.
     */
    protected int  carId;

    protected String trailerName;
    protected long trailerLogId;

    private long     reportId;

    /**
     * Every issue gets the same vehicleId and trailerId. The returned list keeps row order and is
     * sized to the row count up front.
     */
    public static List<DvirIssueFilledFromDB> fromRows(List<List<String>> rows, int vehicleId, long trailerId) {
        final List<DvirIssueFilledFromDB> dvirIssues = new ArrayList<>(rows.size());
        for (List<String> row : rows) {
            final DvirIssueFilledFromDB issue = fromRow(row);
            issue.carId = vehicleId;
            issue.trailerLogId = trailerId;
            Log.i(TAG, "LAST DVIR - NEW ISSUE formName: " + issue.getFormName() + ", issueName: " + issue.getCaption());
            dvirIssues.add(issue);
        }
        return dvirIssues;
    }

    public static Collection<DvirReportFilled> toReports(List<DvirIssueFilledFromDB> fetchedIssues) {
        // LinkedHashMap keeps reports in the order their first issue appears in fetchedIssues.
        final Map<Long, DvirReportFilled> reportsMap = new LinkedHashMap<>();

        for (DvirIssueFilledFromDB issue : fetchedIssues) {
            DvirReportFilled report = reportsMap.get(issue.getReportId());
            // The first issue seen for a report id builds the report from that issue; later issues
            // with the same id reuse it.
            if (report == null) {
                report = new DvirReportFilled(issue);
                reportsMap.put(issue.getReportId(), report);
            }
            // Only the first issue with a matching id is updated. Checkbox issues are also marked
            // FAULT_LAST_FAULT, while other types only take the fetched value. If no issue in the
            // report matches, the fetched value is dropped.
            for (DvirIssueFilled reportIssue : report.getIssues()) {
                if (reportIssue.getIssueId() == issue.getIssueId()) {
                    if (reportIssue.getType() == InputItem.InputType.CHECKBOX) {
                        reportIssue.setCurrentStatus(DvirStatus.FAULT_LAST_FAULT);
                    }
                    reportIssue.setStringValue(issue.getStringValue());
                    break;
                }
            }
        }

        final Collection<DvirReportFilled> reports = reportsMap.values();
        for (DvirReportFilled report : reports) {
            final DvirReportTemplate originTemplate = DvirReportTemplate.getByFormId(report.getFormId());
            // With no template for the form id, the flags stay as the DvirReportFilled constructor
            // set them.
            if (originTemplate != null) {
                report.setPreTrip(originTemplate.isPreTrip());
                report.setPostTrip(originTemplate.isPostTrip());
                report.setTrailerReport(originTemplate.isTrailerReport());
                report.setDefaultStatus(originTemplate.getDefaultStatus());
            }
        }
        return reportsMap.values();
    }

    private static DvirIssueFilledFromDB fromRow(List<String> row) {
        // parse fetched report and report-issue from DB
        final DvirIssueFilledFromDB dvirIssue = new DvirIssueFilledFromDB();

        // Report id is parsed as int and widened to long; CORRECTED goes through the same date
        // parsing as PERFORMED_DATE.
        dvirIssue.formId = readInt(row, ResponseField.FORM_ID);
        dvirIssue.formName = readString(row, ResponseField.FORM_NAME);
        dvirIssue.lastDvirDate = readLong(row, ResponseField.PERFORMED_DATE);
        dvirIssue.commentText = readString(row, ResponseField.DVIR_COMMENT);
        dvirIssue.issuesFound = readString(row, ResponseField.ISSUES_FOUND);
        dvirIssue.trailerName = readString(row, ResponseField.TRAILER_NAME);

        dvirIssue.reportId = readInt(row, ResponseField.REPORT_ID);

        dvirIssue.issueId = readInt(row, ResponseField.DVIR_ISSUE_ID);
        dvirIssue.value = readString(row, ResponseField.VALUE);
        dvirIssue.caption = readString(row, ResponseField.DESCRIPTION);
        dvirIssue.resolutionTimestamp = readLong(row, ResponseField.CORRECTED);

        return dvirIssue;
    }

    /**
     * Column index of each field in a fetched row; these must match the column order of the query
     * that produces the rows.
     */
    enum ResponseField {
        FORM_ID(0),
        FORM_NAME(1),
        PERFORMED_DATE(2),
        DVIR_COMMENT(3),
        SERVER_DRIVER_ID(4),
        ISSUES_FOUND(5),
        TRAILER_NAME(6),
        DRIVER_NAME(7),
        REPORT_ID(8),
        DVIR_ISSUE_ID(9),
        CORRECTED(10),
        MAINTENANCE_ID(11),
        VALUE(12),
        DVIR_DETAIL_ID(13),
        DVIR_CATEGORY_ID(14),
        DESCRIPTION(15),
        MAINTENANCE_DATE(16);

        private int value;

        private ResponseField(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns "" for a null row or one too short for the column, e.g. a 10-cell row asked for
     * VALUE(12). Otherwise the cell is returned as is.
     */
    private static String readString(List<String> row, ResponseField field) {
        if (row == null || row.size() <= field.getValue()) {
            return "";
        }
        return row.get(field.getValue());
    }

    /**
     * Blank cells give 0; anything else is handed to DateUtils.parseDate as a date string.
     */
    private static long readLong(List<String> row, ResponseField field) {
        final String s = readString(row, field);
        if (ClientUtils.isBlank(s)) {
            return 0;
        }
        return DateUtils.parseDate(s);
    }

    /**
     * Blank or non-numeric cells give 0, e.g. "12a" prints a stack trace and returns 0, so one bad
     * cell does not abort parsing the row.
     */
    private static int readInt(List<String> row, ResponseField field) {
        final String s = readString(row, field);
        if (ClientUtils.isBlank(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public String getFormName() {
        return formName;
    }

    public long getLastDvirDate() {
        return lastDvirDate;
    }

    public long getReportId() {
        return reportId;
    }

    public int getCarId() {
        return carId;
    }

    public long getTrailerLogId() {
        return trailerLogId;
    }

    public String getTrailerName() {
        return trailerName;
    }

    public String getCommentText() {
        return commentText;
    }
}
