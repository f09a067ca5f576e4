/*
 * Loads the current driver's event log for an inspection window and groups it into per-day buckets
 * for display. The load method reads the window start from the driver's ruleset. It then fills
 * three lists: the returned list, the car-filtered `events` field and the `shipments` field. It
 * sorts them, sets end timestamps, drops events that ended before the window and links events to
 * overlapping shipments. The two bucket builders run afterwards on that state and walk back one
 * driver day at a time. All time checks use half-open [start, end) intervals.
 */
package com.valnovo.mobileclient.fragment;

import android.util.Log;
import android.util.SparseArray;

import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.adapter.InspectionModeAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.logs.AbstractEventDuty;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.session.DriverSession2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses supply the views and call the loader and bucket builders. The builders read fields
 * that a completed load fills.
 */
public abstract class AbstractEventsFragment extends AsyncListFragment<ELEventFinal> {

    private static final String TAG = "com.valnovo.mobileclient.fragment.am";

    /**
     * Events of the other type, kept only when their car id equals the driver's current car id.
     * They are sorted ascending by timestamp and used only by the duty-day buckets and by shipment
     * assignment.
     */
    protected List<ELEventFinal> events = new ArrayList<>();

    /**
     * The driver's accepted shipments since the window start. They are sorted in their natural
     * order and attached both to events and to driving-day buckets.
     */
    protected List<Shipment> shipments = new ArrayList<>();

    /**
     * Builds the full list by joining three queries, and also refreshes the `events` and
     * `shipments` fields as a side effect.
     */
    @Override
    protected List<ELEventFinal> getEmptyView() {
        Driver driver = DriverSession2.getCurrentDriver();
        // With no driver logged in there is nothing to load, so the method returns null and leaves
        // both fields unchanged.
        if (driver == null) {
            return null;
        }

        long startTimestamp = computeStartTimestamp(driver);
        List<ELEventFinal> startEvents = EventLogQuery.findStartEvents(driver);
        List<ELEventFinal> otherEvents = EventLogQuery.findByDriverTypeSinceTimestamp(
                0, 7, startTimestamp);

        events = EventLogQuery.findOtherTypeSinceTimestamp(0, 7, startTimestamp);
        // The anonymous filter keeps an event only when its car id matches the driver's, so events
        // logged from other vehicles are dropped.
        events = new ItemFilter<ELEventFinal>() {
            @Override
            public boolean shouldRetain(ELEventFinal event) {
                return matchesCar(event);
            }

            public boolean matchesCar(ELEventFinal event) {
                return event.getCarId() == driver.getCarId();
            }
        }.getFiltered(events);

        List<ELEventFinal> result = EventLogQuery.findExcludingEventTypeForDriver(driver, 1);
        // The excluded-type query gives a mutable list that gets the start events and then the
        // other-type events appended. Duplicates across the three queries are not removed.
        result.addAll(startEvents);
        result.addAll(otherEvents);
        shipments = Shipment.getAcceptedForDriverAndAfterTimestamp(DriverSession2.getCurrentDriverId(), startTimestamp);

        // Asks the engine for the driver to recalculate before the lists are ordered. This is
        // skipped when the session has no engine.
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
        if (engine != null) {
            engine.recalculate(null, false);
        }

        sortEvents(result);
        // End timestamps must be set before the next line filters on them, and before shipment
        // overlap checks read them.
        AbstractEventDuty.assignEndTimestamp(result);
        result = filterByEndTimestamp(result, startTimestamp);
        // Shipments are attached only after filtering, so dropped events never get one.
        assignShipments(result);
        return result;
    }

    /**
     * Falls back to a fixed span back from now when the ruleset is missing, so callers always get
     * a usable lower bound.
     */
    private long computeStartTimestamp(Driver driver) {
        long result;
        if (driver != null && driver.getRuleSet() != null) {
            result = DateUtils.getDriverDayCalendar(driver,
                    -driver.getRuleSet().getDaysShownForInspection_d()
            ).getTimeInMillis();
        } else {
            Log.e(TAG, "refreshFromDB: driver is null or ruleset is null");
            // Falls back to eight days back.
            result = System.currentTimeMillis() - 691200000L;
        }
        return result;
    }

