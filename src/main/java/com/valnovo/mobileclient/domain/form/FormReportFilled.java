/*
 * Persists the header of a filled form report and drives the upload of its items. Items belong to
 * a report through their parent_form_report_id column, which holds this record's local id; Sugar
 * ORM maps camelCase fields to these snake_case columns. saveFilledForm writes the header and then
 * its items. sendFormItems pushes each item to the server, records how many were sent, and tells
 * the server the form is complete. getProgress and haveRejectedImages count item rows under
 * FormItemFilled.formsLock, the same lock the items take when they save. Static queries answer
 * whether a driver already filled a form for a route, stop or session.
 */
package com.valnovo.mobileclient.domain.form;

import android.content.Context;
import android.database.SQLException;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.listener.TimeRange;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

public class FormReportFilled extends FormTemplate implements TimeRange {

    private boolean sendComplete;

    private long itemToSendSize;
    private long lastSendTryTimestamp;
	private long reportId;
	private int  draft = 0;
	private int stopId;
	private long routeId;
	private String sessionId;
	int requestedType;
    
    
    /**
     * On SQLException the error is printed and an empty list is returned, so callers never get
     * null.
     */
    public List<FormItemFilled> getItemList() {
    	try {
    		return Select.from(FormItemFilled.class).where(Condition.prop("parent_form_report_id").eq(this.getId())).list();
    	} catch (SQLException e) { 
    		e.printStackTrace();
    	}
    	return new ArrayList<>();
    }
    
    /**
     * Each of these checks returns false for a null driverId or a query error, and true when at
     * least one matching row exists.
     */
    public static boolean isFilledReportForRoute(Long driverId, int formId, long routeId) {
    	if (driverId == null) {
    		return false;
    	}
    	try {
    		return Select.from(FormReportFilled.class).where(Condition.prop("driver_id").eq(driverId), 
    				Condition.prop("form_id").eq(formId), Condition.prop("route_id").eq(routeId)).count() > 0;
    	} catch (SQLException e) {
            e.printStackTrace();
		}
        return false;
    }
    
    public static boolean isFilledReportForStop(Long driverId, int formId, long stopId) {
    	if (driverId == null) {
    		return false;
    	}
    	try {
    		return Select.from(FormReportFilled.class).where(Condition.prop("driver_id").eq(driverId),
                Condition.prop("form_id").eq(formId), Condition.prop("stop_id").eq(stopId)).count() > 0;
    	} catch(SQLException e) {
    		e.printStackTrace();
    	}
    	return false;
    }


    public static boolean isFilledAnyReportForStop(Long driverId, long stopId) {
    	if (driverId == null) {
    		return false;
    	}
    	try {
    		return Select.from(FormReportFilled.class).where(Condition.prop("driver_id").eq(driverId),
                Condition.prop("stop_id").eq(stopId)).count() > 0;
    	} catch(SQLException e) {
    		e.printStackTrace();
    	}
    	return false;
    }

    public static boolean isFilledReportForSession(Long driverId, int formId, String sessionId) {
    	if (driverId == null) {
    		return false;
    	}
    	try {
    		return Select.from(FormReportFilled.class).where(Condition.prop("driver_id").eq(driverId), Condition.prop("form_id").eq(formId),
                    Condition.prop("session_id").eq((Object) sessionId)).count() > 0;
    	} catch (SQLException e) {
    		e.printStackTrace();
    		return false;
    	}
    	
    }

    /**
     * Deletes the local files behind image and signature items; other item types are left alone.
     */
    public void clearCreatedImages() {
    	for (FormItemFilled item : getItemList()) {
    		if (item.getType() == InputItem.InputType.IMAGE_CAPTURE || item.getType() == InputItem.InputType.SIGNATURE) {
    			PhotoUtils.deleteFile(FieldWarriorApplication.getAppContext(), item.getStringValue());
    		}
    	}
    }

