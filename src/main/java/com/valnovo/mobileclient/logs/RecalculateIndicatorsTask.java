/*
 * Reconciles a given list of events for a driver, on a background thread, against the stored
 * records found by EventLogQuery with arguments 3 and 1. It walks both lists together by
 * timestamp. An incoming event that changes subtypeIdELD is sent as a new indication, unless a
 * stored record at the same time already has that subtype. Stored records that are superseded or
 * left over get record status 2, are saved, and are invalidated on the server. The walk compares
 * timestamps merge-style, so it depends on both lists sharing one oldest-first order.
 */
package com.valnovo.mobileclient.logs;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.FleetServerRequests;

import java.util.Iterator;
import java.util.List;

class RecalculateIndicatorsTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.logs.p";

    private final List<ELEventFinal> events;
    private final Driver driver;

    RecalculateIndicatorsTask(Driver driver, List<ELEventFinal> events) {
        this.events = events;
        this.driver = driver;

        Log.i(LOG_TAG, "RecalculateIndicatorsTask: started");
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName(getClass().getSimpleName());

        List<ELEventFinal> activeEvents = EventLogQuery.findByDriverEventTypeAndStatus(driver, 3, 1);
        Iterator<ELEventFinal> dbIterator = activeEvents.iterator();

        Iterator<ELEventFinal> eventIterator = events.iterator();
        // Starts at 0, so a leading event whose subtypeIdELD is 0 is skipped as unchanged.
        int lastDrawnDutyType = 0;
        // current db event; kept for the next event until it has been handled
        ELEventFinal dbEvent = null;
        nextEvent:
        while (eventIterator.hasNext()) {
            ELEventFinal event = eventIterator.next();
            // skip if last status was the same
            if (event.subtypeIdELD == lastDrawnDutyType) {
                Log.i(LOG_TAG, describeEvent(event) + " no change");
                continue;
            }
            lastDrawnDutyType = event.subtypeIdELD;

            // Advances through stored records for this one event until it is sent, matched, or
            // found to be older than the current stored record.
            while (true) {
                // trying to fetch next dbEvent if we don't have one
                if (dbEvent == null && dbIterator.hasNext()) {
                    dbEvent = dbIterator.next();
                }
                // no other dbEvents to process
                if (dbEvent == null) {
                    AbstractEventIndication.createIndicationAndSend(event);
                    Log.i(LOG_TAG, describeEvent(event) + " creation new on end");
                    break;
                }

                // At equal timestamps, an equal subtype means nothing is sent, while a different
                // one replaces the stored record; either way the stored record is used up.
                if (dbEvent.getTimestamp() == event.getTimestamp()) {
                    if (dbEvent.subtypeIdELD == event.subtypeIdELD) {
                        // event is the same and doesn't need to be sent
                        Log.i(LOG_TAG, describeEvent(event) + " same time and type");
                        dbEvent = null;
                        continue nextEvent;
                    }
                    // overwrite existing
                    deactivateEvent(dbEvent);
                    AbstractEventIndication.createIndicationAndSend(event);
                    Log.i(LOG_TAG, describeEvent(event) + " same time, but making " + dbEvent.subtypeIdELD + " inactive and creating new");
                    dbEvent = null;
                    continue nextEvent;
                } else {
                    // dbEvent is later, so the event is missing and has to be sent
                    if (dbEvent.getTimestamp() > event.getTimestamp()) {
                        // The stored record stays in dbEvent, so the next incoming event is
                        // compared against it.
                        AbstractEventIndication.createIndicationAndSend(event);
                        Log.i(LOG_TAG, describeEvent(event) + " missing, creation");
                        break;
                    }
                    // A stored record older than the event has no match in the incoming list and
                    // is deactivated.
                    deactivateEvent(dbEvent);
                    Log.i(LOG_TAG, describeEvent(event) + " not needed, making " + dbEvent.subtypeIdELD + "inactive");
                }

                dbEvent = null;
                // When stored records run out, this unmatched event is sent before moving on.
                if (!dbIterator.hasNext()) {
                    AbstractEventIndication.createIndicationAndSend(event);
                    Log.i(LOG_TAG, describeEvent(event) + " creation new on end");
                    continue nextEvent;
                }
            }
        }

        // no more events to process, deactivate the remaining dbEvents
        do {
            // Deactivates every leftover stored record one per pass, including one still held from
            // the main loop.
            if (dbEvent == null && dbIterator.hasNext()) {
                dbEvent = dbIterator.next();
            }
            if (dbEvent != null) {
                deactivateEvent(dbEvent);
                Log.i(LOG_TAG, "making " + dbEvent.subtypeIdELD + " inactive at end");
                dbEvent = null;
            }
        } while (dbIterator.hasNext());

        return null;
    }

    private String describeEvent(ELEventFinal event) {
        return "EL " + event.getDutyTypeHumanReadableName() + " " + event.subtypeIdELD;
    }

    /**
     * Record status 2 is saved locally before the server invalidation is requested.
     */
    private void deactivateEvent(ELEventFinal dbEvent) {
        dbEvent.setRecordStatus(2);
        dbEvent.save();
        FleetServerRequests.invalidateSpecial(dbEvent);
    }
}
