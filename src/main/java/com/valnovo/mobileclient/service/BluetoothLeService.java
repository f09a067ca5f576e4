/*
 * Manages the Bluetooth LE link between the service and the ECU adapter, on top of the
 * AutoStatusChanger lifecycle. onCreate looks up the adapter and restores the saved connection
 * state. handleCommand and handleBroadcast react to app commands and to system Bluetooth
 * broadcasts. onVehicleDetected creates a DeviceConnection lazily and connects to a device found
 * by the scanner. Frames on that connection pass through the callback from checkMovement into
 * EngineDataCache and refresh lastFrameTimeMillis, which playAscSound compares against a 120
 * second limit, while the static connected flag and connectionState together gate new connection
 * attempts.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.brisazo.util.EventBus;
import com.brisazo.config.CoreAccessor;
import com.brisazo.util.SharedPrefs;
import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.bluetooth.BluetoothFrameReader;
import com.valnovo.mobileclient.bluetooth.BluetoothScanner;
import com.valnovo.mobileclient.bluetooth.BluetoothStateStore;
import com.valnovo.mobileclient.bluetooth.DeviceConnection;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.values.Speed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base Service class responsible for communication with ECU using BLE extension
 */
@SuppressLint({"Registered", "ResourceType"})
public abstract class BluetoothLeService extends AutoStatusChanger
        implements DeviceConnection.DeviceConnectionListener,
        BluetoothScanner.ScanCallback {

    // Tag for the Logcat copy of every message written by log().
    private static final String logTag4 =
            "com.valnovo.mobileclient.service.c";

    // Wall-clock time of the last frame or connection state change; it starts at 0, so before any
    // frame the gap playAscSound computes equals the whole current epoch time and is always past
    // the limit.
    protected long lastFrameTimeMillis = 0;
    // Static, so one value is shared by every instance in the process; within this class only
    // setBluetoothState writes it, and onVehicleDetected refuses to connect while it is true.
    public static boolean connected = false;

    // Mirrors whether the adapter is on: seeded during setup and updated by ACTION_STATE_CHANGED
    // broadcasts.
    private AtomicBoolean bluetoothEnabled = new AtomicBoolean();
    // Numeric connection state; 0 is what every reset path in this class writes back.
    private final BluetoothStateStore connectionState = new BluetoothStateStore();
    // Stays null until the first connection attempt, which is why each use checks for null.
    private DeviceConnection deviceConnection;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    
    // Created lazily by getConnector; reloadProximityAlerts checks it for null instead of creating
    // it.
    private BluetoothScanner connector;

    @Override
    public void onCreate() {
        super.onCreate();
        // With Bluetooth disabled by the flag, setup is skipped, so bluetoothManager and
        // bluetoothAdapter stay null.
        if(FeatureFlags.isBluetoothDisabled()) {
            log("Hardcoded bt disabled");
            return;
        }
        stopBroadcastThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(FeatureFlags.isBluetoothDisabled()) {
            return;
        }
        log("onDestroy");
        // Teardown only runs when setup found a BluetoothManager: it closes any open connection,
        // then turns Bluetooth off if the scanner had turned it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothManager != null) {
                if (deviceConnection != null) {
                    deviceConnection.disconnect();
                }
                reloadProximityAlerts();
            }
        }
    }

    protected void onLog(String message) {  }

    // On API 21 and later, fetches the manager and adapter, seeds bluetoothEnabled, and restores
    // the state saved under BT_NEW_STATE, defaulting to 0.
    protected void stopBroadcastThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            log("BluetoothLeService created");
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothEnabled.set(bluetoothAdapter.isEnabled());
                    int newState = SharedPrefs.getPrefs().getInt("BT_NEW_STATE", 0);
                    getStateStore().setState(newState);
                    // Example: a previous run saved 2, so the store becomes 2; no DeviceConnection
                    // exists yet here, so resetState sets it straight back to 0.
                    if (newState != 0) {
                        resetState();
                    }
                } else {
                    log("This device has no bluetooth adapter");
                }
            } else {
                log("This device has no bluetooth");
            }
        }
    }

    // Reconnect step: it does nothing when the flag disables Bluetooth or the start terminal's
    // driver does not use Bluetooth; otherwise it marks the link disconnected, asks the scanner to
    // reconnect and logs the power saving state.
    protected void isStaleEldLocation() {
        if(FeatureFlags.isBluetoothDisabled()) {
            return;
        }
        if(!startCountdown()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBluetoothState(false);
            log("Auto-Reconnect Bluetooth every 60s");
            getConnector().reconnect(0, false, false);
            logPowerSaveMode();
        }
    }

    // Returns false for a null terminal as well as for a driver without Bluetooth usage.
    private boolean startCountdown() {
        Driver terminal = (Driver) CoreAccessor.getStartTerminal();
        return terminal != null && terminal.isBluetoothUsage();
    }

    // Creates the scanner once, with this service as its callback, and reuses it on later calls.
    @Override
    public BluetoothScanner getConnector() {
        if (connector != null) {
            return connector;
        }
        return (connector = new BluetoothScanner(this));
    }

    // Creates the connection once, wiring in the frame callback and this service as listener;
    // later connects reuse it.
    private DeviceConnection updateStationaryState() {
        if (deviceConnection != null) {
            return deviceConnection;
        }
        return (deviceConnection = new DeviceConnection(checkMovement(), this));
    }

    // Routes parsed adapter data into EngineDataCache; location and ECU messages each stamp their
    // own last-message time.
    private BluetoothFrameReader.ConnectionCallback checkMovement() {
        return new BluetoothFrameReader.ConnectionCallback() {

            @Override
            public void onLocation(double lat, double lon, long time, float accuracy) {
                cacheAtrackLocation(lat, lon, time, accuracy);
                EngineDataCache.getInstance().lastEcmMessageTime.set(System.currentTimeMillis());
            }

            @Override
            public void onEcuData(long timeStamp, double speed, double rpm, String faultCodes,
                          Speed bestSpeed, String data) {
                EngineDataCache.getInstance().updateFromEcu(timeStamp, speed, rpm, faultCodes, bestSpeed, data);
                EngineDataCache.getInstance().lastEcuMessageTime.set(System.currentTimeMillis());
            }

            @Override
            public void onFrameReceived() {
                onDataReceived();
                // The check runs before markCableAccessible, so it sees the cache state from
                // before this frame.
                if(EngineDataCache.getInstance().shouldNotifyCableAccessible()) {
                    EventBus.post("CABLE_ACCESSIBILITY_CHANGE", "ACCESSIBLE", true);
                }
                EngineDataCache.getInstance().markCableAccessible();
            }

            @Override
            public void onDataReceived() {
                // Feeds the staleness check in playAscSound.
                lastFrameTimeMillis = System.currentTimeMillis();
            }
        };
    }

    // Reads the device from a pairing request, sets a fixed PIN and asks for bonding; any
    // exception, including an interrupted sleep, is logged and swallowed.
    private void pairDevice(Intent intent) {
        try {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null) {
                log("Error during pairing: device is null");
                return;
            }

            // pairing PIN
            String pin = "123456";
            byte[] pinBytes = pin.getBytes("UTF-8");

            // The two pauses block the calling thread for about 600 ms in total.
            Thread.sleep(300);
            log("pairDevice");
            device.setPin(pinBytes);
            Thread.sleep(300);
            log("Pairing with: " + device.getName() + " with PIN: " + pin);
            device.createBond();

        } catch (Exception e) {
            e.printStackTrace();
            log("pairDevice: error: " + e.getMessage());
        }
    }

    @SuppressLint("SwitchIntDef")
    protected void handleCommand(int command, String stringValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if(FeatureFlags.isBluetoothDisabled()) {
            return;
        }
        switch (command) {

            // connect to the given device and stop scanning
            case 104:
                // onVehicleDetected may refuse to connect, but scanning is stopped either way.
                onVehicleDetected(stringValue, true);
                connector.stopScanning();
                break;

            // restart scanning
            case 101:
                getConnector().restartScan();
                break;

            // disconnect the current device
            case 105:
                if (deviceConnection != null) {
                    deviceConnection.disconnect();
                }
                break;

            case 102:
                // Turns Bluetooth off only if the scanner reports that it enabled it.
                reloadProximityAlerts();
                break;
        }
    }

    // Unlike the other entry points, this method is not gated by the feature flag.
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        // Read once for the ACL log lines below, where it may be null.
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    bluetoothEnabled.set(false);
                    log("Bluetooth LE State Off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // The link is torn down while the adapter is turning off: scanning stops, the
                    // connection closes, and both the flag and the state are cleared.
                    bluetoothEnabled.set(false);
                    log("Bluetooth LE Turning Off");
                    getConnector().stopScanning();
                    if (deviceConnection != null) {
                        deviceConnection.disconnect();
                    }
                    setBluetoothState(false);
                    connectionState.setState(0);
                    break;
                case BluetoothAdapter.STATE_ON:
                    bluetoothEnabled.set(true);
                    log("Bluetooth LE State On");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    log("Bluetooth LE Turning On");
                    break;
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // Missing extras default to ERROR, so neither the paired nor the unpaired branch
            // matches.
            int state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int prevState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.ERROR);

            if (state == BluetoothDevice.BOND_BONDED
                    && prevState == BluetoothDevice.BOND_BONDING) {
                log("Paired");
            } else if (state == BluetoothDevice.BOND_NONE
                    && prevState == BluetoothDevice.BOND_BONDED) {
                log("Unpaired");
            }
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent
                .getAction())) {
            pairDevice(intent);
        } else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            log("BroadcastReceiver action ACTION_ACL_CONNECTED: " + (device != null? device.getName() : "null"));
        } else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            log("BroadcastReceiver action ACTION_ACL_DISCONNECT_REQUESTED: " + (device != null? device.getName() : "null"));
        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            log("BroadcastReceiver action ACTION_ACL_DISCONNECTED: " + (device != null? device.getName() : "null"));
        }
    }

    @Override
    public void resetState() {
        // For a nonzero state, an existing connection is asked to disconnect; the store is zeroed
        // directly only when no connection exists.
        if (connectionState.getState() != 0) {
            log("Bluetooth new state isn't 0, so we will try to disconnect");
            if (deviceConnection != null) {
                deviceConnection.disconnect();
            } else {
                connectionState.setState(0);
            }
        }
    }

    protected void reloadProximityAlerts() {
        if(connector != null && connector.isEnabledByApp()) {
            connector.disableBluetooth();
        }
    }

    @Override
    public void onVehicleDetected(String deviceName, boolean autoConnect) {
        // Three guards follow: the feature flag, the static connected flag, and the states 2 and
        // 22, which the log messages label as connected and connecting.
        if(FeatureFlags.isBluetoothDisabled()) {
            return;
        }
        if (connected) {
            log("Cannot connect, bt is connected");
            return;
        }
        if (connectionState.getState() == 2) {
            log("Cannot connect, bt is connected (state)");
            return;
        }
        if(connectionState.getState() == 22) {
            log("Cannot connect, bt is connecting (state)");
            return;
        }

        log("Connecting to " + deviceName);

        // The device is looked up by name through the scanner and handed to the shared connection.
        BluetoothDevice device = getConnector().findDeviceByName(deviceName);

        updateStationaryState().connect(this, device, autoConnect);
    }

    @Override
    public void setBluetoothState(boolean connected) {
        // Updates the static flag for every instance.
        BluetoothLeService.connected = connected;
        if (connected) {
            if(connector != null) {
                // Only a new connection clears the scanner's reconnect timestamp.
                connector.resetReconnectTimestamp();
            }
        }
        // Any state change restarts playAscSound's 120 second window, then the engine data
        // provider is chosen again.
        lastFrameTimeMillis = System.currentTimeMillis();
        EngineIoSelector.getInstance().updateProvider();
    }

    @Override
    public AtomicBoolean getReadyFlag() {
        // Hands out the live AtomicBoolean itself, so callers see later adapter state changes.
        return bluetoothEnabled;
    }

    private void log(String message) {
        // Each message goes both to the Bluetooth log and to Logcat.
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log(message);
        Log.i(logTag4, message);
    }

    // Reports power saving as enabled if any of three sources says so; for example, PowerManager
    // returning false while low_power reads "1" still logs enabled.
    private void logPowerSaveMode() {
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean powerSaveMode = manager != null && manager.isPowerSaveMode();
        String value0 = Settings.Global.getString(getContentResolver(), "low_power");
        String value1 = Settings.System.getString(getContentResolver(), "psm_switch");
        boolean enabled = (value0 != null && value0.equals("1"));
        enabled |= (value1 != null && value1.equals("1"));
        enabled |= powerSaveMode;
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log("Power saving mode:" + (enabled? "enabled": "disabled"));
    }

    /**
     * Checks, if the bluetooth connection should be re-established:
     * engine provider is 5, no frame was received for longer than 120 seconds
     * and the device connection still reports being connected.
     */
    protected boolean playAscSound() {
        int type = EngineIoSelector.getInstance().getCurrentIoType();
        long sinceLastFrame = System.currentTimeMillis() - lastFrameTimeMillis;
        boolean longTimeSinceLastFrame = sinceLastFrame > 120000;
        // Example: provider type 5 and a last frame 150000 ms ago gives 150000 > 120000, so the
        // result is true if the connection also reports connected; a gap of exactly 120000 ms is
        // not yet stale.
        boolean requireCableMessage = type == 5 && longTimeSinceLastFrame;
        boolean play = requireCableMessage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && deviceConnection.isConnected();
        if (play) {
            // Logged only when a reconnect is signalled.
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("EngineIO provider is: " + type + " (60s), but we didn't got frame in " + DurationFormat.formatShortDurationOrFallback(sinceLastFrame, "0s") + ", will reconnect");
        }
        return play;
    }

    @Override
    public BluetoothStateStore getStateStore() {
        return connectionState;
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }
}
