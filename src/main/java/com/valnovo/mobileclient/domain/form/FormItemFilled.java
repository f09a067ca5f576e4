/*
 * Models one filled-in form field that is stored as a database record, with its send status, retry
 * count, server report and blob ids, and links to conditional child fields. isValid applies the
 * required-field rules per input type. conditionIsValid and getParentForConditional decide whether
 * a conditional field should show, based on a parent field's value. AutoFillMetaData holds the
 * table, column and key or lookup kind parsed for auto-fill. Every save goes through the static
 * formsLock, which FormReportFilled also takes when it counts this record's rows, so writes and
 * those counts never overlap.
 */
package com.valnovo.mobileclient.domain.form;

import android.database.SQLException;

import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.model.ImageUriHolder;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

public class FormItemFilled extends InputItem implements ImageUriHolder {
    /**
     * Shared by this class's save and by FormReportFilled's count queries; any new code that reads
     * or writes these rows concurrently should take the same lock.
     */
    static final Object formsLock = new Object();
	private Integer blobId;

    boolean sendSuccessfully;

	long parentFormReportId;
	protected boolean required;
    long fieldId;
    private int tryToSendCount;
    private long reportId;
    /**
     * Fields marked with Sugar ORM's Ignore live only in memory and are not saved with the row, so
     * after a reload they fall back to their defaults.
     */
    @Ignore
	protected long conditionalGroupId;
    @Ignore
    private FormItemFilled.AutoFillMetaData autoFillMetaData = new AutoFillMetaData();

    @Ignore
    private List<FormItemFilled> conditionalsForItem = new ArrayList<>();

    public enum AutoDataFieldType {
        KEY, LOOKUP, PARSE_ERROR;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the item that created it.
     */
    public class AutoFillMetaData {
		String specialId;
    	String tableName;
    	String columnName;
    	AutoDataFieldType autoDataFieldType;
		/**
		 * True only when both table and column are non-blank and the type is not PARSE_ERROR.
		 */
		public boolean hasMetaData() {
    		return ClientUtils.isNotBlank(tableName) && ClientUtils.isNotBlank(columnName) && autoDataFieldType != AutoDataFieldType.PARSE_ERROR;
		}
		/**
		 * Keeps only the digits of the group, so "key12" gives "12"; a blank group gives "".
		 */
		public void setSpecialIdFromGroup(String group) {
			if (ClientUtils.isNotBlank(group)) {
				this.specialId = group.replaceAll("[^0-9]", "");
			} else {
				this.specialId = "";
			}
		}
		/**
		 * Matches on prefix, so "key3" becomes KEY and "lookup" becomes LOOKUP; a blank group or
		 * any other prefix becomes PARSE_ERROR.
		 */
		public void setChoosedFieldTypeFromGroup(String group) {
			if (ClientUtils.isBlank(group)) {
				autoDataFieldType = AutoDataFieldType.PARSE_ERROR;
			} else if (group.startsWith("key")) {
				autoDataFieldType = AutoDataFieldType.KEY;
			} else if (group.startsWith("lookup")) {
				autoDataFieldType = AutoDataFieldType.LOOKUP;
			} else {
				autoDataFieldType = AutoDataFieldType.PARSE_ERROR;
			}
		}
		public String getSpecialId() {
			return specialId;
		}
		public String getTableName() {
			return tableName;
		}
		public String getColumnName() {
			return columnName;
		}
		public AutoDataFieldType getAutoDataFieldType() {
			return autoDataFieldType;
		}
		public void setSpecialId(String specialId) {
			this.specialId = specialId;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}
		public void setAutoDataFieldType(AutoDataFieldType autoDataFieldType) {
			this.autoDataFieldType = autoDataFieldType;
		}
    }
    
    /**
     * Equality and hashCode both ignore reportId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormItemFilled that = (FormItemFilled) o;

        if (fieldId != that.fieldId) return false;
        if (copy != that.copy) return false;
        if (parentFormReportId != that.parentFormReportId) return false;
        if (!ClientUtils.isEqualSafe(caption, that.caption)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike; the long ids are cut to int,
        // for example fieldId 5 and parentFormReportId 2 with a null caption and copy 0 give
        // ((5*31)*31+2)*31+0.
        int result = (int) fieldId;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (int) parentFormReportId;
        result = 31 * result + copy;
        return result;
    }

    @Override
    public String toString() {
        return caption;
    }

	public FormItemFilled(){}

    public FormItemFilled(InputType inputType) {
        this.type = inputType;
    }

	/**
	 * CAPTION fields are always valid, and a field that is not required is always valid. A
	 * required DROPDOWN with value "0" fails. A required CHECKBOX passes only when its boolean
	 * value is true.
	 */
	public boolean isValid() {
        if (type == InputType.CAPTION) {
            return true;
        }
		if (required) {
			// With relaxed validation on, a required CHECKBOX or IMAGE_CAPTURE skips the blank
			// check. For a checkbox, the true check below still applies.
			if ((type == InputType.CHECKBOX && FeatureFlags.isRelaxedValidation()) || (type == InputType.IMAGE_CAPTURE && FeatureFlags.isRelaxedValidation())) {
            } else {
			if (ClientUtils.isBlank(value)) {
				return false;
			}
            }
			if (type == InputType.DROPDOWN && value.equals("0")) {
				return false;
			}
			if (type == InputType.CHECKBOX) {
				return Boolean.TRUE.equals(getBooleanValue());
			}
		}
		return true;
	}
	
