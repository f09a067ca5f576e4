/*
 * Connects to the Sygic Truck service through its remote API and turns app requests into remote
 * calls. connect creates a fresh latch and starts the API, and onServiceConnected counts that
 * latch down, which is what isConnected checks. getNavigationInfo and startNavigation first bring
 * the Sygic app up through startApplicationIfNeeded, and when it throws because the service is not
 * ready they reconnect with the stored context. No licensing, map upgrade, map download, language
 * or embedded fragment is offered.
 */
package com.valnovo.mobileclient.navigation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.sygic.sdk.remoteapi.model.WayPoint;
import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;
import com.sygic.sdk.remoteapi.ApiLocation;
import com.sygic.sdk.remoteapi.exception.GeneralException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Drives Sygic Truck through its remote API and receives service callbacks as the ApiCallback listener.
 */
public class SygicNavigation implements NavigationHandler, ApiCallback {

    /**
     * Null whenever no connection attempt is live, after disconnect or a failed init.
     */
    private Api api;

    /**
     * Kept between calls so a reconnect with a null context can reuse the last one.
     */
    private Context context;

    /**
     * Replaced on each connect and counted down once the service reports connected; null means no
     * completed or pending connection.
     */
    private CountDownLatch startLatch;

    /**
     * Set only by the service callbacks and gates getNavigationInfo independently of the latch.
     */
    private boolean serviceConnected;

    private static final String TAG = SygicNavigation.class.getName();


    /**
     * Rounds half up to seven decimals, multiplies by 100000 and truncates toward zero, e.g.
     * 48.14861234 becomes 48.1486123, then 4814861.23, then 4814861.
     */
    private static int resolveCoordinate(final double point) {
        final BigDecimal decimalPoint = new BigDecimal(point);
        return (int) (decimalPoint.setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue() * 100000D);
    }


    @Override
    public boolean allowsAutomaticMapUpdate() {
        return false;
    }


    @Override
    public boolean allowsMapUpgrade() {
        return false;
    }


    /**
     * A null ctx keeps the stored context, which is how the reconnect paths call this; any
     * existing API is torn down first, ignoring errors, so only one connection is live at a time.
     */
    @Override
    public void connect(final Context ctx, final String... args) {
        if (this.context != null) {
            if (ctx != null) {
                Log.w(TAG, "Trying to connect from a different context");
                this.context = ctx;
            }
        } else {
            this.context = ctx;
        }
        if (this.api != null) {
            try {
                this.api.disconnect();
            } catch (final Exception e) {
                // just ignore
            } finally {
                this.api = null;
                this.startLatch = null;
            }
        }

        // Created before init so onServiceConnected, which fires later, has a latch to count down;
        // an init failure clears it again so isConnected stays false.
        this.startLatch = new CountDownLatch(1);
        try {
            this.api = Api.init(this.context, "com.sygic.truck", "com.sygic.truck.SygicService", this);
            this.api.connect();
        } catch (final Exception e) {
            Log.w(TAG, "Error initializing Sygic, perhaps it's not installed at all");
            this.api = null;
            this.startLatch = null;
        }
    }


    @Override
    public void disconnect(final Context ctx) {
        if (this.api != null) {
            this.api.disconnect();
            this.api = null;
        }
        this.context = null;
    }


    @Override
    public String getEmbeddableFragmentClass() {
        return null;
    }


    @Override
    public SocketRequest getLicenseAcquisitionCall() {
        return null;
    }


    @Override
    public void getMapUpgradeReadyPrompt() {
    }


    /**
     * Returns null when the service is not connected, when Sygic cannot be brought up (which also
     * triggers a reconnect) or on a Sygic GeneralException.
     */
    @Override
    public NavigationInfo getNavigationInfo() {
        if (this.serviceConnected) {
            try {
                this.startApplicationIfNeeded();
                final com.sygic.sdk.remoteapi.model.RouteInfo navigationInfo = com.sygic.sdk.remoteapi.ApiNavigation.getRouteInfo(false, 0);
                final int eta = navigationInfo.getRemainingTime();
                final int distance = navigationInfo.getRemainingDistance();

                // Remaining time is treated as seconds, e.g. 600 gives an arrival 600000 ms, ten
                // minutes, from now.
                final Date etaDate = new Date(System.currentTimeMillis() + (1000 * eta));

                final NavigationInfo acquired = new NavigationInfo(etaDate, distance);

                Log.i(TAG, "Acquired navigation info: " + acquired.toString());

                return new NavigationInfo(etaDate, distance);
            } catch (final IllegalStateException e) {
                Log.w(TAG, "Sygic not started, trying to bounce");
                this.connect(null);
            } catch (final GeneralException f) {
                Log.e(TAG, "General exception acessing Sygic", f);
            }
        }
        return null;
    }


