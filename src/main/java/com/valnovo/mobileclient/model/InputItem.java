/*
 * Base ORM record for one form input, holding its type, caption, conditional-display settings,
 * copy numbers and a single string value. The typed accessors convert that value: booleans as
 * "1"/"0", ints as decimal text and dates as epoch milliseconds. The ORM does not store the option
 * list directly; it is kept in sync with a JSON column, serialized on setOptions and save and
 * parsed lazily by getOptions.
 */
package com.valnovo.mobileclient.model;

import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class InputItem extends com.orm.SugarRecord implements Serializable, Cloneable {
    /**
     * Shared by every InputItem in the process; duplicate draws 1, 2, 3 and so on from it, so copy
     * numbers do not repeat across items or threads.
     */
    protected static final AtomicInteger copyCounter = new AtomicInteger();

    public abstract boolean isNotFine();

    public abstract long getItemId();

    public static enum InputType {
        NFC(0),
        CAPTION(1),
        TEXT_FIELD(2),
        MEMO(3),
        CHECKBOX(4),
        DROPDOWN(5),
        RADIO_BUTTONS(6),
        SIGNATURE(7),
        IMAGE_CAPTURE(8),
        BUTTON(9),
        NUMBER(10),
        FORM(11),
        CALENDAR(12),
        CHECKBOX_NEUTRAL(14),
        TIME(15),
        GROUP(100);

        private int code;

        private InputType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes, such as 13, fall back to CAPTION instead of failing.
         */
        public static InputType fromCode(int code) {
            for (InputType type1 : InputType.values()) {
                if (type1.getCode() == code) {
                    return type1;
                }
            }
            return CAPTION;
        }

        public static InputType fromString(String code) {
            // A non-numeric string throws NumberFormatException here; only a number with no
            // matching type falls back to CAPTION.
            int codeInt = Integer.parseInt(code);

            for (InputType type1 : InputType.values()) {
                if (type1.getCode() == codeInt) {
                    return type1;
                }
            }
            return CAPTION;
        }
    }

    protected InputType type;
    protected String caption;

    protected boolean repeatable;
    protected int conditionalFieldId;
    protected String conditionalShowValue;
    protected int conditionalOperation;
    protected int copy;
    protected int groupCopy;

    protected String value;

    /**
     * Excluded from persistence; optionsJSON carries the list to and from the database.
     */
    @com.orm.dsl.Ignore
    protected List<Option> options;
    private String optionsJSON;

    private boolean repeated;

    public Boolean getBooleanValue() {
        if (ClientUtils.isBlank(value)) {
            return null;
        }
        // Blank means unset and yields null; "1" gives true and any other text false.
        return value.equals("1");
    }

    public void setBooleanValue(Boolean value) {
        if (value == null) {
            this.value = null;
        } else {
            this.value = value.booleanValue() ? "1" : "0";
        }
    }

    public String getStringValue() {
        return value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    public int getIntValue() {
        try {
            // A null or non-numeric value yields 0, so an unset field reads the same as zero.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setIntValue(int value) {
        this.value = "" + value;
    }

    public Date getDateValue() {
        try {
            return new Date(Long.parseLong(value));
        } catch (Exception e) {
            return null;
        }
    }

    public String getDateString() {
        try {
            // If the value is not a timestamp, getDateValue returns null, formatting it throws,
            // and the exception is turned into a null result.
            return TimeFormatter.DATE_FORMAT.format(getDateValue());
        } catch (Exception e) {
            return null;
        }
    }

    public String getTimeString() {
        try {
            return TimeFormatter.TIME_FORMAT.format(getDateValue());
        } catch (Exception e) {
            return null;
        }
    }

    public void setDateValue(Date date) {
        if (date == null) {
            this.value = null;
        } else {
            this.value = "" + date.getTime();
        }
    }

    public boolean isGroup() {
        // Returns true only for CAPTION items; GROUP items give false.
        return type == InputType.CAPTION;
    }

    public InputItem duplicate() {
        try {
            // The clone keeps this item's field values but takes a fresh copy number, so the
            // duplicate can be told apart from its source; null is returned if cloning is refused.
            InputItem clone = (InputItem) this.clone();
            clone.copy = copyCounter.incrementAndGet();
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public InputType getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }


    public boolean isRepeated() {
        return repeated;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public int getConditionalFieldId() {
        return conditionalFieldId;
    }

    public String getConditionalShowValue() {
        return conditionalShowValue;
    }

    public int getConditionalOperation() {
        return conditionalOperation;
    }

    public int getCopy() {
        return copy;
    }

    public int getGroupCopy() {
        return groupCopy;
    }


    public void setType(InputType type) {
        this.type = type;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setConditionalFieldId(int conditionalFieldId) {
        this.conditionalFieldId = conditionalFieldId;
    }

    public void setConditionalShowValue(String conditionalShowValue) {
        this.conditionalShowValue = conditionalShowValue;
    }

    public void setConditionalOperation(int conditionalOperation) {
        this.conditionalOperation = conditionalOperation;
    }

    public void setCopy(int copy) {
        this.copy = copy;
    }

    public void setGroupCopy(int groupCopy) {
        this.groupCopy = groupCopy;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
        // Serializing right away keeps optionsJSON matching the list even before save.
        saveOptions();
    }

    public List<Option> getOptions() {
        // An empty or null list is treated as not loaded, so it is rebuilt from JSON whenever JSON
        // exists.
        if (ClientUtils.isEmpty(options)) {
            if (ClientUtils.isNotBlank(optionsJSON)) {
                Type listType = new TypeToken<ArrayList<Option>>() {
                }.getType();
                Gson gson = new Gson();
                options = gson.fromJson(optionsJSON, listType);
            }
        }
        return options;
    }

    public void saveOptions() {
        if (ClientUtils.isNotEmpty(options)) {
            Gson gson = new Gson();
            optionsJSON = gson.toJson(options);
        } else {
            optionsJSON = null;
        }
    }

    @Override
    public long save() {
        // Refreshing the JSON first ensures that changes made to the list in place since
        // setOptions are persisted.
        saveOptions();
        return super.save();
    }
}
