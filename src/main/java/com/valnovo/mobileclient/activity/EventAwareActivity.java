/*
 * Logs and discards every event it receives as an event listener. startStoredTask starts a new
 * AppUpdateCheckTask and passes it the package-visible requestKey and requestValue fields, which
 * are null unless something assigns them first.
 */
package com.valnovo.mobileclient.activity;

import android.util.Log;

import com.valnovo.mobileclient.events.Event;
import com.valnovo.mobileclient.events.EventListener;
import com.valnovo.mobileclient.task.AppUpdateCheckTask;

public abstract class EventAwareActivity extends BaseNavigationActivity implements EventListener {
    private static final String logTag = "com.valnovo.mobileclient.activity.n";
    String requestKey;
    String requestValue;

    @Override
    public void onEvent( Event event ) {
        Log.d( logTag, "eventFired: discarded" );
    }

    protected void startStoredTask() {
        AppUpdateCheckTask appUpdateCheckTask = new AppUpdateCheckTask( this, true );
        appUpdateCheckTask.startCheck( requestKey, requestValue );
    }
}
