/*
 * Runs once as its own thread and uses DateUtils for the threshold. A null driver skips the
 * deletion, but the WIPE_OBSOLETE_LOGS stage is still marked complete.
 */
package com.valnovo.mobileclient.task

import android.content.Context
import com.brisazo.util.DateUtils
import com.valnovo.mobileclient.controllers.LoginController
import com.valnovo.mobileclient.domain.Driver
import com.valnovo.mobileclient.logs.AbstractEventDuty
import com.valnovo.mobileclient.logs.EventLogQuery

/**
 * Deletes the driver's logs that ended before the wipe threshold,
 * then moves the login to the next stage.
 */
class ObsoleteLogWiper(
    private val context: Context,
    private val driver: Driver?,
    private val loginController: LoginController
): Thread() {
    override fun run() {
        if (driver != null) {
            val threshold = DateUtils.getObsoleteLogThreshold()
            val logs = EventLogQuery.findByDriverAndEventType(driver, 1)
            // The reverse sort must come before end timestamps are assigned, and endTimestamp is
            // read only after that assignment.
            AbstractEventDuty.sortReversed(logs)
            AbstractEventDuty.assignEndTimestamp(logs)
            logs.forEach {
                // Example: with threshold T, a log ending at T is kept and one ending at T - 1 is
                // deleted.
                if (it.endTimestamp < threshold) {
                    it.delete()
                }
            }
        }
        loginController.markStageCompletedInContext(context, LoginController.Stage.WIPE_OBSOLETE_LOGS)
    }
}
