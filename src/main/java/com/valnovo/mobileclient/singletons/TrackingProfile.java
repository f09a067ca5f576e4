/*
 * Keeps one shared set of tracking parameters: a distance, an angle, a time, two sleep intervals
 * and a wake distance. getInstance builds the shared object lazily from SharedPrefs and uses
 * built-in defaults for missing keys. update overwrites the shared object from a list of string
 * arguments and then writes all six values back, so the preferences and the in-memory object match
 * after each update. Other code only reads the values through the getters.
 */
package com.valnovo.mobileclient.singletons;

import android.util.Log;

import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.utils.ListValues;

import java.util.List;

public class TrackingProfile {
    private static final String TAG = "com.valnovo.mobileclient.singletons.l";
    /**
     * Null until the first getInstance or update call; after that the same object is returned and
     * changed in place.
     */
    private static TrackingProfile instance = null;

    private float distance;
    private int angle;
    private int time;
    private int sleepTime;
    private int sleepTimeReport;
    private float wakeDistance;

    private TrackingProfile(float distance, int angle, int time, int sleepTime, int sleepTimeReport, float wakeDistance) {
        this.distance = distance;
        this.angle = angle;
        this.time = time;
        this.sleepTime = sleepTime;
        this.sleepTimeReport = sleepTimeReport;
        this.wakeDistance = wakeDistance;
    }

    public static TrackingProfile getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = createFromSettings();
            return instance;
        }
    }

    private static TrackingProfile createFromSettings() {
        return new TrackingProfile(SharedPrefs.getPrefs().getFloat("TRACKING_PROFILE_DISTANCE", 4828.032F),
                SharedPrefs.getPrefs().getInt("TRACKING_PROFILE_ANGLE", 30),
                SharedPrefs.getPrefs().getInt("TRACKING_PROFILE_TIME", 180),
                SharedPrefs.getPrefs().getInt("TRACKING_PROFILE_SLEEP_TIME", 3600),
                SharedPrefs.getPrefs().getInt("TRACKING_PROFILE_SLEEP_TIME_REPORT", 1800),
                SharedPrefs.getPrefs().getFloat("TRACKING_PROFILE_WAKE_DISTANCE", 100.0F));
    }

    public static void update(List<String> argsList) {
        // Makes sure instance is non-null before its fields are written below; without this, an
        // update arriving before any getInstance call would dereference null.
        getInstance();

        // distance arrives in feet and is stored in meters
        instance.distance = 0.3048f * ListValues.getFloat(argsList, 0);
        instance.angle = ListValues.getInt(argsList, 1);
        instance.time = ListValues.getInt(argsList, 2);

        // Indexes 0 to 2 are always read, and the sleep and wake values need all six entries.
        // Example: ["1000","45","120"] gives distance 304.8, angle 45 and time 120 and keeps the
        // old sleep and wake values; a five-entry list also ignores its entries 3 and 4.
        if (argsList.size() >= 6) {
            instance.sleepTime = ListValues.getInt(argsList, 3);
            instance.sleepTimeReport = ListValues.getInt(argsList, 4);
            // Wake distance is stored as received, with no unit conversion, unlike distance.
            instance.wakeDistance = ListValues.getFloat(argsList, 5);
            Log.d(TAG, "Tracking profile: " + instance.toString());
        } else {
            //sleep and wake values are missing, the previous ones are kept
            Log.e(TAG, "Tracking profile have to few arguments (" + argsList.size() + "/6)");
        }

        // Runs on both branches, so even a short list saves the new distance, angle and time along
        // with the kept sleep and wake values.
        instance.saveToSettings();
    }

    private void saveToSettings() {
        SharedPrefs.getPrefs().edit()
                .putFloat("TRACKING_PROFILE_DISTANCE", distance)
                .putInt("TRACKING_PROFILE_ANGLE", angle)
                .putInt("TRACKING_PROFILE_TIME", time)
                .putInt("TRACKING_PROFILE_SLEEP_TIME", sleepTime)
                .putInt("TRACKING_PROFILE_SLEEP_TIME_REPORT", sleepTimeReport)
                .putFloat("TRACKING_PROFILE_WAKE_DISTANCE", wakeDistance)
                .apply();
    }

    public float getDistance() {
        return distance;
    }

    public int getAngle() {
        return angle;
    }

    public int getTime() {
        return time;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getSleepTimeReport() {
        return sleepTimeReport;
    }

    public float getWakeDistance() {
        return wakeDistance;
    }

    @Override
    public String toString() {
        return "TrackingProfile(" +
                "distance=" + getDistance() +
                ", angle=" + getAngle() +
                ", time=" + getTime() +
                ", sleepTime=" + getSleepTime() +
                ", sleepTimeReport=" + getSleepTimeReport() +
                ", wakeDistance=" + getWakeDistance() +
                ")";
    }
}
