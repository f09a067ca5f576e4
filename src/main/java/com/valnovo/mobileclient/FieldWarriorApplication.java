/*
 * Sets up process-wide state when the app process starts and tears part of it down on terminate.
 * onCreate first stores the instance that getAppContext and getAppBaseContext read, then
 * initializes shared preferences and feature flags, may stop at a startup monitor, applies the
 * saved locale, and copies preference values into static UI fields. It then detects Garmin
 * hardware from Build fields, starts the ORM and context provider, and launches image, APK and log
 * cleanup. Under Robolectric everything after storing the instance is skipped.
 * onConfigurationChanged reapplies the saved locale, and onTerminate broadcasts a quit action and
 * shuts down loggers and the ORM.
 */
package com.valnovo.mobileclient;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.AppContextHolder;
import com.brisazo.util.AppContextProvider;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.task.DeleteOldApkTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.view.DutySurfaceView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.orm.SugarContext;
import com.tools.monitor.StartupMonitor;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * {@link Application} entry point.
 */
public class FieldWarriorApplication extends Application {

    private static final String TAG = FieldWarriorApplication.class.getName();

    /**
     * Matches any character outside lowercase hex, so one hit rejects the whole id; uppercase
     * letters count as non-hex, e.g. "1A2b" is rejected because of "A".
     */
    private static final Pattern NON_HEX_PATTERN = Pattern.compile("[^a-f0-9]");

    /**
     * Set only in onCreate from Build.MANUFACTURER and Build.MODEL; stays false under Robolectric
     * or when either Build field is null.
     */
    private static boolean isGarmin = false;
    /**
     * Also set for models whose name contains "790", not only "780".
     */
    private static boolean isGarminModel780 = false;

    public static boolean isGarmin() {
        return isGarmin;
    }

    private static FieldWarriorApplication instance = null;

    public static boolean isGarminModel780() {
        return isGarminModel780;
    }

    /**
     * @return the app context
     */
    public static Context getAppContext() {
        // Under Robolectric onCreate may not have run yet, so a null instance gives null here
        // instead of being dereferenced.
        if (instance == null && isRobolectric()) {
            // The instance may not be created yet under Robolectric
            return null;
        }
        return instance.getApplicationContext();
    }


    public static Context getAppBaseContext() {
        return instance.getBaseContext();
    }

    /**
     * @return the device id, or "NA" if it is empty or not hexadecimal
     */
    public static String getHexDeviceId() {
        String deviceId = AppPreferences.getInstance().getDeviceId();

        if (ClientUtils.isBlank(deviceId)) {
            Log.e(TAG, "getDeviceId: deviceId is empty");
            return "NA";
        }
        // find() succeeds on the first non-hex character anywhere in the id, so "ab12" is returned
        // as is and "ab-12" gives "NA".
        if (NON_HEX_PATTERN.matcher(deviceId).find()) {
            Log.e(TAG, "getDeviceId: deviceId is not hexadecimal");
            return "NA";
        }
        return deviceId;
    }

    public static boolean isRobolectric() {
        // Robolectric reports this fixed fingerprint, which is how test runs are told apart from
        // real devices.
        return "robolectric".equals(Build.FINGERPRINT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the Robolectric check so the static context accessors work even when the
        // rest of setup is skipped.
        instance = this;

        if (isRobolectric()) {
            return;
        }

        // required init
        SharedPrefs.instance.initialize(this);
        // Feature flags are read on the next line, so they must be initialized before the
        // monitoring check.
        FeatureFlags.init(this);

        if (!FeatureFlags.isMonitoringDisabled()) {
            // When the monitor asks to abort, onCreate returns here and none of the later setup
            // (locale, ORM, cleanup, error reporting) runs for this process.
            if (StartupMonitor.shouldAbortStartup(this)) {
                return;
            } else {
                StartupMonitor.install(this);
            }
        }

        new AppContextHolder(this);

        // Read and store the app locale
        LocaleUtils.setAppLocale(LocaleUtils.loadAppLocale(), this);

        // 150dp converted to pixels for the current display density.
        ViewAnimationHelper.translationDistance = ClientUtils.dpToPx(150);

        // retrieve the flag for enabling animations
        ViewAnimationHelper.animationsEnabled = SharedPrefs.instance.getPrefs().getBoolean("SETTINGS_SET_ANIMATIONS_PREF", false);

        DutySurfaceView.flagsEnabled = SharedPrefs.instance.getPrefs().getBoolean("SHOW_WARNINGS_ON_GRAPH_PREF", false);

        if (Build.MANUFACTURER != null && Build.MODEL != null) {
            // Lowercased first so "Garmin" and "GARMIN" both match.
            isGarmin = Build.MANUFACTURER.toLowerCase().contains("garmin");
            if (isGarmin && (Build.MODEL.contains("780") || Build.MODEL.contains("790"))) {
                isGarminModel780 = true;
            }
        }

        SugarContext.init(this);

        AppContextProvider.INSTANCE.init(this);

        // Cache maintenance
        PhotoUtils.maxAgeDays = SharedPrefs.instance.getPrefs().getInt("TIME_OF_STORING_IMAGES_PREF", 7);
        // Runs after maxAgeDays is set, so the purge uses the stored retention, 7 days when the
        // preference is absent.
        PhotoUtils.purgeOldTempImages();

        new DeleteOldApkTask().start();

        LogSupport.purgeStaleLogsInBackground();

        ErrorReporter.init(this);

        ForegroundNotifier.createNotificationChannel();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only on Android O and later is the saved locale written into the incoming config and
        // re-applied; on older versions the system config is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Locale locale = LocaleUtils.loadAppLocale();
            if (locale != null) {
                config.locale = locale;
                LocaleUtils.setAppLocale(locale, this);
            }
        }
    }

    @Override
    public void onTerminate() {
        // Signal that the app is quitting
        EventBus.send("com.brisazo.fieldwarrior.ALL_APP_QUIT_ACTION");

        // Each LogSupport logger instance is shut down here, so nothing should log through them
        // after this point.
        for (LogSupport.Instance value : LogSupport.Instance.values()) {
            LogSupport.getLogger(value).shutdown();
        }

        // Cleared before super.onTerminate, so the static accessors no longer reach this instance.
        instance = null;
        AppContextProvider.INSTANCE.release();
        super.onTerminate();

        SugarContext.terminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files and has to run in attachBaseContext,
        // before onCreate uses classes that live in them.
        MultiDex.install(this);
    }

}
