/*
 * Tracks workshifts in insertion order, with the last one treated as current. It also tracks
 * short-haul start times and uses both to decide whether a new shift may begin. Duty-status
 * entries and the window cutoff are passed on to the HosCalculator built from the engine and
 * timeline.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry

class WorkshiftTracker<T : LogEntry, D : DriverTimeContext>
    (engine: HosLogEngine<T, D>, timeline: HosCalculator2<T, D>) {


    val scheduler = HosCalculator(engine, timeline)
    var windowStart: Long = 0
    var windowEnd: Long = 0
    var maxTime: Long = 0
    val workshifts = mutableListOf<Workshift<T, D>>()
    var cutoff: Long = 0
    val shortHaulStarts = HashSet<Long>()

    /**
     * Strips null entries while holding the list's lock, then returns the live list itself, so
     * later reads see later additions.
     */
    val workshifts_: List<Workshift<T, D>>
        get() {
            return synchronized(workshifts) {
                try {
                    (workshifts as MutableCollection<Workshift<T, D>?>).removeAll(setOf(null))
                } catch (ex: IndexOutOfBoundsException) {
                    // Not something we should worry about
                }
                workshifts
            }
        }

    fun canStartShift(time: Long): Boolean {

        if (workshifts_.isEmpty()) {
            return true
        }

        // With no recorded short-haul starts, nothing limits a new shift.
        if (shortHaulStarts.isEmpty()) {
            return true
        }
        var lastStart = 0L

        for (shortHaulStart in shortHaulStarts) {
            // The 604,800,000 ms constant is seven days, so only starts from the past week, or
            // later ones, are counted.
            if (shortHaulStart + 60 * 60 * 24 * 7 * 1000 >= time) {
                // A second start inside that week refuses the shift, whatever order the hash set
                // yields them in.
                if (lastStart != 0L) {
                    return false
                }
                lastStart = shortHaulStart

                // The shift is also refused when one existing workshift spans from that start up
                // to the requested time.
                if (coversRange(shortHaulStart, time)) {
                    return false
                }
            }
        }

        return true
    }

    private fun coversRange(start: Long, end: Long): Boolean {
        // Iterates a copy taken under the lock, so adding workshifts concurrently does not disturb
        // the loop.
        for (workshift in synchronized(workshifts) { workshifts_.toList() }) {
            if (workshift.shiftStart <= start &&
                workshift.shiftStart <= end &&
                workshift.shiftEnd >= start &&
                workshift.shiftEnd >= end
            ) {
                return true
            }

        }
        return false
    }

    fun addEvent(el: T) {
        scheduler.recordDutyStatus(el)
    }

    fun closeWindow() {
        scheduler.setFlagCutoff(windowEnd)
    }

    fun addWorkshift(lastWorkshift: Workshift<T, D>) {
        synchronized(workshifts) {
            workshifts.add(lastWorkshift)
        }
    }

    /**
     * Returns the newest workshift, or on an empty list creates one for the given timeline and
     * appends it.
     */
    fun getOrCreateWorkshift(timeline: HosCalculator2<T, D>): Workshift<T, D> {
        val workshifts = workshifts_
        val workshift: Workshift<T, D>
        if (!workshifts.isEmpty()) {
            workshift = workshifts[workshifts.size - 1]
        } else {
            workshift = Workshift(timeline)
            addWorkshift(workshift)
        }
        return workshift
    }

    /**
     * Second-to-last workshift, or null while fewer than two exist.
     */
    fun getPreviousWorkshift(): Workshift<T, D>? {

        return when {
            this.workshifts.size >= 2 -> {
                this.workshifts[workshifts.size - 2]
            }
            else -> {
                null
            }
        }
    }

}
