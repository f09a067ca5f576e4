/*
 * Caches one driver slot's session id and driver id in memory, backed by a shared SESSION_CACHE
 * preferences file whose keys carry the terminal id as a prefix. Only numeric session ids are
 * written to preferences, each with a timestamp. getSessionId recovers the stored id when memory
 * is empty and discards it once it is more than 12 hours old. Separate locks guard the session id
 * and the driver id, and clearSession takes the driver-id lock before the session lock.
 */
package com.valnovo.mobileclient.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.Date;

class SessionIdStore {
    private static final String logTag = SessionIdStore.class.getName();

    private final Object sessionLock = new Object();
    private final Object driverIdLock = new Object();

    private final String keyPrefix, sessionIdKey, driverIdKey, timestampKey;
    private String sessionId;
    private Long driverId;

    SessionIdStore(Long terminalId) {
        // driverId starts as the terminal id, so getDriverId returns it without reading
        // preferences until a clear sets it to 0.
        driverId = terminalId;
        keyPrefix = "DRIVER" + terminalId;
        sessionIdKey = keyPrefix + "_SHARED_PREFERENCES_SESSION_ID";
        driverIdKey = keyPrefix + "_SHARED_PREFERENCES_DRIVER_ID_FOR_SESSION_ID_PREF";
        timestampKey = keyPrefix + "_SHARED_PREFERENCES_TIMESTAMP";
    }

    public String getSessionId() {
        synchronized (sessionLock) {
            if (sessionId == null) {
                SharedPreferences sharedPreferences = getPreferences();

                this.sessionId = sharedPreferences.getString(sessionIdKey, null);
                if (sessionId == null)
                    return null;

                Log.w(logTag, keyPrefix + " Session ID from recovery: " + sessionId);

                // If the stored session ID is older than 12 hours, remove it.
                long storedTimestamp = sharedPreferences.getLong(timestampKey, System.currentTimeMillis());

                // 43200000 ms equals 12 × 60 × 60 × 1000. A missing timestamp defaults to the
                // current time and so never counts as stale. When the id is stale,
                // clearStoredSession nulls the field and this call returns null.
                if (System.currentTimeMillis() - storedTimestamp > 43200000L) {
                    Log.w(logTag, keyPrefix + " Stored session ID is stale, deleting. Stored at " + new Date(storedTimestamp));
                    clearStoredSession();
                }
            }

            return sessionId;
        }
    }

    private SharedPreferences getPreferences() {
        return FieldWarriorApplication.getAppContext().getSharedPreferences("com.valnovo.mobileclient.SESSION_CACHE", Context.MODE_PRIVATE);
    }

    void setSessionId(String sessionId) {
        // The literal "RoboTest" is ignored and leaves the current value unchanged.
        if ("RoboTest".equals(sessionId))
            return;

        synchronized (sessionLock) {
            // Numeric ids are saved together with the current time, which restarts the 12-hour
            // window. For example, "48213" is saved, while "Local session 1" is held only in
            // memory.
            if (isNumeric(sessionId)) {
                Log.i(logTag, keyPrefix + " Setting session id to numeric: " + sessionId + ", remembering for the future failures");

                // store this number as a fallback for later
                getPreferences()
                        .edit()
                        .putString(sessionIdKey, sessionId)
                        .putLong(timestampKey, System.currentTimeMillis())
                        .apply();
            } else if (sessionId == null) {
                // A null argument restores the last saved numeric id, if there is one, so clearing
                // the in-memory value does not lose it.
                SharedPreferences sharedPreferences = getPreferences();
                Log.i(logTag, keyPrefix + " Session being nullified, most likely we're switching from offline to online");
                // Pull up the session ID we had before
                if (sharedPreferences.contains(sessionIdKey)) {
                    sessionId = sharedPreferences.getString(sessionIdKey, null);
                    Log.i(logTag, keyPrefix + " We had a numeric session before");
                }
            } else if (sessionId.startsWith("Local session"))
                Log.i(logTag, keyPrefix + " Setting session id to local indicator");

            this.sessionId = sessionId;
        }
    }

    boolean hasValidSession() {
        // A session is valid only when its id is not blank, not a "Local session" marker, not "0"
        // and not the text "null" in any case.
        String sessionId = getSessionId();
        return ClientUtils.isNotBlank(sessionId) && !sessionId.startsWith("Local session")
                && !sessionId.equals("0") &&
                !sessionId.equalsIgnoreCase("null");
    }

    void clearSession() {
        synchronized (driverIdLock) {
            synchronized (sessionLock) {
                clearStoredSession();
            }
        }
    }

    /**
     * Callers hold sessionLock; getSessionId calls this from inside it. Setting driverId to 0
     * makes the next getDriverId read preferences again, and because the key was just removed that
     * read ends in null.
     */
    private void clearStoredSession() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(sessionIdKey);
        editor.remove(driverIdKey);
        editor.remove(timestampKey);
        editor.apply();

        this.sessionId = null;
        this.driverId = 0L;
    }

    public Long getDriverId() {
        synchronized (driverIdLock) {
            // Both null and 0 trigger a reload; a missing key yields -1, which becomes null.
            if (driverId == null || driverId == 0L) {
                SharedPreferences settings = getPreferences();
                if (settings != null)
                    driverId = settings.getLong(driverIdKey, -1);
                if (driverId < 0) {
                    driverId = null;
                } else {
                    Log.i(logTag, "Reclaimed driver id: " + driverId);
                }
            }

            return driverId;
        }
    }

    /**
     * Returns true only when the string is non-null and every character in it is a digit.
     */
    private boolean isNumeric(String str) {
        boolean numeric = (str != null);

        if (numeric) {
            for (char c : str.toCharArray()) {
                if (numeric && Character.isDigit(c)) {
                    numeric = true;
                }
                else
                    numeric = false;
            }
        }

        return numeric;
    }
}
