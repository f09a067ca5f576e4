/*
 * Abstract Android service that finds the USB accessory cable, gets permission, opens one
 * FtsLinkConnection and reacts to its DeviceListener callbacks. Incoming serial text is cut into
 * records at known prefixes and passed to the subclass through handleRpLine, while an unfinished
 * tail waits in readBuffer for the next read. On the first open after a reset, the firmware
 * version is requested. The reported version is compared with the embedded one and may lead to an
 * upgrade dialog, progress events and a completion event. Public static flags hold the cable
 * state, and changes to them are usually followed by EngineIoSelector.updateProvider.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.ProgressType;
import com.rp.usb.DeviceListener;
import com.rp.usb.FtsLinkConnection;
import com.rp.usb.Packet;
import com.rp.usb.SerialStream;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("Registered")
abstract class FtsLinkUsbService extends AbstractServiceBase implements DeviceListener {

    private final static String logTag = FtsLinkUsbService.class
            .getName();
    /**
     * Set true whenever an accessory is listed or opened. On detach or disconnect it is recomputed
     * from the current accessory list, because a cable can still be plugged in.
     */
    public static boolean cableConnected = false;
    /**
     * Holds "no cable detected" or the raw firmware version text from onDeviceError, and is always
     * assigned together with EngineLinkService.deviceName.
     */
    public static String cableStatus = "no cable detected";
    /**
     * Becomes true only in onStreamReady and false only in onReady.
     */
    public static boolean rpConnected = false;
    /**
     * Static guard for the one-time firmware version request in openAccessory; resetAccessoryState
     * clears it so the next open asks again.
     */
    private static boolean accessoryInitialized = false;
    /**
     * Last computed upgrade progress in percent, derived in onStatus.
     */
    private static int firmwareProgress = 0;
    protected UsbManager usbManager;
    /**
     * The case-insensitive, dot-all flags let matches() accept a status text that contains the
     * phrase anywhere, even across line breaks; group 1 is the chunk offset.
     */
    private final Pattern firmwareProgressPattern = Pattern.compile("(?i)(?s)(?m).*Writing firmware chunk at (\\d+).*");
    /**
     * Firmware version the upgrade installs, compared major first.
     */
    private final int[] embeddedFirmwareVersion = new int[]{2, 0, 760};
    /**
     * Lowest detected version for which an upgrade is offered; anything below it is only logged.
     */
    private final int[] minUpgradableVersion = new int[]{2, 0, 752};
    //USB
    private UsbAccessory accessory;
    /**
     * Built lazily once by getPermissionIntent and reused for every permission request.
     */
    private PendingIntent permissionIntent;
    private FtsLinkConnection accessoryConnection;
    /**
     * Keeps the unterminated tail of the previous read, at most 200 characters, so a record split
     * across reads is joined before it is handled.
     */
    private String readBuffer = "";
    /**
     * True from openAccessory until closeAccessory or a detach; every use of accessoryConnection
     * checks it first.
     */
    private boolean accessoryOpen = false;

    /**
     * Receives one complete record; every call in this class passes mode 2.
     */
    protected abstract void handleRpLine(final String line, int mode);

    /**
     * Toggles the cable. If a connection is open it is closed; otherwise the first listed
     * accessory is opened, or the cable is marked unavailable when none is listed.
     */
    protected void reportWifiIp() {
        logInfo("Manual Reboot of cable");
        if (accessoryOpen) {
            EngineIoSelector.getInstance().updateProvider();
            logInfo("FTS Link state change required: on disconnect");
            closeAccessory();
        } else {
            // usbManager is only assigned in onStartCommand, so this needs a start command to have
            // run.
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (ClientUtils.isNotEmpty(accessories)) {
                cableConnected = true;
                logInfo("FTS Link state change required: on connect");
                EngineIoSelector.getInstance().updateProvider();
                openIfPermitted(accessories[0]);
            } else {
                cableConnected = false;
                logInfo("FTS Link state change required: unavailable");
                EngineIoSelector.getInstance().updateProvider();
            }
        }
    }

    /**
     * Handles a USB permission result. On a grant it opens the accessory carried in
     * EXTRA_ACCESSORY; on a denial it only logs.
     */
    protected void pairDevice(Intent intent) {
        Log.d(logTag, "Accessory permission broadcast received");
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            logInfo("USB Accessory Permission granted");
            openAccessory((UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
        } else {
            logInfo("USB Accessory Permission denied");
        }
    }

    /**
     * Clears the cached VIN and ESN and forgets the accessory. resetAccessoryState also clears the
     * init flag, so a later open checks the firmware again.
     */
    protected void handleAccessoryDetached() {
        EngineDataCache.getInstance().setVin(null);
        EngineDataCache.getInstance().setEsn(null);
        logInfo("Accessory intent received: ACTION_USB_ACCESSORY_DETACHED");
        accessory = null;
        accessoryOpen = false;
        resetAccessoryState();
        final UsbAccessory[] accessories = usbManager.getAccessoryList();

        //we should check the physical cable connection
        cableConnected = ClientUtils.isNotEmpty(accessories);

        EngineIoSelector.getInstance().updateProvider();
    }

    /**
     * Opens at once when permission is held. Otherwise it waits 5000 ms and checks again, and only
     * then asks the system, whose answer comes back as a broadcast on the permission
     * PendingIntent.
     */
    private void openIfPermitted(final UsbAccessory foundAccessory) {
        if (usbManager.hasPermission(foundAccessory)) {
            logInfo("Application is allowed to use the accessory, opening...");
            openAccessory(foundAccessory);
        } else {
            logInfo("Explicit permission required for accessory: " + foundAccessory + " (will check again in 5s)");

            // A Handler created without a Looper binds to the calling thread's looper, so this
            // must run on a thread that has one.
            new Handler().postDelayed(() -> {
                FtsLinkUsbService.this.retryOpenAfterDelay(foundAccessory);
            }, 5000);
        }
    }

    private void retryOpenAfterDelay(UsbAccessory foundAccessory) {
        if (usbManager.hasPermission(foundAccessory)) {
            logInfo("we received permission in 5s, opening...");
            openAccessory(foundAccessory);
        } else {
            logInfo("we didn't received permission 5s. Requesting now");
            // This shows the system permission dialog; nothing is opened here.
            usbManager.requestPermission(foundAccessory, getPermissionIntent());
        }
    }

    private void openAccessory(final UsbAccessory p) {
        // Only one accessory is tracked at a time. closeAccessory must clear it before another can
        // be opened.
        if (accessory != null) {
            logInfo("Tried to open accessory " + p + " without closing the previous one: " + accessory + ", bailing out");
            return;
        }
        logInfo("opening Accessory");
        // Set before anything else, so the flag reads true even if later steps fail.
        cableConnected = true;
        accessory = p;
        // A previous connection has its receiver unregistered before it is replaced, even if it
        // was only marked closed. Otherwise the old receiver would stay registered on the
        // application context.
        if (accessoryConnection != null) {
            unregisterAccessoryReceiver();
        }
        // The service itself is the DeviceListener, and its callbacks are delivered through a
        // Handler on the calling thread.
        accessoryConnection = new FtsLinkConnection(FtsLinkUsbService.this, new Handler(), usbManager);
        accessoryOpen = true;
        if (!accessoryInitialized) {
            // requestFirmwareVersion ignores a null driver, so either driver may be absent. With
            // both present, the version is requested twice.
            requestFirmwareVersion(DriverSession2.getLegacyDriver());
            Driver driver = DriverSession2.getHeldDriver();
            if (driver != null) {
                requestFirmwareVersion(driver);
            }
            // Set after the requests, so later opens skip the version check until
            // resetAccessoryState runs.
            accessoryInitialized = true;
        }
    }

    /**
     * Only an open connection is closed and unregistered. The accessory is always cleared so that
     * openAccessory's guard lets the next open through.
     */
    private void closeAccessory() {
        if (accessoryOpen) {
            accessoryConnection.closeAccessory2();
            accessoryOpen = false;
            unregisterAccessoryReceiver();
        }
        accessory = null;
    }

    // Unregisters the connection's internal USB broadcast receiver, read via reflection
    private void unregisterAccessoryReceiver() {
        try {
            Context applicationContext = this.getContext().getApplicationContext();
            // The field name must match the connection class's private field. Each listed failure
            // is printed and ignored, for example IllegalArgumentException when the receiver is no
            // longer registered, so closing goes on.
            BroadcastReceiver receiver = (BroadcastReceiver) ClientUtils.getPrivateField(accessoryConnection, "accessoryReceiver");
            applicationContext.unregisterReceiver(receiver);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Resetting first clears any upgrade progress dialog before the connection is closed.
        resetAccessoryState();
        closeAccessory();
        super.onDestroy();
    }

    @Override
    protected void updateStationaryState() {
        // On API 26 and up, the channel used by the replug notification must exist before it is
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.fw_replug_needed_channel_name);
            String description = getString(R.string.fw_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This channel id must equal the one passed to the builder in hasAnyConnection.
            NotificationChannel mChannel =
                    new NotificationChannel("Channel2131362603", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannels(Collections.singletonList(mChannel));
        }
        try {
            UsbAccessory[] accessoryList = usbManager.getAccessoryList();
            if (ClientUtils.isNotEmpty(accessoryList)) {
                // Unlike openIfPermitted, this opens the first listed accessory without checking
                // permission.
                openAccessory(accessoryList[0]);
            }
        } catch (NullPointerException e) {
            // Catches cases such as usbManager not yet being set by onStartCommand. The super call
            // still runs.
            logError("initNotificationChannel: NullPointer in USB accessories", e);
        }
        super.updateStationaryState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start command, before checkMissingUsbAccessory and the other
        // accessory code read it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        checkMissingUsbAccessory();
        return super.onStartCommand(intent, flags, startId);
    }

    private PendingIntent getPermissionIntent() {
        if (permissionIntent != null) {
            return permissionIntent;
        }
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.valnovo.mobileclient.activity.USB_PERMISSION").setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return permissionIntent;
    }

    /**
     * Does nothing on devices without USB accessory support. Otherwise it opens the first listed
     * accessory or marks that no cable is present.
     */
    private void checkMissingUsbAccessory() {
        if (!FieldWarriorApplication.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)) {
            logInfo("Device doesn't support FEATURE_USB_ACCESSORY");
            return;
        }

        final UsbAccessory[] accessories = usbManager.getAccessoryList();
        try {
            if (ClientUtils.isNotEmpty(accessories)) {
                cableConnected = true;
                openIfPermitted(accessories[0]);
            } else {
                cableConnected = false;
                cableStatus = EngineLinkService.deviceName = "no cable detected";
                EngineIoSelector.getInstance().updateProvider();
            }
        } catch (Exception e) {
            logInfo("we're restarting the accessory from the Reading Thread");
        }
    }

    /**
     * Shows the notification asking to replug the cable.
     */
    private void hasAnyConnection() {
        if (FeatureFlags.isReplugWarningDisabled()) {
            return;
        }
        if (FieldWarriorApplication.isGarmin()) {
            return;
        }

        int iconRes = cableConnected ? R.drawable.ic_cable_malfunction_white_24dp
                : R.drawable.ic_cable_disconnected_white_24dp;

        int colorId = cableConnected ? R.color.fw_orange : R.color.fw_red;

        final Notification notification = new NotificationCompat.Builder(this, "Channel2131362603")
                .setContentTitle((CharSequence) getString(R.string.replug_needed_warning_title))
                .setContentText((CharSequence) getString(R.string.replug_needed_warning_description))
                .setOngoing(false).setColor(getResources().getColor(colorId))
                .setSmallIcon(iconRes).setWhen(ForegroundNotifier.getCurrentTime()).build();

        // The same id is cancelled by wakeNetworkingThread, so one notification is replaced rather
        // than stacked.
        notificationManager.notify(R.id.replug_needed_notification, notification);
    }

    /**
     * Removes the replug warning posted by hasAnyConnection.
     */
    private void wakeNetworkingThread() {
        notificationManager.cancel(R.id.replug_needed_notification);
    }

    @Override
    public void onStreamReady(SerialStream stream) {
        ToastHelper.showToastStub(this, "RP onConnect");
        // Send a config
        stream.getConfig().baudRate = 115200;
        stream.getConfig().parity = 0;// Noparity
        stream.getConfig().stopBits = 0;// 1stopbit
        stream.getConfig().dataBits = 3;        // 8bits
        // The serial settings are sent before the connection is marked up, then provider selection
        // and an ECU data request follow.
        stream.sendConfig();

        cableConnected = true;
        rpConnected = true;

        Log.i(logTag, "Accessory config packet written ------------------------------------- On Connect");

        EngineIoSelector.getInstance().updateProvider();
        EventBroadcaster.requestEcuData("Cable reconnection");
        logInfo("FTSLink cable connected");
    }

    /**
     * Handled as the stream disconnecting. rpConnected drops, while cableConnected follows whether
     * any accessory is still listed.
     */
    @Override
    public void onReady() {
        ToastHelper.showToastStub(this, "RP onDisconnect");
        Log.i(logTag, "Accessory disconnected ------------------------------------- On Disconnect");
        logInfo("FTSLink cable disconnected");

        rpConnected = false;
        cableStatus = EngineLinkService.deviceName = "no cable detected";
        cableConnected = ClientUtils.isNotEmpty(usbManager.getAccessoryList());
        EngineIoSelector.getInstance().updateProvider();
    }

    protected void getDeviceIpAddress() {
        // IO type 0 shows the replug warning; any other type removes it.
        if (EngineIoSelector.getInstance().getCurrentIoType() == 0) {
            hasAnyConnection();
        } else {
            wakeNetworkingThread();
        }
    }

    @Override
    public void onStreamData(SerialStream stream) {
        // Only logs the stream's running receive count.
        Log.i(logTag, "Data sent, total: " + (stream.getReceiveCount()));
        logInfo("FTSLink data sent: " + (stream.getReceiveCount()));
    }

    @Override
    public void onStreamError(SerialStream stream) {
        logInfo("FTSLink Port Status: " + stream.getStatus());
    }

    /**
     * Reads available bytes, prepends the saved tail, and splits the text into records. For
     * example, with an empty buffer, "RP:a\r\nGPS:b" yields "RP:a\r\n", which is handled, while
     * "GPS:b" is kept. A next read of "c\r\n" gives "GPS:bc\r\n", which ends with CRLF, so it is
     * handled and the buffer empties.
     */
    @Override
    public void onStreamClosed(SerialStream stream) {
        if (stream == null) {
            logInfo("rpStream is null");
            return;
        }
        byte[] readed = null;
        readed = stream.read();
        if (readed != null) {
            // Decoded with the platform default charset.
            String read = new String(readed);
            Log.d(logTag, "Read line: " + read);
            String sample = readBuffer + read;
            if (ClientUtils.isNotBlank(sample)) {
                // Zero-width lookaheads split just before each prefix and a lookbehind splits
                // after "\r\n:", so the delimiters stay in the pieces. A match at position 0
                // yields no empty first piece.
                String[] all = sample.split("(?=RP:)|(?=GPS:)|(?=LMU:)|(?=app\\d\\d:\\d\\d:\\d\\d)|(?<=\r\n:)");
                // Every piece except the last is complete because another record starts after it.
                for (int i = 0; i < all.length - 1; i++) {
                    handleRpLine(all[i], 2);
                }
                if (!sample.endsWith("\r\n")) {
                    readBuffer = all[all.length - 1];
                    // A tail longer than 200 characters keeps only its last 200, so the start of
                    // an unterminated record is lost.
                    if (readBuffer.length() > 200) {
                        readBuffer = readBuffer.substring(readBuffer.length() - 200);
                    }
                } else {
                    handleRpLine(all[all.length - 1], 2);
                    readBuffer = "";
                }
            } else {
                Log.d(logTag, "Read line is empty");
            }
        }
    }

    @Override
    public void onStreamOpened(SerialStream stream) {
        // Only logs; no state changes.
        logInfo("onError from RPStream");
    }

    @Override
    public void onStatus(String serialStream) {
        if (ClientUtils.isNotBlank(serialStream)) {
            Matcher matcher = firmwareProgressPattern.matcher(serialStream);
            if (matcher.matches()) {
                String group = matcher.group(1);
                int currentByte = parseIntOrZero(group);
                // Integer percentage of a fixed total of 61308. For example, "Writing firmware
                // chunk at 30654" gives 30654 * 100 / 61308 = 50, and the division truncates.
                firmwareProgress = currentByte * 100 / 61308;
                EventBus.publish("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS",
                        "PROGRESS", firmwareProgress);
            }
            logInfo("Firmware status: " + serialStream);
        }
    }

    /**
     * Returns 0 for blank text and for anything Integer.parseInt rejects, including values out of
     * int range.
     */
    private int parseIntOrZero(String value) {
        if (ClientUtils.isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Takes the reported version text, stores it and reports it to the server for each driver
     * present. It then decides whether to offer the upgrade dialog. For "v2.0.755" both checks
     * pass and the dialog is shown; for "v2.0.750" the version is older but below the minimum, so
     * the state is only reset.
     */
    @Override
    public void onDeviceError(String serialStream) {
        cableStatus = EngineLinkService.deviceName = serialStream;
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            FleetServerRequests.insertCableVersion(driver, serialStream);
        }
        Driver heldDriver = DriverSession2.getHeldDriver();
        if (heldDriver != null) {
            FleetServerRequests.insertCableVersion(heldDriver, serialStream);
        }
        logInfo("Firmware detected: " + serialStream);
        // These defaults mean text that does not match the pattern never shows the dialog; it
        // falls through to the reset.
        boolean isNotOlder = true;
        boolean needsUpgrade = true;
        String detectedVerStr = "none";
        Matcher matcher = Pattern.compile("^.*(\\d+)\\.(\\d+)\\.(\\d+)\\s*$")
                .matcher(serialStream);
        String embeddedVerStr = embeddedFirmwareVersion[0] + "." + embeddedFirmwareVersion[1]
                + "." + embeddedFirmwareVersion[2];
        if (matcher.matches()) {
            final int[] detectedVersion = new int[]{parseIntOrZero(matcher.group(1)),
                    parseIntOrZero(matcher.group(2)),
                    parseIntOrZero(matcher.group(3))};
            // Rebuilt below as the three parsed numbers joined by dots.
            detectedVerStr = "";
            // Versions are ordered major-first, so detected 3.0.100 is not older than 2.0.760.
            isNotOlder = compareVersions(embeddedFirmwareVersion, detectedVersion) <= 0;
            needsUpgrade = compareVersions(minUpgradableVersion, detectedVersion) <= 0;
            for (int i = 0; i < embeddedFirmwareVersion.length; i++) {
                if (ClientUtils.isNotBlank(detectedVerStr)) {
                    detectedVerStr += ".";
                }
                detectedVerStr += detectedVersion[i];
            }
        } else {
            logInfo("Firmware version string does not follow the expected pattern");
        }
        if (!isNotOlder) {
            if (needsUpgrade) {
                logInfo("Detected version " + detectedVerStr + " is older than the embedded one:"
                        + embeddedVerStr + " we will upgrade");
            } else {
                String minUpgradableStr = minUpgradableVersion[0] + "."
                        + minUpgradableVersion[1] + "."
                        + minUpgradableVersion[2];
                logInfo("Detected version " + detectedVerStr + " is older than the embedded one:"
                        + embeddedVerStr
                        + " but it's also older than minimum upgradable "
                        + minUpgradableStr);
            }
        } else {
            logInfo("Detected version " + detectedVerStr + " is not older than the embedded one:"
                    + embeddedVerStr);
        }

        // Declining or being unable to upgrade resets the init flag and progress through
        // resetAccessoryState, so the next open requests the version again.
        if (needsUpgrade && !isNotOlder) {
            EventBroadcaster.showInfoDialog(DialogInfoType.FTS_LINK_FIRMWARE_UPGRADE_REQUEST);
        } else {
            resetAccessoryState();
        }
    }

    /**
     * Returns the sign of the first differing element, going major first over a's length. b must
     * be at least that long; both are three here.
     */
    private static int compareVersions(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    /**
     * Clears the upgrade progress dialog, the one-time init flag and the stored percentage
     * together.
     */
    private void resetAccessoryState() {
        ProgressDialogHelper.clearProgress(this, ProgressType.UPGRADING_FTSLINK);
        accessoryInitialized = false;
        firmwareProgress = 0;
    }

    /**
     * Called when the upgrade finishes. It publishes the boolean as the completion event and
     * resets, so the next open reads the version again.
     */
    @Override
    public void onConfigChanged(boolean confEnabled) {
        logInfo("Firmware complete: " + confEnabled);
        EventBus.publish("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE",
                "COMPLETE", confEnabled);
        resetAccessoryState();
    }

    public void isOutsideVehicle(Driver driver) {
        // Public route to request the version for one driver outside openAccessory.
        requestFirmwareVersion(driver);
    }

    /**
     * A null driver is only logged. With an open connection, the version is requested and the SDK
     * thread is hooked. Any failure, or the absence of a connection, is reported to the server as
     * the cable version, except on Garmin.
     */
    private void requestFirmwareVersion(Driver driver) {
        if (driver == null) {
            logInfo("requestFirmwareVersion not send driver null");
            return;
        }
        if (accessoryOpen) {
            try {
                logInfo("Requesting firmware version");
                accessoryConnection.getFirmwareVersion2();
                refreshHosData();
            } catch (Exception e) {
                if (!FieldWarriorApplication.isGarmin()) {
                    FleetServerRequests.insertCableVersion(driver, "exception during version check");
                }
                logError("Exception requesting the firmware version", e);
            }
        } else if (!FieldWarriorApplication.isGarmin()) {
            FleetServerRequests.insertCableVersion(driver, "no cable detected");
        }
    }

    private void refreshHosData() throws InterruptedException {
        // The 100 ms pause gives the SDK time to start its version thread so the search below can
        // find it.
        Thread.sleep(100);
        //findFirmwareThread() is looking on running threads created through the FtsLink sdk
        Thread firmwareThread = findFirmwareThread();
        if (firmwareThread != null) {
            // A per-thread handler takes precedence over the default one, so an exception on that
            // thread is logged instead of reaching the default handler.
            firmwareThread.setUncaughtExceptionHandler(
                    (thread, throwable) -> onFirmwareThreadException(thread, throwable));
        }
    }

    private void onFirmwareThreadException(Thread th, Throwable e) {
        logError("Caught an exception in the firmware thread", e);
    }

    /**
     * Scans the stacks of all live threads and returns the first thread with a frame from the
     * SDK's firmware version thread class, or null.
     */
    private Thread findFirmwareThread() {
        Map<Thread, StackTraceElement[]> allStackTraces =
                Thread.getAllStackTraces();
        for (Thread th : allStackTraces.keySet()) {
            StackTraceElement[] elements = allStackTraces.get(th);
            // Threads with an empty stack trace are skipped.
            if (ClientUtils.isEmpty(elements)) {
                continue;
            }
            for (StackTraceElement el : elements) {
                // A substring test, so nested or inner class names containing this text also
                // match.
                if (el.getClassName().contains("com.redpark.ftslinksdk.firmware.Firmware$FirmwareVersionThread")) {
                    logInfo("Foreign firmware thread found, installing an exception handler");
                    return th;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDialogResult(DialogType dialogType, DialogInfoType dialogInfoType,
                                  Bundle args, boolean positive) {
        if (dialogInfoType != null) {
            switch (dialogInfoType) {
                case FTS_LINK_FIRMWARE_UPGRADE_REQUEST:
                    // Accepting starts the upgrade; declining resets the state so the next open
                    // asks again. Other dialogs pass straight to super.
                    if (positive) {
                        startFirmwareUpgrade();
                    } else {
                        resetAccessoryState();
                    }
                    break;
            }
        }
        super.onDialogResult(dialogType, dialogInfoType, args, positive);
    }

    private void startFirmwareUpgrade() {
        // Does nothing without an open connection. Errors are logged; progress text is then parsed
        // by onStatus.
        if (accessoryOpen) {
            try {
                accessoryConnection.startProtocol();
            } catch (Exception e) {
                logError("Error starting firmware upgrade", e);
            }
        }
    }

    @Override
    protected void onConnectivityChanged(int prevCellular, int networkState, int activeTransport) {
        // On a network change, a closed connection is retried when an accessory is listed. super
        // always runs afterwards.
        if (!accessoryOpen) {
            final UsbAccessory[] accessoryList = usbManager.getAccessoryList();
            if (ClientUtils.isNotEmpty(accessoryList)) {
                // Try reconnect RP stream on network state change
                ToastHelper.showToastStub(this, "RP try to reconnect manually");
                cableConnected = true;
                logInfo("FTS Link state change required: on connect (battery)");
                EngineIoSelector.getInstance().updateProvider();
                openIfPermitted(accessoryList[0]);
            }
        }
        super.onConnectivityChanged(prevCellular, networkState, activeTransport);
    }

    protected void sendTcpRequest(final String reason) {
        // Each call starts a new thread, so the caller never blocks on queuing the packet.
        new Thread(() -> sendEcuDataRequest(reason)).start();
    }

    private void sendEcuDataRequest(final String reason) {
        logInfo("Fresh ECU data requested from "  + reason + " / " + new Date());

        if (accessoryOpen) {
            logInfo("Refresh command sent to the LMU");
            try {
                // Queues command 0 with the ASCII text REQUESTECUDATA as payload; failures are
                // only logged.
                final Packet packet = new Packet(false);
                packet.command = 0;
                packet.payload = "REQUESTECUDATA".getBytes();
                accessoryConnection.getDevice().queuePacket(packet);
                logInfo("Message sent out: " + "REQUESTECUDATA");
            } catch (Exception e) {
                logInfo("Error sending out the message to LMU: " + e.getMessage());
            }
        } else {
            logInfo("Message not sent out: rp server looks null.");
        }
    }

    private void logInfo(String msg) {
        // All logging in this class goes to the FTS_LINK logger.
        LogSupport.getLogger(LogSupport.Instance.FTS_LINK).log(msg);
    }

    private void logError(String msg, Throwable t) {
        LogSupport.getLogger(LogSupport.Instance.FTS_LINK).log(msg, t);
    }

    @Override
    public Context getContext() {
        // The service itself serves as the context; unregisterAccessoryReceiver takes the
        // application context from it.
        return this;
    }

}
