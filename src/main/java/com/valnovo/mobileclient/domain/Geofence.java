/*
 * Persists one geofence per row through Sugar ORM, tagged with the driver it belongs to so that
 * driver's whole set can be dropped at once.
 */
package com.valnovo.mobileclient.domain;

import com.orm.SugarRecord;

/**
 * A circular area (centre and radius) a driver may log in from, as downloaded from the server.
 */
public class Geofence extends SugarRecord {
    private Long serverId;
    private String name;
    private double latitude;
    private double longitude;
    private double radius;
    private Long driverId;

    public Geofence() {
    }

    public Geofence(Long serverId, String name, double latitude, double longitude, double radius, Long driverId) {
        this.serverId = serverId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.driverId = driverId;
    }

    public static void deleteAllGeofencesForDriverId(Long driverId) {
        // Matches rows by driver_id passed as text; every geofence of that driver is deleted,
        // whatever its server id.
        deleteAll(Geofence.class, "driver_id = ?", String.valueOf(driverId));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
