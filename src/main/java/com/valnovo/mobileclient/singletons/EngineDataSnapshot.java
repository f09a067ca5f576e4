/*
 * Immutable record of one cached engine reading, together with the last engine-on events of the
 * driver and co-driver, exposed through the LocationFix interface. Per-driver miles and hours are
 * derived on demand as the difference between the current totals and the totals stored in the
 * matching event.
 */
package com.valnovo.mobileclient.singletons;

import com.brisazo.hosengine.api.LocationFix;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.values.Speed;

public class EngineDataSnapshot implements LocationFix {

    private final Long timestamp;
    private final Long rpm;
    private final Double vehicleMiles;
    private final Double engineHours;
    private final ELEventFinal driverEvent;
    private final ELEventFinal coDriverEvent;
    private final Speed speed;

    public EngineDataSnapshot(Long timestamp, Long rpm, Double vehicleMiles, Double engineHours, ELEventFinal driverEvent,
                              ELEventFinal coDriverEvent, Speed speed) {
        this.timestamp = timestamp;
        this.rpm = rpm;
        this.vehicleMiles = vehicleMiles;
        this.engineHours = engineHours;
        this.driverEvent = driverEvent;
        this.coDriverEvent = coDriverEvent;
        this.speed = speed;
    }

    public ELEventFinal getDriverEvent() {
        return driverEvent;
    }

    public ELEventFinal getCoDriverEvent() {
        return coDriverEvent;
    }


    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public Long getRpm() {
        return rpm;
    }

    @Override
    public Double getLatitude() {
        // The LocationFix latitude slot carries cumulative vehicle miles, and the longitude slot
        // below carries engine hours.
        return vehicleMiles;
    }

    @Override
    public Double getLongitude() {
        return engineHours;
    }

    public Speed getSpeed() {
        return speed;
    }

    public Double getVehicleMiles() {
        return vehicleMiles;
    }

    public Double getEngineHours() {
        return engineHours;
    }

    public Double getTotalVehicleMiles() {
        return vehicleMiles;
    }

    public Double getTotalEngineHours() {
        return engineHours;
    }

    public Double getAccumulatedVehicleMiles(Integer driverId) {
        double accumulatedMiles = 0.0;
        // The driver event is matched first, then the co-driver event; an id matching neither
        // gives 0. A result below 0, or one equal to the total because the event recorded zero
        // miles, also gives 0. E.g. a total of 1012.5 against an event at 1000 gives 12.5, and
        // against an event at 0 it gives 0.
        if (driverEvent != null && driverId == driverEvent.getDriverServerId()) {
            accumulatedMiles = vehicleMiles - driverEvent.getTotalVehicleMiles();
        } else if (coDriverEvent != null && driverId == coDriverEvent.getDriverServerId()) {
            accumulatedMiles = vehicleMiles - coDriverEvent.getTotalVehicleMiles();
        }
        return (accumulatedMiles < 0.0 || accumulatedMiles == vehicleMiles) ? 0.0 : accumulatedMiles;
    }

    public Double getElapsedEngineHours(Integer driverId) {
        double accumulatedTime = 0.0;
        // Same rules as getAccumulatedVehicleMiles, applied to engine hours: 3500.2 hours against
        // an event at 3498.0 gives about 2.2.
        if (driverEvent != null && driverId == driverEvent.getDriverServerId()) {
            accumulatedTime = engineHours - driverEvent.getTotalEngineHours();
        } else if (coDriverEvent != null && driverId == coDriverEvent.getDriverServerId()) {
            accumulatedTime = engineHours - coDriverEvent.getTotalEngineHours();
        }
        return (accumulatedTime < 0.0 || accumulatedTime == engineHours) ? 0.0 : accumulatedTime;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("EngineDataSnapshot(");
        // Miles and hours are read through getLatitude and getLongitude, which return the same
        // fields as the named getters.
        builder
                .append("timestamp=").append(getTimestamp())
                .append(", rpm=").append(getRpm())
                .append(", vehicleMiles=").append(getLatitude())
                .append(", engineHours=").append(getLongitude()
        );
        if (driverEvent != null) {
            builder
                    .append(", accumulatedMilesDriver=").append(getAccumulatedVehicleMiles(driverEvent.getDriverServerId()))
                    .append(", accumulatedHoursDriver=").append(getElapsedEngineHours(driverEvent.getDriverServerId()));
        }
        if (coDriverEvent != null) {
            builder
                    .append(", accumulatedMilesCoDriver=").append(getAccumulatedVehicleMiles(coDriverEvent.getDriverServerId()))
                    .append(", accumulatedHoursCoDriver=").append(getElapsedEngineHours(coDriverEvent.getDriverServerId()));
        }

        return builder
                .append(", speed=").append(getSpeed())
                .append(")").toString();
    }

}