    @Override
	public String getImageUriString() {
		// Only IMAGE_CAPTURE and SIGNATURE items expose their value as an image URI; every other
		// type returns null.
		return type == InputType.IMAGE_CAPTURE || type == InputType.SIGNATURE ? getStringValue() : null;
	}

    @Override
    public boolean isNotFine() {
        return false;
    }

    @Override
	public void setImageUriString(String imageUri) {
		setStringValue(imageUri);
	}
	
    /**
     * The count is saved at once, so the rejection query in FormReportFilled (more than 5 tries)
     * sees it.
     */
    @Override
    public void incrementTryToSendCount() {
    	tryToSendCount++;
    	save();
    }

    @Override
    public int getTryToSendCount() {
        return tryToSendCount;
    }

    @Override
    public long getItemId() {
        return fieldId;
    }

	@Override
	public long save() {
		// Serialises the write with the report's progress and rejection counts, which take the
		// same lock.
		synchronized (formsLock) {
			return super.save();
		}
	}

	/**
	 * Returns null for a null id or when the lookup throws SQLException.
	 */
	public static FormItemFilled getByLocalId(Long id) {
		if (id == null) {
			return null;
		}
		try {
			return findById(FormItemFilled.class, id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean hasConditionals() {
		return conditionalsForItem.size() > 0;
	}

    public boolean isConditional() {
        return conditionalFieldId > 0;
    }

	/**
	 * Text-like parent types compare string values when the operation is 1 (equal) or 2 (not
	 * equal). Number, time and calendar parents, and text-like parents with any other operation,
	 * compare getIntValue against conditionalShowValue parsed with Integer.valueOf, which throws
	 * NumberFormatException on non-numeric text. For example, with operation 3 and show value
	 * "10", a parent whose int value is 7 passes. Unknown operations, other parent types and a
	 * null parent return false.
	 */
	public boolean conditionIsValid(InputItem parent) {
        if (parent == null) {
            return false;
        }
		switch (parent.getType()) {
			case CAPTION:
			case TEXT_FIELD:
			case MEMO:
			case CHECKBOX:
			case DROPDOWN:
			case RADIO_BUTTONS:
			case CHECKBOX_NEUTRAL:
              if (conditionalOperation == 1) {  // equal
                    return parent.getStringValue() != null && parent.getStringValue().equals(getConditionalShowValue());
                } else if (conditionalOperation == 2) { //  not equal
                    return parent.getStringValue() != null && !parent.getStringValue().equals(getConditionalShowValue());
                }
				// other operations fall through to the numeric comparisons
			case TIME:
			case CALENDAR:
			case NUMBER:
                if (conditionalOperation == 1) {  // equal
                    return parent.getIntValue() == Integer.valueOf(conditionalShowValue);
                } else if (conditionalOperation == 2) { //  not equal
                    return parent.getIntValue() != Integer.valueOf(conditionalShowValue);
                } else if (conditionalOperation == 3) { //  less
                    return parent.getIntValue() < Integer.valueOf(conditionalShowValue);
                } else if (conditionalOperation == 4) { //  greater
                    return ( parent.getIntValue() > Integer.valueOf(conditionalShowValue));
                }
				break;
		}
		return false;
	}

	/**
	 * Returns the first item whose fieldId equals conditionalFieldId and whose copy is 0, so
	 * repeated copies of the parent are never chosen; returns null when conditionalFieldId is 0 or
	 * nothing matches.
	 */
	public InputItem getParentForConditional(List<FormItemFilled> allItems) {
		for (FormItemFilled fif : allItems) {
			if (conditionalFieldId != 0 && conditionalFieldId == fif.getItemId() && fif.getCopy() == 0) {
				return fif;
			}
		}
		return null;
	}

    public void downloadImage() {
    	// Fetches the blob stored for this item under its server report id.
    	FleetServerRequests.downloadImageById(this, 1, reportId, blobId);
    }

	/**
	 * True only when the metadata is complete and was parsed as KEY.
	 */
	public boolean isAutoFillKey() {
		return getAutoFillMetaData().hasMetaData() && getAutoFillMetaData().getAutoDataFieldType() == FormItemFilled.AutoDataFieldType.KEY;
	}

    public boolean isSendSuccessfully() {
        return sendSuccessfully;
    }

    public long getParentFormReportId() {
        return parentFormReportId;
    }

    public boolean isRequired() {
        return required;
    }

    public long getFieldId() {
        return fieldId;
    }

    public long getReportId() {
        return reportId;
    }

    public Integer getBlobId() {
        return blobId;
    }

    public AutoFillMetaData getAutoFillMetaData() {
        return autoFillMetaData;
    }

    public long getConditionalGroupId() {
        return conditionalGroupId;
    }

    public List<FormItemFilled> getConditionalsForItem() {
        return conditionalsForItem;
    }

    public void setSendSuccessfully(boolean sendSuccessfully) {
        this.sendSuccessfully = sendSuccessfully;
    }

    public void setParentFormReportId(long parentFormReportId) {
        this.parentFormReportId = parentFormReportId;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public void setTryToSendCount(int tryToSendCount) {
        this.tryToSendCount = tryToSendCount;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setBlobId(Integer blobId) {
        this.blobId = blobId;
    }

    public void setAutoFillMetaData(AutoFillMetaData autoFillMetaData) {
        this.autoFillMetaData = autoFillMetaData;
    }

    public void setConditionalGroupId(long conditionalGroupId) {
        this.conditionalGroupId = conditionalGroupId;
    }

    public void setConditionalsForItem(List<FormItemFilled> conditionalsForItem) {
        this.conditionalsForItem = conditionalsForItem;
    }
}
