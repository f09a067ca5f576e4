/*
 * Abstract sticky Android service that, when created, shows a foreground notification under the
 * subclass's notification id and starts a background HandlerThread. Subclasses post work to that
 * thread through getBroadcastHandler. onDestroy removes the notification and quits the thread.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ForegroundNotifier;

@SuppressLint("Registered")
public abstract class MainService extends Service {

    private static final String logTag = MainService.class.getName();

    private HandlerThread broadcastThread;
    private Handler broadcastHandler;

    protected ForegroundNotifier notifications;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and the intent may then be
        // null.
        return START_STICKY;
    }

    protected void stopSelfNow() {
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getNotificationId is called here, during onCreate.
        notifications = new ForegroundNotifier(this, getNotificationId());
        new ForegroundNotifier.Builder(notifications)
                .setTextRes(R.string.network_service)
                .setUseDefaultTitle(false)
                .show();
        startBroadcastThread();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        if (notifications != null) {
            notifications.cancelNotification();
        }
        stopBroadcastThread();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(logTag, "Main Service task removed");
        super.onTaskRemoved(rootIntent);
    }

    private void startBroadcastThread() {
        // The guard keeps repeated calls from starting a second thread.
        if (broadcastHandler == null) {
            broadcastThread = new HandlerThread("handlerForReceivingBroadcasts");
            broadcastThread.start();
            // getLooper waits until the new thread has its looper ready.
            Looper looper = broadcastThread.getLooper();
            broadcastHandler = new Handler(looper);
        }
    }

    private void stopBroadcastThread() {
        if (broadcastThread != null) {
            // quit drops pending messages. The handler is cleared so no work is posted to a dead
            // thread.
            broadcastThread.quit();
            broadcastThread = null;
            broadcastHandler = null;
        }
    }

    protected Handler getBroadcastHandler() {
        // Returns null before onCreate and after onDestroy.
        return broadcastHandler;
    }

    protected abstract int getNotificationId();
}
