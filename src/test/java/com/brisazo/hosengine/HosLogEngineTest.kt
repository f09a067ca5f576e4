/*
 * Drives a real HosLogEngine through test stubs. engine() turns (duty, hours) pairs into a chain
 * of logs and passes them to calculateLogs, and each test then reads the remaining times or looks
 * up logs. Two tests instead call DutyTypeUtils.calendarAtDayShift with driver contexts that
 * differ only in terminal zone or midnight offset. The stubs supply no stored logs, events or fix,
 * so only the fed logs and the fixed US rule set shape the results.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LocationFix
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.api.RuleSet2
import com.brisazo.hosengine.api.VehicleStatus
import com.brisazo.hosengine.util.DutyTypeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/**
 * Remaining times as the app reads them from the driver's engine (DriverLimitsWatcher): daily
 * driving = cycleWindowRemaining, 14-hour window = onDutyLimitRemaining, time until the 30-minute
 * break = drivingLimitRemaining; US federal 70h/8d rules.
 */
class HosLogEngineTest {
    /**
     * Milliseconds in one hour; every expected time is written as a multiple of it.
     */
    private val h = 3_600_000L
    private val start = 1_709_532_000_000L // 2024-03-04 06:00 UTC

    /** Feeds duty changes given as (status, hours it lasts); the last one stays open. */
    private fun engine(vararg changes: Pair<DutyType, Double>): TestEngine {
        var t = start
        // Each log starts where the previous one ended, and t moves on by that pair's hours. So
        // (ON_DUTY 1.0, DRIVING 5.0, ON_DUTY 0.0) start at start, start+1h and start+6h, and the
        // last pair's hours never show.
        val logs = changes.mapIndexed { i, (type, hours) ->
            TestLog(t, type, i).also { t += (hours * h).toLong() }
        }
        return TestEngine().apply { calculateLogs(logs, null) }
    }

    @Test
    fun dayOfDutyChangesLeavesRemainingDrivingAndWindowTime() {
        val e = engine(DutyType.ON_DUTY to 1.0, DutyType.DRIVING to 5.0, DutyType.ON_DUTY to 0.0)
        assertEquals(6 * h, e.cycleWindowRemaining)   // 11h driving - 5h
        assertEquals(8 * h, e.onDutyLimitRemaining)   // 14h window - 6h since shift start
        assertEquals(3 * h, e.drivingLimitRemaining)  // 8h driving without a break - 5h
    }

    @Test
    fun tenHoursOffDutyStartsAFreshShift() {
        // The off-duty stretch runs from start+6h to start+16h, exactly ten hours, so all three
        // clocks read as for a new shift.
        val e = engine(DutyType.ON_DUTY to 1.0, DutyType.DRIVING to 5.0, DutyType.OFF_DUTY to 10.0, DutyType.ON_DUTY to 0.0)
        assertEquals(11 * h, e.cycleWindowRemaining)
        assertEquals(14 * h, e.onDutyLimitRemaining)
        assertEquals(8 * h, e.drivingLimitRemaining)
    }

    @Test
    fun onlyAThirtyMinuteBreakRestartsTheEightHourDrivingClock() {
        // Fifteen minutes off leaves the five driving hours counted, 8h - 5h = 3h, while thirty
        // minutes resets the clock to the full 8h.
        val short = engine(DutyType.DRIVING to 5.0, DutyType.OFF_DUTY to 0.25, DutyType.DRIVING to 0.0)
        val full = engine(DutyType.DRIVING to 5.0, DutyType.OFF_DUTY to 0.5, DutyType.DRIVING to 0.0)
        assertEquals(3 * h, short.drivingLimitRemaining)
        assertEquals(8 * h, full.drivingLimitRemaining)
    }

