/*
 * Runs the client's request pump as an Android service. One background NetworkingThread takes
 * queued requests from StoreForwardEngine, sends them over the current Transport and hands the
 * replies to listeners. selectIoProvider picks that transport: a socket to the configured or
 * built-in hosts when a network is up, otherwise the local cache. Failure counters and 30 s
 * throttles in switchProvider decide when to fall back or try online again. Replies arrive as
 * framed lines that can be split into numbered parts, which are reassembled, re-requested when
 * missing and then decrypted, with blocking reads, resend frames and the write-lock timer all
 * serialized on one executor created in onCreate.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.config.CoreAccessor;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.base.BufferedService;
import com.valnovo.mobileclient.data.LocalCacheTransport;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.data.SocketTransport;
import com.valnovo.mobileclient.data.TimeoutProviderImpl;
import com.valnovo.mobileclient.data.Transport;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.events.Event;
import com.valnovo.mobileclient.events.EventManagerImpl;
import com.valnovo.mobileclient.exceptions.ConsecutiveNullLinesException;
import com.valnovo.mobileclient.exceptions.ErrorneousResponseException;
import com.valnovo.mobileclient.exceptions.OfflineException;
import com.valnovo.mobileclient.exceptions.TimeoutException;
import com.valnovo.mobileclient.exceptions.ToManyMalformedFramesException;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.listener.IoTask;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.InternetConnection;
import com.valnovo.mobileclient.storeforward.StoreForwardEngine;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.TripleDesCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract service that calls inherited helpers such as restartListeningIfIdle,
 * checkWifiConnection and dispatchResponse; the networking state below is shared by the pump
 * thread, the executor, the main-thread handler and the connectivity receiver.
 */
