/*
 * Issue status values, with a conversion from template default-value codes and one to a nullable
 * Boolean.
 */
package com.valnovo.mobileclient.model.dvir;

public enum  DvirStatus {
    NOT_SET(0), FINE_LAST_FINE(1), FINE_LAST_FAULT(2), FAULT_LAST_FINE(3), FAULT_LAST_FAULT(4);
    private int value;

    DvirStatus(int value) {
        this.value = value;
    }

    /**
     * Null gives null; "1" gives NOT_SET, "0" gives FAULT_LAST_FINE, and any other code gives
     * FINE_LAST_FINE.
     */
    public static DvirStatus fromCode(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "1":
                return DvirStatus.NOT_SET;
            case "0":
                return DvirStatus.FAULT_LAST_FINE;
            default:
                return DvirStatus.FINE_LAST_FINE;
        }
    }

    /**
     * True for the two FINE_ states, false for the two FAULT_ states, null for NOT_SET.
     */
    public Boolean toBoolean() {
        switch (this) {
            case FINE_LAST_FINE:
            case FINE_LAST_FAULT:
                return true;

            case FAULT_LAST_FINE:
            case FAULT_LAST_FAULT:
                return false;
            default:
                return null;
        }
    }
}
