/*
 * Enumerates four duty states, each with a numeric value, a short server code, a display name, a
 * default subtype id, a present flag and a sequence number, with a lookup by each of the first
 * three. Values run from 1 to 4 in declaration order, one above each ordinal, and
 * countPresentBefore relies on that. The setters change the single shared enum constant, so every
 * user in the process sees the change.
 */
package com.brisazo.hosengine;

public enum DutyType {
    OFF_DUTY(1, "OFF", "Off Duty", 0, false, 1),
    SLEEPER(2, "SB", "Sleeper", 0, false, 2),
    DRIVING(3, "D", "Driving", 0, false, 3),
    ON_DUTY(4, "ON", "On Duty", 0, false, 4);

    private int value;
    private String serverValue, humanName;
    private int defaultSubtypeId;
    /**
     * Whether this type is counted by {@link #countPresentBefore(DutyType)}.
     */
    private boolean present;
    private int sequence;

    DutyType(int value, String serverValue, String humanName, int defaultSubtypeId, boolean present, int sequence) {
        this.value = value;
        this.serverValue = serverValue;
        this.humanName = humanName;
        this.defaultSubtypeId = defaultSubtypeId;
        this.present = present;
        this.sequence = sequence;
    }

    /**
     * Unknown or null input returns null, while the other two lookups throw; calling equals on the
     * constant's code keeps a null argument from throwing.
     */
    public static DutyType fromServerValue(String serverValue) {
        for (DutyType l : DutyType.values()) {
            if (l.getServerValue().equals(serverValue)) {
                return l;
            }
        }
        return null;
    }

    public static DutyType fromValue(int value) {
        for (DutyType l : DutyType.values()) {
            if (value == l.getValue()) {
                return l;
            }
        }
        throw new IllegalArgumentException("DutyType no recognised: " + value);
    }

    /**
     * Null or empty names are rejected up front; otherwise the match is exact and case-sensitive.
     */
    public static DutyType fromHumanName(String humanName) {
        if (humanName == null || humanName.isEmpty()) {
            throw new IllegalArgumentException("DutyType no recognised: " + humanName);
        }
        for (DutyType l : DutyType.values()) {
            if (humanName.equals(l.getHumanName())) {
                return l;
            }
        }
        throw new IllegalArgumentException("DutyType no recognised: " + humanName);
    }

    /**
     * Walks i from the ordinal down to 1 and maps each value through fromValue, which, since value
     * equals ordinal plus one, visits exactly the types declared earlier; DRIVING checks SLEEPER
     * and OFF_DUTY. Every flag starts false, so the result is 0 until setPresent is called.
     */
    public static int countPresentBefore(DutyType dutyType) {
        int count = 0;
        for (int i = dutyType.ordinal(); i > 0; i--) {
            if (fromValue(i).isPresent()) {
                count++;
            }
        }
        return count;
    }

    public int countPresentBefore() {
        return countPresentBefore(this);
    }

    public int getValue() {
        return value;
    }

    public String getServerValue() {
        return serverValue;
    }

    public String getHumanName() {
        return humanName;
    }

    public void setHumanName(String humanName) {
        this.humanName = humanName;
    }

    public int getDefaultSubtypeId() {
        return defaultSubtypeId;
    }

    public void setDefaultSubtypeId(int defaultSubtypeId) {
        this.defaultSubtypeId = defaultSubtypeId;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /*
     * is DRIVING part of the combination, in either direction
     */
    public static boolean isDrivingExit(DutyType from, DutyType to) {
        // True when exactly one side is DRIVING: SLEEPER to DRIVING and DRIVING to OFF_DUTY count,
        // while DRIVING to DRIVING and OFF_DUTY to ON_DUTY don't.
        if (from == DutyType.DRIVING && to != DutyType.DRIVING) {
            return true;
        }
        if (from != DutyType.DRIVING && to == DutyType.DRIVING) {
            return true;
        }
        return false;
    }

}