    /**
     * Keeps an event if it was still running at or after the window start, even when it began
     * earlier. Example: with start = 100, an event from 50 to 120 stays and one from 50 to 90 is
     * removed.
     */
    private List<ELEventFinal> filterByEndTimestamp(List<ELEventFinal> result, long startTimestamp) {
        return new ItemFilter<ELEventFinal>() {
            @Override
            public boolean shouldRetain(ELEventFinal event) {
                return isEndedAtOrAfter(event);
            }

            public boolean isEndedAtOrAfter(ELEventFinal event) {
                return event.endTimestamp >= startTimestamp;
            }
        }.getFiltered(result);
    }

    private void sortEvents(List<ELEventFinal> result) {
        AbstractEventDuty.sortReversed(result);
        // Compares the values explicitly instead of subtracting them, because a long difference
        // cannot be returned as an int without overflow.
        Comparator<ELEventFinal> comparator = (o1, o2) -> {
            long timestamp = o1.getTimestamp();
            long timestampToCompareWith = o2.getTimestamp();
            return (timestamp < timestampToCompareWith) ? -1 : ((timestamp == timestampToCompareWith) ? 0 : 1);
        };
        Collections.sort(events, comparator);
        Collections.sort(shipments);
    }

    /**
     * Checks every shipment against every event in both lists. An event can receive several
     * shipments, and a shipment can go to many events.
     */
    private void assignShipments(List<ELEventFinal> result) {
        for (Shipment shipment : shipments) {
            for (ELEventFinal event : result) {
                long startTimestamp = shipment.getStartTimestamp();
                long endTimestamp = shipment.getEndTimestamp();
                // A duty event covers a span, so it is matched by interval overlap. Any other
                // event is a point in time and must fall in [start, end) of the shipment.
                if (event.isDutyEvent()) {
                    if (overlaps(event.getTimestamp(), event.getEndTimestamp(), startTimestamp, endTimestamp)) {
                        event.assignShipment(shipment);
                    }
                } else {
                    if (isInRange(event.getTimestamp(), startTimestamp, endTimestamp)) {
                        event.assignShipment(shipment);
                    }
                }
            }
            for (ELEventFinal event : events) {
                long startTimestamp = shipment.getStartTimestamp();
                long endTimestamp = shipment.getEndTimestamp();
                if (overlaps(event.getTimestamp(), event.getEndTimestamp(), startTimestamp, endTimestamp)) {
                    event.assignShipment(shipment);
                }
            }
        }
    }

