/*
 * Eagerly built singleton that stores nothing itself: each getter reads its source anew,
 * EngineDataCache for the engine VIN and DriverSession2's current car for the vehicle VIN.
 */
package com.valnovo.mobileclient.singletons;

import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.session.DriverSession2;

/**
 * The two VINs a vehicle check compares: the one read from the engine and the one of the
 * session's vehicle. Either is "" when unknown.
 */
public class VinData {

    private static final VinData instance = new VinData();

    public static VinData getInstance() {
        return instance;
    }

    private VinData() {
    }

    public String getVin() {
        return EngineDataCache.getInstance().getCachedVin();
    }

    public String getCarVin() {
        Car car = DriverSession2.getCar();
        // A missing car and a car without a VIN both give "", so callers can compare strings
        // without null checks.
        if (car == null || car.getVin() == null) {
            return "";
        }
        return car.getVin();
    }
}
