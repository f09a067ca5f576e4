/*
 * Turns a mix of DMEventHelper and ELEventFinal records into sorted begin/end endpoints, then
 * sweeps them once to collect the spans, within the 24 hours before the reference time, when the
 * diagnostic was active (in driving mode, only while driving was active too). All work happens in
 * the constructor; getIntervals, getTotalDuration and isEndingActive only read the results. When
 * the last DM event is a beginning, a span still open after the sweep adds to the total but gets
 * no interval entry.
 */
package com.valnovo.mobileclient.logs;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.domain.DMEventHelper;
import com.valnovo.mobileclient.domain.ELEventFinal;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DiagnosticDurationCalculator {

    private long totalDuration;

    public final LinkedList<DiagnosticDuration> intervals = new LinkedList<>();

    private boolean driving;

    private long referenceTime;

    /**
     * Set from the DM event code of the last DM event visited in input order, before sorting; it
     * decides whether an open span is counted up to the reference time.
     */
    private boolean endsActive = false;

    /**
     * referenceTime and driving must be assigned before computeIntervals runs, because the sweep
     * reads both.
     */
    DiagnosticDurationCalculator(boolean driving, List<?> events, long currentTime) {
        super();
        this.referenceTime = currentTime;
        this.driving = driving;
        List<DiagnosticDuration.DiagnosticDurationEndpoint> endpoints = toEndpoints(events);
        computeIntervals(endpoints);
    }

    private LinkedList<DiagnosticDuration.DiagnosticDurationEndpoint> toEndpoints(List<?> events) {
        LinkedList<DiagnosticDuration.DiagnosticDurationEndpoint> result = new LinkedList<>();
        for (Object object : events) {
            if (object instanceof DMEventHelper) {
                DMEventHelper helper = (DMEventHelper) object;
                // A DM event yields a single endpoint: a DM event code of 3 makes it a beginning,
                // any other code an end.
                result.add(new DiagnosticDuration.DiagnosticDurationEndpoint(7, helper.getDMEventCodeHelper() == 3, helper.getTimestamp()));
                endsActive = helper.getDMEventCodeHelper() == 3;
            } else if (object instanceof ELEventFinal) {
                ELEventFinal eventLog = (ELEventFinal) object;
                // A type 1 driving record yields two endpoints, a beginning at its start and an
                // end at its end timestamp; any other event type or class throws
                // IllegalStateException.
                if (eventLog.getEventType() == 1 && eventLog.dutyType == DutyType.DRIVING) {
                    result.add(new DiagnosticDuration.DiagnosticDurationEndpoint(eventLog.getEventType(), true, eventLog.getTimestamp()));
                    result.add(new DiagnosticDuration.DiagnosticDurationEndpoint(eventLog.getEventType(), false, eventLog.getEndTimestamp()));
                } else if (eventLog.getEventType() == 7) {
                    result.add(new DiagnosticDuration.DiagnosticDurationEndpoint(eventLog.getEventType(), eventLog.getDMEventCode() == 3, eventLog.getTimestamp()));
                    endsActive = eventLog.getDMEventCode() == 3;
                } else {
                    throw new IllegalStateException("Incorrect Event");
                }
            } else {
                throw new IllegalStateException("Incorrect Class");
            }

        }
        // Collections.sort is stable, so endpoints with equal timestamps keep the order they were
        // added in, e.g. a driving record's beginning stays ahead of its end when both share a
        // time.
        Collections.sort(result);
        return result;
    }

    /**
     * Sums the intervals within the last 24h in which the diagnostic was active
     * (and, when driving is tracked, driving was active as well). An interval starts
     * when the later of both begins and ends at any end event.
     */
    private void computeIntervals(List<DiagnosticDuration.DiagnosticDurationEndpoint> endpoints) {
        // end holds the start of the open span, clamped to the window edge; 0 means no span is
        // open.
        long end = 0;
        boolean diagnosticActive = false;
        boolean drivingActive = false;
        long timeEdge = referenceTime - 86400000L;

        for (DiagnosticDuration.DiagnosticDurationEndpoint endpoint : endpoints) {
            if (endpoint.isBeginning) {
                //Start
                if (driving) {
                    // In driving mode a type 1 endpoint sets the driving flag and any other
                    // endpoint sets the diagnostic flag.
                    if (endpoint.eventType == 1) {
                        drivingActive = true;
                    } else {
                        diagnosticActive = true;
                    }
                    if (drivingActive && diagnosticActive && end == 0) {
                        end = Math.max(endpoint.timestamp, timeEdge);
                    }
                } else {
                    if (end == 0) {
                        // Without driving, the first beginning opens the span and later beginnings
                        // leave its start unchanged.
                        end = Math.max(endpoint.timestamp, timeEdge);
                    }
                    diagnosticActive = true;
                }
            } else {
                //End
                if (driving) {
                    if (drivingActive && diagnosticActive) {
                        // Any end endpoint closes the open span, whichever flag it clears; after
                        // clamping, a span lying wholly before the edge still adds a zero-length
                        // interval, e.g. begin R-30h and end R-26h both become R-24h.
                        long finalEnd = Math.max(endpoint.timestamp, timeEdge);
                        long interval = finalEnd - end;
                        totalDuration += interval;
                        intervals.add(new DiagnosticDuration(end, interval));
                    }
                    if (endpoint.eventType == 1) {
                        drivingActive = false;
                    } else {
                        diagnosticActive = false;
                    }
                    end = 0;
                } else {
                    if (diagnosticActive) {
                        long finalEnd = Math.max(endpoint.timestamp, timeEdge);
                        long interval = finalEnd - end;
                        totalDuration += interval;
                        intervals.add(new DiagnosticDuration(end, interval));
                    }
                    end = 0;
                    diagnosticActive = false;
                }
            }
        }
        // Example: not driving, the last DM event in the input begins at R-2h and nothing follows
        // it; end is R-2h, so 2h is added to the total while no DiagnosticDuration is appended.
        if (endsActive && end > 0) {
            //If current diagnostic was not ended by next event - count it up to the reference time
            totalDuration += referenceTime - Math.max(end, timeEdge);
        }
    }

    public interface DurationResetListener {
        void reset();
    }

    public LinkedList<DiagnosticDuration> getIntervals() {
        return intervals;
    }

    public boolean isEndingActive() {
        return endsActive;
    }


    public long getTotalDuration() {
        return totalDuration;
    }
}
