package com.valnovo.mobileclient.model.form;

import com.valnovo.mobileclient.utils.ClientUtils;

import java.io.Serializable;

/**
 * Serializable value and description pair for selectable choices, with optional information text
 * and an enabled flag that defaults to true. No constructor sets type, so it stays 0.
 */
public class Option implements Serializable {

    private String value;
    private String description;
    private String information;
    private int type = 0;
    private boolean enabled = true;

    public Option(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public Option(String value, String description, boolean enabled, String information) {
        this.value = value;
        this.description = description;
        this.enabled = enabled;
        this.information = information;
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal; all five fields are
     * compared, with null fields equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Option option = (Option) o;

        if (type != option.type) return false;
        if (enabled != option.enabled) return false;
        if (value != null ? !value.equals(option.value) : option.value != null) return false;
        if (information != null ? !information.equals(option.information) : option.information != null) return false;
        return description != null ? description.equals(option.description) : option.description == null;

    }

    /**
     * Uses the same fields as equals, so equal options hash alike; enabled adds 0 when true and 1
     * when false.
     */
    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (information != null ? information.hashCode() : 0);
        result = 31 * result + (enabled ? 0 : 1);
        result = 31 * result + type;
        return result;
    }

    /**
     * Both value and description must be non-blank; information and enabled are ignored. The
     * template parser drops dropdown options that fail this.
     */
    public boolean isValid() {
        return ClientUtils.isNotBlank(value) && ClientUtils.isNotBlank(description);
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getInformation() {
        return information;
    }
}
