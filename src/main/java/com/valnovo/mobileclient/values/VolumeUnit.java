/*
 * Maps the profile's stored code to a unit and a display label. fromValue calls equals on the
 * liter code, not on its argument, so passing null cannot throw.
 */
package com.valnovo.mobileclient.values;

/**
 * Volume unit a driver's fuel logs are entered and shown in. The driver profile holds it as
 * "0" (gallons) or "1" (liters).
 */
public enum VolumeUnit {
    GALLON("0", "Gallons"),
    LITER("1", "Liters");

    private final String value;
    private final String label;

    VolumeUnit(String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Any value other than the liter value, null included, gives gallons, the default unit.
     */
    public static VolumeUnit fromValue(String value) {
        return LITER.value.equals(value) ? LITER : GALLON;
    }

    public String getLabel() {
        return label;
    }
}
