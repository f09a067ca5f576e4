/*
 * Stores vehicle miles and engine hours received from the server as a Sugar ORM row, keyed by a
 * missing event id. getForMissingEventId returns the first row with that id, or null when the
 * query throws SQLException.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;

public class EngineDataFromServer extends SugarRecord implements Serializable {

    /**
     * Id of the missing event these values belong to; lookups match it through the missing_id
     * column.
     */
    private long missingId;
    private double vehicleMiles;
    private double engineHours;


    public EngineDataFromServer(long missingId, double vehicleMiles, double engineHours) {
        this.missingId = missingId;
        this.vehicleMiles = vehicleMiles;
        this.engineHours = engineHours;
    }

    public EngineDataFromServer() {
    }

    public static EngineDataFromServer getForMissingEventId(long missingId) {
        try {
            return Select.from(EngineDataFromServer.class).where(
                    Condition.prop("missing_id").eq(missingId)).first();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

    public double getVehicleMiles() {
        return vehicleMiles;
    }

    public double getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(double engineHours) {
        this.engineHours = engineHours;
    }
}
