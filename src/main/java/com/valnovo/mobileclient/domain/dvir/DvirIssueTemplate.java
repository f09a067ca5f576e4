/*
 * Holds the stored definition of one inspection issue on a form: server order, link, form and
 * issue ids, image flags and a default status, on top of InputItem.
 * getClonedIssuesForSubmitByFormId loads a form's templates in server order and turns each into a
 * fresh DvirIssueFilled for filling in. Date values are kept as text in the item's value through a
 * shared formatter. Equality and hashing use only form id and issue id, and canEqual lets a
 * subclass refuse equality.
 */
package com.valnovo.mobileclient.domain.dvir;

import android.database.SQLException;

import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DvirIssueTemplate extends InputItem {
    private static final long serialVersionUID = -489760388252949880L;
    
    protected int orderByServer;
    protected String issueLink;
    protected int assignedTruckId;
    protected long resolutionTimestamp;
    protected int issueId;
    protected int formId;
    protected String category;
    protected boolean alwaysImage;
    protected boolean imageRequired;
    //used for original status
    protected DvirStatus defaultStatus = DvirStatus.NOT_SET;

    public DvirIssueTemplate() {
    }

    public DvirIssueTemplate(DvirIssueTemplate original) {
        ClientUtils.copyFields(this, original);
    }

    /**
     * An SQLException is printed and gives an empty list instead of being thrown.
     */
    public static List<DvirIssueTemplate> getAll() {
        try {
            return Select.from(DvirIssueTemplate.class).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Templates are taken in ORDER_BY_SERVER order, and each becomes a new filled issue with its
     * own copy number and no id. A form with no templates gives an empty list.
     */
    public static List<DvirIssueFilled> getClonedIssuesForSubmitByFormId(int formId) {
        List<DvirIssueFilled> issues = new ArrayList<>();
        for (DvirIssueTemplate issueTemplate : Select.from(DvirIssueTemplate.class).where(Condition.prop("form_id").eq(formId)).orderBy(
                "ORDER_BY_SERVER").list()) {
            issues.add(DvirIssueFilled.getClone(issueTemplate));
        }
        return issues;
    }

    /**
     * Any exception while parsing the string value, including a missing or malformed value, gives
     * null.
     */
    public Date getDateValue() {
        try {
            return TimeFormatter.formatter.parse(getStringValue());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null date clears the value. Otherwise the date's epoch millis are formatted with the same
     * formatter that getDateValue parses with.
     */
    public void setDateValue(Date date) {
        if (date == null){
            this.value = null;
        } else {
            this.value = TimeFormatter.formatter.format(date.getTime());
        }
    }

    /**
     * The issue id, widened to long, serves as the item id.
     */
    @Override
    public long getItemId() {
        return issueId;
    }

    public int getFormId() {
        return formId;
    }

    public int getIssueId() {
        return issueId;
    }

    public String getCategory() {
        return category;
    }

    public boolean isAlwaysImage() {
        return alwaysImage;
    }

    public boolean isImageRequired() {
        return imageRequired;
    }

    public DvirStatus getDefaultStatus() {
        return defaultStatus;
    }

    public int getOrderByServer() {
        return orderByServer;
    }

    public String getIssueLink() {
        return issueLink;
    }

    public int getAssignedTruckId() {
        return assignedTruckId;
    }

    public long getResolutionTimestamp() {
        return resolutionTimestamp;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAlwaysImage(boolean alwaysImage) {
        this.alwaysImage = alwaysImage;
    }

    public void setImageRequired(boolean imageRequired) {
        this.imageRequired = imageRequired;
    }

    public void setDefaultStatus(DvirStatus defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public void setOrderByServer(int orderByServer) {
        this.orderByServer = orderByServer;
    }

    public void setIssueLink(String issueLink) {
        this.issueLink = issueLink;
    }

    public void setAssignedTruckId(int assignedTruckId) {
        this.assignedTruckId = assignedTruckId;
    }

    public void setResolutionTimestamp(long resolutionTimestamp) {
        this.resolutionTimestamp = resolutionTimestamp;
    }

    /**
     * A template never reports a fault; DvirIssueFilled overrides this with its status check.
     */
    public boolean isNotFine() {
        return false;
    }

    /**
     * Two templates are equal when form id and issue id match and the other side's canEqual
     * accepts this object; captions and statuses are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DvirIssueTemplate)) return false;
        final DvirIssueTemplate other = (DvirIssueTemplate) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getFormId() != other.getFormId()) return false;
        if (this.getIssueId() != other.getIssueId()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof DvirIssueTemplate;
    }

    /**
     * Example: form id 3 and issue id 7 give 1*59+3 = 62, then 62*59+7 = 3665.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + this.getFormId();
        result = result * 59 + this.getIssueId();
        return result;
    }
}
