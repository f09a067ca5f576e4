/*
 * Tracks, per day and for one driver, whether the log was certified after its latest change, keyed
 * by the day's local midnight in milliseconds. The constructor loads a persisted borderline and
 * starts a background rebuild. The rebuild first records each day's latest modification from the
 * log events, then records certification events and their invalidation timestamps. When the
 * rebuild ends on the main thread, nonCertifiedChanged may be set and an event bus message posted;
 * until then, the certified-mode period checks and the day count treat every day as certified. The
 * map is synchronized because the background task fills it while other threads may read it.
 */
package com.valnovo.mobileclient.logs;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.util.EventBus;
import com.brisazo.util.DateUtils;
import com.brisazo.common.Formatters;
import com.brisazo.util.SharedPrefs;
import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CertificationCache {

    // Tracks per day whether the driver's log was certified after its last edit or invalidation.
    // The cache is filled on a background thread.

    private static final String logTag = "com.valnovo.mobileclient.logs.b";

    // Key: number of milliseconds of midnight of the day.
    @SuppressLint("UseSparseArrays")
    private Map<Long, Entry> entries = Collections.synchronizedMap(new HashMap<Long, Entry>());

    /**
     * When null, the per-timestamp queries return false and the constructor skips loading and
     * rebuilding.
     */
    private Driver driver;
    public long driverId;
    /**
     * Only the background rebuild sets this, and only ever to true; nothing here resets it.
     */
    private boolean nonCertifiedChanged;

    // Days before this timestamp are treated as certified.
    private long borderline;

    /**
     * With a null driver, driverId and borderline stay 0, no rebuild runs, and the map stays
     * empty.
     */
    public CertificationCache(Driver driver) {
        this.driver = driver;
        if (driver != null) {
            this.driverId = driver.getId();
            // The default of 0 means no day midnight is below the borderline, so no day counts as
            // certified by the borderline alone.
            borderline = SharedPrefs.getPrefs().getLong("CERTIFICATION_BORDERLINE" + driver.getId(), 0);
            this.recalculateAsync();
        }
    }

    public static void register(Driver driver) {
        CertificationCache certCache = new CertificationCache(driver);
        DriverSession2.setLoginLog(driver.getId(), certCache);
    }


    /**
     * The map key is the day the certification covers, while the stored value is the event's own
     * time, keeping the latest. For example, two certifications of the same day made at 10:00 and
     * 15:00 leave 15:00 and a count of 2.
     */
    public void addEvent(ELEventFinal event) {
        Entry e = entries.get(event.getCertifiedTimestamp());
        if (e == null) {
            e = new Entry();
            e.certifiedTimestamp = event.getTimestamp();
            entries.put(event.getCertifiedTimestamp(), e);
        } else {
            if (e.certifiedTimestamp == 0 || e.certifiedTimestamp < event.getTimestamp()) {
                e.certifiedTimestamp = event.getTimestamp();
            }
        }
        e.count++;
    }

    /**
     * Checks each day before recording the invalidation, so a day that was certified only because
     * it lay below the borderline still has its certification event looked up and invalidated.
     */
    public void invalidateRange(long dateFrom, long dateTo, long invalidationTs, boolean onlyRemove) {
        // Days are iterated from midnight to midnight.
        if (dateTo < dateFrom) {
            // A reversed range collapses to the day of dateFrom.
            dateTo = dateFrom + 1;
        }
        Calendar c = DateUtils.getDayStart(driver, dateFrom);
        Calendar end = DateUtils.getDayEnd(driver, dateTo);

        // Invalidate events
        do {
            if (isDayCertified(c.getTimeInMillis())) {
                // Invalidate the events
                ELEventFinal event = EventLogQuery.findCertifiedAtTimestamp(driver, c.getTimeInMillis());
                if (event != null) {
                    event.invalidated = invalidationTs;
                    event.save();

                    // The event is saved locally first, and only then is the removal sent to the
                    // server.
                    FleetServerRequests.removeEldCertification(event);
                }
            }
            // With onlyRemove, -1 is stored, which is never larger than an existing positive stamp
            // and never raises the day's change time. The borderline is still lowered to this day
            // either way.
            setInvalidatedTimestamp(c.getTimeInMillis(), onlyRemove ? -1 : invalidationTs, true);
            // The do-while processes the first day even when the range would otherwise be empty.
            c.add(Calendar.DAY_OF_YEAR, 1);
        } while (c.before(end));
    }

    /**
     * Days strictly before the borderline are certified without a lookup, and a day with no entry
     * counts as not certified.
     */
    public boolean isDayCertified(long timestampMidnightOfDay) {
        if (borderline > timestampMidnightOfDay) {
            return true;
        }
        Entry e = entries.get(timestampMidnightOfDay);
        if (e == null) {
            return false;
        }
        return e.isCertified();
    }

    public boolean isCertifiedAt(long timestamp) {
        if (driver == null) {
            return false;
        }

        Calendar dateFrom = DateUtils.getDayStart(driver, timestamp);
        return isDayCertified(dateFrom.getTimeInMillis());
    }

    /**
     * True once any certification is recorded for the day, even if later edits have made it
     * uncertified.
     */
    public boolean hasTimestampAt(long timestampMidnightOfDay) {
        Entry e = entries.get(timestampMidnightOfDay);
        if (e == null) {
            return false;
        }

        return e.hasTimestamp();
    }

    public boolean hasTimestampAtTime(long timestamp) {

        if (driver == null) {
            return false;
        }

        Calendar dateFrom = DateUtils.getDayStart(driver, timestamp);
        return hasTimestampAt(dateFrom.getTimeInMillis());

    }

    /**
     * Returns 0 while the engine is missing, uninitialized or empty, so callers see nothing
     * pending until the log is loaded.
     */
    public long countCertifiedDays() {
        // Counts the days after the borderline that are not certified.
        HosLogEngine<ELEventFinal, Driver> eldEngine = DriverSession2.getEngineEvents(driver);

        if (eldEngine == null || !eldEngine.isInitialized() || eldEngine.isListEmpty()) {
            // ELD is not ready for this yet
            Log.d(logTag, "periods are certified because EL engine isn't initialized");
            return 0;
        }

        // The range ends at the current time, so today is included.
        long lastEntryTs = System.currentTimeMillis();
        long firstEntryTs = eldEngine.getFirstLog().getTimestamp();

        return countCertifiedDaysBetween(firstEntryTs, lastEntryTs);
    }

    /**
     * Each of the three engine-not-ready cases reports that nothing is uncertified.
     */
    public boolean hasNonCertifiedPeriods() {
        HosLogEngine<ELEventFinal, Driver> eldEngine = DriverSession2.getEngineEvents(driver);

        if (eldEngine == null) {
            Log.d(logTag, "periods are certified because elEngine = null");
            return false;
        }

        if (!eldEngine.isInitialized()) {
            // ELD is not ready for this yet
            Log.d(logTag, "periods are certified because EL engine isn't initialized");
            return false;
        }

        if (eldEngine.isListEmpty()) {
            Log.d(logTag, "periods are certified because EL engine list is empty");
            return false;
        }


        long lastEntryTs = System.currentTimeMillis();
        long firstEntryTs = eldEngine.getFirstLog().getTimestamp();

        return !isPeriodCertified(firstEntryTs, lastEntryTs);
    }

    public boolean isPeriodCertified(long dateFrom, long dateTo) {
        return checkPeriod(dateFrom, dateTo, true);
    }

    public boolean hasCertifiedPeriod(long dateFrom, long dateTo) {
        return checkPeriod(dateFrom, dateTo, false);
    }

    /**
     * In certified mode, it returns false at the first day that fails and true if none does. In
     * the other mode, it returns true at the first day that has no entry or a certified entry, and
     * false if the range has none.
     */
    private boolean checkPeriod(long dateFrom, long dateTo, boolean shouldBeCertified) {

        // Days are iterated from midnight to midnight.
        if (dateTo < dateFrom) {
            dateTo = dateFrom + 1;
        }
        Calendar c = DateUtils.getDayStart(driver, dateFrom);
        Calendar end = DateUtils.getDayEnd(driver, dateTo);



        Log.i(logTag, "isPeriodCertified: checking from " + DateUtils.formatTimestamp(dateFrom) + " to " + DateUtils.formatTimestamp(dateTo));

        // Days advance with Calendar.DAY_OF_YEAR, as in fillMaxEdits, so keys stay on local
        // midnights across 23- or 25-hour days and match the map keys.
        while (c.before(end)) {
            Entry e = entries.get(c.getTimeInMillis());
            if (shouldBeCertified) {
                // Days are only judged once the background recalculation has flagged a change, and
                // only from the borderline on; until then every day passes.
                if (hasNonCertifiedChanged() && borderline <= c.getTimeInMillis()) {
                    if (e == null || e.isNotCertified()) {
                        // If one of the days within the period isn't certified, the whole period isn't certified.
                        return false;
                    }
                }
            } else {
                if (e == null || e.isCertified()) {
                    return true;
                }
            }

            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        // This line is reached only when no day ended the loop early: all days passed in certified
        // mode, or none matched in the other mode.
        return shouldBeCertified;
    }

    private long countCertifiedDaysBetween(long dateFrom, long dateTo) {

        // Days are iterated from midnight to midnight.
        if (dateTo < dateFrom) {
            dateTo = dateFrom + 1;
        }
        Calendar c = DateUtils.getDayStart(driver, dateFrom);
        Calendar end = DateUtils.getDayEnd(driver, dateTo);

        Log.i(logTag, "isPeriodCertified: checking from " + DateUtils.formatTimestamp(dateFrom) + " to " + DateUtils.formatTimestamp(dateTo));

        long count = 0;

        while (c.before(end)) {
            Entry e = entries.get(c.getTimeInMillis());
            // This uses the same gate as checkPeriod, so the count stays 0 until the background
            // rebuild has set the flag.
            if (hasNonCertifiedChanged() && borderline <= c.getTimeInMillis()) {
                if ((e == null || e.isNotCertified())) {
                    // This day is not certified
                    ++count;
                }
            }

            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        return count;
    }

    /**
     * This ignores edits and invalidations and only asks whether any day in the range was ever
     * certified.
     */
    public boolean hasTimestampBetween(long fromDate, long toDate) {
        // Days are iterated from midnight to midnight.
        if (toDate < fromDate) {
            toDate = fromDate + 1;
        }
        Calendar c = DateUtils.getDayStart(driver, fromDate);
        Calendar end = DateUtils.getDayEnd(driver, toDate);

        while (c.before(end)) {
            Entry e = entries.get(c.getTimeInMillis());

            if (e != null && e.hasTimestamp()) {
                // At least one of the days has a certification timestamp
                return true;
            }

            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private void recalculateAsync() {
        // The thread pool executor keeps this long query from waiting behind tasks on the serial
        // executor. onPostExecute then runs on the main thread, where the flag is set.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... integers) {

                Thread.currentThread().setName("RecalculateOfCertEngine");

                // Clearing before refilling means readers during the rebuild see a partial map.
                entries.clear();
                fillMaxEdits();

                boolean nonCertifiedWasChanged = applyInvalidations();
                boolean hasQueuedDownload = QueuedRequest.Companion.hasQueued(new String[]{"GPS.ANDROID_DOWNLOADCERTIFICATIONS"});
                // The result is false only when there are no certification events and a
                // certification download request is still queued.
                boolean nonCertifiedChanged = nonCertifiedWasChanged || !hasQueuedDownload;

                return nonCertifiedChanged;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }

            // A false result leaves the flag untouched, so no bus message is posted.
            protected void applyResult(Boolean nonCertifiedChanged) {
                if (nonCertifiedChanged) {
                    CertificationCache.this.nonCertifiedChanged = true;
                    EventBus.post("NON_CERTIFIED_COUNT_CHANGED", new Object[0]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sorts the events by their natural order and walks the days from the first event's day to the
     * end of today. Each event is assigned to the day whose window contains its timestamp, and the
     * modification times collected for that day are merged into its entry.
     */
    private void fillMaxEdits() {
        List<ELEventFinal> allEvents = EventLogQuery.findExcludingStatusesForDriver(driver, 1, 3, 4);

        if (ClientUtils.isEmpty(allEvents)) {
            return;
        }
        Collections.sort(allEvents);

        Calendar c = DateUtils.getDayStart(driver, allEvents.get(0).getTimestamp());
        Calendar end = DateUtils.getDayEnd(driver, System.currentTimeMillis());

        Log.i(logTag, "fillMaxEdits: checking from " + DateUtils.formatDate(c.getTime()) + " to " + DateUtils.formatDate(end.getTime()));

        Iterator<ELEventFinal> iterator = allEvents.iterator();
        List<Long> eventsOfDay = new LinkedList<>();
        ELEventFinal e = null;

        while (c.before(end)) {
            long dayStartMillis = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
            long dayEndMillis = c.getTimeInMillis();

            for (; ; ) {
                if (e == null && iterator.hasNext()) {
                    e = iterator.next();
                }

                // An event stamped exactly at the next midnight is still counted in the current
                // day, because the test is strictly greater.
                if (e == null || e.getTimestamp() > dayEndMillis) {
                    // Day is over. Save the modifications found for it and keep the event for the next day
                    setLastModification(dayStartMillis, eventsOfDay);
                    eventsOfDay.clear();
                    break;
                }

                if (e.getRecordStatus() == 1) {
                    if (e.isAgriculturalExempt()) {
                        // The -1 is written to the in-memory event object only; nothing here saves
                        // it.
                        e.lastModificationTimestamp = -1; // -1 marks an agricultural exempt day
                    }

                    // Save the modifications collected so far and start a new list
                    setLastModification(dayStartMillis, eventsOfDay);
                    eventsOfDay.clear();
                    // The flush above merges into the entry's maximum, so starting a new list
                    // changes only which values are compared next.
                    eventsOfDay.add(e.lastModificationTimestamp);
                } else {
                    // Modified event
                    if (e.isAgriculturalExempt()) {
                        e.lastModificationTimestamp = -1;
                    }

                    eventsOfDay.add(e.lastModificationTimestamp);
                }

                // Once the last event is used, later days flush an empty list, which
                // setLastModification ignores, so the outer loop just runs out.
                if (iterator.hasNext()) {
                    e = null; // Pull the next event
                } else {
                    e = null;
                    setLastModification(dayStartMillis, eventsOfDay);
                    eventsOfDay.clear();
                    break;
                }
            }
        }
    }

    /**
     * Events of type 4 are fed to addEvent as certifications. Their invalidations are recorded
     * without lowering the borderline, unlike invalidateRange. The method returns true if any such
     * event exists.
     */
    private boolean applyInvalidations() {
        List<ELEventFinal> invalidated = EventLogQuery.findByDriverAndEventType(driver, 4);
        for (ELEventFinal e : invalidated) {
            addEvent(e);

            if (e.invalidated > 0) {
                setInvalidatedTimestamp(e.getCertifiedTimestamp(), e.invalidated, false);
            }
        }

        return ClientUtils.isNotEmpty(invalidated);
    }

    /**
     * Keeps the largest invalidation time per day. Only the invalidateRange path passes true and
     * moves the borderline.
     */
    private void setInvalidatedTimestamp(long dayMillis, long timestamp, boolean invalidationSure) {
        if (invalidationSure) {
            lowerBorderline(dayMillis);
        }

        Entry e = entries.get(dayMillis);
        if (e == null) {
            e = new Entry();
            e.invalidatedTimestamp = timestamp;
            entries.put(dayMillis, e);
        } else {
            if (e.invalidatedTimestamp == 0 || e.invalidatedTimestamp < timestamp) {
                e.invalidatedTimestamp = timestamp;
            }
        }
    }

    /**
     * A stored value of 0 is replaced by the first value, even -1, and later larger values win.
     * For example, -1 then 500 leaves 500, so a day stays exempt only if all its modifications are
     * -1.
     */
    private void setLastModification(long dayMillis, List<Long> modifications) {
        if (ClientUtils.isEmpty(modifications)) {
            return;
        }

        Entry e = entries.get(dayMillis);

        for (Long m : modifications) {
            if (e == null) {
                e = new Entry();
                e.lastModification = m;
                entries.put(dayMillis, e);
            } else {
                if (e.lastModification == 0 || e.lastModification < m) {
                    e.lastModification = m;
                }
            }
        }
    }

    /**
     * Unlike lowerBorderline, this can raise the borderline. Either way, apply() writes the
     * preference asynchronously.
     */
    public void setBorderline(long borderline) {
        this.borderline = borderline;
        if (this.driver != null) {
            SharedPrefs.getPrefs().edit().putLong("CERTIFICATION_BORDERLINE" + driver.getId(), borderline).apply();
        }

    }

    private void lowerBorderline(long borderline) {
        if (borderline < this.borderline) {
            this.borderline = borderline;
            if (this.driver != null) {
                SharedPrefs.getPrefs().edit().putLong("CERTIFICATION_BORDERLINE" + driver.getId(), borderline).apply();
            }
        }
    }

    public boolean hasNonCertifiedChanged() {
        return nonCertifiedChanged;
    }

    /**
     * Counts the events passed to addEvent under this day key, which is 0 for an unknown day.
     */
    public int getEditCount(long dayMs) {
        Entry e = entries.get(dayMs);
        if (e == null) {
            return 0;
        }
        return e.count;
    }

    /**
     * A value of 0 in any timestamp field means it has not been set.
     */
    private static class Entry {
        // Timestamp of the latest certification of the day
        private long certifiedTimestamp;
        private long invalidatedTimestamp;
        // Timestamp of the last entry, edit or delete, or -1 if this day is agricultural exempt
        private long lastModification;
        private int count;

        private Boolean hasTimestamp() {
            return certifiedTimestamp != 0;
        }

        /**
         * For example, certified at 15:00 with the last edit at 14:00 is certified; an edit at
         * 16:00 makes the change time later, so the day is no longer certified.
         */
        private boolean isCertified() {
            // Certified after the last change, or exempt
            return certifiedTimestamp >= Math.max(invalidatedTimestamp, lastModification) || isExempt();
        }

        /**
         * This ignores exemption, so an exempt day invalidated after its last certification passes
         * both this check and isCertified.
         */
        private boolean isNotCertified() {
            return certifiedTimestamp < Math.max(invalidatedTimestamp, lastModification);
        }

        private boolean isExempt() {
            return lastModification == -1;
        }

        /**
         * Shows the certification time and the later of the invalidation and modification times,
         * or labels for the exempt, unedited and empty cases.
         */
        @Override
        public String toString() {
            long changeTs = Math.max(invalidatedTimestamp, lastModification);
            if (isExempt()) {
                if (certifiedTimestamp > 0) {
                    return Formatters.DATE_TIME.format(certifiedTimestamp) + " - exempt only";
                } else {
                    return "exempt only";
                }
            }

            if (certifiedTimestamp > 0) {
                if (changeTs > 0) {
                    return Formatters.DATE_TIME.format(certifiedTimestamp) + " - " + Formatters.DATE_TIME.format(changeTs);
                } else {
                    return Formatters.DATE_TIME.format(certifiedTimestamp) + " - no edit";
                }
            } else if (changeTs > 0) {
                return "no cert - " + Formatters.DATE_TIME.format(changeTs);
            } else {
                return "empty";
            }
        }
    }
}
