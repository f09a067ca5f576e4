/*
 * Persists trailers per driver through SugarRecord and looks them up by driver, by name or by
 * numeric trailer id. Trailers are built either from a server item list or from a text id and a
 * name. Only the second path can leave trailerId null, and getAllTrailersFromServerInDB uses that
 * null to tell the two kinds of row apart. Equality and hashing use trailerId, name and driverId,
 * so two records that differ only in dvirFiled or hitched compare equal.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(of = {"name"})
@EqualsAndHashCode(of = {"trailerId", "name", "driverId"})
public class Trailer extends SugarRecord implements Serializable {
    private static final String TAG = Trailer.class.getName();

    private static final long serialVersionUID = 2552114845802137458L;

    private Long trailerId;
    private String name;
    private long driverId;
    private boolean dvirFiled;
    // Marked @Ignore, so hitched is never stored, and every trailer read back from the database
    // starts with false.
    @Ignore
    private boolean hitched;


    public Trailer(long driverId, List<String> errItems) {
        this.driverId = driverId;

        // The three fields come from positions 0, 1 and 2 of the item list through ListValues.
        name = ListValues.getString(errItems, 0);
        trailerId = ListValues.getLong(errItems, 1);

        dvirFiled = ListValues.getBoolean(errItems, 2);

    }

    public Trailer(long driverId, String trailerId, String name) {
        this.name = name;
        // A blank trailerId leaves the field null, while a non-numeric one makes Long.parseLong
        // throw NumberFormatException.
        if (ClientUtils.isNotBlank(trailerId)) this.trailerId = Long.parseLong(trailerId);
        this.driverId = driverId;
    }

    public Trailer() {
    }

    public static List<Trailer> getAllTrailers(Long driverId) {
        // A null driver yields an empty list without running a query.
        if (driverId == null) return new ArrayList<>();
        try {
            List<Trailer> trailers = find(Trailer.class, "driver_id = ?", Long.toString(driverId));
            for (Trailer t : trailers) {
                // Null names become an empty string only in the returned objects; the rows
                // themselves are not saved again.
                if (t.getName() == null) {
                    t.setName("");
                }
            }
            return trailers;
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static List<Trailer> getAllTrailersFromServerInDB(long driverId) {
        try {
            // Rows whose trailer id is null, such as those built from a blank id, are excluded.
            List<Trailer> trailers = find(Trailer.class, "driver_id = ? AND TRAILER_ID IS NOT NULL", Long.toString(driverId));

            for (Trailer t : trailers) {
                if (t.getName() == null) {
                    t.setName("");
                }
            }
            return trailers;
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static Trailer getTrailer(Long driverId, String name) {
        if (driverId == null) return null;
        try {
            return Select.from(Trailer.class)
                    .where(Condition.prop("driver_id").eq(driverId)
                            , Condition.prop("name").eq((Object) name))
                    .first();
        } catch (
                SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Trailer getTrailerById(long driverId, String trailerId) {

        // Blank or non-digit ids return null before any query. For example, "12a" fails the
        // pattern and never reaches the database.
        if (ClientUtils.isBlank(trailerId)) return null;

        if (!trailerId.matches("\\d*")) return null;

        try {
            return Select.from(Trailer.class)
                    .where(Condition.prop("driver_id").eq(driverId)
                            , Condition.prop("trailer_id").eq((Object) trailerId))
                    .first();
        } catch (
                SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getIdsToShow() {
        return name;
    }
}
