/*
 * Makes sure location is available before calling the subclass's onLocationReady, and routes
 * navigation requests. checkLocationServices is the entry point. It either skips the check by
 * feature flag, asks a settings-prompt client when a recent enough Google Play services package is
 * present, or checks the GPS provider itself. That last path can send the user to location
 * settings and re-check on the next resume. Results from the prompt client come back through the
 * LocationReceiver callbacks and the forwarded activity result. navigateTo passes points to the
 * first available navigation provider, then to a third-party app, then to a maps URL.
 */
package com.valnovo.mobileclient.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.CoreActivity;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.navigation.NavigationInfo;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import location.settings.prompt.GpsRequester;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Navigation activity.
 */
public abstract class NavigationActivity
    extends CoreActivity
    implements GpsRequester.LocationReceiver
{

    private static final String logTag = "com.valnovo.mobileclient.activity.e";
    /**
     * Static, so the Play services error dialog is shown at most once per process, across all
     * instances.
     */
    private static boolean googleErrorShown = false;
    private GpsRequester locationClient;
    private Dialog googleErrorDialog;
    /**
     * While true, requestLocationAccess skips the prompt and calls onLocationReady directly.
     */
    protected boolean gpsEnabled = false;
    /**
     * Set when the user is sent to the system location settings, so the next onResume repeats the
     * check once.
     */
    private boolean awaitingSettings = false;
    /**
     * Set false when the Play services package is not found and never set back, which turns off
     * the availability check in checkGpsProvider.
     */
    private boolean googlePlayEnabled = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (awaitingSettings) {
            awaitingSettings = false;
            checkLocationServices();
        }
    }

    @Override
    public void onGpsStatusChanged(boolean ready) {
        Log.i(logTag, "GPS enabled ? " + ready);
        gpsEnabled = ready;
        if (gpsEnabled) {
            onLocationReady();
        }
    }

    @Override
    public void onGpsRequestCancelled() {
        Log.e(logTag, "GPS cancelled by user");
        gpsEnabled = false;
        // A cancelled prompt runs the whole check again, so the user is asked once more unless the
        // feature flag disables the check.
        checkLocationServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (locationClient != null) {
            // The prompt client gets the result of the settings screen it started; before a client
            // exists, the result is ignored.
            locationClient.handleActivityResult(requestCode, resultCode);
        }
    }

    protected void onGpsRequested() {
        requestLocationAccess();
    }

    /**
     * Check location services - ask user to turn the GPS on if it's off
     */
    protected void checkLocationServices() {
        if (FeatureFlags.isLocationCheckDisabled()) {
            gpsEnabled = true;
            onLocationReady();
        } else {
            requestLocationAccess();
        }
    }

    private void requestLocationAccess() {
        // The prompt client is tried only when isGarmin() is false and Play services is new
        // enough; otherwise the GPS provider is checked directly.
        if (!FieldWarriorApplication.isGarmin()
            && hasGooglePlayServices()) {
            if (!gpsEnabled) {
                try {
                    // A new client is made on every request and replaces any earlier one that
                    // onActivityResult would forward to.
                    locationClient = new GpsRequester(this);
                    locationClient.requestLocationSettings();
                } catch (NoClassDefFoundError ex) {
                    Log.e(logTag, "google gms services not found", ex);
                    checkGpsProvider();
                }
            } else {
                onLocationReady();
            }
        } else {
            checkGpsProvider();
        }
    }

    private void checkGpsProvider() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With GPS on, the availability dialog is considered only if googlePlayEnabled is true,
        // isGarmin() is false, it was not shown before and warnings are not suppressed. In every
        // other case location counts as ready.
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (googlePlayEnabled
                && !FieldWarriorApplication.isGarmin()
                && !googleErrorShown
                && !FeatureFlags.areWarningsSuppressed()) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                int availabilityResult = availability.isGooglePlayServicesAvailable(this);
                // A dialog appears only for an error the user can resolve; success and an
                // unresolvable error both count as location ready.
                if (availabilityResult != ConnectionResult.SUCCESS
                    && availability.isUserResolvableError(availabilityResult)) {
                    googleErrorDialog = availability.getErrorDialog(this, availabilityResult, 6670);
                    // Dismissing the dialog clears the reference and re-runs the check; the static
                    // flag keeps the dialog from being offered again.
                    googleErrorDialog.setOnDismissListener(this::onGoogleErrorDismissed);
                    googleErrorDialog.show();
                    googleErrorShown = true;
                } else {
                    gpsEnabled = true;
                    onLocationReady();
                }
            } else {
                gpsEnabled = true;
                onLocationReady();
            }
        } else {
            // With no manager or with GPS off, the system location settings open, and
            // awaitingSettings makes onResume check again on return.
            gpsEnabled = false;
            awaitingSettings = true;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void onGoogleErrorDismissed(DialogInterface dialog) {
        googleErrorDialog = null;
        checkLocationServices();
    }

    private boolean hasGooglePlayServices() {
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.gms", 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package leaves versionCode 0, so the method returns false. A version of
            // 11100000 also returns false, while 11200000 or higher returns true.
            googlePlayEnabled = false;
        }
        return (11200000 <= versionCode);
    }

    /**
     * Performed when the location data is collected and user has the GPS switched on
     */
    protected abstract void onLocationReady();

    @Override
    protected void onDestroy() {
        if (googleErrorDialog != null) {
            googleErrorDialog.dismiss();
            googleErrorDialog = null;
        }
        super.onDestroy();
    }

    public void navigateTo(NavigationPoint targetPlace) {
        ArrayList<NavigationPoint> targets = new ArrayList<>();
        targets.add(targetPlace);
        navigateTo(targets);
    }

    public void navigateTo(ArrayList<NavigationPoint> targets) {
        if (ClientUtils.isEmpty(targets)) {
            return;
        }
        // The last point is the destination and the first is the start; with one point both are
        // the same. Only the first point is validated.
        NavigationPoint target = targets.get(targets.size() - 1);

        NavigationPoint startPlace = targets.get(0);
        if (!startPlace.isCorrect()) {
            ToastHelper.showToastMessage(this, getString(R.string.unable_to_find_address));
            return;
        }
        NavigationManager.ProviderType[] providerTypeArray = NavigationManager.ProviderType.values();
        // Providers are tried in the enum's declared order and only the first available one is
        // used. Its ETA callback reports on the final point's stop id.
        for (NavigationManager.ProviderType providerType : providerTypeArray) {
            if (NavigationManager.getInstance().isProviderAvailable(providerType)) {
                NavigationManager.getInstance().navigateTo(providerType, targets);
                NavigationManager.getInstance().setNavigationInfoCallback(providerType, info -> {
                        NavigationActivity.reportNavigationInfo(target, providerType, info);
                    }
                );
                Log.i(logTag, "Dispatch navigation call serviced by " + providerType.name());
                return;
            }
        }
        // use thirdPart app if no provider is available;
        navigateWithThirdPartyApp(target);
    }

    private static void reportNavigationInfo(NavigationPoint target, NavigationManager.ProviderType providerType, NavigationInfo navigationInfo) {
        FleetServerRequests.sendEta(target.getStopId(), navigationInfo, providerType);
    }

    private void navigateWithThirdPartyApp(NavigationPoint target) {
        try {
            Intent intent = new Intent();
            // Explicitly launches a fixed third-party navigation app, with the destination's name,
            // comments and coordinates packed as a single stop.
            intent.setComponent(new ComponentName("com.mitac.SmartGPS", "com.mitac.SmartGPS.Startup.StartupActivity"));
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setPackage("com.mitac.SmartGPS");

            Bundle b = new Bundle();
            b.putString("name1", target.getName());
            b.putString("remark1", target.getComments());
            b.putInt("stopSize", 1);
            double[] stop1Latlng = {target.getLatitude(), target.getLongitude()};
            b.putDoubleArray("destination1", stop1Latlng);
            intent.putExtra("HAS_START_ROUTE_FR_3PARTY", b);
            startActivity(intent);
            Log.i(logTag, "Dispatch navigation call serviced by Magellan");
        } catch (Exception e) {
            double lat = 0, lon = 0;
            Location currLoc = GpsLocationService.getCurrentLocation();
            if (currLoc != null) {
                lat = GpsLocationService.getCurrentLocation().getLatitude();
                lon = GpsLocationService.getCurrentLocation().getLongitude();
            }
            String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                                       lat, lon,
                                       target.getLatitude(),
                                       target.getLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The view intent starts only when some activity can handle it; otherwise nothing is
            // opened.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                Log.i(logTag, "Dispatch navigation call serviced by Google Maps");
            }
        }
    }

}
