// Stand-in for TrueTime (com.instacart.library.truetime), which no registry serves: the true time of
// day from a time server (NTP), whatever the device clock is set to. The stand-in asks no time
// server; it keeps the device clock as the true time.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();

    private static volatile boolean initialized;

    private TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    /** Milliseconds the time server may take to answer. */
    public TrueTime withConnectionTimeout(int timeoutMillis) {
        return this;
    }

    /** Largest round-trip delay to the server's reference clock accepted in an answer. */
    public TrueTime withRootDelayMax(float rootDelayMax) {
        return this;
    }

    /** Takes the true time; from then on now() gives it. */
    public void initialize() throws IOException {
        // Asks no server, so it never throws IOException, which the library's initialize() throws
        // when the server gives no answer.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("TrueTime is not initialized");
        }
        return new Date();
    }
}
