/*
 * Finds nearby Bluetooth LE trackers by name and brings the chosen one back after a link is lost.
 * restartScan runs a scan for SCAN_PERIOD_MILLIS on a handler of the main looper and collects each
 * named device seen for the first time in foundDevices, until scanTimeout or a failure ends it.
 * findDeviceByName resolves a name against that map and then against the paired devices, and
 * remembers it as lastDeviceName. reconnect later hands that name to onVehicleDetected, once the
 * state store shows no link. The adapter and its ready flag are fetched from the callback on every
 * call.
 */
package com.valnovo.mobileclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans for Bluetooth LE trackers and reconnects to the last one chosen. Each named device found
 * is reported as wireless operation 10; the end of a scan as 103. Without an adapter, or with the
 * adapter off, nothing is scanned.
 */
public class BluetoothScanner {

    /**
     * Supplies the adapter, whether Bluetooth is ready, the shared link state, and the action that
     * connects to a named device.
     */
    public interface ScanCallback {
        BluetoothAdapter getAdapter();

        AtomicBoolean getReadyFlag();

        BluetoothStateStore getStateStore();

        void onVehicleDetected(String deviceName, boolean autoConnect);
    }

    /**
     * Serves both as the scan length and as the minimum gap between reconnect attempts.
     */
    private static final long SCAN_PERIOD_MILLIS = 10000L;

    private final ScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device name, so of two devices with the same name only the first one seen is kept.
     */
    private final Map<String, BluetoothDevice> foundDevices = new ConcurrentHashMap<>();
    /**
     * A single fixed Runnable, so stopScanning can cancel exactly the pending timeout.
     */
    private final Runnable scanTimeout = this::onScanFinished;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private boolean enabledByApp;
    /**
     * Time of the last reconnect attempt that got past the checks; 0 lets the next attempt through
     * at once.
     */
    private long reconnectTimestamp;
    private String lastDeviceName;

