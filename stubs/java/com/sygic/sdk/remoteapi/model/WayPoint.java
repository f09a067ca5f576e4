// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// a destination, its address and its position (degrees times 100000, longitude first).
package com.sygic.sdk.remoteapi.model;

public class WayPoint {

    private final int x;

    private final int y;

    /**
     * @param address the destination's address; the stand-in app drives to the position
     */
    public WayPoint(String address, int x, int y) {
        // The address is dropped here; the library's WayPoint keeps it.
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
