/*
 * Collects device location fixes and positions fed in from ECU hardware, screens them, and keeps
 * the current position that the rest of the app reads through static getters. Platform fixes
 * arrive at onLocationChanged and are checked by isFixAcceptable on a worker thread. They then
 * join the ECU positions from cacheLmuLocation and cacheAtrackLocation in onLocationUpdated, which
 * posts the position, may show a Canada border prompt and tests stop geofences. Locations are read
 * under locationLock and the stop lists are changed under stopsLock, and both are static. Stop
 * arrivals are tracked twice: by platform proximity alerts, whose stop ids are mirrored in shared
 * preferences, and by distance checks that move stops between the monitored and entered lists.
 * Tracking starts in onCreate and is torn down in onDestroy.
 */
package com.valnovo.mobileclient.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.geo.NearestPlaceFinder;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.StartupActivity;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.model.ProviderType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.DistanceTracker;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.MileageHolderForCoordinates;
import com.valnovo.mobileclient.singletons.StatusHolder;
import com.valnovo.mobileclient.singletons.TrackingProfile;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.ProximityIntentReceiver;
import com.valnovo.mobileclient.values.Speed;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service registers itself both as the legacy GPS status listener and as the location
 * listener. Subclasses must supply updateTimeFromGps, and they choose when ECU positions count
 * through setEcuAccessible and lmuResetTime.
 */
@SuppressLint("Registered")
public abstract class GpsLocationService extends MainService implements GpsStatus.Listener, LocationListener {
    private static final String TAG = "com.valnovo.mobileclient.service.p";
    /**
     * Fixes whose reported speed, or speed worked out from the shift since the previous fix, is
     * above this limit are rejected as bogus.
     */
    private static final Speed MAX_SPEED = new Speed(500.0, Speed.Unit.KILOMETERS_PER_HOUR);
    /**
     * Stops not yet entered that are tested on each position. A stop moves to enteredStops on
     * arrival and moves back on exit, so the two lists hold disjoint stops.
     */
    private static List<StopEvent> monitoredStops = new ArrayList<>();
    private static List<StopEvent> enteredStops = new ArrayList<>();
    /**
     * Guards both stop lists and the proximity alert rebuild in the background task.
     */
    private static final Object stopsLock = new Object();
    /**
     * Set to true once location updates are requested, and reset to false by stopBroadcastThread.
     */
    public static boolean tracking = false;
    protected static final Object locationLock = new Object();
    /**
     * Last accepted platform fix, or the last-known fix from refreshLastKnownLocation.
     */
    protected static Location nativeLocation;
    /**
     * Last ECU position. The same Location object is reused while the provider type stays the
     * same, so a reference taken from getCurrentLocation can change later.
     */
    protected static Location ecuLocation;
    protected LocationManager locationManager;
    protected boolean proximityAlertsRegistered;
    /**
     * Holds the driver id the alerts were last built for, not a list version. It starts at -1,
     * which is also the value used when no driver is logged in.
     */
    private long lastListVersion = -1;
    /**
     * outOfService and available make onGpsStatusChanged set a status only when the state flips,
     * not on every satellite event.
     */
    private boolean outOfService = false;
    private boolean available = false;
    protected static boolean ecuAccessible = false;

    /**
     * Time of the last LMU reset. For two minutes after it, LMU positions whose time is more than
     * a minute off the clock are dropped.
     */
    protected long lmuResetTime = 0;
    /**
     * Monotonic time when the last fix was processed. It feeds the speed-from-distance check and
     * the 25 s activity test in onGpsStatusChanged.
     */
    private Long lastFixElapsedTime;
    private Location lastLocation;
    /**
     * GPS timestamp of the newest fix seen, used to drop fixes that arrive out of order.
     */
    private Long lastFixTime;
    /**
     * Wall-clock time of the last overspeed rejection. Every fix is refused for 5 s after it.
     */
    private long lastStrangeDataTime;
    /**
     * Wall-clock time of the last border prompt. It starts at 0, so the first prompt is never
     * delayed.
     */
    private long lastCanadaAlertTime;
    private boolean inCanada;
    private long minUpdateInterval;
    private ProximityIntentReceiver proximityReceiver;

    /**
     * Satellites used in the most recent fix, counted on each GPS status event.
     */
    private static int satellitesInFix = 0;

