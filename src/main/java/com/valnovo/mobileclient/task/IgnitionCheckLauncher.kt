/*
 * Copies the start terminal's latest engine-on event to the given driver, or sends a new ignition
 * event for that driver, on a new background thread. The check runs only when the driver has no
 * engine-on event of its own or theirs is older by more than 60 * 1000. It quietly does nothing if
 * engine data is not calibrated or any lookup of the start driver, its event, the driver's engine
 * or its last log returns null. A saved copy is uploaded right away through the request
 * dispatcher.
 */
package com.valnovo.mobileclient.task

import com.brisazo.config.CoreAccessor
import com.valnovo.mobileclient.data.RequestDispatcher
import com.valnovo.mobileclient.domain.Driver
import com.valnovo.mobileclient.logs.AbstractEventEngine
import com.valnovo.mobileclient.logs.EventLogUploader
import com.valnovo.mobileclient.session.DriverSession2
import com.valnovo.mobileclient.session.DriverSessionHolder
import com.valnovo.mobileclient.singletons.EngineDataHolder

class IgnitionCheckLauncher {

    companion object {

        class IgnitionCheckRunnable(private val driver: Driver): Runnable {

            override fun run() {
                val engineData = EngineDataHolder.getInstance()
                if (!engineData.isCalibrated()) return

                val lastDriverEngineOnEvent = AbstractEventEngine.getLastEngineOnEvent(driver)

                val startDriver = CoreAccessor.getStartTerminal() as Driver?
                if (startDriver == null) return
                val lastEngineOnEvent = AbstractEventEngine.getLastEngineOnEvent(startDriver)
                if (lastEngineOnEvent == null) return

                val engine = DriverSessionHolder.INSTANCE.getELEngine(driver.id)
                if (engine == null) return

                val last = engine.getLastLog()
                if (last == null) return

                // Example: with the driver's event at 0, a start event at 60001 passes the gap
                // test, but one at 60000 does not, since the gap must be larger than 60 * 1000.
                if (lastDriverEngineOnEvent == null || (lastDriverEngineOnEvent.timestamp < lastEngineOnEvent.timestamp
                            && lastEngineOnEvent.timestamp - lastDriverEngineOnEvent.timestamp > 60 * 1000)) {
                    val lastLogTimestamp = last.timestamp
                    // A last log at or before the start event means the copied event can be filed
                    // in its place; a later last log leads to a new event built with code 1
                    // instead.
                    if (lastLogTimestamp <= lastEngineOnEvent.timestamp) {
                        val copy = AbstractEventEngine.createIgnitionEventCopy(driver, lastEngineOnEvent)
                        copy.save()

                        val request = EventLogUploader.createRequest(
                            DriverSession2.getSessionIdByDriver(driver),
                            copy
                        )
                        RequestDispatcher.forNoDriver(request).dispatch()
                    } else {
                        AbstractEventEngine.createIgnitionEventAndSend(1, driver, null)
                    }
                }
            }
        }

        /**
         * Each call starts its own plain thread, so two calls for the same driver can run the
         * check at the same time.
         */
        fun launch(driver: Driver) {
            val checker = IgnitionCheckRunnable(driver)
            val thread = Thread(checker)
            thread.start()
        }
    }
}