    /**
     * Once sendComplete is set, it returns the stored number of items to send rather than
     * querying. Until then it counts this report's items whose send_successfully column is 1, and
     * returns 0 on a query error.
     */
    public long getProgress() {
        if (sendComplete) {
            return itemToSendSize;
        } 
        synchronized (FormItemFilled.formsLock) {
			try {
				return Select.from(FormItemFilled.class).where(Condition.prop("parent_form_report_id").eq(this.getId()),
					Condition.prop("send_successfully").eq((Object) "1")).count();
			} catch (SQLException e) {
				return 0;
			}
		}
    }

    public static FormReportFilled getHistoricForm(Long id) {
    	if (id == null) {
    		return null;
    	}
    	try {
    		return findById(FormReportFilled.class, id);
    	} catch (SQLException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    public static List<FormReportFilled> getHistoricForms(Long driverId) {
    	if (driverId == null) {
    		return new ArrayList<>();
    	}
    	try {
    		return Select.from(FormReportFilled.class).where(Condition.prop("driver_id").eq(driverId)).orderBy("timestamp DESC").list();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    	return new ArrayList<>();
    }

    /**
     * Static synchronized, so only one report is saved at a time across the class. A
     * FormReportFilled passed in is reused and updated in place. Any other template is copied into
     * a new record, with form cleared and id set to null so that save inserts a new row.
     */
    public static synchronized FormReportFilled saveFilledForm(FormTemplate form, List<FormItemFilled> items, long timestamp,
                                                               int requestedType, int stopId, long routeId, String sessionId, int isDraft) {
        FormReportFilled formReportFilled;
    	if (form instanceof FormReportFilled) {
    		formReportFilled = (FormReportFilled) form;
    	} else {
            formReportFilled = new FormReportFilled();
            ClientUtils.copyFields(formReportFilled, form);
            formReportFilled.setForm("");
            formReportFilled.setId(null);
    	}
    	formReportFilled.draft = isDraft;
    	formReportFilled.stopId = stopId;
    	formReportFilled.routeId = routeId;
    	formReportFilled.sessionId = sessionId;
        formReportFilled.setRequestedType(requestedType);
        formReportFilled.setTimestamp(timestamp);
        formReportFilled.setLastSendTryTimestamp(System.currentTimeMillis());
        // The header must be saved first so getId() holds a local id that the items can point to.
        formReportFilled.save();
        for (FormItemFilled item : items) {
            item.setParentFormReportId(formReportFilled.getId());
        }
        // All item rows are written in one transaction after their parent id is set.
        SugarRecord.saveInTx(items);
    	EventBus.post("FORM_DRAFT_SAVED");
        return formReportFilled;
    }

	@Override
	public long getStartTimestamp() {
		return getTimestamp();
	}


	@Override
	public long getEndTimestamp() {
		return getTimestamp();
	}

    /**
     * Counts any item of this report with more than 5 send attempts, so six or more tries on one
     * item make this true; returns false on a query error.
     */
    public boolean haveRejectedImages() {
        synchronized (FormItemFilled.formsLock) {
			long size;
			try {
				size = Select.from(FormItemFilled.class).where(Condition.prop("parent_form_report_id").eq(getId()),
					Condition.prop("try_to_send_count").gt(5)).count();
			} catch (SQLException e) {
				return false;
			}
			return size > 0;
        }
    }
    
    
    /**
     * Uses the session and driver from params when given, otherwise from DriverSession2. Types
     * outside the listed cases, such as CAPTION and CHECKBOX_NEUTRAL, are neither sent nor
     * counted. For example, three text fields, one caption and one signature with a URI give a
     * sendCount of 4.
     */
    public void sendFormItems(Context context, SocketRequest params) {
    	int sendCount = 0;
    	Driver driver;
    	String sessionId = null;
    	Long driverId = null;
    	String operationContext = null;
    	if (params != null) {
            sessionId = params.getArgumentByNameNotNull("SESSION_ID");
            driver = params.getDriver();
            driverId = params.getDriverId();
            operationContext = params.getOperationContext();
        } else {
            driver = DriverSession2.getLegacyDriver();
            sessionId = DriverSession2.getSessionId();
            driverId = DriverSession2.getLegacyDriverId();
        }
        for (FormItemFilled current : getItemList()) {
            // Each item is stamped with the server report id and saved before sending, so later
            // steps such as downloadImage use that id.
            current.setReportId(getReportId());
            current.save();
            switch (current.getType()) {
                case CHECKBOX:
                case DROPDOWN:
                case RADIO_BUTTONS:
                case MEMO:
                case TEXT_FIELD:
                case NUMBER:
                    FleetServerRequests.insertFormItemDetail(current, getReportId(), current.getStringValue(), getRequestedType(), sessionId, driverId, operationContext);
                    sendCount++;
                    break;
                case IMAGE_CAPTURE:
                case SIGNATURE:
                    // An image or signature with no URI is sent as a plain detail value; otherwise
                    // the file item itself is uploaded.
                    if (ClientUtils.isBlank(current.getImageUriString())) {
                        FleetServerRequests.insertFormItemDetail(current, getReportId(), current.getStringValue(), getRequestedType(), sessionId, driverId, operationContext);
                    } else {
                        FleetServerRequests.insertFormItem(current, getReportId(), getRequestedType(), sessionId, driverId, operationContext);
                    }
    				sendCount++;
    				break;
                case CALENDAR:
                    FleetServerRequests.insertFormItemDetail(current, getReportId(), current.getDateString(), getRequestedType(), sessionId, driverId, operationContext);
                    sendCount++;
                    break;
                case TIME:
                    FleetServerRequests.insertFormItemDetail(current, getReportId(), current.getTimeString(), getRequestedType(), sessionId, driverId, operationContext);
                    sendCount++;
                    break;
                default:
                    break;
            }
        }
			// Saving the count lets getProgress report the total once the send completes.
			setItemToSendSize(sendCount);
         save();
        // The completion call is dispatched only when a driver is known, and it is routed by
        // driverId.
        if (driver != null) {
            RequestDispatcher.forDriverId(driverId,
                    new SocketRequest().setCallType(SocketRequest.CallType.FUNCTION)
                            .setFunctionName("GPS.ANDROID_MARKFORMCOMPLETE")
                            .addArgument(sessionId, "SESSION_ID")
                            .addArgument(getReportId())
                            .setOperationContext(operationContext)).dispatch();
        }
		// When something was sent, a progress message tracks the upload under the key "FORM" plus
		// the local id. When nothing was sent, the fully-sent event is posted at once, since no
		// upload will follow.
		if (sendCount > 0) {
            ProgressDialogHelper.showProgressMessage(context, ProgressType.FORM_UPLOAD, sendCount, "FORM" + getId());
		} else {
			EventBus.post("FORM_NEW_REPORT_FULLY_SEND", "REQUEST_FORM_TYPE_POSITION", getRequestedType());
		}
    }

    /**
     * Any non-zero draft value counts as a draft.
     */
    public boolean isDraft() {
    	 return draft != 0;
	}

    public long getItemToSendSize() {
        return itemToSendSize;
    }

    public long getReportId() {
        return reportId;
    }

    public long getLastSendTryTimestamp() {
        return lastSendTryTimestamp;
    }

    public int getRequestedType() {
        return requestedType;
    }

    public boolean isSendComplete() {
        return sendComplete;
    }

    public int getDraft() {
        return draft;
    }

    public int getStopId() {
        return stopId;
    }

    public long getRouteId() {
        return routeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setItemToSendSize(long itemToSendSize) {
        this.itemToSendSize = itemToSendSize;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setLastSendTryTimestamp(long lastSendTryTimestamp) {
        this.lastSendTryTimestamp = lastSendTryTimestamp;
    }

    public void setRequestedType(int requestedType) {
        this.requestedType = requestedType;
    }

    public void setSendComplete(boolean sendComplete) {
        this.sendComplete = sendComplete;
    }

    public void setDraft(int draft) {
        this.draft = draft;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
