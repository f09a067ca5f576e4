// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// what is left of the route being navigated.
package com.sygic.sdk.remoteapi.model;

public class RouteInfo {

    private final int remainingDistance;

    private final int remainingTime;

    /**
     * @param remainingDistance meters to the destination
     * @param remainingTime     seconds to the destination
     */
    public RouteInfo(int remainingDistance, int remainingTime) {
        this.remainingDistance = remainingDistance;
        this.remainingTime = remainingTime;
    }

    /** Meters to the destination. */
    public int getRemainingDistance() {
        return remainingDistance;
    }

    /** Seconds to the destination. */
    public int getRemainingTime() {
        return remainingTime;
    }
}
