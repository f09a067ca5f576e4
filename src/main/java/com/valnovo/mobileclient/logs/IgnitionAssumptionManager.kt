/*
 * Decides, on worker threads, whether to record assumed ignition events around duty changes and
 * raw RPM readings. Each duty call first stores its event in the shared dutyEvent field. The
 * private checks then read the driver, trailer and timestamp from that field instead of from
 * parameters, so they must run after the field is set, in the same thread. A driving event that
 * passes the checks gets a type-1 ignition record, and optionally a type-0 record against the
 * session log at its timestamp. A non-driving event gets a type-0 record only when the driver's
 * newest event-type-6 row is an ignition record carrying the assumption text. onRpmChanged works
 * apart from this and posts bus messages rather than creating records.
 */
package com.valnovo.mobileclient.logs

import android.database.SQLException
import com.brisazo.hosengine.DutyType
import com.brisazo.util.DateUtils
import com.brisazo.util.EventBus
import com.brisazo.config.CoreAccessor
import com.valnovo.mobileclient.debugtools.LogSupport
import com.valnovo.mobileclient.domain.Driver
import com.valnovo.mobileclient.domain.ELEventFinal
import com.valnovo.mobileclient.domain.Shipment
import com.valnovo.mobileclient.session.DriverSession2
import com.valnovo.mobileclient.singletons.EngineDataHolder
import com.orm.query.Condition
import com.orm.query.Select
import kotlin.concurrent.thread

class IgnitionAssumptionManager internal constructor() {
    private lateinit var dutyEvent: ELEventFinal
    /**
     * Passed as the annotation argument to every createIgnitionEventAndSend call here;
     * hasAssumptionAnnotation looks for this exact text, so changing it stops later duty events
     * from recognising earlier assumptions.
     */
    private val assumptionText = "Assumption for Diagnostic"

    /**
     * Handles the event without looking up a follow-up session log.
     */
    fun processDutyEvent(dutyEvent: ELEventFinal) {
        dispatchDutyEvent(dutyEvent, false)
    }

    /**
     * Like processDutyEvent, but after a driving assumption it also records type 0 against the
     * session engine log found at the same timestamp.
     */
    fun processDutyEventAndFindNext(dutyEvent: ELEventFinal) {
        dispatchDutyEvent(dutyEvent, true)
    }

    // Creates assumed ignition events on a background thread depending on the duty change
    private fun dispatchDutyEvent(elef: ELEventFinal, findNextLog: Boolean) {
        thread(start = true) {
            // Set before any check, because findSessionEvent, hasTrailer and the others read the
            // driver and trailer from this field.
            dutyEvent = elef
            val timestamp = elef.timestamp
            // A DRIVING event needs eventType 1, a diagnostic end since its timestamp, a trailer
            // or shipment, and no event-type-6 row that day; a DRIVING event whose eventType isn't
            // 1 matches neither branch and does nothing.
            if (elef.eventType == 1 && elef.dutyType == DutyType.DRIVING && checkSessionFlag(timestamp)) {
                if (hasTrailer() || isShipmentAt(timestamp)) {
                    if (hasNoEngineOffEvent(timestamp)) {
                        AbstractEventEngine.createIgnitionEventAndSend(
                            1, elef, assumptionText
                        )
                        if (findNextLog) {
                            val nextLog = findSessionEvent()
                            if (nextLog != null) {
                                AbstractEventEngine.createIgnitionEventAndSend(
                                    0, nextLog, assumptionText
                                )
                            }
                        }
                    }
                }
            } else if (elef.eventType == 1 && elef.dutyType != DutyType.DRIVING) {
                if (hasAssumptionAnnotation()) {
                    AbstractEventEngine.createIgnitionEventAndSend(
                        0, elef, assumptionText
                    )
                }
            }
        }
    }

    private fun findSessionEvent(): ELEventFinal? {
        // Null when the session has no engine events or findLogAt finds none; the caller then
        // skips the type-0 record.
        return DriverSession2.getEngineEvents(dutyEvent.driver)?.findLogAt(dutyEvent.timestamp)
    }

