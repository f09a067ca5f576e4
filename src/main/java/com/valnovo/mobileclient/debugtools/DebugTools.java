/*
 * Turns off both debug flags of DriverTimerService at once, so a call to reset puts the service
 * back on its normal, non-debug timing.
 */
package com.valnovo.mobileclient.debugtools;

import com.valnovo.mobileclient.service.DriverTimerService;

/**
 * Switches for debugging the service.
 */
public class DebugTools {

    /**
     * Turns the debug switches back off: debug mode and the one-second refresh of the service
     * timers.
     */
    public static void reset() {
        DriverTimerService.debugMode = false;
        DriverTimerService.fastRefresh = false;
    }
}
