/*
 * Read-only holder of a key, a value, an enabled flag and an ordering number; fields are set only
 * through the constructors, with no setters.
 */
package com.valnovo.mobileclient.model;

public class Setting {
    private String key;
    private String value;
    private boolean enabled;
    private int order;

    /**
     * Leaves order at the int default of 0.
     */
    public Setting(String key, String value, boolean enabled) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    public Setting(String key, String value, boolean enabled, int order) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOrder() {
        return order;
    }
}
