/*
 * Process-wide holder for the current driver's latest time clock event, from which the clocked-in
 * and clocked-out answers are derived. The lazily created instance is filled by setClockEvent, by
 * a background refresh that loads the last event for the current driver, or from a saved Bundle.
 * Its event can also be written back to a Bundle for state restore.
 */
package com.valnovo.mobileclient.model;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.session.DriverSession2;

public class TimeClockStatus {
    private static final String LOG_TAG = "com.valnovo.mobileclient.model.a";

    private TimeClockEvent clockEvent;

    private static TimeClockStatus instance;

    protected TimeClockStatus() {
    }

    public static TimeClockStatus getInstance() {
        if (instance == null) {
            instance = new TimeClockStatus();
        }
        return instance;
    }

    public static void setClockEvent(TimeClockEvent clockEvent) {
        getInstance().clockEvent = clockEvent;
    }

    public static void refreshStatusAsync() {
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.i(LOG_TAG, "Async background");

                // Renames the pooled worker thread; the name stays on that thread after this task
                // ends.
                Thread.currentThread().setName("SetTimeClockStatus");

                if (DriverSession2.getCurrentDriver() != null) {
                    TimeClockEvent clockEvent = TimeClockEvent.getLastClockEventForDriver(DriverSession2.getCurrentDriverId());
                    // When no event is found the previously held event is kept, not cleared.
                    if (clockEvent != null) {
                        TimeClockStatus.setClockEvent(clockEvent);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.i(LOG_TAG, "Async finished");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no event both isClockedIn and isClockedOut return false, so neither state is assumed.
     */
    public static boolean isClockedIn() {
        return getInstance().clockEvent != null && getInstance().clockEvent.isClockIn();
    }

    public static boolean isClockedOut() {
        return getInstance().clockEvent != null && !getInstance().clockEvent.isClockIn();
    }

    public static void saveToBundle(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("TIME_CLOCK_STATUS", getInstance().clockEvent);
    }

    public static void restoreFromBundle(Bundle savedInstanceState) {
        // The Bundle key must match saveToBundle; if it is absent the held event becomes null.
        getInstance().clockEvent = (TimeClockEvent) savedInstanceState.getSerializable("TIME_CLOCK_STATUS");
    }
}
