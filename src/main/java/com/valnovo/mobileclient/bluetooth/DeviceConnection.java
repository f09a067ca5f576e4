/*
 * Owns the GATT connection to a tracker and feeds its notifications to an AtrackProtocol reader.
 * connect marks the link as connecting before calling connectGatt. onConnectionStateChange then
 * marks it connected, stops scanning, resets the reader and starts service discovery.
 * onServicesDiscovered turns on notifications for the reader's notify characteristic, and
 * onCharacteristicChanged passes each notified value to the reader. The state store and the
 * listener's Bluetooth flag are updated together on every connect and disconnect.
 */
package com.valnovo.mobileclient.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.valnovo.mobileclient.debugtools.LogSupport;

/**
 * GATT link to one tracker. Connecting marks the state store 22, an established link 2 and a
 * closed one 0; the tracker's notifications go to its frame reader.
 */
public class DeviceConnection extends BluetoothGattCallback {

    /**
     * Lets the connection report link state, reach the shared state store and scanner, and reset
     * stale state.
     */
    public interface DeviceConnectionListener {
        void setBluetoothState(boolean connected);

        BluetoothStateStore getStateStore();

        void resetState();

        BluetoothScanner getConnector();
    }

    private final BluetoothFrameReader reader;
    private final DeviceConnectionListener listener;
    /**
     * The gatt of the current attempt; isConnected needs it together with state 2.
     */
    private BluetoothGatt gatt;

    public DeviceConnection(BluetoothFrameReader.ConnectionCallback callback, DeviceConnectionListener listener) {
        this.reader = new AtrackProtocol(callback);
        this.listener = listener;
    }

    public void connect(Context context, BluetoothDevice device, boolean autoConnect) {
        if (device == null) {
            log("No device to connect to");
            return;
        }
        // A state that is not 0 while this object has no gatt is stale, for example one left from
        // an earlier run, and is reset before the new attempt.
        if (gatt == null && listener.getStateStore().getState() != 0) {
            listener.resetState();
        }
        // If connectGatt returns null or throws, the state goes back to 0 right away; otherwise it
        // stays 22 until onConnectionStateChange.
        listener.getStateStore().setState(22);
        try {
            gatt = device.connectGatt(context, autoConnect, this);
        } catch (SecurityException e) {
            log("Connecting to " + device.getName() + " not permitted: " + e.getMessage());
            gatt = null;
        }
        if (gatt == null) {
            listener.getStateStore().setState(0);
        }
    }

    public void disconnect() {
        // The field is cleared before closing, so isConnected is false at once; the state and flag
        // are reset even when there was no gatt.
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try {
                current.disconnect();
                current.close();
            } catch (SecurityException e) {
                log("Disconnecting not permitted: " + e.getMessage());
            }
        }
        listener.getStateStore().setState(0);
        listener.setBluetoothState(false);
    }

    public boolean isConnected() {
        return gatt != null && listener.getStateStore().getState() == 2;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Other states, such as connecting or disconnecting, are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            log("Connected to " + gatt.getDevice().getName());
            listener.getStateStore().setState(2);
            listener.setBluetoothState(true);
            listener.getConnector().stopScanning();
            // Clears the reader's buffer, so a partial frame from the previous link is dropped.
            reader.start();
            try {
                gatt.discoverServices();
            } catch (SecurityException e) {
                log("Service discovery not permitted: " + e.getMessage());
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            log("Disconnected, status " + status);
            // Only the current gatt is forgotten; a late disconnect of an older gatt closes that
            // gatt but keeps the newer reference.
            if (this.gatt == gatt) {
                this.gatt = null;
            }
            try {
                gatt.close();
            } catch (SecurityException e) {
                log("Closing not permitted: " + e.getMessage());
            }
            listener.getStateStore().setState(0);
            listener.setBluetoothState(false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Each missing piece only logs and leaves the link up without notifications.
        BluetoothGattService service = gatt.getService(reader.getServiceUuid());
        if (service == null) {
            log("Service " + reader.getServiceUuid() + " not found");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(reader.getNotifyUuid());
        if (characteristic == null) {
            log("Characteristic " + reader.getNotifyUuid() + " not found");
            return;
        }
        try {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(reader.getDescriptorUuid());
            if (descriptor != null) {
                // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks
                // the tracker to send; without the descriptor, only local delivery is switched on.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        } catch (SecurityException e) {
            log("Enabling notifications not permitted: " + e.getMessage());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications of other characteristics and null values are ignored.
        if (reader.getNotifyUuid().equals(characteristic.getUuid()) && characteristic.getValue() != null) {
            reader.onData(characteristic.getValue());
        }
    }

    private void log(String message) {
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log(message);
    }
}
