// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// a position in the API's units, degrees times 100000, longitude (x) first.
package com.sygic.sdk.remoteapi.model;

public class Position {

    private final int x;

    private final int y;

    public Position(int x, int y) {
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
