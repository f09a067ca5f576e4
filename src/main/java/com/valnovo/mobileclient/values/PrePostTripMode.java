/*
 * Each mode carries the code sent to the server and a title prefix. Availability is not stored but
 * asked of DvirReportTemplate on every call, so it reflects the templates stored at that moment.
 */
package com.valnovo.mobileclient.values;

import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;

/**
 * Whether a DVIR is a pre-trip or a post-trip inspection; ANY when it is not specified.
 */
public enum PrePostTripMode {
    PRE_TRIP("PRE", "Pre-Trip "),
    POST_TRIP("POST", "Post-Trip "),
    ANY("", "");

    private final String serverValue;
    private final String titlePrefix;

    PrePostTripMode(String serverValue, String titlePrefix) {
        this.serverValue = serverValue;
        this.titlePrefix = titlePrefix;
    }

    public String getServerValue() {
        return serverValue;
    }

    /**
     * Text put before the report title; it ends with a space, and is empty for ANY.
     */
    public String getTitlePrefix() {
        return titlePrefix;
    }

    /**
     * True when a stored DVIR template serves this mode for a vehicle (true) or a trailer (false).
     */
    public boolean isAvailable(boolean vehicle) {
        return !DvirReportTemplate.getDvirReportsByMode(this, vehicle).isEmpty();
    }

    /**
     * True when any stored DVIR template, for a vehicle or a trailer, serves this mode.
     */
    public boolean hasTemplates() {
        // Queries the vehicle templates first and skips the trailer query when those exist;
        // otherwise two lookups run.
        return isAvailable(true) || isAvailable(false);
    }
}
