package com.valnovo.mobileclient.data;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

/**
 * Queries records of the given type by their driver_id column
 */
public class DriverRecords {
    /**
     * Returns all records of the type whose driver_id column equals the given id.
     */
    public static <T> List<T> findByDriverId(Class<T> type, Long driverId) {

        Select<T> queryBuilder = Select.from(type);
        Condition cond = Condition.prop("driver_id").eq(driverId);

        return queryBuilder.where(cond).list();
    }
}
