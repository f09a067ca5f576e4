/*
 * Stores one latitude/longitude point as a Sugar ORM row keyed by a stop event's id, so several
 * points for the same stop share a stopId.
 */
package com.valnovo.mobileclient.domain;

import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.orm.SugarRecord;

import java.io.Serializable;

public class StopEventPathCoordinate extends SugarRecord implements Serializable
{
    private long stopId;
    private double lat;
    private double lon;


    public StopEventPathCoordinate(StopEvent stopEvent, double lat, double lon)
    {
        this.stopId = stopEvent.getStopId();
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Sugar ORM needs a no-argument constructor to rebuild rows when loading them.
     */
    public StopEventPathCoordinate ()
    {
    }


    public long getStopId()
    {
        return stopId;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLon()
    {
        return lon;
    }

}
