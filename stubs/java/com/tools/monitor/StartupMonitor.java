// Stand-in for com.tools.monitor.StartupMonitor, which no registry serves: a monitor of the app's
// start. Its own work runs in a separate process of the app (":monitor"), where the app's start
// must not run; in the app's process it times the start, from install to the first screen shown.
package com.tools.monitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public final class StartupMonitor {

    private static final String TAG = "StartupMonitor";

    private static final String PROCESS_SUFFIX = ":monitor";

    private StartupMonitor() {
    }

    /** True in the monitor's own process, where the app's start is to be skipped. */
    public static boolean shouldAbortStartup(Application application) {
        final String processName = processName(application);
        return processName != null && processName.endsWith(PROCESS_SUFFIX);
    }

    /** Logs how long the start took, once the first activity is shown. */
    public static void install(final Application application) {
        final long installedAt = SystemClock.elapsedRealtime();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "Started in " + (SystemClock.elapsedRealtime() - installedAt) + " ms, first screen "
                        + activity.getClass().getSimpleName());
                application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static String processName(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            final int pid = Process.myPid();
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