    /** Whether the GPS status comes as GnssStatus only (Android 12 on), and the last one. */
    private boolean gnssOnly;
    private GnssStatus gnssStatus;
    /** Made where it is registered: GnssStatus came with Android 7, and the app runs from Android 5. */
    private GnssStatus.Callback gnssStatusCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        // Tracking begins as soon as the service is created. If no location permission is granted
        // yet, startTracking returns early and nothing is registered.
        startTracking();
    }

    @Override
    public void onDestroy() {
        // Location updates and the status listener are removed before the base service is torn
        // down.
        stopBroadcastThread();
        super.onDestroy();
    }

    protected void startTracking() {
        // Either fine or coarse permission is enough. Without both, nothing is registered and
        // tracking stays false.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "Permissions not granted");
            return;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) {
            return;
        }
        tracking = true;
        // Clears any earlier registration so repeated calls do not register this listener twice.
        locationManager.removeUpdates(this);

        final Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown != null) {
            Log.i(TAG, "Last known location: " + lastKnown + ", acquired at " + DateUtils.formatTime(lastKnown.getTime()));
        } else {
            Log.w(TAG, "Last location unknown");
        }
        final List<String> allProviders = locationManager.getAllProviders();
        Log.i(TAG, "All providers: " + allProviders);

        // Must be computed before the posted registration runs, because registerProvider reads it.
        minUpdateInterval = computeMinUpdateInterval();

        // requestLocationUpdates with a listener delivers on the calling thread's Looper. Posting
        // to the main looper makes sure a looper exists, even when startTracking is called from a
        // plain thread.
        new Handler(Looper.getMainLooper()).post(() -> requestProviderUpdates(allProviders));
        updateProximityAlerts();
    }

    private void requestProviderUpdates(List<String> allProviders) {
        // The short-circuit registers GPS if it can and tries network only when GPS fails. Passive
        // is used only when neither works.
        boolean registered = registerProvider(allProviders, LocationManager.GPS_PROVIDER) || registerProvider(allProviders, LocationManager.NETWORK_PROVIDER);
        if (!registered) {
            registerProvider(allProviders, LocationManager.PASSIVE_PROVIDER);
        }

        try {
            // On Android 12 and later this call throws UnsupportedOperationException, which
            // switches the service to the GnssStatus callback below.
            locationManager.addGpsStatusListener(this);
        } catch (SecurityException e) {
            Log.w(TAG, "Location permissions not granted", e);
        } catch (UnsupportedOperationException e) {
            // Android 12 on gives the GPS status only as GnssStatus: it is handed on to the listener
            gnssOnly = true;
            // The callback is created once and reused, so stopBroadcastThread unregisters the same
            // instance that was registered.
            if (gnssStatusCallback == null) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                    }

                    @Override
                    public void onStopped() {
                        onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Stored before forwarding so onGpsStatusChanged can count the satellites
                        // used in the fix from this status.
                        gnssStatus = status;
                        onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                    }
                };
            }
            locationManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
        }
    }

    private boolean registerProvider(List<String> allProviders, String providerName) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "Permissions not granted");
            return false;
        }
        // Returns false for a provider the device lacks, or one that throws on registration, so
        // requestProviderUpdates falls through to the next provider.
        if (allProviders.contains(providerName)) {
            try {
                // A minimum distance of 0 means only the time interval limits how often updates
                // come.
                locationManager.requestLocationUpdates(providerName, minUpdateInterval, 0f, this);
                return true;
            } catch (NullPointerException e) {
                Log.w(TAG, "Location cannot be accessed", e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Location cannot be accessed", e);
            }
        }
        return false;
    }

    // Uses the tracking profile interval only when it is set and not longer than 5 s
    private long computeMinUpdateInterval() {
        // Worked values: with no driver logged in and a 3 s profile, the result is 3000 ms. A 10 s
        // profile gives 10000 ms, which is above 5000, so 5000 is kept. A profile of 0 also keeps
        // 5000.
        long interval = 5000L;
        if (DriverSession2.isDriverLoggedIn()) {
            return 5000L;
        }
        int profileInterval = TrackingProfile.getInstance().getTime() * 1000;
        if (profileInterval != 0 && 5000L >= profileInterval) {
            interval = profileInterval;
        }
        return interval;
    }

    private void stopBroadcastThread() {
        tracking = false;
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(this);
        // Unregisters whichever of the two status mechanisms requestProviderUpdates set up.
        if (gnssOnly) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
    }

    protected void logCurrentLocation() {
        // When ECU positions are in use, the native fix is not refreshed, because
        // getCurrentLocation may return the ECU one anyway.
        if (!ecuAccessible) {
            refreshLastKnownLocation();
        }
        Log.v(TAG, "insertGpsLog: from notification request");
        // The ping sends whichever position getCurrentLocation chooses at this moment.
        FleetServerRequests.sendGpsPing(getCurrentLocation(), null);
    }

    protected void refreshLastKnownLocation() {
        synchronized (locationLock) {
            try {
                // Falls back to the passive provider when GPS has no last-known fix. If both are
                // null, the previous nativeLocation is kept.
                Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l == null) {
                    l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (l != null) {
                    nativeLocation = l;
                } else {
                    Log.w(TAG, "Get last known location returned null");
                }
            } catch (SecurityException e) {
                Log.w(TAG, "Location permissions not granted", e);
            } catch (Exception e) {
                Log.w(TAG, "Exception in refreshing position", e);
            }
        }
    }

    private boolean isFixAcceptable(Location location) {
        if (FeatureFlags.isGpsDisabledForDebug()) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("disabled for debug purposes");
            return false;
        }

        // Rejects any fix with an earlier GPS time than the newest one seen. This matters because
        // each fix is handled on its own thread.
        if (lastFixTime != null && lastFixTime > location.getTime()) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("The delivered fix is older than one previously processed, ignoring...");
            return false;
        }
        // Updated before the accuracy test, so a fix rejected only for poor accuracy still moves
        // the ordering clock forward.
        lastFixTime = location.getTime();

        // Accuracy is in metres. A fix with an uncertainty radius above 50 m is dropped.
        if (location.getAccuracy() > 50.0) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("Ignored location with accuracy: " + location.getAccuracy());
            return false;
        }
        Speed speedReportedByGps = new Speed(location.getSpeed());
        // Speed worked out from the distance and elapsed monotonic time between this fix and
        // lastLocation. This is why processLocation only calls this once a previous fix exists.
        Speed speedViaDistance = new Speed(
                location,
                SystemClock.elapsedRealtime(),
                lastLocation,
                lastFixElapsedTime);

        DecimalFormat formatter = new DecimalFormat("#0.####");

        if (speedReportedByGps.compareTo(MAX_SPEED) > 0) {
            lastStrangeDataTime = System.currentTimeMillis();
            LogSupport.getLogger(LogSupport.Instance.GPS).log("Ignored location with speed: " + formatter.format(speedReportedByGps.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph (according to gps)");
            return false;
        }
        if (speedViaDistance.compareTo(MAX_SPEED) > 0) {
            lastStrangeDataTime = System.currentTimeMillis();
            LogSupport.getLogger(LogSupport.Instance.GPS).log("Ignored location with speed: " + formatter.format(speedViaDistance.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph (according to coords shift)");
            return false;
        }
        // Quarantine after an overspeed rejection. For example, with a rejection at time T, a sane
        // fix at T+3 s is still refused and one at T+6 s passes.
        if (System.currentTimeMillis() - lastStrangeDataTime < 5000) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("Ignored location with speed: " + formatter.format(speedReportedByGps.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph / " + formatter.format(speedViaDistance.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph (because there were strange data recently)");
            return false;
        }
        LogSupport.getLogger(LogSupport.Instance.GPS).log("not Ignored location with speed: " + formatter.format(speedReportedByGps.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph / " + formatter.format(speedViaDistance.getValue(Speed.Unit.KILOMETERS_PER_HOUR)) + "kmph");
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is processed on a new thread, so the platform callback returns at once.
        new Thread(() -> processLocation(location)).start();
    }

    private void processLocation(Location location) {
        // Until the network time source is initialised, GPS time is handed to the subclass as a
        // time reference.
        if (!com.instacart.library.truetime.TrueTime.isInitialized()) {
            Log.v(TAG, "difference in time from gps " + (System.currentTimeMillis() - location.getTime()) + "ms");
            updateTimeFromGps(location.getTime());
        }

        // The first fix after start only seeds lastLocation and lastFixElapsedTime, because
        // isFixAcceptable needs a previous fix for its speed check.
        if (lastLocation != null && isFixAcceptable(location)) {
            synchronized (locationLock) {
                nativeLocation = location;
                // Called while holding locationLock, so the stop checks and event posting in
                // onLocationUpdated run under the same lock.
                onLocationUpdated(nativeLocation);
            }
        }
        // Set for every fix, including rejected ones, so the speed check always compares against
        // the last fix received.
        lastFixElapsedTime = SystemClock.elapsedRealtime();
        lastLocation = location;

        updateProximityAlerts();
    }

    protected abstract void updateTimeFromGps(long time);

    protected void cacheLmuLocation(Double lat, Double lon, Long time) {
        // Example: if the LMU reset 30 s ago and the position time is 90 s off the clock, it is
        // dropped. If the reset was 3 minutes ago, the same position passes this test.
        if (Math.abs(System.currentTimeMillis() - time) > 60_000
                && lmuResetTime + 2 * 60000 > System.currentTimeMillis()) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("LMU reset itself moment ago and GPS time drift too large to assume it's valid");
            return;
        }
        // Drift of more than 24 hours is rejected whenever it happens, reset or not.
        if (Math.abs(System.currentTimeMillis() - time) > 24 * 60 * 60_000) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("GPS time drift too large to assume it's valid");
            return;
        }
        if (ecuLocation != null && ecuLocation.getTime() > time) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("GPS time from new location is older than current");
            return;
        }
        // A new Location is made only when there is none yet or the previous one came from another
        // provider type. Otherwise the LMU object is updated in place.
        if (ecuLocation == null || !ProviderType.LMU.getTypeName().equals(ecuLocation.getProvider())) {
            ecuLocation = new Location(ProviderType.LMU.getTypeName());
        }
        ecuLocation.setLatitude(lat);
        ecuLocation.setLongitude(lon);
        ecuLocation.setTime(time);

        onLocationUpdated(ecuLocation);

        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Cached: LAT: " + lat + ", LON: " + lon + " (LMU)");
    }

    protected void cacheAtrackLocation(Double lat, Double lon, Long time, float spd) {
        // Atrack positions go through none of the LMU time checks, and they also carry a speed.
        if (ecuLocation == null || !ProviderType.ATRACK.getTypeName().equals(ecuLocation.getProvider())) {
            ecuLocation = new Location(ProviderType.ATRACK.getTypeName());
        }
        ecuLocation.setLatitude(lat);
        ecuLocation.setLongitude(lon);
        ecuLocation.setTime(time);
        ecuLocation.setSpeed(spd);

        onLocationUpdated(ecuLocation);

        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Cached: LAT: " + lat + ", LON: " + lon + " (Atrack)");
    }

    protected void onLocationUpdated(Location location) {
        DecimalFormat formatter = new DecimalFormat("0.####");
        LogSupport.getLogger(LogSupport.Instance.GPS).log(
                formatter.format(location.getLatitude()) + " " + formatter.format(location.getLongitude()) + " " + location.getSpeed() + " " + location.getProvider() +
                        (!ecuAccessible && (ProviderType.ATRACK.getTypeName().equals(location.getProvider()) || ProviderType.LMU.getTypeName().equals(location.getProvider())) ? "(!)" : ""));

        EventBus.post("UPDATE_LAST_POSITION", "LAST_POSITION", location);
        // Snapshots the current vehicle miles at the time of this position.
        MileageHolderForCoordinates.INSTANCE.setValue(EngineDataCache.getInstance().getVehicleMiles());
        checkCrossingBorder(location);
        checkStopProximity(location);
        // Each new position also gives the proximity alerts a chance to rebuild, if the stop list
        // or the driver changed.
        updateProximityAlerts();
    }

    private void checkCrossingBorder(Location location) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null && DriverSessionHolder.INSTANCE.isLogged(driver.getId())) {
            // A negative value turns the border prompt off. Zero prompts once per entry into
            // Canada. A positive value is the number of minutes between repeated prompts.
            int maxSitTime = driver.getPromptOnCrossingBorder();
            if (maxSitTime >= 0) {
                HosLogEngine<ELEventFinal, Driver> driverEngine = DriverSession2.getPresentedEngineEvents();
                if (driverEngine == null || !driverEngine.isReady()) {
                    Log.e(TAG, "checkCrossingBorder: driverEngine null or not initialized");
                    return;
                }

                // Drivers with no rule set, or already on a Canadian rule set, are never prompted.
                if (driver.getRuleSet() == null || driver.getRuleSet().isCanadian()) {
                    return;
                }

                long timeOfNextAlertBasedOnMaxSitTime = lastCanadaAlertTime + maxSitTime * 60000L;
                // Example: with maxSitTime 30 and the last prompt at T, nothing more happens until
                // T+1,800,000 ms. inCanada is not refreshed during that wait.
                if (maxSitTime > 0 && timeOfNextAlertBasedOnMaxSitTime > System.currentTimeMillis()) {
                    return;
                }
                // With maxSitTime 0 the alert fires once per entry into Canada: inCanada is refreshed
                // on every fix, and no alert comes while the previous fix was in Canada already.
                boolean wasInCanada = inCanada;
                inCanada = NearestPlaceFinder.isInCanadaAt(location.getLatitude(), location.getLongitude());
                if (maxSitTime == 0 && wasInCanada) {
                    return;
                }
                if (inCanada) {
                    LogSupport.getLogger(LogSupport.Instance.GPS).log(location.getLatitude() + " " + location.getLongitude() + " is in Canada");
                    DialogManager.showDialog(this, DialogType.DIALOG_CROSSING_BORDER);
                    lastCanadaAlertTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Location status acquired for provider: " + provider + " :" + describeProviderStatus(status));
    }

    @Override
    public void onProviderEnabled(String provider) {
        final String message = "Provider enabled: " + provider;
        Log.d(TAG, message);
        LogSupport.getLogger(LogSupport.Instance.ASC).log(message);
    }

    @Override
    public void onProviderDisabled(String provider) {
        final String message = "Provider disabled: " + provider;
        Log.d(TAG, message);
        LogSupport.getLogger(LogSupport.Instance.ASC).log(message);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        StatusHolder sh = StatusHolder.getInstance();
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Log.i(TAG, "GPS Started");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.i(TAG, "GPS Stopped");
                sh.setStatus(1);
                outOfService = false;
                available = false;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // With no fix processed yet, satellite events cannot tell active from inactive, so
                // no status is set.
                if (lastFixElapsedTime == null) {
                    break;
                }
                // GPS counts as active when a fix was processed in the last 25 s. For example, a
                // fix 30 s ago makes it inactive, and status 2 is set once until a new fix
                // arrives.
                boolean active = (SystemClock.elapsedRealtime() - lastFixElapsedTime < 25_000);
                if (active) {
                    if (!available) {
                        sh.setStatus(3);
                        available = true;
                        outOfService = false;
                    }
                } else {
                    if (!outOfService) {
                        sh.setStatus(2);
                        outOfService = true;
                        available = false;
                    }
                }
                break;
            default:
                break;
        }
        try {
            AtomicInteger cntUsedInFix = new AtomicInteger();
            // gnssStatus is only set by the GnssStatus callback, and the legacy GpsStatus is only
            // read when gnssOnly is false. So only one of the two loops ever adds to the count.
            for (int i = 0; gnssStatus != null && i < gnssStatus.getSatelliteCount(); i++) {
                if (gnssStatus.usedInFix(i)) {
                    cntUsedInFix.incrementAndGet();
                }
            }
            GpsStatus status = gnssOnly ? null : locationManager.getGpsStatus(null);
            if (status != null) {
                Iterable<GpsSatellite> satellites = status.getSatellites();
                for (GpsSatellite satellite : satellites) {
                    if (satellite.usedInFix()) {
                        cntUsedInFix.incrementAndGet();
                    }
                }
            }
            satellitesInFix = cntUsedInFix.get();
        } catch (SecurityException e) {
            Log.w(TAG, "Location permissions not granted", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "Location Manager have problem with array", e);
        }
    }

    public static int getSatellitesInFix() {
        return satellitesInFix;
    }

    /**
     * Accuracy in metres divided by 5. For example, 20 m gives 4. Returns -1 when there is no
     * position.
     */
    public static float getAccuracyFactor() {
        Location location = getCurrentLocation();
        if (location == null) {
            return -1f;
        } else {
            return location.getAccuracy() / 5f;
        }
    }

    protected void setEcuAccessible(boolean ecuAccessible) {
        if (ecuAccessible != this.ecuAccessible) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("Setting ECU locations to " + (ecuAccessible ? "" : "non-") + "accessible");
            this.ecuAccessible = ecuAccessible;
        }
    }

    public static boolean isGpsUnreliable() {
        // GPS is unreliable when the ELD position is stale, or when the diagnostic countdown is
        // running.
        return isStaleEldLocation() || DiagnosticService.startCountdown();
    }

    private static boolean isStaleEldLocation() {
        // With no position, the time counts as 0, so it is always stale for an ELD-compliant
        // driver. Otherwise it is stale once it is more than 5 minutes old.
        long eldGpsTime = getCurrentLocation() != null ? getCurrentLocation().getTime() : 0;
        return System.currentTimeMillis() - eldGpsTime > 5 * 60_000
                && DriverSession2.getLegacyDriver() != null
                && DriverSession2.getLegacyDriver().isELDCompliance();
    }

    public static Location getCurrentLocation() {
        synchronized (locationLock) {
            if (ecuAccessible) {
                // An empty or zero ECU position falls back to the native fix, which may itself be
                // null.
                if (ClientUtils.isZeroLocation(ecuLocation)) {
                    Log.e(TAG, "getCurrentLocation: requested GPS from ECU, but it's empty. using native GPS instead");
                    return nativeLocation;
                } else if (nativeLocation != null
                        //location from ECU is at least 1 hour old
                        && ecuLocation.getTime() < (System.currentTimeMillis() - 60 * 60_000L)
                        //and native location is less than one hour old
                        && nativeLocation.getTime() > (System.currentTimeMillis() - 60 * 60_000L)) {
                    Log.e(TAG, "getCurrentLocation: requested GPS from ECU, but it's old. using native GPS instead");
                    return nativeLocation;
                } else {
                    // When neither fallback applies, the ECU position is returned, even if both
                    // positions are old.
                    return ecuLocation;
                }
            } else {
                return nativeLocation;
            }
        }
    }

    public static Speed getCurrentSpeed() {
        synchronized (locationLock) {
            // Speed always comes from the native fix, even when getCurrentLocation would return
            // the ECU position.
            if (nativeLocation == null) {
                return new Speed(0.0);
            }
            return new Speed(nativeLocation.getSpeed());
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void updateProximityAlerts() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        Long currentLegacyDriverId = DriverSession2.getLegacyDriverId();
        if (currentLegacyDriverId == null) {
            currentLegacyDriverId = -1L;
        }

        // LOCATION_LIST_CHANGED is set by updateStopMonitoring and cleared when the background
        // rebuild starts.
        boolean listChanged = SharedPrefs.instance.getPrefs().getBoolean("LOCATION_LIST_CHANGED", false);
        boolean versionChanged = (lastListVersion != currentLegacyDriverId);

        // Skips all work when alerts are already registered for this driver and the stop list has
        // not changed.
        if (!listChanged && !versionChanged && proximityAlertsRegistered) {
            return;
        }

        // Nothing is scheduled while monitoredStops is empty.
        if (ClientUtils.isEmpty(monitoredStops)) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                Thread.currentThread().setName("CreateProximityAlert");
                synchronized (stopsLock) {
                    proximityAlertsRegistered = true;
                    SharedPrefs.instance.getPrefs().edit().putBoolean("LOCATION_LIST_CHANGED", false).apply();

                    // The driver id is read again under the lock, because it may have changed
                    // since the task was scheduled.
                    Long currentLegacyDriverId = DriverSession2.getLegacyDriverId();
                    if (currentLegacyDriverId == null) {
                        currentLegacyDriverId = -1L;
                    }
                    boolean versionChanged = (lastListVersion != currentLegacyDriverId);

                    // A different driver gets a full rebuild from stored stops. The same driver
                    // only has the registered alerts diffed against the current list.
                    if (versionChanged) {
                        lastListVersion = currentLegacyDriverId;
                        reloadLocations();
                    } else {
                        refresh();
                    }
                }
                return null;
            }

            private void refresh() {
                Set<String> newListAlerts = new HashSet<>();
                Set<String> oldListAlerts = SharedPrefs.instance.getPrefs().getStringSet("PROXIMITY_ALERT_LIST", new HashSet<String>());
                for (StopEvent stop : monitoredStops) {
                    if (!isValidStop(stop)) {
                        continue;
                    }
                    // The set of stop ids in preferences records which alerts are registered. Only
                    // stops not yet in it get a new alert.
                    if (!oldListAlerts.contains("" + stop.getStopId())) {
                        addProximityAlert(stop);
                    }
                    newListAlerts.add("" + stop.getStopId());
                }
                // Alerts for stops no longer monitored are removed. Their ids come from
                // preferences, so alerts registered before a restart are covered too.
                for (String oldAlertId : oldListAlerts) {
                    if (!newListAlerts.contains(oldAlertId)) {
                        removeProximityAlert(Integer.parseInt(oldAlertId));
                    }
                }
                SharedPrefs.instance.getPrefs().edit().putStringSet("PROXIMITY_ALERT_LIST", newListAlerts).apply();
            }

            private void reloadLocations() {
                // Old alerts must be removed before the list is rebuilt, because their ids are
                // read from preferences and not from the list.
                reloadProximityAlerts();
                monitoredStops.clear();
                // Loads the logged-in driver's stored stops that have a non-zero radius. This
                // replaces both entered and monitored stops.
                monitoredStops.addAll(StopEvent.getNonZeroRadiusStops(DriverSession2.getLegacyDriverId(), 100));
                Set<String> newListAlerts = new HashSet<>();
                for (StopEvent stop : monitoredStops) {
                    if (!isValidStop(stop)) {
                        continue;
                    }
                    addProximityAlert(stop);
                    newListAlerts.add("" + stop.getStopId());
                }
                SharedPrefs.instance.getPrefs().edit().putStringSet("PROXIMITY_ALERT_LIST", newListAlerts).apply();
            }
        }.execute();
    }

    private boolean isValidStop(StopEvent stop) {
        // Rejects the 0,0 point and coordinates outside the valid latitude and longitude ranges.
        return (stop.getLatitude() != 0 || stop.getLongitude() != 0)
                && Math.abs(stop.getLatitude()) <= 90
                && Math.abs(stop.getLongitude()) <= 180;
    }

    @SuppressLint("MissingPermission")
    private void addProximityAlert(StopEvent stop) {
        Intent intent = new Intent("PROXIMITY_ALERT");
        intent.putExtra("STOP_ID", stop.getStopId());
        intent.setPackage(getPackageName());
        // The stop id is the request code, so each stop gets its own PendingIntent.
        // removeProximityAlert rebuilds the same action, package and code to match it, since
        // extras do not count in the match.
        PendingIntent proximityIntent = PendingIntent.getBroadcast(this, stop.getStopId(), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        locationManager.addProximityAlert(
                stop.getLatitude(),
                stop.getLongitude(),
                stop.getRadiusInMeters(),
                -1,
                proximityIntent);

        // One receiver serves every stop. It is registered on the first alert added, and the stop
        // id travels in the intent extra.
        if (proximityReceiver == null) {
            proximityReceiver = new ProximityIntentReceiver();
            IntentFilter filter = new IntentFilter("PROXIMITY_ALERT");
            registerReceiver(proximityReceiver, filter);
        }
        Log.i(TAG, "addProximityAlert: " + stop.getStopId() + " (" + stop.getName() + ")");
    }

    private void removeProximityAlert(int alertId) {
        Intent intent = new Intent("PROXIMITY_ALERT");
        intent.setPackage(getPackageName());
        PendingIntent proximityIntent = PendingIntent.getBroadcast(getApplicationContext(), alertId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        try {
            locationManager.removeProximityAlert(proximityIntent);
            Log.i(TAG, "removeProximityAlert: " + alertId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "removeProximityAlert: " + alertId + " didn't work", e);
        }
    }

    private void reloadProximityAlerts() {
        // Entered stops go back to the monitored list so they are treated like the others before
        // the rebuild.
        monitoredStops.addAll(enteredStops);
        enteredStops.clear();

        Set<String> oldListAlerts = SharedPrefs.instance.getPrefs().getStringSet("PROXIMITY_ALERT_LIST", new HashSet<>());
        for (String prevAlert : oldListAlerts) {
            removeProximityAlert(Integer.parseInt(prevAlert));
            // The stop id is also the notification id in notifyStopArrival, so this clears any
            // arrival notification still shown for the stop.
            cancelNotification(this, Integer.parseInt(prevAlert));
        }
    }

    private void checkStopProximity(Location location) {
        List<StopEvent> currentEntered = new ArrayList<>();
        List<StopEvent> currentExited = new ArrayList<>();
        synchronized (stopsLock) {
            for (StopEvent stop : monitoredStops) {
                double distance = DistanceTracker.haversineDistance(location.getLatitude(), location.getLongitude(), stop.getLatitude(), stop.getLongitude());
                // Haversine distance in metres against the stop radius. A stop exactly on the
                // radius neither enters nor exits, because both comparisons are strict.
                if (distance < stop.getRadiusInMeters()) {
                    Log.i(TAG, "location entered " + stop.getName() + " - " + distance);
                    // Arrival notifies once and opens the stop-arrival form. The stop then leaves
                    // the monitored list, so it is not announced again until it has exited.
                    notifyStopArrival(this, stop);
                    currentEntered.add(stop);
                    Bundle data = new Bundle();
                    data.putSerializable("FORM_TYPE_REQUEST", FormType.STOP_ARRIVAL);
                    data.putInt("FORM_DATA", stop.getStopId());
                    EventBroadcaster.changeFragment(FragmentType.FORM_LIST, data);
                }
            }
            for (StopEvent stop : enteredStops) {
                double distance = DistanceTracker.haversineDistance(location.getLatitude(), location.getLongitude(), stop.getLatitude(), stop.getLongitude());
                if (distance > stop.getRadiusInMeters()) {
                    Log.i(TAG, "location exited " + stop.getName() + " - " + distance);
                    cancelStopNotification(this, stop);
                    currentExited.add(stop);
                }
            }
            // Stops are moved only after both loops finish, so neither list is changed while it is
            // being iterated.
            monitoredStops.removeAll(currentEntered);
            enteredStops.addAll(currentEntered);

            monitoredStops.addAll(currentExited);
            enteredStops.removeAll(currentExited);
        }
    }

    protected void updateStopMonitoring(StopEvent stop, boolean register) {
        if (stop == null) {
            return;
        }
        synchronized (stopsLock) {
            StopEvent previous = null;
            for (StopEvent stp : monitoredStops) {
                // Stops are matched by id, not by object, so a fresh copy of an already monitored
                // stop is not added twice.
                if (stp.getStopId() == stop.getStopId()) {
                    previous = stp;
                    break;
                }
            }
            if (register) {
                // add
                if (previous == null && stop.getRadiusInMeters() > 0) {
                    monitoredStops.add(stop);
                }
            } else {
                // remove
                if (previous != null) {
                    monitoredStops.remove(previous);
                }
            }
            // The flag is set even when nothing was added or removed. The next
            // updateProximityAlerts call then diffs the alerts.
            SharedPrefs.instance.getPrefs().edit().putBoolean("LOCATION_LIST_CHANGED", true).apply();
        }
    }

    private String describeProviderStatus(int status) {
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                return "OUT_OF_SERVICE";
            case LocationProvider.AVAILABLE:
                return "AVAILABLE";
            default:
                // Any status other than the two named ones is reported as temporarily unavailable.
                return "TEMPORARILY_UNAVAILABLE";
        }
    }

    public static void cancelStopNotification(Context context, StopEvent stop) {
        cancelNotification(context, stop.getStopId());
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel channel = new NotificationChannel("com.valnovo.mobileclient.CHANNEL_ID", "Alert", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.cancel(notificationId);
        }
    }

    public static void notifyStopById(Context context, int stopId) {
        // Without a logged-in driver the stop cannot be looked up, so nothing is shown.
        Long currentLegacyDriverId = DriverSession2.getCurrentDriverId();
        if (currentLegacyDriverId == null) {
            return;
        }
        StopEvent stp = StopEvent.getStop(currentLegacyDriverId, stopId);
        notifyStopArrival(context, stp);
    }

    public static void notifyStopArrival(Context context, StopEvent stop) {
        if (stop == null) {
            // A null stop, for example an id unknown for this driver, gives only a toast and no
            // notification.
            ToastHelper.showToastStub(context, "Is in location but point is unknown");
            return;
        }
        ToastHelper.showToastStub(context, "location entered " + stop.getName());
        // The arrival sound is played through the event bus, separately from the notification
        // sound.
        EventBus.post("PLAY_ALERT", "SOUND_TYPE", Integer.valueOf(R.raw.arrived_to_the_stop));
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "com.valnovo.mobileclient.CHANNEL_ID")
                        .setSmallIcon(R.drawable.logo_fieldwarrior_white_48dp)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(stop.getName())
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setWhen(ForegroundNotifier.getCurrentTime())
                        // Creates an explicit intent for an Activity in your app
                        .setContentIntent(ForegroundNotifier.getActivityPendingIntent(context, StartupActivity.class, FragmentType.DISPATCH_LIST, stop.getStopId()));
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel channel = new NotificationChannel("com.valnovo.mobileclient.CHANNEL_ID", "Alert", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(channel);
            }
            // The stop id is the notification id, so a repeat arrival at the same stop replaces
            // the earlier notification.
            mNotificationManager.notify(stop.getStopId(), mBuilder.build());
        }
    }
}
