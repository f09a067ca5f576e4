/*
 * Lists the kinds of downloadable data, each tied to a fixed integer code that it keeps in a
 * private field with no accessor.
 */
package com.valnovo.mobileclient.utils;

public enum DataType {

    LAST_DVIR(0),
    COMPANY_VEHICLES(1),
    TIMECLOCK_EVENTS(2),
    FUEL_LOGS(3),
    DVIR_TEMPLATES(4),
    FORM_TEMPLATES(5),
    SHIPMENTS(6),
    CERTIFICATION_LOGS(7),
    ASSIGNED_STOPS(8),
    UNASSIGNED_STOPS(9),
    IMAGE(10),
    DVIR_CONFIRMATION(11);

    private int code;

    private DataType(int code) {
        this.code = code;
    }


}
