/*
 * Turns a driver's log entries into per-day odometer and engine-hour totals for each vehicle, and
 * formats them as text. The constructor runs computeLogs, on a new thread when async is set, so
 * the results can still be filling in while the object is already returned. computeLogs sorts the
 * events, then buildTripLogs pairs consecutive events of the same vehicle into TripLog segments,
 * which are split at company midnights and filtered through flagBonus. Each calendar day is then
 * scanned, and every segment that overlaps it is folded into a DaySummary keyed by day start and
 * vehicle name. The format methods read those summaries back by the same day-start key.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.LocationFix
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.api.VehicleStatus
import com.brisazo.hosengine.util.DutyTypeUtils
import com.brisazo.hosengine.util.TimeFormat2
import java.text.DecimalFormat
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

class HosLogCalculator(
    list: List<LogEntry>?,
    async: Boolean,
    midnights: List<VehicleStatus>?,
    private val eventsProvider: (() -> List<LogEntry>?)?,
    private val midnightsProvider: (() -> List<VehicleStatus>?)?,
    private val getStartOfDayForTimestamp: (Long) -> Calendar,
    private val odometerAt: ((Long) -> Double?)?,
    lastEngineSnapshot: LocationFix?,
    now: Long
) {

    /**
     * Last known driving state. It is set from each segment's drivingState in list order, and a
     * null drivingState leaves the previous value in place.
     */
    private var driving = false

    /**
     * Records segments that were rejected for running backwards in time, odometer or engine hours.
     * It is a copy-on-write list so another thread can read it while an async computation adds to
     * it.
     */
    val flags: MutableList<HosFlag> = CopyOnWriteArrayList()
    /**
     * Accepted segments in insertion order. Only buildTripLogs and the helpers it calls fill this
     * list.
     */
    private val tripLogs = LinkedList<TripLog>()
    /**
     * Prints at most two decimals and drops trailing zeros, so 1350.5 prints as "1350.5" and 7.0
     * as "7".
     */
    private val formatter = DecimalFormat("0.##")
    /**
     * Maps a day-start timestamp in ms to a map from vehicle name to that day's summary.
     */
    private val vehicleDayTotals = ConcurrentHashMap<Long, MutableMap<String, DaySummary>>()

    init {
        // With async set, the getters may see no data or partial data until the background thread
        // finishes.
        if (async) {
            thread(start = true) {
                computeLogs(list, midnights, lastEngineSnapshot, now)
            }
        } else {
            computeLogs(list, midnights, lastEngineSnapshot, now)
        }
    }

    private fun computeLogs(logs: List<LogEntry>?, midnights: List<VehicleStatus>?, lastFix: LocationFix?, now: Long) {

        // Events with equal timestamps are ordered by sequenceId, so the pairing in buildTripLogs
        // is deterministic.
        val sortedbyTimestdamp = (logs ?: eventsProvider?.invoke())
            ?.sortedWith(SequenceTiebreakComparator(TimestampComparator()))
        // When there are no events, nothing is computed, and every day lookup falls back to
        // odometerAt, "N/A" or null.
        if (sortedbyTimestdamp.isNullOrEmpty()) return

        val sortedMidnights = midnights ?: midnightsProvider?.invoke() ?: emptyList()

        // For the list passed in, either argument takes precedence over its provider.
        val start = getStartOfDayForTimestamp(sortedbyTimestdamp[0].timestamp)
        // endDate is the start of the day after now, so the loop also covers today. Example: first
        // event on day 1 at 15:00 and now on day 3 gives three passes, for days 1, 2 and 3.
        val endDate = getStartOfDayForTimestamp(now).also {
            it.add(Calendar.DAY_OF_YEAR, 1)
        }

        val filteredLogs = buildTripLogs(sortedbyTimestdamp, sortedMidnights, lastFix)

        while (start.before(endDate)) {
            val startTimeMs = start.timeInMillis
            // The Calendar is advanced in place, so the same object supplies this day's end and
            // the next day's start.
            start.add(Calendar.DAY_OF_YEAR, 1)
            val endTimeMs = start.getTimeInMillis()

            // Every segment is visited on every day, so driving tracks the state of the segment
            // just before each overlapping one in list order.
            for (log in filteredLogs) {
                if (log.drivingState == true) {
                    driving = true
                } else if (log.drivingState == false) {
                    driving = false
                }
                if (DutyTypeUtils.overlaps(log.startTime, log.endTime, startTimeMs, endTimeMs)) {
                    accumulate(log, startTimeMs)
                }
            }
        }
    }

    private fun buildTripLogs(
        logs: List<LogEntry>,
        midnights: List<VehicleStatus>,
        lastFix: LocationFix?,
    ): LinkedList<TripLog> {
        // Keyed by vehicle name, so events of different vehicles are never paired with each other.
        val lastEventsByVehicle = HashMap<String, LogEntry>()
        for (event in logs) {
            // Events with neither engine hours nor miles are skipped and do not break the chain of
            // the vehicle's events.
            if (!isActiveEvent(event)) continue
            val vehicleName = event.vehicleName
            if (vehicleName.isNullOrEmpty()) continue
            val previousEvent = lastEventsByVehicle[vehicleName]
            // only pair events of the same vehicle that are less than a day apart
            if (previousEvent != null && event.timestamp - previousEvent.timestamp < 86400000L) {
                splitAtMidnights(TripLog(previousEvent, event), midnights)
            }
            lastEventsByVehicle[vehicleName] = event
        }

        // The TripLog constructor reads the fix's latitude as the end odometer, so a segment to
        // the fix is added only when that value is positive.
        val latitude = lastFix?.latitude ?: 0.0
        if (latitude > 0) {
            // It pairs the last sorted event, whatever its vehicle and activity, with the fix.
            splitAtMidnights(TripLog(logs.last(), lastFix!!), midnights)
        }
        return tripLogs
    }

    private fun isActiveEvent(entry: LogEntry): Boolean {
        return entry.totalEngineHours > 0 || entry.totalVehicleMiles > 0
    }

    private fun splitAtMidnights(log: TripLog, midnights: List<VehicleStatus>) {
        // This depends on midnights being ascending. Once start has moved to a later midnight, an
        // earlier one fails startTime < ms and is not split. Example: a trip from 22:00 on day 1
        // to 02:00 on day 3 with both midnights in order yields three segments.
        for (midnight in midnights) {
            val ms = midnight.companyMidnightTimestamp
            if (midnight.vehicleServerId == log.vehicleServerId && log.startTime < ms && log.endTime > ms) {
                // The emitted part ends at the midnight. The remaining log is then trimmed so that
                // it starts there.
                addTripLog(TripLog(log, midnight))
                log.startTime = ms
                log.startOdometer = midnight.odometer
                log.startEngineHours = midnight.engineHours
            }
        }
        // What is left after the last split is added, or the whole log when no midnight falls
        // strictly inside it.
        addTripLog(log)
    }

    private fun addTripLog(tripLog: TripLog) {
        // Flagged segments and segments whose VINs differ are both dropped, but only flagged ones
        // leave a HosFlag.
        if (!flagBonus(tripLog) && tripLog.isVinMatch) {
            tripLogs.add(tripLog)
        }
    }

    /**
     * Returns true on the first failing check, so at most one flag is added per segment. For a VIN
     * mismatch, only the time check can fire.
     */
    private fun flagBonus(tripLog: TripLog): Boolean {
        if (tripLog.endTime < tripLog.startTime) {
            flags.add(HosFlag(HosFlag.Type.BONUS, "SORT", tripLog.endTime))
            return true
        }
        if (tripLog.endOdometer < tripLog.startOdometer && tripLog.isVinMatch) {
            flags.add(HosFlag(HosFlag.Type.BONUS, "ODO", tripLog.endTime))
            return true
        }
        if (tripLog.endEngineHours < tripLog.startEngineHours && tripLog.isVinMatch) {
            flags.add(HosFlag(HosFlag.Type.BONUS, "HRS", tripLog.endTime))
            return true
        }
        return false
    }

    private fun accumulate(log: TripLog, key: Long) {
        // The first segment for a day and vehicle creates the summary, and later ones widen the
        // min/max and add to the sums.
        val summaries = vehicleDayTotals.getOrPut(key) { ConcurrentHashMap() }

        val existing = summaries[log.vehicleName]
        if (existing == null) {
            val sum = DaySummary(
                log.startOdometer,
                log.endOdometer,
                log.endOdometer - log.startOdometer,
                log.startEngineHours,
                log.endEngineHours,
                log.vehicleName
            )
            // Distance is counted as driving only when the driving field is set at the moment this
            // segment is accumulated.
            if (driving) sum.drivingOdometer = log.endOdometer - log.startOdometer
            summaries[sum.vehicleName] = sum
        } else {
            existing.odometerMin = min(
                log.startOdometer,
                existing.odometerMin
            )
            existing.odometerMax = max(
                log.endOdometer,
                existing.odometerMax
            )
            if (driving) existing.drivingOdometer += log.endOdometer - log.startOdometer
            existing.odometerSum += log.endOdometer - log.startOdometer

            existing.hoursMin = min(
                log.startEngineHours,
                existing.hoursMin
            )
            existing.hoursMax = max(
                log.endEngineHours,
                existing.hoursMax
            )
        }
    }

    /**
     * Returns null when the day has no summaries or the vehicle has none that day.
     */
    @JvmName("getMileageAt")
    fun getMinOdometer(key: Long, vehicleName: String): Double? {
        val summary = vehicleDayTotals[key]
        return summary?.get(vehicleName)?.odometerMin
    }

    fun formatOdometerSummary(key: Long, isKilometers: Boolean): String {
        val summary = vehicleDayTotals[key]

        // When several vehicles have data for the day, there is one line per vehicle with its name
        // in parentheses, for example "12.5mi (Truck 1)". A single vehicle gives the bare value.
        if (TimeFormat2.isNotEmpty(summary)) {
            summary!!
            if (summary.keys.size > 1) {
                var text = ""
                for (vehicle in summary.keys) {
                    val daySummary = summary[vehicle]
                    text = withNewline(text) + formatValueRange(daySummary!!.odometerSum, null, isKilometers, vehicle)
                }
                return text
            }

            return formatValueRange(summary.values.first().odometerSum, null, isKilometers, null)
        }
        // This fallback is used only when the day has no summaries, and it is formatted without a
        // vehicle name.
        val odometer = odometerAt?.invoke(key)
        if (odometer !== null) {
            return formatValueRange(odometer, null, isKilometers, null)
        }

        return "0.0"
    }

    fun formatDayMileage(key: Long, isKilometers: Boolean): String = formatOdometerSummary(key, isKilometers)

    fun formatOdometerRange(key: Long): String {
        val summary = vehicleDayTotals[key]

        // Prints "min - max" with the mi unit and no conversion, since isKilometers is false.
        // Example: "1200mi - 1350.5mi".
        if (TimeFormat2.isNotEmpty(summary)) {
            summary!!
            if (summary.keys.size > 1) {
                var text = ""
                for (vehicle in summary.keys) {
                    val daySummary = summary[vehicle]
                    text = withNewline(text) + formatValueRange(daySummary!!.odometerMin, daySummary.odometerMax, false, vehicle)
                }
                return text
            }

            val daySummary: DaySummary = summary.values.first()
            return formatValueRange(daySummary.odometerMin, daySummary.odometerMax, false, null)
        }

        return "N/A"
    }

    fun formatEngineHours(key: Long): String {
        val summary = vehicleDayTotals[key]
        // Passing null for isKilometers gives neither a unit label nor a conversion, so hours
        // print as bare numbers.
        if (TimeFormat2.isNotEmpty(summary)) {
            summary!!
            if (summary.keys.size > 1) {
                var text = ""
                for (vehicle in summary.keys) {
                    val daySummary = summary[vehicle]
                    text = withNewline(text) + formatValueRange(daySummary!!.hoursMin, daySummary.hoursMax, null, vehicle)
                }
                return text
            }

            val daySummary = summary.values.first()
            return formatValueRange(daySummary.hoursMin, daySummary.hoursMax, null, null)
        }

        return "N/A"
    }

    private fun withNewline(s: String?): String {
        // An empty accumulator gets no newline, so the text never starts with a blank line.
        return if (s.isNullOrEmpty()) "" else s + "\n"
    }

    private fun unitLabel(isKilometers: Boolean?): String {
        return if (isKilometers == null) "" else if (isKilometers) "km" else "mi"
    }

    private fun formatDistance(value: Double, isKilometers: Boolean?): String {
        // Values are stored in miles and converted only when kilometers are asked for. With
        // isKilometers false or null, the value is used as is.
        val converted = if (isKilometers == true) TimeFormat2.milesToKilometers(value) else value
        // The comma replace makes output use a dot in locales whose decimal separator is a comma.
        // The pattern has no grouping, so no other commas appear.
        return formatter.format(converted).replace(",", ".")
    }

    private fun formatValueRange(start: Double, end: Double?, isKilometers: Boolean?, vehicle: String?): String {
        var result = formatDistance(start, isKilometers) + unitLabel(isKilometers)

        if (end != null) {
            result += " - " + formatDistance(end, isKilometers) + unitLabel(isKilometers)
        }

        return if (vehicle.isNullOrEmpty()) result else "$result ($vehicle)"
    }

    class DaySummary(
        odometerMin: Double,
        odometerMax: Double,
        odometerSum: Double,
        hoursMin: Double,
        hoursMax: Double,
        name: String
    ) {
        var odometerMin: Double
        var odometerMax: Double
        var odometerSum: Double
        var hoursMin: Double
        var hoursMax: Double
        var drivingOdometer: Double
        val vehicleName: String

        init {
            // Starts at zero and only grows through accumulate when driving is set.
            drivingOdometer = 0.0
            this.odometerMin = odometerMin
            this.odometerMax = odometerMax
            this.odometerSum = odometerSum
            this.hoursMin = hoursMin
            this.hoursMax = hoursMax
            this.vehicleName = name
        }
    }

    /**
     * One stretch of a vehicle's movement between two readings. Start fields stay publicly
     * settable because splitAtMidnights moves the start forward, while end fields are fixed after
     * construction.
     */
    class TripLog {
        var startOdometer: Double = 0.0
        var endOdometer: Double = 0.0
            private set
        var startEngineHours: Double = 0.0
        var endEngineHours: Double = 0.0
            private set
        var startTime: Long = 0
        var endTime: Long = 0
            private set
        var isVinMatch: Boolean = false
            private set
        var vehicleName: String = ""
            private set
        var vehicleServerId: Long = 0
            private set
        var drivingState: Boolean? = null
            private set

        constructor(previous: LogEntry, edh: LocationFix) {
            startEngineHours = previous.totalEngineHours
            // Longitude and latitude of the fix are used as end engine hours and end odometer,
            // with 0.0 when missing.
            endEngineHours = edh.longitude ?: 0.0
            startOdometer = previous.totalVehicleMiles
            endOdometer = edh.latitude ?: 0.0
            startTime = previous.timestamp
            // A fix without a timestamp ends the segment at the current wall-clock time. VIN match
            // is assumed true.
            endTime = edh.timestamp ?: System.currentTimeMillis()
            isVinMatch = true
            vehicleName = previous.vehicleName ?: ""
            vehicleServerId = previous.vehicleServerId ?: 0
            // Only duty events set drivingState. For other events it stays null, and the
            // calculator keeps its previous driving value.
            if (previous.isDutyEvent) drivingState = previous.dutyType == DutyType.DRIVING
        }

        constructor(previous: LogEntry, current: LogEntry) {
            startEngineHours = previous.totalEngineHours
            endEngineHours = current.totalEngineHours
            startOdometer = previous.totalVehicleMiles
            endOdometer = current.totalVehicleMiles
            startTime = previous.timestamp
            endTime = current.timestamp
            // A VIN change between the two events makes addTripLog drop the segment without a
            // flag.
            isVinMatch = previous.vin == current.vin
            vehicleName = previous.vehicleName ?: ""
            vehicleServerId = previous.vehicleServerId ?: 0
            if (previous.isDutyEvent) drivingState = previous.dutyType == DutyType.DRIVING
        }

        /**
         * The part of a journey up to midnight.
         *
         * @param fullLog journey that crosses midnight
         * @param midnight the midnight status
         */
        constructor(fullLog: TripLog, midnight: VehicleStatus) {
            startOdometer = fullLog.startOdometer
            endOdometer = fullLog.endOdometer
            startEngineHours = fullLog.startEngineHours
            endEngineHours = fullLog.endEngineHours
            startTime = fullLog.startTime
            endTime = fullLog.endTime
            isVinMatch = fullLog.isVinMatch
            vehicleName = fullLog.vehicleName
            vehicleServerId = fullLog.vehicleServerId
            drivingState = fullLog.drivingState

            // All fields are copied first, then the end is replaced with the midnight reading, so
            // the start of fullLog is kept.
            endTime = midnight.companyMidnightTimestamp
            endOdometer = midnight.odometer
            endEngineHours = midnight.engineHours
        }

        override fun toString(): String {
            return vehicleName +
                    (if (isVinMatch) "" else " (not match)") +
                    " o:" + startOdometer + "-" + endOdometer +
                    " h:" + startEngineHours + "-" + endEngineHours +
                    " t:" + TimeFormat2.formatDuration(endTime - startTime)
        }
    }

    internal class TimestampComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // Both arguments are cast to LogEntry, so any other element type throws
            // ClassCastException.
            return compareValues((a as LogEntry).timestamp, (b as LogEntry).timestamp)
        }
    }

    class SequenceTiebreakComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val c: Int = comparator.compare(a, b)
            // The wrapped comparator decides first, and sequenceId breaks ties only when it
            // reports equality.
            return if (c == 0) compareValues(
                (a as LogEntry).sequenceId,
                (b as LogEntry).sequenceId
            ) else c
        }
    }
}
