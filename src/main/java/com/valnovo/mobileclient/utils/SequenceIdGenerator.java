/*
 * Hands out sequence numbers from 0 to 65534 that survive restarts, kept in their own preferences
 * file under next_value. nextSequenceId and initSequence share one lock so their reads and writes
 * do not interleave. initSequence seeds the counter only when none is stored yet.
 */
package com.valnovo.mobileclient.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.logs.EventLogUploader;

public final class SequenceIdGenerator {

    private static final Object lock = new Object();
    private static boolean sequenceInitialized;

    public static int nextSequenceId() {
        synchronized (lock) {
            SharedPreferences preferences = getSequencePreferences();
            int nextVal = getSequencePreferences().getInt("next_value",0);

            Editor edit = preferences.edit();
            // Stores the following value wrapped at 65535, so returning 65534 stores 0; apply()
            // updates memory at once, so the next call under the lock sees it.
            edit.putInt("next_value",(nextVal+1) % 65535);
            edit.apply();

            return nextVal;
        }
    }

    public static boolean isSequenceInitialized() {
        if (sequenceInitialized) {
            return true;
        }
        // -1 marks an absent counter; once true, the result is cached for the process.
        int nextVal = getSequencePreferences().getInt("next_value",-1);
        sequenceInitialized = nextVal >= 0;
        return sequenceInitialized;
    }

    public static void initSequence(int previousValue) {
        synchronized (lock) {
            SharedPreferences pref = getSequencePreferences();

            if (!isSequenceInitialized()) {
                Editor edit = pref.edit();
                // Seeds the value after previousValue: 100 gives 101, 65534 gives 0, and anything
                // below -1 is raised to -1 and gives 0.
                edit.putInt("next_value", (Math.max(previousValue,-1) + 1) % 65535);
                edit.apply();
            }

            // Logs are pushed on every call, whether or not the counter was seeded.
            EventLogUploader.pushAllLogs();
        }
    }

    private static SharedPreferences getSequencePreferences() {
        return FieldWarriorApplication.getAppContext().getSharedPreferences("sequence_id", 0);
    }

    public static void resetSequence() {
        SharedPreferences pref = getSequencePreferences();
        pref.edit().clear().apply();
    }
}