@SuppressLint("Registered")
public abstract class NetworkService extends LoginEventHandler {
    private static final String TAG = "com.valnovo.mobileclient.service.q";
    /**
     * Checked at the top of every loop pass; when true it is cleared first and the transport is
     * then chosen again from the current connectivity.
     */
    private static boolean resetRequested;
    /**
     * Built-in socket endpoints, passed to SocketTransport in this order only when the preferences
     * hold no non-blank fleet server host.
     */
    private static String primaryHost = "203.0.113.10:22380";
    private static String secondaryHost = "203.0.113.11:22380";
    private static String tertiaryHost = "gateway.example:22380";
    private static String fallbackHost = "gateway2.example:22380";
    /**
     * Static and replaced only after tryConnectionWithTcp has told the previous thread to stop, so
     * wakeNetworkingThread and the receiver always reach the most recently started pump.
     */
    private static NetworkingThread networkingThread;
    /**
     * Time of the last provider switch decision in switchProvider; 0 means no throttle, which
     * sendFormsOnLogout uses to force an immediate switch.
     */
    private static long lastSwitchTime;
    /**
     * Counts failed requests of any kind; incremented by resetUpgradeFlag, cleared after any
     * successful response, and once above getMinAttemptsToLocal() it forces the local cache
     * provider.
     */
    private final AtomicInteger failedAnyAttempts = new AtomicInteger();
    /**
     * Network types checked in this order by hasAnyConnection; the first connected one stops the
     * scan.
     */
    private final int[] connectivityTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_BLUETOOTH, ConnectivityManager.TYPE_WIMAX};
    // correlation id, optional "index#count" part marker, payload
    private final Pattern framePattern = Pattern.compile("^([0-9A-Fa-f]{2}):(?:(\\d+)#(\\d+):)?(.+)$");
    /**
     * Matches a line ending in a retransmit request, e.g. "xxRET:A3:2#5" captures "A3:2#5", which
     * is passed as is to ioProvider.resend.
     */
    private final Pattern retransmitPattern = Pattern.compile("^.*RET:([0-9A-Fa-f]{2}:\\d+#\\d+)$");
    /**
     * Returned from every onBind; it carries no methods, so binding only keeps the service and its
     * pump alive.
     */
    private final Binder binder = new LocalBinder();
    /**
     * Incremented on each login I/O or unknown failure; two or more make switchProvider force a
     * local login, and three or more make handleIoFailure pause the loop for 1 s.
     */
    private final AtomicInteger failedLoginAttempts = new AtomicInteger();
    /**
     * Consecutive frames that neither match framePattern nor any feed pattern; any valid line
     * resets it, and the eleventh in a row starts a hard reset.
     */
    private final AtomicInteger malformedFrameCount = new AtomicInteger();
    /**
     * Service-wide count of null lines; above 100 the bounce in onLogsPushed also resets the
     * provider, and any non-null line sets it back to 0.
     */
    private final AtomicInteger nullLineCount = new AtomicInteger();
    /**
     * The temporary write lock is engaged while engagements exceed lifts; the loop then idles 1 s
     * per pass instead of sending.
     */
    private final AtomicInteger writeLockEngagements = new AtomicInteger();
    /**
     * Raised only by the 60 s timer; both counters are zeroed together when a stored frame comes
     * back.
     */
    private final AtomicInteger writeLockLifts = new AtomicInteger();
    /**
     * Current transport; replaced by selectIoProvider and read by the pump, the executor tasks and
     * the receiver without extra locking.
     */
    private Transport ioProvider;
    /**
     * Single worker, so a queued resend frame or lock timer waits until any blocking read
     * submitted by runWithTimeout finishes or times out.
     */
    private ScheduledExecutorService executor;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Time of the last forced switch to the cache; while less than 30 s old, switchProvider does
     * nothing, and 0 means none.
     */
    private long forcedLocalSessionTime = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Network service created");
        // Created here because onStartCommand and onBind start the pump, whose reads and timers
        // depend on this executor; Android calls onCreate before either.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Network service on start command");
        // Every start command restarts the pump: the running thread is stopped and a fresh
        // NetworkingThread takes over the same static slot.
        startKeepAlive();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Binding client from: " + intent);
        // Binding also restarts the pump, so a bind after a start still leaves a single current
        // thread.
        startKeepAlive();
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any in-flight read task, so the pump's pending Future.get fails
        // and the thread stops.
        executor.shutdownNow();
        stopKeepAlive();
        // Queued requests are cleared for both the start key and the presented driver id; either
        // may be null and is then skipped.
        Long sessionId = CoreAccessor.getStartKey();
        if (sessionId != null) {
            StoreForwardEngine.INSTANCE.clearForSession(sessionId);
        }

        Long driverId = DriverSession2.getPresentedDriverId();
        if (driverId != null) {
            StoreForwardEngine.INSTANCE.clearForSession(driverId);
        }

        // Stops the pump last, after the executor and receiver are gone, so no new provider switch
        // re-registers the receiver.
        tryConnectionWithTcp();
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Network service destroyed");
    }

    /**
     * Stopping first keeps a single current pump; the new thread starts with the current
     * ioProvider, or selects one on its first switchProvider call if it is null.
     */
    private void startKeepAlive() {
        tryConnectionWithTcp();
        networkingThread = new NetworkingThread();
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Networking thread started");
        networkingThread.start();
    }

    /**
     * Stops cooperatively: running is set false so the loop exits after its current pass, and the
     * interrupt cuts short any sleep, which sleepMillis swallows.
     */
    private void tryConnectionWithTcp() {
        if (networkingThread != null) {
            networkingThread.sendDvirsOnLogout();
            networkingThread.interrupt();
            networkingThread = null;
            LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Networking thread shut down");
        }
    }

    /**
     * Reselects the transport from live connectivity without forcing the cache.
     */
    private void reportWifiIp() {
        selectIoProvider(false);
    }

    /**
     * Registered only once while the provider is local and no network is up; the receiver then
     * brings the pump back online when connectivity returns.
     */
    private void keepAliveWifi() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("NETWORK_CABLE_PLUGGED");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Synchronized because it can run from the pump thread via selectIoProvider and from onDestroy
     * on the main thread.
     */
    private synchronized void stopKeepAlive() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * With a network already up, the pump is woken after 400 ms on the main looper, calling
     * switchProvider on the main thread rather than the pump thread; otherwise the receiver waits
     * for connectivity.
     */
    private void findLocalIpAddress() {
        if (getDeviceIpAddress()) {
            new Handler(Looper.getMainLooper()).postDelayed(NetworkService::wakeNetworkingThread, 400L);
        } else {
            keepAliveWifi();
        }
    }

    private static void wakeNetworkingThread() {
        if (networkingThread != null && networkingThread.isAlive()) {
            networkingThread.sendFormsOnLogout();
        }
    }

    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * counts as offline.
     */
    private boolean getDeviceIpAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * forceCache always picks the local cache; otherwise a socket when any listed network is
     * connected, else the inherited checkWifiConnection result when restartListeningIfIdle allows
     * it, else the cache. The choice then updates InternetConnection and starts or stops the
     * connectivity receiver.
     */
    private void selectIoProvider(boolean forceCache) {
        if (forceCache) {
            stopRecoveryThread();
        } else if (hasAnyConnection()) {
            startRecoveryThread();
        } else if (restartListeningIfIdle()) {
            ioProvider = checkWifiConnection();
        } else {
            stopRecoveryThread();
        }

        Log.i(TAG, "Selected IO provider: " + ioProvider);
        // A non-null provider marks the connection as powered, and enabled only when the transport
        // itself reports connected.
        if (ioProvider != null) {
            InternetConnection.INSTANCE.setPowered(true);
            InternetConnection.INSTANCE.setEnabled(ioProvider.isConnected());
        } else {
            InternetConnection.INSTANCE.setPowered(false);
        }
        // A local provider waits for connectivity; a socket provider no longer needs the receiver.
        if (ioProvider.isLocal()) {
            findLocalIpAddress();
        } else {
            stopKeepAlive();
        }
    }

    /**
     * Scans the types in order and stops at the first connected one, so the result reflects only
     * whether some listed type is up.
     */
    private boolean hasAnyConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connectionAvailable = false;
        if (connectivityManager != null) {
            for (int type : connectivityTypes) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);
                if (networkInfo != null && networkInfo.isConnected()) {
                    connectionAvailable = true;
                } else {
                    connectionAvailable = false;
                }

                if (connectionAvailable) {
                    Log.i(TAG, "Connection over " + type + " available");
                    break;
                } else {
                    Log.d(TAG, "Connection over " + type + " not available");
                }
            }
        } else {
            Log.e(TAG, "ConnectivityManager is empty!");
        }
        return connectionAvailable;
    }

    /**
     * A non-blank preference host replaces the built-in list entirely; otherwise all four built-in
     * endpoints are handed to SocketTransport.
     */
    private void startRecoveryThread() {
        String fleetServerHost = AppPreferences.getInstance().getFleetServerHost();
        ioProvider = ClientUtils.isNotBlank(fleetServerHost) ? new SocketTransport(fleetServerHost) : new SocketTransport(primaryHost,
                secondaryHost,
                tertiaryHost,
                fallbackHost);
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Socket provider selected");
    }

    /**
     * Also announces IS_ONLINE false on the event bus, so listeners see the drop even before any
     * request fails.
     */
    private void stopRecoveryThread() {
        ioProvider = new LocalCacheTransport();
        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Local provider selected");
        EventBus.post("INTERNET_STATUS_CHANGE", "IS_ONLINE", Boolean.valueOf(false));
    }

    /**
     * Restarts the pump on a separate thread; resetProvider controls whether the transport itself
     * is reset before the new thread starts.
     */
    private class HardResetTask implements Runnable {
        private final String LOG_TAG = HardResetTask.class.getName();
        private boolean resetProvider = true;

        HardResetTask() {
        }

        HardResetTask(boolean resetProvider) {
            this.resetProvider = resetProvider;
        }

        @Override
        public void run() {

            try {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Hard network reset task fired");
                // The old pump is always stopped, but a new one is started only when a provider
                // exists; with a null provider no pump is running afterwards.
                tryConnectionWithTcp();
                if (ioProvider != null) {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("IOProvider being reset");
                    if (resetProvider) {
                        ioProvider.reset();
                    }
                    networkingThread = new NetworkingThread();
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Networking thread started");
                    networkingThread.start();
                }
            } catch (Exception e) {//NOSONAR
                Log.e(LOG_TAG, "Error restarting network", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                new Thread(new HardResetTask()).start();
            }
        }
    }

    /**
     * Sends one unframed ASCII line, such as a resend request, directly through a given transport
     * on the executor.
     */
    private class RawFrameSender implements Runnable {

        private final String LOG_TAG = RawFrameSender.class.getName();
        private final String frame;
        private final Transport provider;

        RawFrameSender(String frame, Transport provider) {
            this.frame = frame;
            this.provider = provider;
        }

        @Override
        public void run() {

            Log.i(LOG_TAG, "About to send raw frame: " + frame);
            try {
                provider.sendRawFrame(frame.getBytes("ASCII"));
                // The 100 ms pause delays the next executor task, spacing out consecutive resend
                // frames.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Don't care
            } catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG, "Unable to send raw frame due to unsupported encoding");
            } catch (Exception e) {//NOSONAR
                Log.e(LOG_TAG, "Unexpected error while sending a retry packet");
            } finally {
                // Logged in finally, so it is written even when the send failed.
                Log.i(LOG_TAG, "Raw frame sent: " + frame);
            }

        }
    }

    /**
     * The pump loop: each pass handles reset and write-lock states, may switch provider, then
     * sends at most one dequeued request and chooses how long to idle from the outcome.
     */
    private class NetworkingThread extends ServerResponseHandler {

        final String LOG_TAG = NetworkingThread.class.getName();
        /**
         * Volatile because sendDvirsOnLogout clears it from other threads; the loop reads it at
         * the start of each pass.
         */
        volatile boolean running = true;

        @Override
        public void run() {
            Thread.currentThread().setName(getClass().getSimpleName());
            while (running) {//NOSONAR
                try {
                    // Seconds to idle after this pass; 0 moves straight to the next request.
                    int pausePeriod = 0;
                    if (resetRequested) {
                        resetRequested = false;
                        reportWifiIp();
                    }

                    if (writeLockEngagements.get() > writeLockLifts.get()) {
                        Log.d(LOG_TAG, "Temporary write lock engaged, waiting to lift..");
                        // While locked, the loop neither switches provider nor dequeues; it idles
                        // 1 s per pass until the timer or a stored frame lifts the lock.
                        pauseWriteLock();

                        continue;
                    }

                    switchProvider();

                    if (ioProvider == null) {
                        Log.w(LOG_TAG, "Null IO provider - waiting until retrying...");
                        // No provider yet, so the pass waits 10 s before switchProvider tries to
                        // select one again.
                        pauseOffline();

                        continue;
                    }

                    SocketRequest curRequest = StoreForwardEngine.INSTANCE.dequeue();
                    if (curRequest != null) {
                        Log.i(LOG_TAG, "Dispatching request: " + curRequest.getFunctionName());
                        try {
                            SocketResponse resp = sendRequest(curRequest);
                            // A null response leaves the request in the store, with no delete and
                            // no pause.
                            if (resp != null) {
                                onGetSystemMessages(curRequest, resp);
                                deleteRequest(curRequest, "Solved");
                                EventBroadcaster.sendNetCallComplete(ioProvider, !running);
                                // A success clears both failure counters, so fallback to the cache
                                // needs failures in a row.
                                requestLogResync();
                            }
                        } catch (InterruptedException | ToManyMalformedFramesException e) {
                            ErrorReporter.report(e);
                            sendDvirsOnLogout();
                            return;
                        } catch (ErrorneousResponseException e) {
                            pausePeriod = handleErroneousResponse(curRequest, e);
                        } catch (TimeoutException | IOException e) {
                            pausePeriod = handleIoFailure(curRequest, e);
                        } catch (OfflineException e) {
                            pausePeriod = logSystemMessageRead(curRequest);
                        } catch (Exception e) {
                            pausePeriod = handleUnknownFailure(curRequest, e);
                        }
                    } else {
                        // An empty queue idles 1 s before polling again.
                        pausePeriod = 1;
                    }

                    if (pausePeriod > 0) {
                        Log.v(LOG_TAG, "Idling for " + pausePeriod + " sec(s)...");
                        idleFor(pausePeriod);
                    }
                } catch (Exception e) {//NOSONAR
                    ErrorReporter.report(e);
                    Log.e(LOG_TAG, "Unexpected error in NetworkingThread", e);
                }
            }
        }

        /**
         * Chooses by message text and function name: known server-side conditions are deferred or
         * resolved, and everything else is reported and deferred 10 s. Returning 0 means the loop
         * does not pause after any of these.
         */
        private int handleErroneousResponse(SocketRequest request, ErrorneousResponseException e) {
            // A server-side login loss is deferred 60 s without reporting.
            if (e.getMessage().contains("not logged on")) {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Errorneous response exception, when server lost its connection to Oracle, Adam says it should resolve itself,  deferring for minute");
                deferRequestSilently(request, 60000L);
            } else if (request.getFunctionName().equals("GPS.ANDROID_INSERTFUELLOG") && e.getMessage().contains("integrity constraint (GPS.FK_FUELLOG_TRUCK) violated")) {
                FuelLogEntry flog = request.getSugarData(FuelLogEntry.class);
                flog.setServerId(-3L);
                flog.save();
                EventBroadcaster.sendDownloadSuccess(DataType.FUEL_LOGS);
                EventBroadcaster.showInfoDialog(DialogInfoType.INCORRECT_FUEL_LOG);
                deleteRequest(request, "fuel log with incorrect vehicle");
            } else if (e.getMessage().contains("TNS:packet writer failure")) {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Errorneous response exception, Victor said it's communication error and if it's once we should ignore it");
                deferRequestSilently(request, 60000L);
            } else if (request.getFunctionName().equals("GPS.fleetcam_inserteventheader") && e.getMessage().contains("unique constraint (GPS.I_DVIREVENT) violated")) {
                BufferedService.handleRequest(request);
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("We were trying to call GPS.fleetcam_inserteventheader with data that is already in Database but we don't have serverId so we can't do handle that request");
                deleteRequest(request, "request data already on server's database");
            } else {
                ErrorReporter.report(e);
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Errorneous response exception, deferring for 10s", e);
                deferRequestSilently(request, 10000L);
            }
            return 0;
        }

        /**
         * Chooses the reaction to a timeout or I/O error and returns seconds to pause. A request
         * in a logout context gets offline delivery and a forced switch to the cache; otherwise
         * the function name decides between offline resolution, skipping, counting login failures
         * or a 10 s deferral.
         */
        private int handleIoFailure(SocketRequest request, Exception e) {
            String message = (e instanceof TimeoutException ? "Timeout" : "IOError") +
                    " waiting for response to " + request.getFunctionName();

            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                deliverOrDefer(request, message, true, e);
                return 0;
            }

            switch (request.getFunctionName()) {
                // Each of these functions is also in the delete group of logSystemMessageRead, so
                // its offline response is delivered and the request removed after the any-failure
                // count goes up.
                case "GPS.ANDROID_GETDVIRCONFIRMATION":
                case "GPS.android_getdistances":
                case "GPS.ANDROID_CLEARAPPDATA":
                case "GPS.ANDROID_LOGOUT":
                case "GPS.ANDROID_GETMILESTODAY": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", will be solved as offline", e);
                    resetUpgradeFlag();
                    return logSystemMessageRead(request);
                }

                // Handled as offline without counting a failure.
                case "GPS.ANDROID_DOWNLOADETLDRANSMISION": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", probably just empty response", e);
                    return logSystemMessageRead(request);
                }

                // No deferral here; in readFragmented this request is already deleted once its
                // first packet arrives.
                case "gps.androidgetapk": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", going straight to next request", e);
                    return 0;
                }

                case "androidlogin": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", incrementing failed requests", e);
                    requestUpgradeOnExit();
                    // Example: the third failed login makes the count 3 and the loop pauses 1 s;
                    // the first two return 0.
                    return failedLoginAttempts.get() >= 3 ? 1 : 0;
                }

                default: {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", defering", e);
                    resetUpgradeFlag();
                    // Deferred 10 s in the store, and the loop pauses 1 s.
                    deferRequest(request, 10000L);
                    return 1;
                }
            }
        }

        /**
         * Resolves a request that cannot reach the server. Writes and login go through
         * deliverOrDefer and stay queued; listed reads get their offline response and are deleted;
         * any other function is deferred 60 s without delivery. Always returns 0.
         */
        private int logSystemMessageRead(SocketRequest request) {
            String message = "Offline " + request.getFunctionName();
            switch (request.getFunctionName()) {
                case "androidlogin":
                case "GPS.android_inserteldhosstatus":
                case "GPS.ANDROID_VERIFYEVENTLOG":
                case "GPS.fw_setvehicle":
                case "GPS.android_requesteldtransmission":
                case "GPS.ANDROID_DVIR_INSERTHEADER":
                case "GPS.ANDROID_INSERTFORM":
                case "GPS.android_inserteldevent":
                case "GPS.ANDROID_SETVEHICLEBYVIN":
                case "GPS.ANDROID_CHANGEPASSWORD": {
                    // Listeners get the offline response once while the request stays queued for a
                    // later real send.
                    deliverOrDefer(request, message, false, null);
                    break;
                }

                case "GPS.ANDROID_GETDRIVERACCESS":
                case "GPS.android_getvehicles":
                case "GPS.ANDROID_GETTRACKINGPROFILE":
                case "GPS.ANDROID_AOBRDPROFILEREQUEST":
                case "GPS.ANDROID_GETHOSSTATUSES":
                case "GPS.ANDROID_GETCANNEDMESSAGES":
                case "GPS.ANDROID_GETAOBRDPROFILESRULES":
                case "GPS.ANDROID_DVIR_GETISSUES":
                case "GPS.ANDROID_DOWNLOADSHIPMENTS":
                case "GPS.ANDROID_DOWNLOADELDLOGS":
                case "GPS.ANDROID_DOWNLOADHOSLOGSUGGEST":
                case "GPS.ANDROID_DOWNLOADUNASSIGNED":
                case "GPS.ANDROID_DOWNLOADELDEVENTLOGS":
                case "GPS.ANDROID_DOWNLOADELDLOGSHIST":
                case "GPS.ANDROID_DOWNLOADCERTIFICATIONS":
                case "GPS.ANDROID_HOSGETSUBTYPES":
                case "GPS.android_reviewmidnights":
                case "GPS.ANDROID_GETFORMS":
                case "!N":
                case "GPS.ANDROID_GETINCABINFEEDBACK":
                case "GPS.ANDROID_GETALLUNASSIGNEDSTOPS":
                case "GPS.ANDROID_GETSTOPS":
                case "GPS.ANDROID_GETLOGINGEOFENCES":
                case "GPS.ANDROID_GETDVIRCONFIRMATION":
                case "GPS.android_getformdatabases":
                case "GPS.android_getdistances":
                case "GPS.ANDROID_REVIEWTIMECLOCK":
                case "GPS.ANDROID_GETFUELLOGS":
                case "GPS.ANDROID_DOWNLOADETLDRANSMISION":
                case "GPS.ANDROID_GETDVIRHISTORY":
                case "GPS.ANDROID_GETTRAILERS":
                case "android.getsystemmessages":
                case "GPS.ANDROID_CLEARAPPDATA":
                case "GPS.ANDROID_LOGOUT":
                case "gps.androidgetapk":
                case "GPS.android_checkforbeta":
                case "GPS.ANDROID_REQUESTMANIFEST":
                case "GPS.ANDROID_REQUESTJOB":
                case "GPS.ANDROID_GETMILESTODAY": {
                    Log.w(LOG_TAG, message + ", delivering to listeners and deleting");
                    // The offline response is delivered first, then the request is deleted, so it
                    // is not retried online.
                    onGetSystemMessages(request, request.getOfflineResponse());
                    onNewMessageSynced(request);
                    break;
                }

                default: {
                    Log.w(LOG_TAG, message + ", not delivering to listeners and deferring");
                    deferRequest(request, 60000L);
                    break;
                }
            }

            return 0;
        }

        /**
         * Always reports the error, then mirrors handleIoFailure for logout-context, logout and
         * clear-data requests. A login failure pauses 3 s, and any other function pauses 1 s
         * without deferring the request.
         */
        private int handleUnknownFailure(SocketRequest request, Exception e) {
            String message = "Unknown exception waiting for response to " + request.getFunctionName();

            ErrorReporter.report(e);

            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                deliverOrDefer(request, message, true, e);
                return 0;
            }

            switch (request.getFunctionName()) {
                case "GPS.ANDROID_CLEARAPPDATA":
                case "GPS.ANDROID_LOGOUT": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", will be solved as offline", e);
                    resetUpgradeFlag();
                    return logSystemMessageRead(request);
                }

                case "androidlogin": {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", incrementing failed requests", e);
                    requestUpgradeOnExit();
                    return 3;
                }

                default: {
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message + ", incrementing failed requests", e);
                    resetUpgradeFlag();
                    return 1;
                }
            }

        }

        /**
         * Delivers the offline response only if the request was not already dispatched offline, so
         * listeners see it at most once per flag. It is always deferred 60 s, and a connection
         * reset forces the cache provider.
         */
        private void deliverOrDefer(SocketRequest request, String msg, boolean shouldResetConnection, Exception exc) {
            if (request.wasDispatchedOffline()) {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(msg + ", already delivered, deferring", exc);
            } else {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(msg + ", delivering to listeners and deferring", exc);
                onGetSystemMessages(request, request.getOfflineResponse());

                // Put back into the store before the deferral below, so the deferral applies to
                // the re-queued request.
                StoreForwardEngine.INSTANCE.enqueue(request);

                if (shouldResetConnection) {
                    selectIoProvider(true);
                }
            }

            deferRequest(request, 60000L);
        }

        /**
         * Called after every successful response; both counters return to 0 and are logged only
         * when they were non-zero.
         */
        private void requestLogResync() {
            if (failedLoginAttempts.get() > 0) {
                Log.i(LOG_TAG, "Resetting the current failed login attempts (" + failedLoginAttempts.get() + ")");
                failedLoginAttempts.set(0);
            }

            if (NetworkService.this.failedAnyAttempts.get() > 0) {
                Log.i(LOG_TAG, "Resetting the current failed any attempts (" + NetworkService.this.failedAnyAttempts.get() + ")");
                NetworkService.this.failedAnyAttempts.set(0);
            }
        }

        /**
         * Counts a failed login; switchProvider and handleIoFailure compare this count against
         * their thresholds.
         */
        private void requestUpgradeOnExit() {
            int attempts = failedLoginAttempts.incrementAndGet();
            Log.w(LOG_TAG, "Failed login attempts: " + attempts);
        }

        /**
         * Counts a failure of any request; switchProvider compares it with
         * getMinAttemptsToLocal().
         */
        private void resetUpgradeFlag() {
            int attempts = NetworkService.this.failedAnyAttempts.incrementAndGet();
            Log.w(LOG_TAG, "Failed any attempts: " + attempts);
        }

        private void onNewMessageSynced(SocketRequest request) {
            deleteRequest(request, "no reason");
        }

        /**
         * Removes the request permanently from store and forward, with the reason passed to the
         * store.
         */
        private void deleteRequest(SocketRequest request, String reason) {
            Log.d(LOG_TAG, "Deleting request from store and forward");
            boolean wasDeleted = StoreForwardEngine.INSTANCE.deleteWithReason(request, reason);

            Log.d(LOG_TAG, "Deleted? " + wasDeleted);
        }

        /**
         * Keeps the request queued but delayed by deferTime ms via deferUntil.
         */
        private void deferRequest(SocketRequest request, long deferTime) {
            Log.d(LOG_TAG, "Deferring request in store and forward (" + deferTime + "ms)");
            boolean wasDeferred = StoreForwardEngine.INSTANCE.deferUntil(request, Long.valueOf(deferTime));

            Log.d(LOG_TAG, "Deferred? " + wasDeferred);
        }

        /**
         * Delays the request via tryDefer with a false flag, logging only a generic line.
         */
        private void deferRequestSilently(SocketRequest request, long deferTime) {
            Log.d(LOG_TAG, "Deferring request in store and forward");
            boolean wasDeferred = StoreForwardEngine.INSTANCE.tryDefer(request, Long.valueOf(deferTime), false);

            Log.d(LOG_TAG, "Deferred? " + wasDeferred);
        }

        /**
         * Publishes on a topic built from the function name when the request asks for it, then
         * hands the pair to the inherited dispatchResponse; whether it was serviced is only
         * logged.
         */
        private void onGetSystemMessages(SocketRequest socketRequest, SocketResponse response) {
            if (socketRequest.shouldBeBroadcast()) {
                EventBus.post("SOCKET_RESPONSE_OCCURED" + socketRequest.getFunctionName(), "SOCKET_REQUEST", socketRequest,
                        "SOCKET_RESPONSE_DATA", response);
            }
            boolean handled = dispatchResponse(getApplicationContext(), socketRequest, response);
            if (handled) {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Response to " + socketRequest.getFunctionName() + " serviced");
            } else {
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Response to " + socketRequest.getFunctionName() + " not serviced");
            }
        }

        /**
         * Returns the full payload once complete, or null to keep reading. Lines that are not
         * frames but match a feed pattern are forwarded to the feed listeners and returned
         * unchanged, which also ends the caller's read loop. Repeated malformed lines trigger a
         * hard reset and an exception.
         */
        private String parseFrame(FrameAckTracker tracker, String functionName, String frame, String expectedCorrelationId, SortedMap<Integer, String> fragments) throws ToManyMalformedFramesException { //NOSONAR
            Log.i(LOG_TAG, "Read frame: " + frame);

            Matcher matcher = framePattern.matcher(frame);

            if (!matcher.matches()) {
                if (extractFwId(frame)) {
                    malformedFrameCount.set(0);

                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Line read and passed from network to ECU service (Garmin): " + frame);
                    EventBus.post("com.brisazo.fieldwarrior.FEED_LINE_READ", "com.brisazo.fieldwarrior.ECU_LINE", frame, "INPUT_SOURCE", Integer.valueOf(1));
                    Log.i(LOG_TAG, "Line handed off to the EngineDataService: " + frame);

                    return frame;
                }
                LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Line read and kept away from the ECU service (Garmin): " + frame.substring(0, Math.min(frame.length(), 64)));
                Log.w(LOG_TAG, "Malformed frame! " + frame + ", trying to discard");

                // Example: after ten malformed lines in a row the eleventh raises the count to 11,
                // so a hard reset thread starts and the read is aborted.
                if (malformedFrameCount.incrementAndGet() > 10) {
                    Log.e(LOG_TAG, "To many malformed frames (" + malformedFrameCount.get() + "), trying to rebuild garmin connection");
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("ToManyMalformedFramesException breaking execution, because of HardNetworkReset");
                    new Thread(new HardResetTask()).start();
                    throw new ToManyMalformedFramesException("To many malformed frames (" + malformedFrameCount.get() + "), trying to rebuild garmin connection");
                }
            } else {
                // Any line shaped like a frame resets the malformed run, even when its correlation
                // id does not match.
                malformedFrameCount.set(0);

                String frmCorId = matcher.group(1);
                String frameIndexText = matcher.group(2);
                String frameCountText = matcher.group(3);
                String content = matcher.group(4);

                // expectedCorrelationId is the value returned by writeBytes; when that is null no
                // frame matches and every frame is discarded.
                if (frmCorId.equals(expectedCorrelationId)) {
                    // The id is stored so requestResends can build "RET:<id>:<index>" frames for
                    // missing parts.
                    tracker.setDescription(frmCorId);

                    if (frameIndexText != null && frameCountText != null) {
                        Log.i(LOG_TAG, "There are more than one frames in the message, storing...");

                        // Digit runs too long for an int make parseInt throw
                        // NumberFormatException, which reaches the main loop as an unknown
                        // failure.
                        int indexOfCurrentLine = Integer.parseInt(frameIndexText);
                        int countOfLinesString = Integer.parseInt(frameCountText);

                        // Every part except the last (index equal to count) must carry exactly 768
                        // characters; a shorter one is dropped and stays missing, so it is
                        // requested again after a timeout or blank line.
                        if (indexOfCurrentLine != countOfLinesString && content.length() != 768) {
                            Log.w(LOG_TAG, "Received part is shorter than expected " + content.length() + "/768");
                            return null;
                        }

                        // A repeated index overwrites its earlier content, so the fragment count
                        // does not grow on duplicates.
                        fragments.put(indexOfCurrentLine, content);
                        tracker.setFrameCount(countOfLinesString);
                        tracker.markReceived(indexOfCurrentLine);

                        // Progress fraction for listeners; e.g. 2 of 4 parts received gives 0.5.
                        Double processed = (double) fragments.size() / countOfLinesString;
                        EventManagerImpl.INSTANCE.dispatch(new Event(1, functionName, processed));

                        if (fragments.size() == countOfLinesString) {
                            Log.i(LOG_TAG, "We received all " + countOfLinesString + " frames");

                            StringBuilder outBuilder = new StringBuilder();

                            // The TreeMap iterates by part index, so parts are joined in order
                            // whatever order they arrived in.
                            for (String partContent : fragments.values()) {
                                outBuilder.append(partContent);
                            }

                            return outBuilder.toString();
                        } else {
                            Log.i(LOG_TAG, "We are still waiting for more frames (" + fragments.size() + "/" + countOfLinesString + ")");
                            return null;

                        }
                    } else {
                        Log.i(LOG_TAG, "We are receiving the response in one sitting");
                        return content;
                    }
                } else {
                    Log.w(LOG_TAG, "Correlation ID mismatch, discarding frame");
                }
            }

            return null;
        }

        /**
         * True when the line matches any of the five EcuFeedService patterns.
         */
        private boolean extractFwId(String str) {
            Matcher matcher2 = EcuFeedService.framePattern2.matcher(str);
            Matcher matcher3 = EcuFeedService.gpsPattern.matcher(str);
            Matcher matcher4 = EcuFeedService.esnPattern.matcher(str);
            Matcher matcher5 = EcuFeedService.engineEventPattern.matcher(str);
            Matcher matcher6 = EcuFeedService.motionEventPattern.matcher(str);

            return (matcher2.matches() || matcher3.matches() || matcher4.matches()) || matcher5.matches() || matcher6.matches();
        }

        /**
         * Logs the provider and function for each send; a non-empty session id is logged as
         * asterisks, while a null or empty one is logged as is.
         */
        private void findImageHolder(SocketRequest socketRequest) {
            String sessionId = socketRequest.getArgumentByNameNotNull("SESSION_ID");
            String shownSessionId = (sessionId == null || sessionId.isEmpty()) ? sessionId : "***";

            String log = ("Using provider: " + ioProvider.getName() + ", sending request: " + socketRequest.getFunctionName() + ", session id: " + shownSessionId);
            LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(log);
        }

        /**
         * Reached on the fourth consecutive null line: the request is deferred 20 s, a bounce
         * starts (a full provider reset once more than 100 null lines were seen), and the thrown
         * IOException sends the main loop into handleIoFailure.
         */
        private void onLogsPushed(SocketRequest curRequest) throws IOException {
            Log.w(LOG_TAG, "Numerous null lines read, deferring and scheduling network bounce");
            deferRequestSilently(curRequest, 20000L);
            if (nullLineCount.get() > 100) {
                if (running) {
                    new Thread(new HardResetTask(true)).start();
                }
            } else if (running) {
                new Thread(new HardResetTask(false)).start();
            }
            throw new IOException("Probable cable disconnection");
        }

        /**
         * True when the line is a lock control frame and must not be parsed as a response. A frame
         * the provider has stored clears the lock; a frame it can resend engages the lock once and
         * arms a 60 s timer.
         */
        private boolean handleLockFrame(String frame) {
            boolean isHandled;
            if (ioProvider.hasStored(frame)) {
                writeLockEngagements.set(0);
                writeLockLifts.set(0);
                isHandled = true;
                Log.i(LOG_TAG, "Frame is lifting the temporary write lock");

            } else {
                isHandled = ioProvider.canResend(frame);
                // Engages only when not already engaged, so only one timer is pending per
                // engagement.
                if (isHandled && (writeLockEngagements.get() <= writeLockLifts.get())) {
                    Log.i(LOG_TAG, "Frame is engaging the temporary write lock");

                    writeLockEngagements.incrementAndGet();

                    executor.schedule(() -> liftWriteLockByTimer(), 60L, TimeUnit.SECONDS);
                }
            }

            return isHandled;
        }

        /**
         * Runs on the executor 60 s after engagement and does nothing if a stored frame already
         * cleared the lock. Example: counters 1/0 become 1/1 and the provider is reset; a later
         * engagement moves them to 2/1, and its timer lifts to 2/2 without another reset.
         */
        private void liftWriteLockByTimer() {
            if (writeLockEngagements.get() > writeLockLifts.get()) {
                writeLockLifts.incrementAndGet();
                Log.i(LOG_TAG, "Temporary write lock lifted by the timer safeguard");
                if (writeLockLifts.get() <= 1 && ioProvider != null) {
                    ioProvider.reset();
                }
            }
        }

        /**
         * Queues one raw resend frame per missing part; all go through the single executor, behind
         * any read still in progress.
         */
        private void requestResends(FrameAckTracker tracker) {
            for (Integer frame : tracker.getMissingFrames()) {
                Log.i(LOG_TAG, "Firing request to resend frame: " + frame);

                String textResend = String.format(Locale.getDefault(), "RET:%s:%d", tracker.getDescription(), frame);
                executor.submit(new RawFrameSender(textResend, ioProvider));
            }
        }

        /**
         * Polls ready() every 250 ms until the deadline from TimeoutProviderImpl, then performs
         * the read through lineReader, which has its own 60 s cap. With no data by the deadline it
         * throws the client's TimeoutException instead of blocking in readLine.
         */
        private String readLineWithTimeout(BufferedReader reader, LineReader lineReader) throws IOException, InterruptedException {
            long timeout = TimeoutProviderImpl.INSTANCE.getDeadline();
            Log.i(LOG_TAG, "Waiting for line, will expire at " + new Date(timeout) + "...");
            boolean isReady = false;
            while (System.currentTimeMillis() < timeout) {
                isReady = reader.ready();
                if (isReady) {
                    break;
                } else {
                    sleepMillis(250L);
                    Log.v(LOG_TAG, "Waiting for the response to become ready...");
                }
            }

            Log.v(LOG_TAG, "Waiting loop gone: " + reader.ready() + "/" + isReady);

            if (isReady) {
                return lineReader.read();
            } else {
                throw new TimeoutException("Timeout waiting for the buffer to get ready");
            }
        }

        /**
         * A null line means the reader hit end of stream. The first three in a row pause 1 s and
         * throw ConsecutiveNullLinesException, which readFragmented catches before reading again;
         * the fourth bounces the connection through onLogsPushed. Any non-null line resets both
         * counters.
         */
        private void checkNullLine(String encryptedResponse, SocketRequest curRequest, AtomicInteger nullLineCounter) throws IOException {
            if (encryptedResponse == null) {

                nullLineCount.incrementAndGet();

                if (nullLineCounter.incrementAndGet() <= 3) {
                    Log.v(LOG_TAG, "Null line read, discarding... " + describeNotification(nullLineCounter.get()));
                    pauseWriteLock();
                    throw new ConsecutiveNullLinesException("Consecutive null line");
                } else {
                    onLogsPushed(curRequest);
                }
            } else {
                nullLineCount.set(0);
                nullLineCounter.set(0);
            }
        }

        /**
         * Reads lines until a full response is assembled and returns it decrypted. On a timeout it
         * rethrows before the first multipart frame; once the part count is known it requests
         * missing parts and keeps waiting. Lock frames and server retransmit requests are handled
         * on the way.
         */
        private String readFragmented(SocketRequest curRequest, String reqCorrelationId) throws IOException, InterruptedException {
            String response = null;

            InputStream inputStream = ioProvider.getInputStream();
            if (inputStream == null) {
                throw new IOException("Null input stream");
            }

            // Sorted by part index so parseFrame can join parts in order.
            SortedMap<Integer, String> receivedFrames = new TreeMap<>();
            String applicationDescription;

            FrameAckTracker tracker = new FrameAckTracker();

            boolean isGetApk = "gps.androidgetapk".equals(curRequest.getFunctionName());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

            // Sets the deadline profile that readLineWithTimeout reads for each line of this
            // response.
            applyTimeout(curRequest, true);

            // Counts consecutive null lines for this response only; the service-wide counter is
            // kept separately.
            AtomicInteger nullLineCounter = new AtomicInteger(0);

            // Read lines until every frame of the response has been assembled
            do {
                try {
                    String encryptedResponse;

                    try {
                        encryptedResponse = readLineWithTimeout(reader, () -> decryptFragmented(curRequest, reader));
                    } catch (TimeoutException e) {
                        if (tracker.getFrameCount() == null) {
                            throw e;
                        }

                        requestResends(tracker);
                        continue;
                    }

                    checkNullLine(encryptedResponse, curRequest, nullLineCounter);

                    // A blank line is skipped; once parts are expected it also triggers resends
                    // for the gaps.
                    if (!ClientUtils.isNotBlank(encryptedResponse)) {
                        if (tracker.getFrameCount() != null) {
                            requestResends(tracker);
                        }

                        continue;
                    }

                    Log.i(LOG_TAG, "Line read: " + encryptedResponse);

                    if (!handleLockFrame(encryptedResponse)) {
                        Matcher resendMatcher = retransmitPattern.matcher(encryptedResponse);
                        // The server asks for one of our frames again; the captured id:index#count
                        // is passed to the provider and nothing is parsed.
                        if (resendMatcher.matches()) {
                            applicationDescription = resendMatcher.group(1);
                            Log.i(LOG_TAG, "Trying to resend frame " + applicationDescription);
                            ioProvider.resend(applicationDescription);
                        } else {
                            // The APK request is deleted on its first data packet, so a later
                            // failure does not queue the download again.
                            if (isGetApk) {
                                Log.i(LOG_TAG, "Deleting GETAPK request from store and forward after the first received response packet");
                                onNewMessageSynced(curRequest);
                                isGetApk = false;
                            }
                            try {
                                response = parseFrame(tracker, curRequest.getFunctionName(), encryptedResponse, reqCorrelationId, receivedFrames);
                            } catch (com.valnovo.mobileclient.exceptions.ConsecutiveNullLinesException e) {
                                if (response == null) {
                                    continue;
                                }
                            }
                        }
                    }
                } catch (ConsecutiveNullLinesException e) {
                    // null line was already counted, keep reading
                }
            } while (response == null);

            Thread.sleep(32L);

            Log.i(LOG_TAG, "Trying to decrypt assembled response: " + response);
            // Decrypted as one string only after all parts are joined; a null result is treated as
            // an I/O failure.
            String decrypted = TripleDesCipher.create().decrypt(curRequest.getFunctionName(), response);

            if (decrypted != null) {
                Log.i(LOG_TAG, "Non-null decrypted response: " + decrypted);

                response = decrypted;
            } else {
                String exMsg = "Cannot decrypt full response, throwing up. Resp:" + response;
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(exMsg);
                throw new IOException("Undecryptable response");
            }

            return response;
        }

        /**
         * Only reads the next raw line under the 60 s executor limit; decryption happens after
         * assembly in readFragmented.
         */
        private String decryptFragmented(SocketRequest curRequest, BufferedReader reader) throws IOException, InterruptedException {
            return runWithTimeout(curRequest, "Decrypting fragmented response",
                    () -> {
                        String nextLine = reader.readLine();

                        return nextLine;
                    });
        }

        /**
         * Reads the whole reply as one line and decrypts it, except the "Using local cache"
         * marker, which is passed on unchanged. Progress 0 and 1 are dispatched around the read.
         */
        private String readSingleResponse(SocketRequest curRequest) throws IOException, InterruptedException {
            String completeResponse;
            TripleDesCipher crypto = TripleDesCipher.create();

            applyTimeout(curRequest, false);

            EventManagerImpl.INSTANCE.dispatch(new Event(1, curRequest.getFunctionName(), (double) 0));

            InputStream inputStream = ioProvider.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

            completeResponse = readLineWithTimeout(reader, () -> decryptNonFragmented(curRequest, reader));

            // A null line is end of stream and is reported as an IOException.
            if (completeResponse == null) {
                Log.w(LOG_TAG, "String response is null");
                throw new IOException("End of stream reached");
            }

            logSplitResponse(completeResponse);

            EventManagerImpl.INSTANCE.dispatch(new Event(1, curRequest.getFunctionName(), (double) 1));
            if (!completeResponse.equals("Using local cache")) {
                completeResponse = crypto.decrypt(curRequest.getFunctionName(), completeResponse);
            }

            return completeResponse;
        }

        private String decryptNonFragmented(SocketRequest curRequest, BufferedReader reader) throws IOException, InterruptedException {
            return runWithTimeout(curRequest, "Decrypting non-fragmented response",
                    () -> reader.readLine());
        }

        /**
         * Logs the length, then the response in 256-character chunks: e.g. 600 characters give
         * chunks 0-256, 256-512 and 512-600. An empty string adds one empty chunk and stops
         * because the next end index is 0.
         */
        private void logSplitResponse(String resp) {
            Log.d(LOG_TAG, "decryptNonFragmentedRequest: " + resp.length());

            int startIndex = 0;
            int endIndex;
            Log.d(LOG_TAG, "Response (" + resp.length() + " chars): " + resp);

            String ls = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder(ls);
            endIndex = Math.min(resp.length(), 256);
            do {
                sb.append(resp, startIndex, endIndex).append(ls);
                startIndex += 256;
                endIndex = Math.min(resp.length(), startIndex + 256);
            } while (startIndex < endIndex);

            Log.v(LOG_TAG, "Split response: " + sb.toString());
        }

        /**
         * Shows how many of the three tolerated null lines have been used.
         */
        private String describeNotification(int notifCount) {
            return "(" + notifCount + "/3)";
        }

        /**
         * Picks the timeout profile by function: login always uses the minimal one; for multipart
         * reads the APK download gets the long one and blob storage the short one; everything else
         * uses the defaults.
         */
        private void applyTimeout(SocketRequest curRequest, boolean isFragmented) {
            if (isFragmented) {
                if ("androidlogin".equals(curRequest.getFunctionName())) {
                    TimeoutProviderImpl.INSTANCE.useMinimalTimeout();
                } else if ("gps.androidgetapk".equals(curRequest.getFunctionName())) {
                    TimeoutProviderImpl.INSTANCE.useLongTimeout();
                } else if ("gps.android_insertblobstorage".equalsIgnoreCase(curRequest.getFunctionName())) {
                    TimeoutProviderImpl.INSTANCE.useShortTimeout();
                } else {
                    TimeoutProviderImpl.INSTANCE.resetToDefaults();
                }
            } else {
                if ("androidlogin".equals(curRequest.getFunctionName())) {
                    TimeoutProviderImpl.INSTANCE.useMinimalTimeout();
                } else {
                    TimeoutProviderImpl.INSTANCE.resetToDefaults();
                }
            }
        }

        /**
         * Runs a blocking I/O step on the single-thread executor and waits at most 60 s. An
         * IOException of the step (no connection, a broken stream) is rethrown as it is, so the
         * main loop handles it as an I/O failure, with its pause. A timeout, interrupt or other
         * task error is first handled as an I/O failure of the request, then starts a hard reset,
         * and is rethrown as InterruptedException. That makes the main loop report the error and
         * stop this thread.
         */
        private <T> T runWithTimeout(SocketRequest curRequest, String taskDescription, IoTask<T> task) throws IOException, InterruptedException {
            T out;
            long started = System.currentTimeMillis();
            try {
                out = executor.submit(() -> runIoTask(task))
                        .get(60000L, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException | InterruptedException | ExecutionException e) {
                // An IOException from the task arrives wrapped in ExecutionException and is
                // unwrapped, so only timeouts, interrupts and other task errors reach the reset
                // path below.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(taskDescription + " timeout after " +
                        (System.currentTimeMillis() - started) + "/60000ms. Thread killed");
                handleIoFailure(curRequest, new TimeoutException(taskDescription + " Timeout"));
                new Thread(new HardResetTask()).start();
                throw new InterruptedException("That thread is killed. " + e.getMessage());
            }
            return out;
        }

        /**
         * Static so the executor lambda does not capture the thread instance.
         */
        private static <T> T runIoTask(IoTask<T> task) throws IOException {
            return task.doWork();
        }

        /**
         * Returns what the provider reports for the sent bytes, used as the expected correlation
         * id; null or empty input sends nothing and returns null.
         */
        private String writeBytes(byte[] bytes) {
            if (bytes != null && bytes.length > 0) {
                return ioProvider.send(bytes);
            }

            return null;
        }

        /**
         * Sends one request and returns its parsed response, or null when the read produced
         * nothing. A local provider or local-session request throws OfflineException instead of
         * sending. The provider is disconnected in every case, including failures.
         */
        private SocketResponse sendRequest(SocketRequest curRequest) throws IOException, InterruptedException {
            SocketResponse socketResponse = null;
            String response = null;

            try {
                findImageHolder(curRequest);

                if (!ioProvider.isLocal() && !curRequest.isLocalSession()) {
                    // Connecting runs on the executor with the 60 s cap, so a hung connect leads
                    // to a hard reset instead of blocking the loop.
                    runWithTimeout(curRequest, "Establishing connection with provider", this::establishConnection);
                    String reqCorrelationId = writeBytes(curRequest.getAsBytes());

                    // Whether the provider reports itself connected after the write decides
                    // between the multipart reader and the single-line reader.
                    if (ioProvider.isConnected()) {
                        response = readFragmented(curRequest, reqCorrelationId);
                    } else {
                        response = readSingleResponse(curRequest);
                    }
                } else {
                    // Marker that is turned into OfflineException just below and then resolved by
                    // logSystemMessageRead.
                    response = "Using local cache";
                }

                if (response != null) {
                    if (response.equals("Using local cache")) {
                        Log.d(LOG_TAG, "RAW Response: (Offline socket response)");
                        throw new OfflineException("OfflineSocketResponse");
                    }

                    Log.i(LOG_TAG, "RAW Response: " + response);
                    socketResponse = new SocketResponse(curRequest, response);
                } else {
                    Log.w(LOG_TAG, "RAW Response: (NULL)");
                }

            } finally {
                try {
                    ioProvider.disconnect();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Error closing the IO provider", e);
                }
            }

            return socketResponse;
        }

        private Object establishConnection() throws IOException {
            ioProvider.connect();
            return null;
        }

        /**
         * Only clears the running flag; the loop ends when it next checks the flag, and
         * tryConnectionWithTcp adds the interrupt.
         */
        void sendDvirsOnLogout() {
            this.running = false;
        }

        private void idleFor(int period) {
            sleepMillis(period * 1000L);
        }

        /**
         * Interrupts are swallowed, so an interrupt only shortens the sleep and the running flag
         * decides whether the loop ends.
         */
        private void sleepMillis(long period) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                // Don't care
            }
        }

        /**
         * Idle step used while the write lock is engaged and after a tolerated null line.
         */
        private void pauseWriteLock() {
            idleFor(1);
        }

        /**
         * Idle step used while no provider is selected.
         */
        private void pauseOffline() {
            idleFor(10);
        }

        /**
         * Called from the main thread (via the handler or the receiver), so switchProvider runs
         * there, concurrently with the pump thread.
         */
        void sendFormsOnLogout() {
            Log.i("SwitchProviderTask", "Provider was local and we receive connectivity - starting SwitchProviderTask");
            // Clearing the timestamps bypasses the 30 s throttles, so a connectivity change
            // switches providers at once, unless a forced switch to the cache is still holding off.
            lastSwitchTime = 0;
            if (forcedLocalSessionTime + 30000L <= System.currentTimeMillis()) {
                forcedLocalSessionTime = 0;
            }
            switchProvider();
        }

        /**
         * Applies the fallback rules, at most once per 30 s and not within 30 s of a forced cache
         * switch: too many failed logins or failed requests force the cache; a local provider
         * tries online again; a socket whose last write failed is reselected and the pump
         * restarted. Example: a switch 20 000 ms ago is ignored.
         */
        private void switchProvider() {
            try {
                // With no provider the choice is made without any throttle.
                if (ioProvider == null) {
                    selectIoProvider(false);

                    return;
                }

                long currentTime = System.currentTimeMillis();

                if (lastSwitchTime > 0 && lastSwitchTime + 30000L > currentTime) {
                    Log.v("SwitchProviderTask", "SwitchProviderTask ignored, because last one was " + (currentTime - lastSwitchTime) + " ms ago");
                    return;
                }

                if (forcedLocalSessionTime > 0 && forcedLocalSessionTime + 30000L > currentTime) {
                    Log.v("SwitchProviderTask", "SwitchProviderTask ignored, because last forced to local session was "
                            + (currentTime - forcedLocalSessionTime) + " ms ago");
                    return;
                }

                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Provider switch thread fired");

                // Recorded before the decision, so even a no-op check starts a new 30 s window.
                lastSwitchTime = currentTime;

                // Login failures are checked first; counters are cleared on forcing, so the next
                // fallback needs a new run of failures.
                if (failedLoginAttempts.get() >= 2) {
                    String message = "After " + failedLoginAttempts.get() + " (min 2) failed login attempts - forcing local login";
                    Log.i("SwitchProviderTask", message);
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message);
                    failedLoginAttempts.set(0);
                    forcedLocalSessionTime = System.currentTimeMillis();
                    selectIoProvider(true);
                } else if (failedAnyAttempts.get() > TimeoutProviderImpl.INSTANCE.getMinAttemptsToLocal()) {
                    String message = "After " + failedAnyAttempts.get() + " (min " + TimeoutProviderImpl.INSTANCE.getMinAttemptsToLocal() + ") failed any attempts - forcing local session";
                    Log.i("SwitchProviderTask", message);
                    LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log(message);
                    failedAnyAttempts.set(0);
                    forcedLocalSessionTime = System.currentTimeMillis();
                    selectIoProvider(true);
                } else {
                    if (ioProvider.isLocal()) {
                        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Trying to switch back to online provider");
                        selectIoProvider(false);
                    } else if (!ioProvider.isLastWriteOk()) {
                        LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Current provider disconnected, trying reinit");
                        selectIoProvider(false);
                        // Restarting from inside switchProvider stops the current pump (running
                        // false, interrupt) and starts a new one, so the current loop ends after
                        // this pass.
                        startKeepAlive();
                    } else {
                        Log.v("SwitchProviderTask", "Switch of providers not necessary");
                    }
                }
            } catch (Exception e) {//NOSONAR
                LogSupport.getLogger(LogSupport.Instance.CONNECTIVITY).log("Unexpected error while switching providers", e);
            }
        }
    }

    private class LocalBinder extends Binder {
    }

    /**
     * Registered by keepAliveWifi only while the provider is local and no network was found; when
     * a broadcast shows connectivity and an active network is connected, it wakes the pump to
     * switch providers at once.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so broadcasts without it are treated as having
            // connectivity.
            boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnection) {
                if (ioProvider.isLocal()) {
                    if (networkingThread != null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                                try {
                                    if (networkingThread != null && networkingThread.isAlive()) {
                                        // Runs switchProvider on the main thread; the 30 s
                                        // throttle is cleared first by sendFormsOnLogout.
                                        networkingThread.sendFormsOnLogout();
                                    }
                                } catch (NullPointerException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets readLineWithTimeout wait for readiness before doing the real read, which callers route
     * through runWithTimeout.
     */
    interface LineReader {
        String read() throws IOException, InterruptedException;
    }

}