    /**
     * Counts the driver's event-type-6 rows strictly between the DateUtils start and end calendars
     * and gives true only for a count of zero; a query exception is printed and yields false,
     * which suppresses the assumption.
     */
    private fun hasNoEngineOffEvent(timestamp: Long): Boolean {
        val startCal = DateUtils.getStartCalendar(dutyEvent.driver, timestamp)
        val endCal = DateUtils.getEndCalendar(dutyEvent.driver, timestamp)
        try {
            val engineOffEvent = Select.from(ELEventFinal::class.java).where(
                Condition.prop("driver_server_id").eq(dutyEvent.driver?.serverSideId),
                Condition.prop("event_type").eq(6),
                Condition.prop("timestamp").gt(startCal),
                Condition.prop("timestamp").lt(endCal)
            ).count()
            return engineOffEvent == 0L
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Starts a new thread per reading. When calibrated, only zero RPM acts: it requests engine-off
     * if the start-terminal driver's newest event-type-6 row has ignitionType 1 or 2. When
     * uncalibrated, only positive RPM acts and requests engine-on for any present driver. Negative
     * or NaN readings match no branch.
     */
    fun onRpmChanged(rpm: Double) {
        thread(start = true) {
            val instance = EngineDataHolder.getInstance()
            if (instance.isCalibrated()) {
                if (rpm == 0.0) {
                    val driver: Driver? = CoreAccessor.getStartTerminal() as Driver?
                    if (driver != null) {
                        val existLog = findLatestEvent(driver)
                        if (existLog?.ignitionType == 1
                            || existLog?.ignitionType == 2
                        ) {
                            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ENGINE OFF assumed from RPM")
                            EventBus.post("CREATE_ENGINE_OFF_EVENT")
                        }
                    }
                } else if (rpm > 0) {
                    return@thread
                }
            } else if (rpm == 0.0){
                return@thread
            } else if (rpm > 0) {
                val driver: Driver? = CoreAccessor.getStartTerminal() as Driver?
                if (driver != null) {
                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ENGINE ON assumed from RPM")
                    EventBus.post("CREATE_ENGINE_ON_EVENT")
                }
            }
        }
    }

    /**
     * Newest event-type-6 row for the driver, with equal timestamps ordered by higher sequence_id;
     * null when the driver has none.
     */
    private fun findLatestEvent(driver: Driver): ELEventFinal? {
        return Select
            .from(ELEventFinal::class.java)
            .where(
                Condition.prop("driver_server_id").eq(driver.serverSideId),
                Condition.prop("event_type").eq(6)
            )
            .orderBy("timestamp DESC,sequence_id DESC")
            .first()
    }


    /**
     * False when the driver's session has no certification log; otherwise hasDiagnosticEndSince
     * with the given timestamp decides.
     */
    private fun checkSessionFlag(timestamp: Long): Boolean {
        val diagnosticEngine = DriverSession2.getCertificationLog(dutyEvent.driver) ?: return false
        return diagnosticEngine.hasDiagnosticEndSince(2, timestamp)
    }

    /**
     * A non-empty trailer name or a non-empty trailer number is enough.
     */
    private fun hasTrailer(): Boolean {
        return if (dutyEvent.trailerName.isNullOrEmpty()) {
            !dutyEvent.trailerNumber.isNullOrEmpty()
        } else {
            true
        }
    }

    private fun isShipmentAt(timestamp: Long): Boolean {
        return Shipment.isShipment(dutyEvent.driver?.id, timestamp)
    }

    /**
     * True only if the newest event-type-6 row is an ignition record whose annotation contains
     * assumptionText; no row, a null annotation, another ignition type or any query error gives
     * false.
     */
    private fun hasAssumptionAnnotation(): Boolean {
        try {
            val prevEvent = Select.from(ELEventFinal::class.java).where(
                Condition.prop("driver_server_id").eq(dutyEvent.driver?.serverSideId),
                Condition.prop("event_type").eq(6)
            ).orderBy("timestamp DESC,sequence_id DESC").first()
            if (prevEvent != null) {
                if (isIgnitionEvent(prevEvent)) {
                    return prevEvent.annotation?.contains(assumptionText) == true
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun isIgnitionEvent(elef: ELEventFinal): Boolean {
        return elef.ignitionType == 2 || elef.ignitionType == 1
    }
}
