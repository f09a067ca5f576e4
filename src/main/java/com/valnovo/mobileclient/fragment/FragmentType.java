/*
 * Each constant carries a fixed integer code. FragmentStackItem stores that code instead of the
 * constant, and fromCode maps it back by a linear search over values().
 */
package com.valnovo.mobileclient.fragment;

/**
 * Represents the types of fragments, each with its stored code
 */

public enum FragmentType
{
    ACTIVITY_JUMP(0),
    BY_CLASS_NAME(1),

    CLOCK(2),
    MESSAGES(3),
    DISPATCH(4),
    HOS(5),
    MANAGE_LOGS_ELD(6),
    MANAGE_LOGS_AOBRD(7),
    RULE_SET(8),
    SETTINGS(9),
    FUEL_LOGS(10),
    /**
     * The codes are not contiguous: 11, 13 and 22 to 26 are unused, so fromCode maps them to
     * CLOCK.
     */
    DVIR_LIST(12),
    DVIR_MODE_SELECT(14),
    DVIR_FORM(15),
    DVIR_LAST_LIST(16),
    DVIR_LAST(17),
    FORM_LIST(18),
    FORM_VIEW(19),
    SHIPMENT(20),
    DVIR_VERIFICATION(21),
    INSPECTION_MODE(27),
    MALFUNCTIONS(28),
    DRIVER_PROFILE(29),
    CODRIVER_PROFILE(30),
    ECU_FEED_LOG(31),
    LOGCAT_VIEWER(32),
    FORM_HISTORY_LIST(33),
    FORM_HISTORY_VIEW(34),

    SUMMARY_SCREEN(35),
    EMPTY(36),
    DEBUG_MARGINS(37),
    TCP_CONNECTION(38),
    DISPATCH_LIST(39),
    VEHICLE_LIST(40),
    LOGIN(41),
    INSPECTION_MODE_MORE_LOGS(42),
    SETTINGS_DATA_MANAGEMENT(43),
    DEFAULT(44),

    DM_OVERVIEW(45);

    private int code;
    FragmentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The first constant with a matching code wins, so codes must stay unique for a round trip
     * through getCode to return the same constant.
     */
    public static FragmentType fromCode(int code) {
        for (FragmentType ft : FragmentType.values()) {
            if (ft.getCode() == code) {
                return ft;
            }
        }

        return FragmentType.CLOCK; // Unknown codes fall back to CLOCK
    }
}
