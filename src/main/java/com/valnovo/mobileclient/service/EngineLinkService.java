/*
 * Static holder that is never instantiated, since its constructor is private. deviceName is a
 * public mutable field any code may overwrite, and getVoltage returns whatever
 * EcuFeedService.startKeepAlive returns.
 */
package com.valnovo.mobileclient.service;

/**
 * The engine link as the fleet server requests report it: the status of the cable device (its
 * firmware version once read, else why there is none), which the cable service keeps here, and
 * the battery level of this device.
 */
public final class EngineLinkService {

    public static String deviceName = "no cable detected";

    private EngineLinkService() {
    }

    /**
     * Battery level as a fraction of full, -1 until the first battery report.
     */
    public static float getVoltage() {
        return EcuFeedService.startKeepAlive();
    }
}
