/*
 * Holds one diagnostic or malfunction status change and renders it as a readable line, using
 * AbstractEventDM to turn the code into a symbol and to decide between Malfunction and Diagnostic.
 */
package com.valnovo.mobileclient.logs;

import com.brisazo.util.DateUtils;

public class DMEventStatus {
    private int dmCode;
    private int status;
    private long timestamp;

    public DMEventStatus(int dmCode, int status, long timestamp) {
        this.dmCode = dmCode;
        this.status = status;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return AbstractEventDM.getDMCodeSymbol(dmCode) + " : " +
                (AbstractEventDM.isDMCodeMalfunction(dmCode) ? "Malfunction " : "Diagnostic ") +
                (isLogged() ? "Logged " : "Cleared ") +
                DateUtils.formatTimestamp(timestamp);
    }

    /**
     * Status values 3 and 1 print as Logged; every other value prints as Cleared.
     */
    private boolean isLogged() {
        return status == 3 || status == 1;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
