/*
 * Receives the NavigationInfo a provider reports, which may be null when none could be read.
 */
package com.valnovo.mobileclient.navigation;

public interface GetNavigationInfoCallback {

    void onGetNavigationInfo(final NavigationInfo navigationInfo);
}
