/*
 * Legacy report record whose getRecentInstance turns its four fields into a GeneratedReport2.
 */
package com.valnovo.mobileclient.domain;

import com.brisazo.data.RecentInstanceSource;
import com.brisazo.data.entity.GeneratedReport2;
import com.orm.SugarRecord;

/**
 * @deprecated replaced by {@link GeneratedReport2}
 */
@Deprecated
public class GeneratedReport extends SugarRecord implements RecentInstanceSource {
    int reportType;
    long driverId;
    String comment;
    long timestamp;

    @Override
    public GeneratedReport2 getRecentInstance() {
        // The fifth argument has no matching field here and is passed as 0L.
        return new GeneratedReport2(reportType, driverId, comment, timestamp, 0L);
    }
}
