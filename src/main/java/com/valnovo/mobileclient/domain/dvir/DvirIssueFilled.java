/*
 * Turns a stored issue template into a filled-in, per-report issue and tracks its status, image
 * and send attempts. getClone copies every template field, gives the copy the next copy number and
 * clears its id, so each clone is a separate row and a separate equals/hashCode key. The status
 * resolves to the current status, or else to the default status that the first setCurrentStatus
 * call captures when none is set. The static queries select rows by report id, issue id or issue
 * link; the "unresolved" ones also drop rows with a resolution timestamp or a fine or unset
 * status. Every save of every instance runs under the single shared dvirsLock.
 */
package com.valnovo.mobileclient.domain.dvir;

import android.database.SQLException;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.model.ImageUriHolder;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DvirIssueFilled extends DvirIssueTemplate implements ImageUriHolder {

    private static final long serialVersionUID = -6891563843183376588L;

    private boolean isCommentBoxVisible = false;
    private String imageUriString;
    private long reportId;
    private Integer blobId;
    long parentFormReportId;
    private DvirStatus currentStatus;
    boolean sendSuccessfully;
    private int tryToSendCount;
    private long reportedTimestamp;
    private boolean photoRequested;
    /**
     * One lock object shared by all instances and by this package; save holds it, so only one save
     * of a filled issue runs at a time.
     */
    static final Object dvirsLock = new Object();

    @SuppressWarnings("unused")
    public DvirIssueFilled(){
    }

    public DvirIssueFilled(DvirIssueTemplate dit) {
        ClientUtils.copyFields(this, dit);
    }

    /**
     * The copy number comes from copyCounter, so two clones of the same template differ in copy
     * and are not equal. Clearing the id keeps the clone from pointing at the template's stored
     * row.
     */
    static DvirIssueFilled getClone(DvirIssueTemplate dit) {
        DvirIssueFilled dif = new DvirIssueFilled(dit);
        dif.copy = copyCounter.incrementAndGet();
        dif.setId(null);

        return dif;
    }

    /**
     * The null check only fires when defaultStatus was set to null or copied as null, since the
     * template starts it at NOT_SET. Example: defaultStatus null, then FAULT_LAST_FINE is set, so
     * both fields become FAULT_LAST_FINE; a later FINE_LAST_FINE changes only currentStatus.
     */
    public void setCurrentStatus(DvirStatus currentStatus) {
        if(defaultStatus == null) {
            defaultStatus = currentStatus;
        }
        this.currentStatus = currentStatus;
    }

    /**
     *
     * @return Default status when current is null
     */
    public DvirStatus getCurrentStatus() {
        return currentStatus == null ? defaultStatus : currentStatus;
    }

    /**
     * With no default, the status goes to NOT_SET rather than null, so getCurrentStatus never
     * returns null after this call.
     */
    public void revertToOriginalStatus() {
        if (defaultStatus != null) {
            this.currentStatus = defaultStatus;
        } else {
            this.currentStatus = DvirStatus.NOT_SET;
        }
    }

    /**
     * Replaces the template's form-and-issue equality with a stricter one. It also compares
     * reportId, copy and caption, and the getClass check means a filled issue never equals a plain
     * template.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DvirIssueFilled that = (DvirIssueFilled) o;

        if (issueId != that.issueId) return false;
        if (reportId != that.reportId) return false;
        if (formId != that.formId) return false;
        if(copy != that.copy) return false;

        return caption != null ? caption.equals(that.caption) : that.caption == null;
    }

    public int hashCode() {
        int result = issueId;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        // The long reportId is added to the int hash and the sum is cast back to int, so high bits
        // are truncated rather than mixed.
        result = (int) (31 * result + reportId);
        result = 31 * result + formId;
        result = 31 * result + copy;
        return result;
    }

    public boolean isImageAttached() {
        return ClientUtils.isNotBlank(getImageUriString());
    }

    /**
     * A comment counts as acceptable when the item is marked fine or was never touched.
     */
    public boolean isCommentOK() {
        return isFine() || isPristine();
    }


    public boolean isPristine() {
        // Text-like and signature items count as untouched while their value is blank, because
        // they carry no status.
        if(isTextual() || this.type == InputItem.InputType.SIGNATURE) {
            if(ClientUtils.isNotBlank(value)) {
                return false;
            }
            // A dropdown with no options counts as touched, so isCommentOK is false for it unless
            // the status is fine.
            if((type == InputItem.InputType.DROPDOWN || type == InputItem.InputType.RADIO_BUTTONS) && ClientUtils.isEmpty(options)) {
                return false;
            }
            return true;
        }
        // Every other type is untouched while its effective status is NOT_SET. It can be null only
        // when both current and default status are null.
        return getCurrentStatus() == null || getCurrentStatus() == DvirStatus.NOT_SET;
    }

    /**
     * Both FINE_* values count as fine whatever the previous result was.
     */
    public boolean isFine() {
        return getCurrentStatus() == DvirStatus.FINE_LAST_FINE || getCurrentStatus() == DvirStatus.FINE_LAST_FAULT;
    }

    @Override
    public boolean isNotFine() {
        return getCurrentStatus() == DvirStatus.FAULT_LAST_FINE || getCurrentStatus() == DvirStatus.FAULT_LAST_FAULT ;
    }

    boolean hasProvidedText() {
        return ClientUtils.isNotBlank(value);
    }

    /**
     * The clone is first set to NOT_SET; a non-text clone is then reverted to its default status.
     * Example: a checkbox with default FINE_LAST_FINE ends up FINE_LAST_FINE, while a text field
     * stays NOT_SET.
     */
    public InputItem duplicate() {
        InputItem clone = super.duplicate();
        if(clone instanceof DvirIssueFilled) {
            DvirIssueFilled cloneFilled = (DvirIssueFilled)clone;
            cloneFilled.setCurrentStatus(DvirStatus.NOT_SET);
            if(!cloneFilled.isTextual()) {
                cloneFilled.revertToOriginalStatus();
            }
            clone = cloneFilled;
        }
        return clone;
    }

    public boolean isTextual() {
        // DROPDOWN counts as textual here, so dropdowns take the value-based branch in isPristine
        // and keep NOT_SET in duplicate.
        return EnumSet.of(InputItem.InputType.TEXT_FIELD, InputItem.InputType.NUMBER, InputItem.InputType.CALENDAR, InputType.DROPDOWN).contains(this.type);
    }

    /**
     * Storing an image also clears the pending photo request flag.
     */
    @Override
    public void setImageUriString(String imageUriString) {
        this.imageUriString = imageUriString;
        setPhotoRequested(false);
    }

    /**
     * An explicit URI takes priority. Signature items fall back to their string value, so a signed
     * item reports an attached image through isImageAttached.
     */
    @Override
    public String getImageUriString() {

        if (ClientUtils.isNotBlank(imageUriString)){
            return imageUriString;
        }

        if (type == InputType.SIGNATURE){
            return getStringValue();
        }

        return null;
    }

    static List<DvirIssueFilled> getByReportId(long reportId) {
        return Select.from(DvirIssueFilled.class).where(Condition.prop("report_id").eq(reportId)).list();
    }

    /**
     * A blank link, or the text "null" in any letter case, returns an empty list without running a
     * query. Otherwise it returns other issues sharing this link with resolution timestamp 0 and a
     * stored status that is not empty, fine or unset.
     */
    public static List<DvirIssueFilled> getUnresolvedLinked(String issueLink, int issueId) {
        if(ClientUtils.isBlank(issueLink) || issueLink.toLowerCase().equals("null")) {
            return new ArrayList<DvirIssueFilled>();
        } else {
            return Select.from(DvirIssueFilled.class)
                    .where(
                            Condition.prop("issue_id").notEq(issueId),
                            Condition.prop("issue_link").eq(issueLink),
                            Condition.prop("resolution_timestamp").eq(0),
                            Condition.prop("current_status").notEq("NULL"),
                            Condition.prop("current_status").notEq(""),
                            Condition.prop("current_status").notEq("FINE_LAST_FAULT"),
                            Condition.prop("current_status").notEq("FINE_LAST_FINE"),
                            Condition.prop("current_status").notEq("NOT_SET")
                    )
                    .list();
        }
    }

    /**
     * Returns the first row with this issue id, in query order, since no ordering is given.
     */
    public static DvirIssueFilled getByIssueId(long issueId) {
        return Select.from(DvirIssueFilled.class)
                .where(
                        Condition.prop("issue_id").eq(issueId)
                )
                .first();
    }

    public static List<DvirIssueFilled> getUnresolvedByIssueId(long issueId) {
        return Select.from(DvirIssueFilled.class)
                .where(
                        Condition.prop("issue_id").eq(issueId),
                        Condition.prop("resolution_timestamp").eq(0),
                        Condition.prop("current_status").notEq("NULL"),
                        Condition.prop("current_status").notEq(""),
                        Condition.prop("current_status").notEq("FINE_LAST_FAULT"),
                        Condition.prop("current_status").notEq("FINE_LAST_FINE"),
                        Condition.prop("current_status").notEq("NOT_SET")
                )
                .list();
    }

    /**
     * Goes through dvirsLock, so concurrent saves from different threads run one after another.
     */
    public long save() {
        synchronized (dvirsLock) {
            return super.save();
        }
    }

    /**
     * A null id returns null without a query. An SQLException is printed and also gives null.
     */
    public static DvirIssueFilled getByLocalId(Long localId) {
        if (localId == null) return null;
        try {
            return findById(DvirIssueFilled.class, localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each increment writes the row at once, so the count survives a restart only if that save
     * succeeds.
     */
    @Override
    public void incrementTryToSendCount(){
        tryToSendCount += 1;
        save();
    }

    /**
     * Like getUnresolvedLinked but for this issue's own link and id, and without the resolution or
     * status filters.
     */
    public List<DvirIssueFilled> getLinkedIssues() {
        if(ClientUtils.isBlank(issueLink) || issueLink.toLowerCase().equals("null")) {
            return new ArrayList<DvirIssueFilled>();
        } else {
            return Select.from(DvirIssueFilled.class)
                    .where(
                            Condition.prop("issue_id").notEq(issueId),
                            Condition.prop("issue_link").eq(issueLink)
                    )
                    .list();
        }
    }

    public String toString() {
        // The link part reads "(link)" when the caption equals the link, "(no link)" when the link
        // is blank, and the link in brackets otherwise. A resolution time is formatted only when
        // it is positive.
        return super.toString()
                + " Issue link"
                + this.caption
                + (this.caption.equals(this.issueLink) ? " (link)" : (ClientUtils.isBlank(this.issueLink) ? " (no link)" : " link [" + this.issueLink + "]"))
                + " " + this.issueId
                + " status " + this.currentStatus + "(" + this.defaultStatus + ") "
                + (this.resolutionTimestamp > 0 ? DateUtils.formatTimestamp(this.resolutionTimestamp) : " [no resolved]");
    }

    /**
     * Returns "1" or "0" as text. A checkbox gives "0" only when fine, so an unset checkbox gives
     * "1". Other types give "1" when their value is non-blank.
     */
    public String isIssueForIH() {

        if (type ==  InputType.CHECKBOX){
            return  this.isFine() ? "0" : "1";
        }

        return ClientUtils.isNotBlank(value) ? "1" : "0";
    }

    /**
     * Passes this item as the image holder together with its report id and blob id; blobId may be
     * null here.
     */
    public void downloadImage() {
        FleetServerRequests.downloadImageById(this, 2, this.reportId, this.blobId);
    }

    public boolean isCommentBoxVisible() {
        return isCommentBoxVisible;
    }

    public long getReportId() {
        return reportId;
    }

    public long getParentFormReportId() {
        return parentFormReportId;
    }

    public boolean isSendSuccessfully() {
        return sendSuccessfully;
    }

    public int getTryToSendCount() {
        return tryToSendCount;
    }

    public long getReportedTimestamp() {
        return reportedTimestamp;
    }

    public boolean isPhotoRequested() {
        return photoRequested;
    }

    public Integer getBlobId() {
        return blobId;
    }

    public void setCommentBoxVisible(boolean commentBoxVisible) {
        isCommentBoxVisible = commentBoxVisible;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setParentFormReportId(long parentFormReportId) {
        this.parentFormReportId = parentFormReportId;
    }

    public void setSendSuccessfully(boolean sendSuccessfully) {
        this.sendSuccessfully = sendSuccessfully;
    }

    public void setTryToSendCount(int tryToSendCount) {
        this.tryToSendCount = tryToSendCount;
    }

    public void setReportedTimestamp(long reportedTimestamp) {
        this.reportedTimestamp = reportedTimestamp;
    }

    public void setPhotoRequested(boolean photoRequested) {
        this.photoRequested = photoRequested;
    }

    public void setBlobId(Integer blobId) {
        this.blobId = blobId;
    }
}
