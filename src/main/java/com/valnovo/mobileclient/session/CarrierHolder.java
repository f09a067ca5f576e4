/*
 * Keeps one process-wide carrier that can be set explicitly; when none is set, the carrier comes
 * from the current driver taken from DriverSession2.
 */
package com.valnovo.mobileclient.session;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.utils.ClientUtils;

public final class CarrierHolder {
    private static Carrier carrier;

    public static Carrier getCarrier() {
        Driver driver = DriverSession2.getCurrentDriver();
        return resolveCarrier(driver);
    }

    public static void setCarrier(Carrier carrier) {
        CarrierHolder.carrier = carrier;
    }

    /**
     * A set carrier always wins. Only when none is set and a driver is given is the driver's
     * carrier returned, so a null driver with no set carrier gives null.
     */
    public static Carrier resolveCarrier(Driver driver) {
        if (carrier == null && driver != null) {
            return driver.getCarrier();
        }
        return carrier;
    }

    public static boolean hasCarrier() {
        return carrier != null;
    }

    /**
     * A non-blank name is returned as is. Otherwise the current driver's carrier name is used, or
     * the literal N/A when there is no current driver.
     */
    public static String resolveCarrierName(String carrierName) {
        if (!ClientUtils.isBlank(carrierName)) return carrierName;
        Driver d = DriverSession2.getCurrentDriver();
        if (d != null) return d.getCarrierName();
        return "N/A";
    }
}
