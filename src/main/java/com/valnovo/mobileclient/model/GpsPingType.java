/*
 * Three GPS ping kinds, each tied to a fixed integer code from 1 to 3.
 */
package com.valnovo.mobileclient.model;

public enum GpsPingType {
    TIME(1),
    ANGLE(2),
    DISTANCE(3);

    private int type;

    GpsPingType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
