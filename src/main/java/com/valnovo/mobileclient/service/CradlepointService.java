/*
 * Keeps a Wi-Fi and TCP link to a vehicle access point alongside the Bluetooth service it extends,
 * driven by integer commands from handleCommand or by PendingWifiConnection requests replayed
 * after the user enables Wi-Fi. A keep-alive timer runs every 30 seconds. On each tick it either
 * scans for nearby SSIDs and joins the current vehicle's SSID when one is seen, or, when a cable
 * is connected and the I/O type is 6, sends the device IP as one TCP line. After that send it
 * starts a server socket that reads lines and hands each one to processFrames. The static flags
 * connected2, listening, closing and keepAliveActive are shared between the service thread, the
 * timer thread and the reader thread. Wi-Fi joins are throttled by a 10 second window measured
 * from connectStartTime.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.ScanReceiver;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.BaseTcpFragment;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.utils.SpeedWindow;
import com.valnovo.mobileclient.values.Speed;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Subclasses supply processFrames, which receives each non-blank line read from the TCP input
 * socket with type 6. Most behaviour here is skipped while the feature flag check returns true.
 */
@SuppressLint("Registered")
public abstract class CradlepointService extends BluetoothLeService {
    private static final String TAG2 = "com.valnovo.mobileclient.service.h";
    /**
     * Matches the same prefix that keepAliveWifi sends, followed by digits and dots, with group 1
     * holding the address.
     */
    private static final Pattern IP_PATTERN = Pattern.compile("FieldWarriorIP:([\\d.]+).*$");
    /**
     * Public and static; in this class it changes only through setConnectionState. It becomes true
     * after any TCP line is read, and false after stopListening, onDestroy or a keep-alive tick
     * that finds more than 120 s without activity.
     */
    public static boolean connected2 = false;
    /**
     * True between startKeepAlive and stopKeepAlive. The timer task reads it on its own thread,
     * and onScanResults uses it to choose between joining automatically and only reporting the
     * networks it found.
     */
    private static AtomicBoolean keepAliveActive = new AtomicBoolean();
    /**
     * Start of the last join attempt; isRecentlyConnecting treats the following 10 s as in
     * progress, and setting it to 0 ends that window at once.
     */
    private long connectStartTime;
    private WifiManager wifiManager;
    /**
     * While true, the reader loop keeps accepting new clients; it must be set before the reader
     * thread starts.
     */
    private static boolean listening = false;
    /**
     * Set by stopListening while the reader is still running, and makes startListening refuse
     * until the reader thread exits and clears it.
     */
    private static boolean closing = false;

    public static boolean isListening() {
        return listening;
    }

    /**
     * A new socket is created for every send and is closed and nulled again after each send.
     */
    private Socket outputSocket;

    /**
     * Replaced on every startKeepAlive and null after stopKeepAlive.
     */
    private Timer keepAliveTimer;
    /**
     * Refreshed by every setConnectionState call; tryConnectionWithTcp marks the link down when
     * this is more than 120000 ms old.
     */
    private long lastActivityTime;

    private ServerSocket serverSocket;
    /**
     * The single accepted client; each accept replaces it.
     */
    private Socket inputSocket;
    /**
     * Volatile so a loop sees a replacement. A loop whose thread no longer equals readerThread
     * stops and leaves the flags alone, so an older loop cannot clear the state of a newer one.
     */
    private volatile Thread readerThread;
    /**
     * Non-null only while a scan-results receiver is registered; logPowerSaveMode unregisters it
     * and nulls this field.
     */
    private ScanReceiver scanReceiver;

    @Override
    public void onDestroy() {
        if (FeatureFlags.isCradlepointDisabled()) {
            super.onDestroy();
        } else {
            logPowerSaveMode();
            closing = listening = false;
            setConnectionState(false);
            closeInputSockets();
            closeOutputSocket();
            stopKeepAlive();
            super.onDestroy();
        }
    }


