/*
 * Contract that each navigation provider implements so NavigationManager can drive it without
 * knowing the provider. The manager reads the capability flags to choose which handlers get
 * upgrade and fragment calls. It then connects each handler either directly or with arguments
 * parsed from its license response, and passes routing, language and map download calls through.
 */
package com.valnovo.mobileclient.navigation;

import android.content.Context;

import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;

import java.util.List;
import java.util.Locale;

public interface NavigationHandler {


    public boolean allowsAutomaticMapUpdate();


    public boolean allowsMapUpgrade();


    /**
     * NavigationManager passes the strings returned by parseLicenseAcquisitionResponse as args, or
     * none when the handler has no license call.
     */
    public void connect(Context ctx, String... args);


    public void disconnect(Context ctx);


    public String getEmbeddableFragmentClass();


    /**
     * A null result makes NavigationManager.init connect the handler directly instead of
     * dispatching a license request.
     */
    public SocketRequest getLicenseAcquisitionCall();


    public void getMapUpgradeReadyPrompt();


    public NavigationInfo getNavigationInfo();


    public NavigationManager.ProviderType getProviderType();


    public boolean isConnected();


    public boolean isEmbeddable();


    /**
     * Checked once at discovery, and a false result keeps the handler out of the manager's
     * provider map.
     */
    public boolean isToBeActivated(Context ctx);


    public List<String> parseLicenseAcquisitionResponse(SocketResponse resp);


    public void pauseMapDownload(String mapName);


    public void resumeMapDownload(String mapName);


    public void setGetNavigationInfoCallback(GetNavigationInfoCallback navigationInfoCallback);


    public void setLanguage(Locale locale);


    public void startMapUpgrade();


    public void startNavigation(List<NavigationPoint> viaPoints);

}