    @Override
    public NavigationManager.ProviderType getProviderType() {
        return NavigationManager.ProviderType.SYGIC;
    }


    /**
     * True only after the latch created by the most recent connect has been counted down by
     * onServiceConnected.
     */
    @Override
    public boolean isConnected() {
        return (this.startLatch != null) && (this.startLatch.getCount() == 0L);
    }


    @Override
    public boolean isEmbeddable() {
        return false;
    }


    /**
     * Scans the installed applications for the package name, ignoring case, and stops at the first
     * match.
     */
    @Override
    public boolean isToBeActivated(final Context context) {
        // check first if the package is there
        final List<ApplicationInfo> packages = context.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        boolean sygicPresent = false;

        for (final ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase("com.sygic.truck")) {
                Log.i(this.getClass().getName(), "Sygic Truck found on the device");
                sygicPresent = true;
                break;
            }
        }

        return sygicPresent;
    }


    @Override
    public List<String> parseLicenseAcquisitionResponse(final SocketResponse resp) {
        return null;
    }


    @Override
    public void onEvent(final int eventId, final String param) {
        Log.i(TAG, "Sygic Event: " + eventId + ", " + param);
    }


    /**
     * If registerCallback throws, the latch is never counted down, so isConnected stays false
     * although serviceConnected is already true.
     */
    @Override
    public void onServiceConnected() {
        try {
            this.serviceConnected = true;
            Log.i(this.getClass().getName(), "Sygic service connected");
            this.api.registerCallback();
            if (this.startLatch != null) {
                this.startLatch.countDown();
            }
        } catch (final Exception e) {
            Log.w(this.getClass().getName(), "Error connecting to the Sygic service", e);
        }
    }


    /**
     * Dropping the latch makes isConnected false until the next connect completes.
     */
    @Override
    public void onServiceDisconnected() {
        try {
            this.serviceConnected = false;
            if (this.api != null) {
                this.api.unregisterCallback();
            }
            this.startLatch = null;
        } catch (final RemoteException e) {
            Log.w(TAG, "Error deregistering callback");
        }
        Log.i(this.getClass().getName(), "Sygic service disconnected");
    }


    @Override
    public void pauseMapDownload(final String mapName) {

    }


    @Override
    public void resumeMapDownload(final String mapName) {

    }


    /**
     * Delivers one snapshot at once, possibly null, and keeps no reference to the callback.
     */
    @Override
    public void setGetNavigationInfoCallback(final GetNavigationInfoCallback navigationInfoCallback) {
        navigationInfoCallback.onGetNavigationInfo(this.getNavigationInfo());
    }


    @Override
    public void setLanguage(final Locale locale) {
        // not supported
    }


    @Override
    public void startMapUpgrade() {
    }


    /**
     * Only the first point is used, so a list with several points navigates to its first entry; an
     * empty list fails at get(0) before the try block and the exception propagates.
     */
    @Override
    public void startNavigation(final List<NavigationPoint> viaPoints) {
        final int latitude = resolveCoordinate(viaPoints.get(0).getLatitude());
        final int longitude = resolveCoordinate(viaPoints.get(0).getLongitude());

        try {
            final boolean started = this.startApplicationIfNeeded();
            Log.i(TAG, "startNavigation(" + latitude + ", " + longitude + "), sygic: " + started);

            // Position and WayPoint take longitude before latitude, both in the scaled integer
            // form from resolveCoordinate.
            final String pointGuid = ApiLocation.getLocationAddressInfo(new com.sygic.sdk.remoteapi.model.Position(longitude, latitude), 10000);
            com.sygic.sdk.remoteapi.ApiNavigation.startNavigation(new WayPoint(pointGuid, longitude, latitude), 0, false, 60000);
        } catch (final IllegalStateException e) {
            Log.w(TAG, "Sygic not started, trying to bounce");
            this.connect(null);
        } catch (final Exception e2) {
            Log.e(this.getClass().getName(), "Error connecting to navigation", e2);
        }
    }


    /**
     * Returns true only once Sygic has been shown; every other case, including a RemoteException,
     * ends in IllegalStateException, so callers never see false.
     */
    private boolean startApplicationIfNeeded() {
        if (this.isConnected() && (this.api != null)) {
            try {
                this.api.show(false);
                return true;
            } catch (final RemoteException e) {
                Log.w(TAG, "Error bringing up Sygic");
            }
        }
        throw new IllegalStateException("Sygic service not ready");
    }

}
