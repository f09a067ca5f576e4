/*
 * At login, finds duty log events that never got a server id and queues an upload for each one
 * that has no matching stored request. start skips straight to marking the login stage done when
 * the preference flag is already set. Otherwise start runs runCheck in the background, and
 * onCheckFinished then sets the flag and marks the same stage done on the main thread.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.StoreForwardRecord;
import com.valnovo.mobileclient.logs.EventLogUploader;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.SugarRecord;

import java.util.List;

public class CheckNotSyncedLogsTask extends AsyncTask {
    private static final String TAG = "com.valnovo.mobileclient.task.b";

    /**
     * Named like its class, so code here must write the type fully qualified to reach its nested
     * Stage; a bare LoginController.Stage would be read as access through this field.
     */
    private LoginController LoginController;
    private String user;

    @Override
    protected Object doInBackground(Object[] args) {
        return runCheck((Void[]) args);
    }

    @Override
    protected void onPostExecute(Object o) {
        onCheckFinished((Void) o);
    }

    protected Void runCheck(Void... args) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Loads every event and every stored record at once; each unsynced event then scans the
        // whole record list and parses each record again.
        List<ELEventFinal> events = SugarRecord.listAll(ELEventFinal.class);
        List<StoreForwardRecord> records = SugarRecord.listAll(StoreForwardRecord.class);

        for (ELEventFinal event : events) {
            // A server id of 0 or less counts as not yet synced.
            if (event.getServerId() <= 0 && hasNoPendingRecord(event, records)) {
                RequestDispatcher.forNoDriver(EventLogUploader.createRequest(user, event)).dispatch();
            }
        }
        return null;
    }

    // true when no stored request for the event's log functions already carries its id
    private boolean hasNoPendingRecord(ELEventFinal event, List<StoreForwardRecord> records) {
        // With no stored records, every unsynced event is uploaded.
        if (ClientUtils.isEmpty(records)) return true;

        for (StoreForwardRecord rec : records) {
            // A record that throws while being parsed or compared is passed over, and the scan
            // goes on with the next one.
            try {
                SocketRequest sr = SocketRequest.getSocketRequest(rec);
                if (sr != null) {
                    String functionName = sr.getFunctionName();

                    int storeForwardQueueNumberForFunction = -1;
                    // Maps the six upload function names to 0 to 5; any other name stays -1, and
                    // that record is ignored.
                    switch (functionName) {
                        case "GPS.android_inserteldevent":
                            storeForwardQueueNumberForFunction = 0;
                            break;
                        case "GPS.ANDROID_INSERTELDLOGV2":
                            storeForwardQueueNumberForFunction = 1;
                            break;
                        case "GPS.ANDROID_INSERTELDLOGV3":
                            storeForwardQueueNumberForFunction = 2;
                            break;
                        case "GPS.android_inserteldhosstatus":
                            storeForwardQueueNumberForFunction = 3;
                            break;
                        case "GPS.ANDROID_INSERTELDCERTIFICATION":
                            storeForwardQueueNumberForFunction = 4;
                            break;
                        case "Gps.android_inserteventlog":
                            storeForwardQueueNumberForFunction = 5;
                            break;
                    }

                    if (storeForwardQueueNumberForFunction == 0 || storeForwardQueueNumberForFunction == 1 ||
                            storeForwardQueueNumberForFunction == 2 || storeForwardQueueNumberForFunction == 3 ||
                            storeForwardQueueNumberForFunction == 4 || storeForwardQueueNumberForFunction == 5) {
                        // A record blocks the upload only when its payload is a Long equal to the
                        // event id; a different id or a non-Long payload does not count.
                        if (sr.getData() instanceof Long) {
                            if (sr.getData().equals(event.getId()))
                                return false;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    protected void onCheckFinished(Void result) {
        Log.i(TAG, "Async finished");
        // Set once the background scan finishes, so later logins take the shortcut in start.
        SharedPrefs.getPrefs().edit().putBoolean("CHECKED_FOR_NOT_SYNCED_LOGS_BEFORE_40740", true).apply();
        LoginController.markStageCompletedInContext(FieldWarriorApplication.getAppContext(), com.valnovo.mobileclient.controllers.LoginController.Stage.CHECK_FOR_NOT_SYNCED_LOGS_BEFORE_40740);
    }

    public void start(String userName, LoginController LoginController) {
        if (SharedPrefs.getPrefs().getBoolean("CHECKED_FOR_NOT_SYNCED_LOGS_BEFORE_40740", false)) {
            Log.i(TAG, "We already checked for not synced logs");
            LoginController.markStageCompletedInContext(FieldWarriorApplication.getAppContext(), com.valnovo.mobileclient.controllers.LoginController.Stage.CHECK_FOR_NOT_SYNCED_LOGS_BEFORE_40740);
        } else {
            this.user = userName;
            this.LoginController = LoginController;
            Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            // execute uses AsyncTask's default serial executor.
            this.execute(new Void[0]);
        }
    }
}
