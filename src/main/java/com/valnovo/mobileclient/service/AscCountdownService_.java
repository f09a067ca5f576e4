/*
 * Wires the countdown service to intents and local broadcasts. The builder packs an action and two
 * extras into a start intent. onHandleIntent unpacks them and runs the blocking countdown on the
 * worker thread. During a countdown, two in-process broadcasts put it on hold or cancel it through
 * hold() and resume(). The receivers are registered in onCreate and removed in onDestroy.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

@SuppressLint("Registered")
public final class AscCountdownService_ extends AscCountdownNotificationService {



    public static AscCountdownServiceBuilder builder(Context context) {
        return new AscCountdownServiceBuilder(context);
    }

    /**
     * Ignores a null intent, any other action and an intent with no extras; the keys read here
     * match those written by the builder.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("startCountdown".equals(action)) {
            final Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                com.brisazo.hosengine.DutyType targetDutyType_ = ((com.brisazo.hosengine.DutyType) extras_.getSerializable("targetDutyType"));
                boolean moving_ = extras_.getBoolean("moving");
                super.startCountdown(targetDutyType_, moving_);
            }
        }
    }

    private  final   IntentFilter interruptedFilter = new IntentFilter();
    private  final   IntentFilter onHoldFilter = new IntentFilter();

    /**
     * Runs before registration in onCreate, so each filter already holds its action when its
     * receiver is registered.
     */
    private void initFilters() {
        interruptedFilter.addAction("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        onHoldFilter.addAction("com.valnovo.mobileclient.ASC_COUNTDOWN_ON_HOLD");

    }


    @Override
    public void onCreate() {
        initFilters();
        super.onCreate();
        // LocalBroadcastManager delivers only broadcasts sent within this process, on the main
        // thread, while the countdown loop sleeps on the worker thread.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(interruptedReceiver, interruptedFilter);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(onHoldReceiver, onHoldFilter);
    }

    /**
     * An interrupted broadcast cancels the countdown, including one on hold, so no status change
     * is made.
     */
    private final BroadcastReceiver interruptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                 resume();
        }
    };

    private final BroadcastReceiver onHoldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hold();
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters both receivers, so broadcasts after destruction no longer reach the
        // service's flags.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(interruptedReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(onHoldReceiver);

        super.onDestroy();
    }

    public static class AscCountdownServiceBuilder extends org.androidannotations.api.builder.ServiceIntentBuilder<AscCountdownServiceBuilder> {

        public AscCountdownServiceBuilder(Context context) {
            super(context, AscCountdownService_.class);
        }

        /**
         * Sets the action and extras that onHandleIntent expects; the duty type travels as a
         * Serializable extra.
         */
        public AscCountdownServiceBuilder startCountdown(com.brisazo.hosengine.DutyType targetDutyType, boolean moving) {
            action("startCountdown");
            super.extra("targetDutyType", targetDutyType);
            super.extra("moving", moving);
            return this;
        }

    }
}
