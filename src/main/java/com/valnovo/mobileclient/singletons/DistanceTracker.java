/*
 * Measures travelled distance in meters with the haversine great-circle formula on a 6371 km
 * sphere. It works either over a whole list of fixes without keeping state, or incrementally
 * through the lazily created shared instance, which keeps a running total and the previous fix.
 */
package com.valnovo.mobileclient.singletons;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public class DistanceTracker {
    private static DistanceTracker instance;
    private double totalDistanceMeters = 0;
    private Location lastLocation = null;

    private DistanceTracker() { }

    public static DistanceTracker getInstance() {
        // Built on the first call; after that the running total lasts for the life of the process.
        if (instance == null) instance = new DistanceTracker();
        return instance;
    }

    public static double distanceBetween(Location l1, Location l2) {
        // A missing end adds nothing, so the first fix in totalDistance and in addLocation adds 0.
        if (l1 == null || l2 == null) return 0.0;
        return haversineDistance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        final double EARTH_RADIUS = 6371;
        final Double dLat = Math.toRadians(lat2 - lat1);
        final Double dLon = Math.toRadians(lon2 - lon1);
        final Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        final Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Kilometers times 1000 gives meters; e.g. one degree of latitude along a meridian gives c
        // ≈ 0.017453, about 111,195 m.
        return EARTH_RADIUS * c * 1000;
    }

    public static double totalDistance(List<Location> locationList) {
        double distance = 0;
        // Sorts the caller's list in place, so its order has changed after the call;
        // Collections.sort is stable, so fixes with equal times keep their relative order.
        sortByTime(locationList);
        Location lastLocation = null;
        for (Location location : locationList) {
            distance += DistanceTracker.distanceBetween(location, lastLocation);
            lastLocation = location;
        }
        return distance;
    }

    private static void sortByTime(List<Location> locationList) {
        Collections.sort(locationList, (location, location2) -> compareTimes(location, location2));
    }

    private static int compareTimes(Location location, Location location2) {
        if (location.getTime() > location2.getTime()) {
            return 1;
        } else if (location.getTime() < location2.getTime()) {
            return -1;
        } else {
            return 0;
        }
    }

    public void addLocation(Location location) {
        // A null location adds 0 and also clears lastLocation, so the next fix adds 0 as well.
        totalDistanceMeters = totalDistanceMeters + distanceBetween(location, lastLocation);
        lastLocation = location;
    }

    public double getTotalDistanceMeters() {
        return totalDistanceMeters;
    }
}
