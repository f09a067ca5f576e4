/*
 * Holds a latitude and longitude pair, plus an optional place name and code, the distance to the
 * point, the query origin that distance was measured from, and a search status flag. The
 * coordinates and the origin are fixed at construction, while the name, code and status can change
 * later. Equality and hashing use only the coordinates.
 */
package com.brisazo.geo;

import java.util.Objects;

public class GeoPoint {
    private final double latitude, longitude;
    /**
     * Origin of the search that produced this point; the two shorter constructors leave it at 0,0,
     * and toString prints that.
     */
    private final double originLatitude, originLongitude;
    private String name, code;
    /**
     * Stays 0 unless the seven-argument constructor sets it.
     */
    private double distance;
    private int searchStatus;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        originLatitude = 0;
        originLongitude = 0;
    }
    /**
     * The boxed Double arguments are unboxed on assignment, so a null latitude or longitude throws
     * NullPointerException.
     */
    public GeoPoint(String name, String code, Double latitude, Double longitude) {
        this.name = name;
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;

        originLatitude = 0;
        originLongitude = 0;
    }

    public GeoPoint(String name, String code, Double latitude, Double longitude, double distance, Double originLatitude, Double originLongitude) {
        this.name = name;
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return name + "," + code + ", from " + originLatitude + ", " + originLongitude + " to " + latitude + "," + longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setSearchStatus(int searchStatus) {
        this.searchStatus = searchStatus;
    }

    public int getSearchStatus() {
        return searchStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeoPoint geoPoint = (GeoPoint) o;
        // Only the coordinates count, so two points at the same place with different names or
        // distances are equal; Double.compare also treats NaN as equal to NaN and 0.0 as different
        // from -0.0.
        return Double.compare(geoPoint.latitude, latitude) == 0 && Double.compare(geoPoint.longitude, longitude) == 0;
    }
    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }
}
