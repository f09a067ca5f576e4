/*
 * Pairs a SocketRequest with a driver id chosen by one of the static factories, then passes both,
 * with the current time, to StoreForwardEngine.INSTANCE.enqueue. A null driver id, or a null
 * driver in forDriver, becomes 0. When dispatch is called on the main looper, the enqueue runs on
 * a new thread instead of the caller's.
 */
package com.valnovo.mobileclient.data;

import android.os.Looper;
import android.util.Log;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.storeforward.StoreForwardEngine;

public class RequestDispatcher {

    private static final String TAG = "com.valnovo.mobileclient.data.d";

    /**
     * 0 when no driver id was supplied.
     */
    private final long driverId;
    private final SocketRequest request;

    private RequestDispatcher(SocketRequest request, Long driverId) {
        this.request = request;
        if (driverId == null) {
            this.driverId = 0;
        } else {
            this.driverId = driverId;
        }
    }

    public static RequestDispatcher forNoDriver(SocketRequest request) {
        return new RequestDispatcher(request, 0L);
    }

    public static RequestDispatcher forDriver(Driver driver, SocketRequest request) {
        if (driver == null) {
            Log.e(TAG, "getInstanceForThatDriver: driver is null");
            return forNoDriver(request);
        } else {
            return new RequestDispatcher(request, driver.getId());
        }
    }

    /**
     * Takes the id from DriverSession2.getCurrentDriverId; forLoggedInDriver below uses
     * getLegacyDriverId instead.
     */
    public static RequestDispatcher forActiveSession(SocketRequest request) {
        return new RequestDispatcher(request, DriverSession2.getCurrentDriverId());
    }

    public static RequestDispatcher forLoggedInDriver(SocketRequest request) {
        return new RequestDispatcher(request, DriverSession2.getLegacyDriverId());
    }

    /**
     * Uses the driver presented on screen.
     */
    public static RequestDispatcher forPresentedSession(SocketRequest request) {
        // Takes the id from DriverSessionHolder.INSTANCE.getEndKey.
        return new RequestDispatcher(request, DriverSessionHolder.INSTANCE.getEndKey());
    }

    public static RequestDispatcher forDriverId(Long driverId, SocketRequest request) {
        return new RequestDispatcher(request, driverId);
    }

    /**
     * Hands the request to the store-and-forward engine, off the main thread when called from it
     */
    public void dispatch() {
        // A null request is logged and dropped without enqueueing anything.
        if (request == null) {
            Log.w(TAG, "some request is null");
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Each main-thread call starts a separate unpooled thread.
                new Thread() {
                    @Override
                    public void run() {
                        sendNow();
                    }
                }.start();
            } else {
                sendNow();
            }
        }
    }

    private void sendNow() {
        StoreForwardEngine.INSTANCE.enqueue(request, System.currentTimeMillis(), driverId);
    }

}
