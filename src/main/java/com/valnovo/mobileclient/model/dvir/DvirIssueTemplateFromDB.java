/*
 * Builds one DVIR template issue from a database row by fixed column positions, reading text
 * cells, flags stored as "1" and integers, with defaults when a cell is blank or the row is short.
 * The caller's position index is stored as the server order. Dropdown issues get an option list
 * built from the single option carried on this row.
 */
package com.valnovo.mobileclient.model.dvir;

import com.valnovo.mobileclient.domain.dvir.DvirIssueTemplate;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DVIR template issue parsed from a database row.
 */
public final class DvirIssueTemplateFromDB extends DvirIssueTemplate {

    private static final long serialVersionUID = 5179271569395389924L;
    private static final String TAG = DvirIssueTemplateFromDB.class.getName();

    private String formName;
    private boolean preTrip;
    private boolean postTrip;

    /**
     * Whether issue is for trailer, default is false
     */
    private boolean trailerIssue = false;

    /**
     * dvirIssuePosition is stored unchanged as orderByServer.
     */
    public static DvirIssueTemplateFromDB fromRow(List<String> row, int dvirIssuePosition) {
        final DvirIssueTemplateFromDB dvirTemplateIssue = new DvirIssueTemplateFromDB();

        dvirTemplateIssue.formId = readInt(row, ResponseField.DVRFORMID);
        dvirTemplateIssue.caption = readString(row, ResponseField.NAME);

        dvirTemplateIssue.formName = readString(row, ResponseField.INSPECTIONREPORT);

        dvirTemplateIssue.category = readString(row, ResponseField.CATEGORY);

        // Per DvirStatus.fromCode, "1" gives NOT_SET, "0" gives FAULT_LAST_FINE, and any other
        // text, including "" for a missing cell, gives FINE_LAST_FINE.
        dvirTemplateIssue.defaultStatus = DvirStatus.fromCode(readString(row, ResponseField.DEFAULTVAL));
        dvirTemplateIssue.type = InputItem.InputType.fromString(readString(row, ResponseField.FIELDTYPE));
        dvirTemplateIssue.repeatable = readBoolean(row, ResponseField.REPEATABLE);
        dvirTemplateIssue.alwaysImage = readBoolean(row, ResponseField.ALLWAYSPICTURE);
        dvirTemplateIssue.imageRequired = readBoolean(row, ResponseField.IMAGEREQ);

        dvirTemplateIssue.issueId = readInt(row, ResponseField.DVIRISSUEID);

        dvirTemplateIssue.trailerIssue = readBoolean(row, ResponseField.TRAILER_ISSUE);
        dvirTemplateIssue.preTrip = readBoolean(row, ResponseField.PRETRIP);
        dvirTemplateIssue.postTrip = readBoolean(row, ResponseField.POSTTRIP);
        dvirTemplateIssue.issueLink = readString(row, ResponseField.ISSUE_LINK);
        dvirTemplateIssue.assignedTruckId = readInt(row, ResponseField.ASSIGNED_TRUCK_ID);

        dvirTemplateIssue.orderByServer = dvirIssuePosition;

        // A row carries one option, so the list holds zero or one entry. An option with a blank
        // value or description leaves the list empty. Other input types leave options untouched.
        if (dvirTemplateIssue.type == InputItem.InputType.DROPDOWN) {
            final Option singleOption = new Option(readString(row, ResponseField.OPTVALUE),
                    readString(row, ResponseField.OPTDESC));
            dvirTemplateIssue.options = new ArrayList<>();
            if (singleOption.isValid()) {
                dvirTemplateIssue.options.add(singleOption);
            }
        }

        return dvirTemplateIssue;
    }

    /**
     * Column index of each field in a template row; these must match the column order of the query
     * that produces the rows.
     */
    enum ResponseField {
        NAME(0),
        DVIRISSUEID(1),
        DVRFORMID(2),
        INSPECTIONREPORT(3),
        TRAILER_ISSUE(4),
        CATEGORY(5),
        DEFAULTVAL(6),
        FIELDTYPE(7),
        REPEATABLE(8),
        OPTVALUE(9),
        OPTDESC(10),
        ALLWAYSPICTURE(11),
        IMAGEREQ(12),
        PRETRIP(13),
        POSTTRIP(14),
        ISSUE_LINK(15),
        ASSIGNED_TRUCK_ID(16);

        private int value;

        private ResponseField(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns "" for a null row or one too short for the column; otherwise the cell as is.
     */
    private static String readString(List<String> row, ResponseField field) {
        if (row == null || row.size() <= field.getValue()) {
            return "";
        }
        return row.get(field.getValue());
    }

    /**
     * Only the exact text "1" is true; "0", "true" and " 1" are all false.
     */
    private static boolean readBoolean(List<String> row, ResponseField field) {
        final String s = readString(row, field);
        if (ClientUtils.isBlank(s)) {
            return false;
        }
        return "1".equals(s);
    }

    /**
     * Blank or non-numeric cells give 0 after printing the stack trace, so a bad cell does not
     * abort the row.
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

    public boolean isPreTrip() {
        return preTrip;
    }

    public boolean isPostTrip() {
        return postTrip;
    }

    public boolean isTrailerIssue() {
        return trailerIssue;
    }
}