    @Test
    fun todayStartsOnTheTerminalsDateWhateverTheDevicesZone() {
        val device = TimeZone.getDefault()
        // UTC+14 on the device and UTC-11 at the terminal: their dates always differ
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        try {
            // The device runs 25 hours ahead of the terminal zone, so a day start on the device's
            // date would not land within the day checked below.
            val today = DutyTypeUtils.calendarAtDayShift(0, SamoaDriver).timeInMillis
            // Now minus the day start must fall in [0, 24h): the day start is at most a day back
            // and never in the future.
            assertTrue(System.currentTimeMillis() - today in 0 until 24 * h)
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assert fails, which
            // keeps later tests on the device zone.
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun theLogFoundAtATimeIsTheOneThatFollowsIt() {
        val e = engine(DutyType.ON_DUTY to 1.0, DutyType.DRIVING to 5.0, DutyType.OFF_DUTY to 0.0)
        // start + 30 min lies inside the first, on-duty log, yet the log returned is the driving
        // one that begins after it. start + 2h likewise returns off duty.
        assertEquals(DutyType.DRIVING, e.findLogAt(start + h / 2)?.dutyType)
        assertEquals(DutyType.OFF_DUTY, e.findLogAt(start + 2 * h)?.dutyType)
        // start + 7h is past the last log at start + 6h, so no log follows and the result is null.
        assertNull(e.findLogAt(start + 7 * h))
    }

    @Test
    fun aNegativeMidnightOffsetStartsTheDayTheEveningBefore() {
        // Delegates everything to TestDriver except the midnight offset, so the offset is the only
        // difference between the two calendars.
        val dayStart = DutyTypeUtils.calendarAtDayShift(0, object : DriverTimeContext by TestDriver {
            override fun getMidnightOffset() = -30
        })
        val midnight = DutyTypeUtils.calendarAtDayShift(0, TestDriver)
        // An offset of -30 minutes puts the day start 30 * 60,000 = 1,800,000 ms before midnight.
        assertEquals(30 * 60_000L, midnight.timeInMillis - dayStart.timeInMillis)
    }

    private object SamoaDriver : DriverTimeContext {
        override fun getMidnightOffset() = 0
        override fun getTerminalTimeZone(): TimeZone = TimeZone.getTimeZone("Pacific/Pago_Pago")
        override fun getCurrentRuleSetId() = 0
        override fun getDutyTypeFromServer(): DutyType? = null
    }

    private class TestEngine : HosLogEngine<TestLog, TestDriver>(TestDriver) {
        override fun getLogs(): List<TestLog> = emptyList()
        override fun getMileageAt(time: Long?): Double? = null
        override fun getSettings(): LocationFix = NoFix
        override fun getRawEvents(): List<VehicleStatus> = emptyList()
        override fun isRecalcEnabled() = true
        override val isRecalcCheckEnabled = false
        /**
         * Ignores the id and always supplies the US federal 70-hour/8-day rules, which matches
         * rule set id 0 used by every log and driver.
         */
        override fun getRuleSetById(id: Int): RuleSet2 = UsFederal70Hour8DayRuleset()
        override fun isAsync() = false
        override fun log(message: String) {}
        override fun onEventRecorded(log: TestLog) {}
    }

    private object TestDriver : DriverTimeContext {
        override fun getMidnightOffset() = 0
        override fun getTerminalTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
        override fun getCurrentRuleSetId() = 0
        override fun getDutyTypeFromServer(): DutyType? = null
    }

    private object NoFix : LocationFix {
        override val timestamp: Long? = null
        override val latitude: Double? = null
        override val longitude: Double? = null
    }

    private class TestLog(override val timestamp: Long, override val dutyType: DutyType, override val sequenceId: Int) : LogEntry {
        /**
         * Only timestamp, duty type and sequence id differ between logs; every other field is a
         * fixed default.
         */
        override var endTimestamp = 0L
        override val isDutyEvent = true
        override val vin: String? = null
        override val vehicleName: String? = null
        override val vehicleServerId: Long? = null
        override val totalVehicleMiles = 0.0
        override val totalEngineHours = 0.0
        override val lat = 0.0
        override val ruleSetId: Int? = 0
        override val isSeatPassenger = false
        override val isCMVPersonalUse = false
        override val isAdverseConditions = false
        override fun haveCodriver() = false
        override val isOutsideVehicleMode = false
        override val isExceed16hrUsed = false
        override val isPlanningSplitSleeper = false
        override val isDeferringOffduty = false
        override val isOilfieldException = false
    }
}
