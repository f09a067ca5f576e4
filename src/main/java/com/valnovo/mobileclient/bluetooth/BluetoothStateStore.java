/*
 * Keeps the Bluetooth link state in a volatile field for readers on any thread and mirrors every
 * change into shared preferences.
 */
package com.valnovo.mobileclient.bluetooth;

import com.brisazo.util.SharedPrefs;

/**
 * State of the Bluetooth LE link: 0 disconnected, 22 connecting, 2 connected. Every change is kept
 * under "BT_NEW_STATE", so a service started again sees a link that was left open.
 */
public class BluetoothStateStore {

    private volatile int state = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // getState never reads the preference back; apply stores it asynchronously while the field
        // is current at once.
        SharedPrefs.getPrefs().edit().putInt("BT_NEW_STATE", state).apply();
    }
}