    /**
     * Replays a request that was parked while asking the user to enable Wi-Fi. The type is the
     * value each caller passed to PendingWifiConnection; for example, startCountdown parks type 2,
     * so replaying type 2 calls startCountdown again. Below Android Q nothing is parked, so
     * nothing is replayed. A null argument is logged and ignored, and unknown types do nothing.
     */
    public void handlePendingConnection(PendingWifiConnection wifiConnection) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            return;
        if (wifiConnection == null) {
            logTcp("There is no pending connection");
            return;
        }
        switch (wifiConnection.getType()) {
            case 1:
                connectToWifi(wifiConnection.getNetworkSSID(), wifiConnection.getNetworkPass(), wifiConnection.getNetworkType());
                break;
            case 2:
                startCountdown();
                break;
            case 3:
                keepAliveWifi();
                break;
            case 4:
                reportWifiIp();
                break;
        }


    }

    /**
     * @param msgType message type
     * @param extra   extra message information
     */
    @Override
    @SuppressLint("SwitchIntDef")
    protected void handleCommand(int msgType, String extra) {
        // The parent handles every command first, even when the feature flag turns the Wi-Fi
        // handling here off.
        super.handleCommand(msgType, extra);
        if (FeatureFlags.isCradlepointDisabled()) {
            return;
        }
        logTcp("TCP received request [" + msgType + "]");
        // Types without a case here, such as 4 and 9, fall to default and do nothing in this
        // class.
        switch (msgType) {
            case 1:
                sendTcpRequest(extra);
                break;
            case 2:
                // Removes any leftover scan receiver before the TCP server starts.
                logPowerSaveMode();
                startListening();
                break;
            case 3:
                stopListening();
                break;
            case 6:
                connectToCradlepoint(extra);
                break;
            case 11:
                startKeepAlive();
                break;
            case 12:
                reportWifiIp();
                break;
            case 8:
                startCountdown();
                break;
            case 7:
            // Types 5 and 7 both re-announce the IP and then restart listening if it has stopped.
            case 5:
                keepAliveWifi();
                break;
            default:
                break;
        }
    }

    @Override
    protected void isStaleEldLocation() {
        super.isStaleEldLocation();
        if (FeatureFlags.isCradlepointDisabled()) {
            return;
        }
        //initiate KA process if wifi is used
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            if (driver.isCradlepointUsage()) {
                startKeepAlive();
            }
        }
    }

    /**
     * Starts a Wi-Fi scan whose results arrive in onScanResults through the receiver that
     * checkMovement registers. If Wi-Fi is off and cannot be switched on from code on Android Q or
     * later, it parks request type 2 and returns without scanning. If startScan returns false, or
     * there is no WifiManager, operation 9 is sent at once instead of after the results.
     */
    private void startCountdown() {
        logTcp("TCP scanning for near AP");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) // probably android API 29 or above
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        EventBus.post("ASK_FOR_ENABLE_WIFI", "PENDING_WIFI_CONNECTION", new PendingWifiConnection(2));
                        Log.e(TAG2, "connectToWifi: asking for enabling wifi");
                        return;
                    }
                }
            }
            // The receiver is registered before startScan so that a quick results broadcast is not
            // missed.
            checkMovement();
            if (!wifiManager.startScan()) {
                // No results broadcast will follow, so the receiver is released here instead.
                updateStationaryState();
            }

        } else {
            // we can't check movement so let's mark it as such
            updateStationaryState();
        }
    }

    /**
     * Sends wireless operation 9 and removes the scan receiver. Both the results path and the
     * failed-scan path end here, so each scan releases the receiver it registered.
     */
    private void updateStationaryState() {
        EventBroadcaster.sendWirelessOperation(9, null);
        logPowerSaveMode();
    }

    private void checkMovement() {
        // Drops a receiver left from an earlier scan so that at most one is registered at a time.
        logPowerSaveMode(); // there could be old, loose broadcast connection
        scanReceiver = new ScanReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The field is cleared when the receiver is unregistered, so a broadcast that was
                // already queued on the handler is ignored.
                if (scanReceiver != null) // in case of asynchronous closing
                {
                    onScanResults();
                }
            }
        };
        EventBus.registerReceiver(scanReceiver, getBroadcastHandler(), WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    /**
     * Unregisters and drops the current scan receiver, if there is one; a second call does nothing
     * because the field is then null.
     */
    private void logPowerSaveMode() {
        if (scanReceiver != null) {
            EventBus.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    /**
     * Splits the scanned SSIDs into all non-blank ones and vehicle-like ones, meaning those
     * matching the FTS pattern or equal to the current vehicle's expected SSID. With keep-alive
     * active, it joins the current vehicle's SSID if seen. Otherwise, while moving above
     * SpeedWindow.highSpeedThreshold, it shows a one-time dialog. Without keep-alive it only
     * broadcasts found SSIDs as operation 10. Every path past the null check ends in
     * updateStationaryState.
     */
    protected void onScanResults() {
        if (wifiManager == null) {
            logPowerSaveMode(); // there could be old, loose broadcast connection
            return;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (ClientUtils.isEmpty(results)) {
            logTcp("Not found near wifi AP");
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // ASK_FOR_GPS is posted only when the result list is empty and the GPS provider is
            // off.
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                EventBus.post("ASK_FOR_GPS");
        } else {
            String expectedCurrentVehicleSsid = currentVehicleSsid();
            List<String> results2 = new LinkedList<>();
            List<String> cradlepointSsids = new LinkedList<>();
            for (ScanResult scanResult : results) {
                if (ClientUtils.isBlank(scanResult.SSID)) {
                    continue;
                }
                results2.add(scanResult.SSID);
                // The expected SSID is "" when there is no car. Blank SSIDs were skipped above, so
                // "" never matches a scan result.
                if (log(scanResult.SSID) || expectedCurrentVehicleSsid.equals(scanResult.SSID)) {
                    cradlepointSsids.add(scanResult.SSID);
                    // the ESN follows the "FTS" prefix
                    String esn = scanResult.SSID.substring(3);
                    // Each matching scan result triggers its own fetch when the car is unknown or
                    // was created only locally.
                    if (isUnknownCar(DriverSession2.getLegacyDriver(), esn)) {
                        FleetServerRequests.fetchCarByEsn(DriverSession2.getLegacyDriver(), esn);
                    }
                }
            }

            if (keepAliveActive.get()) {
                // The speed check below reads nativeLocation while holding locationLock.
                synchronized (locationLock) {
                    if (ClientUtils.isNotEmpty(cradlepointSsids)) {
                        // The current vehicle's SSID takes priority over any other match and is
                        // joined with the stored password as WPA.
                        if (cradlepointSsids.contains(expectedCurrentVehicleSsid)) {
                            logTcp("Found cradlepoint from current vehicle, connecting");
                            this.connectToCradlepoint(expectedCurrentVehicleSsid);
                        } else if (nativeLocation != null
                                   && new Speed(nativeLocation.getSpeed()).compareTo(SpeedWindow.highSpeedThreshold) > 0) {
                            Driver driver = DriverSession2.getLegacyDriver();
                            // The dialog appears only for drivers with isELDCompliance set who
                            // have not seen it yet.
                            if (driver != null && driver.isELDCompliance() && !driver.isDetectedWirelessWarningShowed()) {
                                logTcp("There are cradlepoint AP, present them");
                                EventBroadcaster.showInfoDialog(DialogInfoType.DETECTED_WIRELESS_NETWORKS);
                                // The flag stops the dialog from reappearing for this driver on
                                // later scans.
                                driver.setDetectedWirelessWarningShowed(true);
                            } else {
                                logTcp("There are available BT, but driver is null or AOBRD or warning about available wireless connection is showed");
                            }
                        } else {
                            logTcp("Not connecting to cradlepoint, vehicle is stationary");
                        }
                    } else {
                        logTcp("Not found near cradlepoint");
                    }
                }
            } else {
                if (ClientUtils.isNotEmpty(cradlepointSsids)) {
                    logTcp("Found near cradlepoint");
                    for (String cradlepointSsid : cradlepointSsids) {
                        EventBroadcaster.sendWirelessOperation(10, cradlepointSsid);
                    }
                } else if (AppPreferences.getInstance().isCradlepointShowingAp()) {
                    logTcp("Found near wifi AP");
                    for (String result : results2) {
                        EventBroadcaster.sendWirelessOperation(10, result);
                    }
                }
            }
        }
        updateStationaryState();
    }

    /**
     * Returns false for a null driver, so no fetch is attempted. Returns true when none of the
     * driver's cars matches the ESN fragment, or the match was created only locally.
     */
    protected boolean isUnknownCar(Driver driver, String esn) {
        if (driver == null) {
            return false;
        }
        Car car = Car.getByPartialEsn(driver.getId(), esn);
        return car == null || car.isLocallyCreated();
    }

    /**
     * Builds the SSID expected for the driver's current car: "FTS" plus the ESN, so ESN 987654321
     * gives "FTS987654321", or the car's name when the ESN is blank. Returns "" when there is no
     * driver or no car.
     */
    private String currentVehicleSsid() {
        String expectedCurrentVehicleSsid = "";
        Driver legacyDriver = DriverSession2.getLegacyDriver();
        if (legacyDriver != null) {
            if (legacyDriver.haveCar()) {
                Car car = legacyDriver.getCar();
                if (ClientUtils.isBlank(car.getEsn())) {
                    // name fallback if Car has no esn
                    expectedCurrentVehicleSsid = car.getName();
                } else {
                    expectedCurrentVehicleSsid = "FTS" + car.getEsn();

                }
            }
        }
        return expectedCurrentVehicleSsid;
    }

    /**
     * True only for "FTS" followed by 9 to 15 digits and nothing else. "FTS123456789" with 9
     * digits matches; "FTS12345678" with 8 digits and "FTS123456789x" do not.
     */
    private boolean log(String SSID) {
        return SSID.matches("^FTS\\d{9,15}$");
    }

    /**
     * Refused while a previous stop is still in progress. Otherwise it closes both sockets, which
     * also throws a running reader out of accept or readLine, and starts a fresh reader thread.
     * The old thread then finds it is no longer readerThread and exits without touching the flags.
     */
    private void startListening() {
        if (closing) {
            logTcp("TCP interactionListener is now closing, ignored");
            return;
        }
        closeInputSockets();
        closeOutputSocket();
        logWirelessOperation("STOP LISTENING", true);
        CradlepointService self = this;
        // Set before the thread starts, or the loop condition would fail on its first check.
        listening = true;
        readerThread = new Thread(() -> self.readTcpLoop());
        readerThread.start();
    }

    /**
     * Each outer pass binds a new server socket, waits for one client and reads lines until
     * readLine yields a blank value. Every line marks the link up and is passed to processFrames
     * with type 6. A read that waits longer than 5 s throws, and the catch block then ends the
     * whole loop, not only the current client.
     */
    private void readTcpLoop() {
        try {
            // Both checks are needed: stopListening clears listening, and the thread identity
            // check stops a loop that startListening has replaced.
            while (listening && Thread.currentThread() == readerThread) {
                String line;
                BufferedReader r = acceptTcpReader();
                while (ClientUtils.isNotBlank(line = r.readLine())) {
                    logTcp("TCP read [" + line + "]");
                    IP_PATTERN.matcher(line).matches();
                    setConnectionState(true);
                    this.processFrames(line, 6);

                }
                logTcp("TCP lines finished");
            }
            // Only the current reader clears the flags, so a replaced loop that exits late cannot
            // mark a newer listener as stopped.
            if (Thread.currentThread() == readerThread) {
                closeInputSockets();
                closing = listening = false;
                logWirelessOperation("RECEIVE", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logTcp("Exception during TCP input [" + e.getMessage() + "]");
            if (Thread.currentThread() == readerThread) {
                closing = listening = false;
                logWirelessOperation("RECEIVE", true);
            }
        }
    }

    /**
     * Always cancels the keep-alive first, even when a stop is already underway. If it was
     * listening, it sets closing so that startListening is refused until the reader exits and
     * clears both flags. Closing the input sockets wakes the reader so it can exit.
     */
    private void stopListening() {
        logTcp("TCP Stop listening");
        stopKeepAlive();
        if (closing) {
            logTcp("TCP interactionListener is now closing, ignored");
            return;
        }
        setConnectionState(false);
        if (listening) {
            logWirelessOperation("CLOSING...", true);
            logTcp("TCP listening stopped");
            closing = true;
            listening = false;
        }
        closeInputSockets();
    }

    private void sendTcpRequest(String payload) {
        sendTcpDataAsync(payload, null);
    }

    /**
     * Each call gets its own thread for the blocking connect and write; onSendEnd runs on that
     * thread, and only after a send that did not throw.
     */
    private void sendTcpDataAsync(String payload, ViewAnimationHelper.EndCallback onSendEnd) {
        CradlepointService self = this;
        new Thread(() -> self.sendTcpData(payload, onSendEnd)).start();
    }

    /**
     * Opens a new connection to the configured output address for each payload, with a 1000 ms
     * connect timeout, writes one line and closes. Any failure is logged and onSendEnd is skipped,
     * so keepAliveWifi restarts listening only after a successful send.
     */
    private void sendTcpData(String payload, ViewAnimationHelper.EndCallback onSendEnd) {
        try {
            logTcp("Sending TCP Data [" + payload + "] to " + AppPreferences.getInstance().getCradlepointOutputIp() + " port " + AppPreferences.getInstance().getCradlepointOutputPort());
            closeOutputSocket();

            outputSocket = new Socket();
            outputSocket.connect(new InetSocketAddress(AppPreferences.getInstance().getCradlepointOutputIp(), AppPreferences.getInstance().getCradlepointOutputPort()), 1000);

            // Get the output stream for sending data:
            OutputStream out = outputSocket.getOutputStream();
            PrintWriter pw = new PrintWriter(out);

            pw.println(payload);
            pw.flush();
            // Closing the writer also closes the socket's stream and the socket, so the later
            // closeOutputSocket mainly clears the field.
            pw.close();
            logTcp("TCP Data send");
            closeOutputSocket();
            if (onSendEnd != null) {
                onSendEnd.onEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logTcp("Exception during TCP Data sending [" + e.getMessage() + "]");
        }
    }

    /**
     * Binds a new ServerSocket to the input port on all local addresses, blocks in accept until
     * one client connects, and gives that client a 5000 ms read timeout. The configured input IP
     * is only logged and is not used for binding. The previous sockets are closed first so the
     * port can be bound again.
     */
    private BufferedReader acceptTcpReader() throws IOException {
        closeInputSockets();
        logTcp("Start Listening TCP Data on " + AppPreferences.getInstance().getCradlepointInputIp() + " port " + AppPreferences.getInstance().getCradlepointInputPort());
        this.serverSocket = new ServerSocket(AppPreferences.getInstance().getCradlepointInputPort());
        inputSocket = serverSocket.accept();
        inputSocket.setSoTimeout(5000);
        InputStreamReader isr = new InputStreamReader(inputSocket.getInputStream());
        return new BufferedReader(isr);
    }

    /**
     * Closes the client before the server socket. Each field is nulled only after a successful
     * close, so a close that throws leaves the field set and it is tried again on the next call.
     */
    private void closeInputSockets() {
        if (inputSocket != null) {
            try {
                inputSocket.close();
                inputSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
                logTcp("TCP input Socket closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeOutputSocket() {
        if (outputSocket != null) {
            try {
                outputSocket.close();
                outputSocket = null;
                logTcp("TCP output Socket closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every call, up or down, counts as activity and restarts the 120 s staleness clock, and then
     * EngineIoSelector.updateProvider runs.
     */
    private void setConnectionState(boolean value) {
        connected2 = value;
        lastActivityTime = System.currentTimeMillis();
        EngineIoSelector.getInstance().updateProvider();
    }

    /**
     * Cancels any previous timer, runs one attempt immediately on the caller's thread, then
     * repeats every 30000 ms after an initial 30000 ms delay on the Timer thread. A tick that
     * finds keepAliveActive false calls stopListening, which also cancels this timer.
     */
    private void startKeepAlive() {
        Log.w(TAG2, "cradlepoint startListeningECU");
        if (keepAliveTimer != null)
            keepAliveTimer.cancel();
        keepAliveActive.set(true);
        Log.w(TAG2, "cradlepoint tryConnectionWithTcp (first time)");
        tryConnectionWithTcp();
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (keepAliveActive.get())
                    {
                        Log.w(TAG2, "cradlepoint tryConnectionWithTcp (30s)");
                        tryConnectionWithTcp();
                    } else {
                        CradlepointService.this.stopListening();
                    }
                } catch (Exception ex) {
                    Log.e(TAG2, "Exception in Keep Alive Cradlepoint service", ex);
                }
            }
        }, 30000, 30000);
    }

    /**
     * Does nothing while BaseTcpFragment.listening is set. Example: with last activity at time t,
     * a tick at t+130000 ms is more than 120000 ms later, so connected2 becomes false. Then it
     * scans when no cable is connected, or re-announces the IP when a cable is connected and the
     * current I/O type is 6.
     */
    private void tryConnectionWithTcp() {
        if (BaseTcpFragment.listening) {
            return;
        }

        if (lastActivityTime < (System.currentTimeMillis() - 120000)) {
            setConnectionState(false);
        }
        if (!EngineIoSelector.isCableConnected()) {
            Log.w(TAG2, "cradlepoint scanning started because no connection");
            startCountdown();
        } else if (EngineIoSelector.getInstance().getCurrentIoType() == 6) {
            keepAliveWifi();
        }
    }

    /**
     * Refreshes the stored device IP, then sends it with the IP prefix to the output endpoint;
     * after a successful send it starts listening if no reader is running. If Wi-Fi is off and
     * cannot be switched on from code on Android Q or later, it parks request type 3 and stops.
     */
    private void keepAliveWifi() {
        logTcp("TCP Keep alive every 30 seconds");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) // probably android API 29 or above
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        EventBus.post("ASK_FOR_ENABLE_WIFI", "PENDING_WIFI_CONNECTION", new PendingWifiConnection(3));
                        Log.e(TAG2, "connectToWifi: asking for enabling wifi");
                        return;
                    }
                }
            }
            reportWifiIp();
            CradlepointService self = this;
            // The input IP is read here right after reportWifiIp stored it on this thread, so
            // these two steps must stay in this order.
            this.sendTcpDataAsync("FieldWarriorIP:" + AppPreferences.getInstance().getCradlepointInputIp(), () -> self.restartListeningIfIdle());
        }
    }

    /**
     * Runs on the sender thread once a send has finished.
     */
    private void restartListeningIfIdle() {
        if (!listening) {
            startListening();
        }
    }

    /**
     * The flag is cleared before the timer is cancelled, so a tick that has not yet checked it
     * takes the stop branch.
     */
    private void stopKeepAlive() {
        logTcp("TCP Keep alive killed");
        keepAliveActive.set(false);
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Stores the device IP as the input IP and sends operation 14. When the user is being asked to
     * enable Wi-Fi, the stored value is "". Exceptions, including SocketException from the
     * interface scan, are printed and the stored value is left unchanged.
     */
    private void reportWifiIp() {
        try {
            AppPreferences appPreferences = AppPreferences.getInstance();
            appPreferences.setCradlepointInputIp(getDeviceIpAddress());
            EventBroadcaster.sendWirelessOperation(14, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String findLocalIpAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress.isSiteLocalAddress()) {
                    String ip = inetAddress.getHostAddress();
                    boolean isIPv4 = ip.indexOf(':') < 0;
                    if (isIPv4)
                        return ip;
                }
            }
        }
        return "";
    }

    private String getDeviceIpAddress()
            throws SocketException {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) // probably android API 29 or above
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        EventBus.post("ASK_FOR_ENABLE_WIFI", "PENDING_WIFI_CONNECTION", new PendingWifiConnection(4));
                        Log.e(TAG2, "connectToWifi: asking for enabling wifi");
                        return "";
                    }
                }
            }
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                return Formatter.formatIpAddress(ip);
            } else {
                return findLocalIpAddress();
            }
        } else {
            return "";
        }
    }

    private void connectToCradlepoint(String expectedVehicleSsid) {
        // Always joins as WPA with the password stored in preferences.
        connectToWifi(expectedVehicleSsid, AppPreferences.getInstance().getCradlepointPass(), "WPA");
    }

    /**
     * Example: with connectStartTime at 1000000 the result is true until 1010000 ms; with 0 it is
     * false for any current clock.
     */
    private boolean isRecentlyConnecting() {
        return System.currentTimeMillis() < connectStartTime + DateUtils.SECOND_IN_MILLIS * 10;
    }

    /**
     * Ignored while a join started within the last 10 s, for a blank SSID, or when already on the
     * requested SSID, which sends operation 7. Otherwise it adds a network entry, drops the
     * current link, enables the new entry, reconnects and starts polling with checkWifiConnection.
     * A networkType other than the three handled ones leaves the security fields unset.
     */
    private void connectToWifi(String ssid, String pass, String networkType) {
        if (isRecentlyConnecting()) // is already trying to connect
        {
            Log.i(TAG2, "connectToWifi: we are currently trying to connect to some wifi");
            return;
        }
        if (ClientUtils.isBlank(ssid)) {
            Log.i(TAG2, "connectToWifi: trying to connect to empty SSID");
            return;
        }
        if (isWifiConnected() && getCurrentSsid().equals(ssid)) {
            Log.i(TAG2, "connectToWifi: already connected to [" + ssid + "]");
            EventBroadcaster.sendWirelessOperation(7, null);
            return;
        }
        Log.i(TAG2, "connectToWifi: [" + ssid + "]");
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects plain-text SSIDs and keys to be wrapped in double quotes.
        conf.SSID = "\"" + ssid + "\"";

        switch (networkType) {
            case "WEP":
                conf.wepKeys[0] = "\"" + pass + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case "WPA":
                conf.preSharedKey = "\"" + pass + "\"";
                break;
            case "OpenNetwork":
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) // probably android API 29 or above
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // The parked request keeps the SSID, password and type so that type 1 can
                        // repeat this exact join.
                        EventBus.post("ASK_FOR_ENABLE_WIFI", "PENDING_WIFI_CONNECTION", new PendingWifiConnection(1, ssid, pass, networkType));
                        Log.e(TAG2, "connectToWifi: asking for enabling wifi");
                        return;
                    }
                }
            }
            int netId = wifiManager.addNetwork(conf);
            // addNetwork returns -1 when it rejects the configuration.
            if (netId == -1) {
                Log.w(TAG2, "connectToWifi: failed, network configuration not correct");
                EventBroadcaster.showToastResource(R.string.cannot_connect_to_wifi);
            } else {
                Log.w(TAG2, "connectToWifi: connecting...");
                // Set before disconnecting, so isRecentlyConnecting blocks overlapping joins and
                // keeps checkWifiConnection polling for the next 10 s.
                connectStartTime = System.currentTimeMillis();
                wifiManager.disconnect();
                // Passing true disables the other configured networks, so the device does not fall
                // back to them.
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
                checkWifiConnection();
            }
        } else {
            Log.e(TAG2, "connectToWifi: failed, no wifi manager");
            EventBroadcaster.showToastResource(R.string.cannot_connect_to_wifi);
        }
    }

    /**
     * Polls every 1000 ms on the main looper while inside the 10 s window. A connection to the
     * expected SSID, or to any SSID when no vehicle SSID is known, sends operation 7 and clears
     * connectStartTime. A connection to some other SSID keeps polling inside the window and starts
     * a new join once the window has passed. If there is still no connection after the window, it
     * stops silently.
     */
    private void checkWifiConnection() {
        if (isWifiConnected()) {
            String currentSsid = getCurrentSsid();
            String expectedVehicleSsid = currentVehicleSsid();
            if (currentSsid.equals(expectedVehicleSsid)) {
                Log.i(TAG2, "connectToWifi: connected to " + expectedVehicleSsid);
                EventBroadcaster.sendWirelessOperation(7, null);
            } else {
                if (ClientUtils.isBlank(expectedVehicleSsid)) {
                    Log.w(TAG2, "connectToWifi: connected to [" + currentSsid + "] instead of unknown, not trying again now");
                    EventBroadcaster.sendWirelessOperation(7, null);
                } else if (isRecentlyConnecting()) {
                    CradlepointService self = this;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> self.checkWifiConnection(), 1000);
                    return;
                } else {
                    Log.w(TAG2, "connectToWifi: connected to [" + currentSsid + "] instead of [" + expectedVehicleSsid + "] trying again");
                    connectToCradlepoint(expectedVehicleSsid);
                    return;
                }
            }
            connectStartTime = 0;
        } else {
            if (isRecentlyConnecting()) {
                // Skips the log during the first second after the join started.
                if (System.currentTimeMillis() - connectStartTime >= DateUtils.SECOND_IN_MILLIS)
                    Log.i(TAG2, "connectToWifi: wifi not connected after "
                            + DurationFormat.formatShortDurationOrFallback(System.currentTimeMillis() - connectStartTime, "0s"));
                CradlepointService self = this;
                new Handler(Looper.getMainLooper()).postDelayed(() -> self.checkWifiConnection(), 1000);
            }
        }
    }

    /**
     * Logs only during the 10 s join window. An authentication error shows a wrong-password toast
     * and sets connectStartTime to 0, so the next checkWifiConnection poll finds the window
     * closed.
     */
    protected void logSupplicantState(SupplicantState supState, int errorCode) {
        if (isRecentlyConnecting()) {
            switch (supState) {
                case ASSOCIATING:
                    Log.w(TAG2, "connectToWifi: ASSOCIATING");
                    break;
                case ASSOCIATED:
                    Log.w(TAG2, "connectToWifi: ASSOCIATED");
                    break;
                case FOUR_WAY_HANDSHAKE:
                    Log.w(TAG2, "connectToWifi: FOUR_WAY_HANDSHAKE");
                    break;
                case GROUP_HANDSHAKE:
                    Log.w(TAG2, "connectToWifi: GROUP_HANDSHAKE");
                    break;
                case COMPLETED:
                    Log.w(TAG2, "connectToWifi: Connected");
                    break;
                case DISCONNECTED:
                    Log.w(TAG2, "connectToWifi: Disconnected");
                    break;
                case INTERFACE_DISABLED:
                    Log.w(TAG2, "connectToWifi: INTERFACE_DISABLED");
                    break;
                case INACTIVE:
                    Log.w(TAG2, "connectToWifi: INACTIVE");
                    break;
                case SCANNING:
                    Log.w(TAG2, "connectToWifi: SCANNING");
                    break;
                case DORMANT:
                    Log.w(TAG2, "connectToWifi: DORMANT");
                    break;
                case UNINITIALIZED:
                    Log.w(TAG2, "connectToWifi: UNINITIALIZED");
                    break;
                case AUTHENTICATING:
                    Log.w(TAG2, "connectToWifi: Authenticating...");
                    break;
                case INVALID:
                    Log.w(TAG2, "connectToWifi: INVALID");
                    break;
                default:
                    Log.w(TAG2, "connectToWifi: Unknown");
                    break;
            }
            if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                Log.w(TAG2, "connectToWifi: ERROR_AUTHENTICATING");
                EventBroadcaster.showToastResource(R.string.wrong_wifi_password);
                connectStartTime = 0; // stop automatic connection retry
            }
        }
    }

    /**
     * Removes the quotes around the reported SSID so it compares equal to plain names. Returns ""
     * when there is no WifiManager or no connection info; it uses the application context, so it
     * works without a service instance.
     */
    public static String getCurrentSsid() {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) FieldWarriorApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return ssid;
    }

    /**
     * Reads the NetworkInfo for TYPE_WIFI instead of the active network; returns false when the
     * manager or the info is missing.
     */
    public static boolean isWifiConnected() {
        boolean connected = false;
        ConnectivityManager connectionManager = (ConnectivityManager) FieldWarriorApplication.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectionManager != null) {
            NetworkInfo activeNetwork = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (activeNetwork != null) {
                connected = activeNetwork.isConnected();
            }
        }
        return connected;
    }

    /**
     * Sends each message both to the logger and to the event bus as a TCP_LOG entry with the
     * outgoing flag false.
     */
    private void logTcp(String message) {
        LogSupport.getLogger(LogSupport.Instance.CRADLEPOINT).log(message);
        logWirelessOperation(message, false);
    }

    public void logWirelessOperation(String message, boolean outgoing) {
        // Posts TCP_LOG with the direction flag and the text as key-value extras.
        EventBus.post("TCP_LOG", "WIRELESS_OPERATION_TYPE", outgoing, "WIRELESS_OPERATION_DATA", message);
    }

    /**
     * Runs on the reader thread once per line, so the next line is read only after it returns.
     */
    protected abstract void processFrames(String line, int type);
}