    /**
     * Builds one bucket per day shown for inspection from the loaded items. Key 0 is the current
     * driver day, and each higher key is one day earlier.
     */
    protected SparseArray<InspectionModeAdapter.DayLogs> buildDrivingDayMaps() {
        SparseArray<InspectionModeAdapter.DayLogs> result = new SparseArray<>();
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null && items != null) {
            // The day-offset-1 calendar gives the upper bound of bucket 0. Stepping back one day
            // gives its lower bound.
            Calendar calendar = DateUtils.getDriverDayCalendar(driver, 1);
            // For exempt drivers, only events whose record status is 1 go into a bucket.
            boolean exempt = driver.isExempt();
            long dayNumber = calendar.getTime().getTime();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            long dayStart = calendar.getTime().getTime();

            // Builds no buckets when the driver has no ruleset.
            for (int i = 0; driver.getRuleSet() != null && i < driver.getRuleSet().getDaysShownForInspection_d(); i++) {
                InspectionModeAdapter.DayLogs maps = new InspectionModeAdapter.DayLogs();
                maps.dayStart = dayStart;
                // The stored upper bound is capped at now, so today's bucket ends at the present
                // moment rather than at the next day's start.
                maps.dayNumber = Math.min(dayNumber, System.currentTimeMillis());
                // Duty events carry no end here. Each one is treated as lasting until the start of
                // the duty event handled just before it in list order, and the first one lasts
                // until now.
                long previousTimestamp = System.currentTimeMillis();
                for (ELEventFinal event : items) {
                    if (!exempt || event.getRecordStatus() == 1) {
                        if (event.isDutyEvent()) {
                            long startTimestamp = event.getTimestamp();
                            if (overlaps(startTimestamp, previousTimestamp, dayStart, dayNumber)) {
                                maps.addEvent(event);
                            }
                            previousTimestamp = startTimestamp;
                        } else {
                            if (isInRange(event.getTimestamp(), dayStart, dayNumber)) {
                                maps.addEvent(event);
                            }
                        }
                    }
                }
                long dayNumberPrevious = dayStart;
                maps.sortEvents();
                result.append(i, maps);

                // Shipments are matched against the same [dayStart, dayNumber) range, using the
                // uncapped upper bound.
                for (Shipment shipment : shipments) {
                    long startTimestamp = shipment.getStartTimestamp();
                    long endTimestamp = shipment.getEndTimestamp();
                    if (overlaps(startTimestamp, endTimestamp, dayNumberPrevious, dayNumber)) {
                        maps.addShipment(shipment);
                    }
                }
                // Shifts the window back one day. The old lower bound becomes the new upper bound,
                // so buckets meet with no gap and no overlap.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                dayNumber = dayStart;
                dayStart = calendar.getTime().getTime();
            }
        } else {
            Log.e(TAG, "createMapsOfEvents: driver is null");
        }
        return result;
    }

    /**
     * Works like the driving-day builder but reads the car-filtered `events` with their own end
     * timestamps. It applies no exempt filter, adds no shipments and does not sort a bucket.
     */
    protected SparseArray<InspectionModeAdapter.DayLogs> buildDutyDayMaps() {
        SparseArray<InspectionModeAdapter.DayLogs> result = new SparseArray<>();
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            Calendar calendar = DateUtils.getDriverDayCalendar(driver, 1);
            long dayNumber = calendar.getTime().getTime();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            long dayStart = calendar.getTime().getTime();

            for (int i = 0; driver.getRuleSet() != null && i < driver.getRuleSet().getDaysShownForInspection_d(); i++) {
                InspectionModeAdapter.DayLogs maps = new InspectionModeAdapter.DayLogs();
                maps.dayStart = dayStart;
                maps.dayNumber = Math.min(dayNumber, System.currentTimeMillis());
                for (ELEventFinal event : events) {
                    if (overlaps(event.getTimestamp(), event.getEndTimestamp(), dayStart, dayNumber)) {
                        maps.addEvent(event);
                    }
                }
                result.append(i, maps);

                calendar.add(Calendar.DAY_OF_YEAR, -1);
                dayNumber = dayStart;
                dayStart = calendar.getTime().getTime();
            }
        } else {
            Log.e(TAG, "createMapsOfEvents: driver is null");
        }
        return result;
    }

    /**
     * Uses a half-open range. Example: with a range of 10 to 20, a timestamp of 10 is inside and
     * 20 is outside.
     */
    public boolean isInRange(long timestamp, long startTimestamp, long endTimestamp) {
        return timestamp >= startTimestamp && timestamp < endTimestamp;
    }

    /**
     * Returns true when the first interval starts inside the second, ends inside it or covers it.
     * Example: 10–30 against 0–20 is true because its start is inside, and 0–40 against 10–20 is
     * true because it covers. 20–30 against 0–20 is false because the ends are exclusive.
     */
    public boolean overlaps(long startTimestamp, long endTimestamp, long startTimestamp2, long endTimestamp2) {
        return (startTimestamp >= startTimestamp2 && startTimestamp < endTimestamp2) ||
                (endTimestamp >= startTimestamp2 && endTimestamp < endTimestamp2) ||
                (startTimestamp <= startTimestamp2 && endTimestamp2 <= endTimestamp);
    }
}
