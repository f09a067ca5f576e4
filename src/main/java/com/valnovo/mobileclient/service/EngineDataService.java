/*
 * Maps the service's handler names onto methods its superclass chain provides. Each handler
 * forwards its arguments, unchanged and in the same order, to one inherited method and keeps no
 * state of its own. Every effect and every shared value therefore lives in EcuFeedService and the
 * classes above it. Which method a handler reaches is set by the single call in its body, so
 * changing behaviour means changing that call or the inherited method it names.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.os.Bundle;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.values.PrePostTripMode;

/**
 * The foreground service. EngineDataService_ registers a receiver per broadcast action and hands
 * each broadcast to the handler of the same name here, which passes it to the part of the service
 * chain that deals with it.
 */
@SuppressLint("Registered")
public class EngineDataService extends EcuFeedService {

    /**
     * Runs once the system services are set: the notification channels are created and an
     * accessory already attached is opened.
     */
    protected void afterInject() {
        // This call is the only step run here after injection; anything more must come from the
        // inherited method.
        updateStationaryState();
    }

    protected void onAllAppQuit() {
        // Shares its target with askForMainServiceStop, so quitting every app and an explicit stop
        // request end the same way.
        stopSelfNow();
    }

    protected void sendGpsData() {
        logCurrentLocation();
    }

    protected void refreshPosition() {
        refreshLastKnownLocation();
    }

    protected void onCableAccessibilityChange(boolean accessible) {
        setEcuAccessible(accessible);
    }

    protected void updateProximityLocation(StopEvent stop, boolean enable) {
        updateStopMonitoring(stop, enable);
    }

    protected void onAscTrigger(String message) {
        applyAscState(message);
    }

    protected void onAscCountdownInterrupted() {
        startBroadcastThread();
    }

    /**
     * Both DutyType arguments have the same type, so the compiler cannot catch them being swapped;
     * the previous type stays first.
     */
    protected void changeDutyStatus(boolean manual, DutyType lastDutyType, DutyType currentDutyType) {
        onDutyTypeChanged(manual, lastDutyType, currentDutyType);
    }

    protected void onBluetoothEvent(Intent intent) {
        handleBroadcast(intent);
    }

    protected void onWifiEnabledFromDialog(PendingWifiConnection wifiConnection) {
        handlePendingConnection(wifiConnection);
    }

    protected void onSupplicantStateChange(SupplicantState newState, int supplicantError) {
        logSupplicantState(newState, supplicantError);
    }

    protected void showLogRecorder(int action) {
        describeProviderStatus(action);
    }

    /**
     * The driver id arrives as a primitive long here, unlike the boxed Long of trySetCarOffline
     * and onEngineRecalculated, so it can never be null.
     */
    protected void onDmEvent(long driverId) {
        updateNotificationsForDriver(driverId);
    }

    protected void clearDmNotifications() {
        checkMovement();
    }

    protected void startDmCheckLoop() {
        logPowerSaveMode();
    }

    protected void onEcmConnectivityFailed() {
        stopListening();
    }

    protected void onEcmConnectivitySuccess() {
        acceptTcpReader();
    }

    /**
     * The boxed id is passed on as received, so a null id reaches the inherited method unchanged.
     */
    protected void trySetCarOffline(Long driverId) {
        selectCarForLogin(driverId);
    }

    protected void onEngineRecalculated(Long driverId) {
        resumeEngineCalculation(driverId);
    }

    /**
     * All four dialog values pass through in order, and the bundle is the same object the caller
     * handed in, not a copy.
     */
    protected void onDialogButtonAction(DialogType dialogType, DialogInfoType dialogInfoType, Bundle dialogBundle, boolean action) {
        onDialogResult(dialogType, dialogInfoType, dialogBundle, action);
    }

    protected void onVehicleChange() {
        hideVinCheckProgress();
    }

    protected void onDriverRestOfData(Driver driver, DownloadDriverProfileHelper.RestOfDataType restOfDataType) {
        downloadRestOfData(driver, restOfDataType);
    }

    protected void onDvirReportFullySent(PrePostTripMode prePostTripMode, boolean isForVehicle) {
        onDvirUploadDone(prePostTripMode, isForVehicle);
    }

    protected void onDvirReportWillBeSent() {
        checkPowerDiagWhileDriving();
    }

    protected void onFormReportFullySent(int formTypePosition) {
        removeProximityAlert(formTypePosition);
    }

    protected void onFormReportWillBeSent() {
        stopDataTransferLoop();
    }

    protected void onNewMessage(MessengerMessage message) {
        showNewMessageNotification(message);
    }

    protected void switchStatus(long driverId) {
        calculateDaysSinceLastCheck(driverId);
    }

    protected void adjustNotificationTime(boolean boost) {
        selectIoProvider(boost);
    }

    protected void sayMessageOrInitTts(int ttsAction, String messageBody) {
        onTtsCommand(ttsAction, messageBody);
    }

    protected void changeLinkState() {
        reportWifiIp();
    }

    protected void onUsbPermission(Intent intent) {
        pairDevice(intent);
    }

    protected void onUsbAccessoryDetached() {
        handleAccessoryDetached();
    }

    protected void onEngineIoProviderConnectionChange() {
        getDeviceIpAddress();
    }

    /**
     * Each line of feed text goes on together with the number of the input it came from.
     */
    protected void onFeedLineRead(String ecuLine, int inputSource) {
        processFrames(ecuLine, inputSource);
    }

    protected void createEngineOffEvent(Long timestamp) {
        logoutDriver(timestamp);
    }

    protected void createEngineOnEvent(Long timestamp) {
        onEngineStarted(timestamp);
    }

    protected void disableEcuRecoveryThread() {
        keepAliveWifi();
    }

    protected void askForMainServiceStop() {
        stopSelfNow();
    }

    /**
     * Only the source string is forwarded, and nothing is returned to the requester from here.
     */
    protected void onEcuDataRequested(String source) {
        log(source);
    }

    /**
     * Level, scale and plugged pass on as raw integers; any ratio such as level over scale is left
     * to the method called.
     */
    protected void onBatteryChanged(int level, int scale, int plugged) {
        onConnectivityChanged(level, scale, plugged);
    }
}
