/*
 * Discovers navigation providers once through ServiceLoader, keeps those that ask to be activated,
 * and fans app-level calls out to them. In this code only init and onLicenseAcquisitionCallReady
 * call connect, so navigateTo finds no available provider until one of them has run and the
 * provider has finished connecting. init either dispatches a provider's license request or
 * connects it directly, and the response then returns through onLicenseAcquisitionCallReady, which
 * connects every provider with the parsed arguments. Routing and info callbacks go to a single
 * provider picked by ProviderType, while map download and language calls reach every active
 * provider.
 */
package com.valnovo.mobileclient.navigation;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.utils.AppPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

public class NavigationManager {


    /**
     * Each constant carries a fixed string code, e.g. GARMIN returns "2" from
     * getCalculationSourceCode.
     */
    public enum ProviderType {
        SYGIC("1"), GARMIN("2"), COPILOT("3");

        private final String calculationSourceCode;

        ProviderType(final String calculationSourceCode) {
            this.calculationSourceCode = calculationSourceCode;
        }

        public String getCalculationSourceCode() {
            return this.calculationSourceCode;
        }
    }

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static NavigationManager instance;

    /**
     * Static and keyed by provider type, so a second discovered handler with the same type
     * replaces the first.
     */
    private static final HashMap<ProviderType, NavigationHandler> navigationProviders = new HashMap<>();


    /**
     * ServiceLoader finds every NavigationHandler implementation registered for the class; each is
     * asked with the application context whether it should run.
     */
    private NavigationManager() {
        final ServiceLoader<NavigationHandler> handlerServiceLoader = ServiceLoader.load(NavigationHandler.class);
        final Iterator<NavigationHandler> handlerIterator = handlerServiceLoader.iterator();

        while (handlerIterator.hasNext()) {
            final NavigationHandler handler = handlerIterator.next();
            if (handler.isToBeActivated(FieldWarriorApplication.getAppContext())) {
                navigationProviders.put(handler.getProviderType(), handler);
            }
        }
    }


    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }


    public boolean isAnyProviderUpgradeable() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (handler.allowsMapUpgrade()) {
                return true;
            }
        }
        return false;
    }


    public boolean isAnyProviderAbleToAutomaticallyUpdateMaps() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (handler.allowsAutomaticMapUpdate()) return true;
        }
        return false;
    }


    /**
     * Only the first upgradeable handler in the HashMap's iteration order is prompted, and that
     * order is not defined by provider type.
     */
    public void checkForUpgrades() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (handler.allowsMapUpgrade()) {
                handler.getMapUpgradeReadyPrompt();
                break;
            }
        }
    }


    /**
     * Same selection rule as checkForUpgrades, so with several upgradeable handlers only one of
     * them starts an upgrade.
     */
    public void startMapUpgrade() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (handler.allowsMapUpgrade()) {
                handler.startMapUpgrade();
                break;
            }
        }
    }


    /**
     * fragmentClass must be non-null, since equals is called on it; handlers that return a null
     * fragment class never match.
     */
    public boolean isFragmentNavigational(final String fragmentClass) {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (fragmentClass.equals(handler.getEmbeddableFragmentClass())) return true;
        }
        return false;
    }


    /**
     * Call once providers are loaded: embeddable handlers register their fragment first, then each
     * handler either waits on its license request or is connected now if not already connected.
     */
    public void init() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            if (handler.isEmbeddable()) {
                // register the embeddable fragment as a navigation target
                AppPreferences.getInstance().saveNavigationTarget(true, handler.getEmbeddableFragmentClass());
            }
            final SocketRequest acquisitionCall = handler.getLicenseAcquisitionCall();
            if (acquisitionCall != null) {
                RequestDispatcher.forActiveSession(acquisitionCall).dispatch();
            } else {
                if (!handler.isConnected()) {
                    handler.connect(FieldWarriorApplication.getAppContext());
                }
            }
        }
    }


    /**
     * Every active handler gets the same response and tries to parse it; an exception from any
     * handler, including one thrown by a null list, is logged and the loop carries on with the
     * rest.
     */
    public void onLicenseAcquisitionCallReady(final SocketResponse resp) {
        for (final NavigationHandler handler : navigationProviders.values()) {
            try {
                final List<String> retVal = handler.parseLicenseAcquisitionResponse(resp);
                handler.connect(FieldWarriorApplication.getAppContext(), retVal.toArray(new String[0]));
            } catch (final Exception e) {
                Log.e(this.getClass().getName(), "Error licensing the nav subsystem", e);
            }
        }
    }


    public void close() {
        for (final NavigationHandler handler : navigationProviders.values()) {
            handler.disconnect(FieldWarriorApplication.getAppContext());
        }
    }


    /**
     * Returns the connection state, not just presence: a registered handler that has not finished
     * connecting yields false.
     */
    public boolean isProviderAvailable(final ProviderType providerType) {
        final boolean providerPresent = navigationProviders.containsKey(providerType);
        boolean providerConnected = false;
        if (providerPresent) {
            final NavigationHandler info = navigationProviders.get(providerType);
            providerConnected = info.isConnected();
        }
        Log.d(this.getClass().getName(), providerType.name() + " present? " + providerPresent + ", connected? " + providerConnected);
        return providerConnected;
    }


    /**
     * Silently logs and returns when the provider is missing or not connected; for embeddable
     * providers the UI is told to switch to the provider's fragment before the route starts.
     */
    public void navigateTo(final ProviderType providerType, final List<NavigationPoint> points) {
        if (!this.isProviderAvailable(providerType)) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("navigateTo: navigation provider not available");
            return;
        }

        final NavigationHandler navigationHandler = navigationProviders.get(providerType);
        if (navigationHandler == null) {
            LogSupport.getLogger(LogSupport.Instance.GPS).log("navigateTo: navigation not accessible");
            return;
        }


        if (navigationHandler.isEmbeddable()) {
            final Intent activateNavigationIntent = new Intent("com.valnovo.mobileclient.SWITCH_TO_NAVIGATION");
            activateNavigationIntent.putExtra("FRAGMENT_CLASS", navigationHandler.getEmbeddableFragmentClass());
            LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(activateNavigationIntent);
        }

        // calculate and start navigation
        LogSupport.getLogger(LogSupport.Instance.GPS).log("navigateTo: starting navigation " + points);

        navigationHandler.startNavigation(points);
    }


    /**
     * The callback is passed on only when the provider is connected, otherwise it is dropped
     * without notice; SygicNavigation invokes it at once instead of keeping it.
     */
    public void setNavigationInfoCallback(final ProviderType provider, final GetNavigationInfoCallback callback) {
        if (this.isProviderAvailable(provider)) {
            final NavigationHandler navHandler = navigationProviders.get(provider);
            if (navHandler != null) {
                navHandler.setGetNavigationInfoCallback(callback);

            }
        }
    }


    /**
     * Sent to every active handler, which decides itself whether mapName applies to it.
     */
    public void pauseMapDownload(final String mapName) {
        for (final NavigationHandler handler : navigationProviders.values()) {
            handler.pauseMapDownload(mapName);
        }
    }


    public void resumeMapDownload(final String mapName) {
        for (final NavigationHandler handler : navigationProviders.values()) {
            handler.resumeMapDownload(mapName);
        }
    }


    public void setNavigationLanguage(final Locale locale) {
        for (final NavigationHandler handler : navigationProviders.values()) {
            handler.setLanguage(locale);
        }
    }
}
