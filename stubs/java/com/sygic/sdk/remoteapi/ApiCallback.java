// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// what the client is told about its binding to the navigation app's service.
package com.sygic.sdk.remoteapi;

public interface ApiCallback {

    void onEvent(int event, String data);

    void onServiceConnected();

    void onServiceDisconnected();
}
