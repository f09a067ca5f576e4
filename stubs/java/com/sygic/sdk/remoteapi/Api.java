// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// the client's binding to the navigation app's service. It answers as an installed navigation app
// would: connect() is answered with onServiceConnected on the main thread, as a service binding is.
package com.sygic.sdk.remoteapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sygic.sdk.remoteapi.exception.GeneralException;

public class Api {

    /** The client whose binding is up; the static calls (ApiNavigation, ApiLocation) go through it. */
    private static volatile Api bound;

    private final Context context;

    private final String packageName;

    private final String serviceName;

    private final ApiCallback callback;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean connected;

    private final Runnable onBound = new Runnable() {
        @Override
        public void run() {
            connected = true;
            bound = Api.this;
            callback.onServiceConnected();
        }
    };

    private Api(Context context, String packageName, String serviceName, ApiCallback callback) {
        this.context = context;
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.callback = callback;
    }

    /**
     * @param packageName the navigation app's package
     * @param serviceName the navigation app's service to bind to
     */
    public static Api init(Context context, String packageName, String serviceName, ApiCallback callback) {
        return new Api(context, packageName, serviceName, callback);
    }

    /** Binds to the navigation app's service; the callback hears onServiceConnected once bound. */
    public void connect() {
        handler.removeCallbacks(onBound);
        // Posts the callback without any bindService call; the library binds to the app's service
        // and hears back only if that binding succeeds.
        handler.post(onBound);
    }

    /** Unbinds; as with any service binding, no onServiceDisconnected follows. */
    public void disconnect() {
        handler.removeCallbacks(onBound);
        connected = false;
        if (bound == this) {
            bound = null;
        }
    }

    /** Asks the bound service for the events; the stand-in app sends none. */
    public void registerCallback() throws RemoteException {
        requireBinding();
    }

    public void unregisterCallback() throws RemoteException {
        requireBinding();
    }

    /** Brings the navigation app to the front. */
    public void show(boolean bringToFront) throws RemoteException {
        // Only checks the binding here; bringToFront is ignored and no app comes forward.
        requireBinding();
    }

    private void requireBinding() throws RemoteException {
        if (!connected) {
            throw new RemoteException("Not bound to " + packageName + "/" + serviceName);
        }
    }

    /** The context of the client that is bound, for the static calls. */
    static Context boundContext() throws GeneralException {
        final Api api = bound;
        if (api == null || !api.connected) {
            throw new GeneralException("Not connected to the navigation service");
        }
        return api.context;
    }
}