    /**
     * A failed scan ends the same way as the timeout, so listeners still get the 103 end
     * broadcast.
     */
    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice());
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("Scan failed: " + errorCode);
            onScanFinished();
        }
    };

    public BluetoothScanner(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * Connects again to the last chosen tracker after delayMillis, unless a link is up or being
     * set up. enableAdapter turns the adapter on when it is off. An attempt within the scan
     * period of the previous one is skipped.
     */
    public void reconnect(int delayMillis, boolean enableAdapter, boolean autoConnect) {
        // Example: an attempt 4000 ms after the previous one is dropped, and one 10000 ms or more
        // after it goes on; the clock restarts only where reconnectTimestamp is set below.
        if (System.currentTimeMillis() - reconnectTimestamp < SCAN_PERIOD_MILLIS) {
            log("Reconnect already attempted recently");
            return;
        }
        if (ClientUtils.isBlank(lastDeviceName)) {
            log("No device to reconnect to");
            return;
        }
        BluetoothAdapter adapter = callback.getAdapter();
        if (adapter == null) {
            log("No bluetooth adapter to reconnect with");
            return;
        }
        // When the adapter is not ready, the method continues only if asked to enable it; the
        // attempt is scheduled whether or not enabling succeeded.
        if (!callback.getReadyFlag().get()) {
            if (!enableAdapter) {
                log("Bluetooth is off, not reconnecting");
                return;
            }
            enableBluetooth(adapter);
        }
        reconnectTimestamp = System.currentTimeMillis();
        // The name is copied, so a later findDeviceByName does not change which device this
        // attempt targets.
        final String deviceName = lastDeviceName;
        // Negative delays are raised to 0.
        handler.postDelayed(() -> {
            // The state is read when the delay ends, not when the attempt is scheduled: a link
            // that is up or connecting by then (2 or 22) cancels the attempt.
            int state = callback.getStateStore().getState();
            if (state == 0) {
                log("Reconnecting to " + deviceName);
                callback.onVehicleDetected(deviceName, autoConnect);
            }
        }, Math.max(0, delayMillis));
    }

    public void resetReconnectTimestamp() {
        // Lets the next reconnect run without waiting out the scan period.
        reconnectTimestamp = 0;
    }

    public void restartScan() {
        // Stopping first cancels any pending timeout and running scan, so only one of each exists
        // at a time; clearing the map lets devices seen before be reported again.
        stopScanning();
        foundDevices.clear();
        BluetoothAdapter adapter = callback.getAdapter();
        // With the adapter missing or not ready there is no scanner, and the end of the scan is
        // broadcast at once, so every restart still ends with 103.
        scanner = adapter != null && callback.getReadyFlag().get() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            log("Bluetooth is off or missing, no scan");
            EventBroadcaster.sendWirelessOperation(103, null);
            return;
        }
        try {
            // The timeout is scheduled only after startScan returns; on SecurityException,
            // scanning stays false and the end is broadcast right away.
            scanner.startScan(leScanCallback);
            scanning = true;
            log("Scan started");
            handler.postDelayed(scanTimeout, SCAN_PERIOD_MILLIS);
        } catch (SecurityException e) {
            log("Scan not permitted: " + e.getMessage());
            EventBroadcaster.sendWirelessOperation(103, null);
        }
    }

    public void stopScanning() {
        handler.removeCallbacks(scanTimeout);
        // stopScan is called only for a scan this object started; scanning is cleared even when
        // stopScan throws.
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(leScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                log("Stopping scan failed: " + e.getMessage());
            }
        }
        scanning = false;
    }

    /**
     * The device of that name seen by the last scan, else a paired one; null when none is known.
     * The name is kept for later reconnects.
     */
    public BluetoothDevice findDeviceByName(String name) {
        // The name is stored before any check, so a blank or unknown name also replaces the
        // reconnect target, and a blank one makes reconnect do nothing.
        lastDeviceName = name;
        if (ClientUtils.isBlank(name)) {
            return null;
        }
        BluetoothDevice device = foundDevices.get(name);
        if (device != null) {
            return device;
        }
        BluetoothAdapter adapter = callback.getAdapter();
        if (adapter == null) {
            return null;
        }
        try {
            // Paired devices are matched by exact name, and the first match wins.
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                if (name.equals(bonded.getName())) {
                    return bonded;
                }
            }
        } catch (SecurityException e) {
            log("Paired devices not readable: " + e.getMessage());
        }
        return null;
    }

    public boolean isEnabledByApp() {
        // True only from a successful enable by this class until the next disableBluetooth.
        return enabledByApp;
    }

    /**
     * Turns the adapter off again.
     */
    public void disableBluetooth() {
        BluetoothAdapter adapter = callback.getAdapter();
        if (adapter != null) {
            try {
                adapter.disable();
            } catch (SecurityException e) {
                log("Disabling bluetooth not permitted: " + e.getMessage());
            }
        }
        // The flag is cleared even when disabling throws or there is no adapter.
        enabledByApp = false;
    }

    private void enableBluetooth(BluetoothAdapter adapter) {
        try {
            // enabledByApp is set only when the enable request was accepted; a refused request
            // leaves it unchanged.
            if (adapter.enable()) {
                enabledByApp = true;
                log("Bluetooth enabled by app");
            }
        } catch (SecurityException e) {
            log("Enabling bluetooth not permitted: " + e.getMessage());
        }
    }

    private void onDeviceFound(BluetoothDevice device) {
        String name;
        try {
            // Reading the name can throw without permission, and such a device is ignored.
            name = device.getName();
        } catch (SecurityException e) {
            return;
        }
        // Unnamed devices are never reported, and each name is reported once per scan.
        if (ClientUtils.isBlank(name) || foundDevices.containsKey(name)) {
            return;
        }
        foundDevices.put(name, device);
        log("Found " + name);
        EventBroadcaster.sendWirelessOperation(10, name);
    }

    private void onScanFinished() {
        // Runs from the timeout or from a failure; stopScanning also removes the timeout, so a
        // failure is not followed by a second end event.
        stopScanning();
        log("Scan finished, " + foundDevices.size() + " devices");
        EventBroadcaster.sendWirelessOperation(103, null);
    }

    private void log(String message) {
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log(message);
    }
}
