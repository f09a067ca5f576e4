/*
 * Sends again every ELEventFinal whose server_id is still 0 and that no queued request already
 * carries, then marks the CHECK_FOR_NOT_SYNCED_LOGS_WITHOUT_SF login stage complete. requestSync
 * sets the session id and controller, both of which must be non-null, and starts the thread, so it
 * can run once per instance. Each candidate log is checked against a snapshot of the queue by
 * function name and data id. Unmatched logs are wrapped by EventLogUploader under the saved
 * session id and dispatched.
 */
package com.valnovo.mobileclient.task

import android.database.SQLException
import android.util.Log
import com.brisazo.data.entity.QueuedRequest
import com.valnovo.mobileclient.FieldWarriorApplication
import com.valnovo.mobileclient.controllers.LoginController
import com.valnovo.mobileclient.data.RequestDispatcher
import com.valnovo.mobileclient.data.SocketRequest
import com.valnovo.mobileclient.domain.ELEventFinal
import com.valnovo.mobileclient.logs.EventLogUploader
import com.valnovo.mobileclient.utils.ClientUtils
import com.orm.query.Condition
import com.orm.query.Select

class UnsyncedLogSender: Thread() {

    private lateinit var driverSessionId: String
    private lateinit var loginController: LoginController

    fun requestSync(driverSessionId: String?, loginController: LoginController?) {
        // Both !! checks throw before start, so run never reads an unset lateinit field.
        this.driverSessionId = driverSessionId!!
        this.loginController = loginController!!
        Log.i(TAG, "Async requested [${this.javaClass.simpleName}] from [${Thread.currentThread().name}]")
        start()
    }

    override fun run() {
        Thread.currentThread().name = this.javaClass.simpleName
        Log.i(TAG, "Async background [${Thread.currentThread().name}]")

        try {
            // The queue is read once, so requests added while this thread is sending are not seen
            // by needsSync.
            val requests: List<QueuedRequest> = QueuedRequest.refresh()
            val logs: List<ELEventFinal> = Select.from(ELEventFinal::class.java)
                .where(Condition.prop("server_id").eq(0))
                .list()

            val filteredList = logs.filter{ needsSync(it, requests) }

            Log.i(TAG, "will sync that logs $filteredList")

            for (log in filteredList) {
                val request = EventLogUploader.createRequest(
                    driverSessionId,
                    log
                )
                RequestDispatcher.forNoDriver(request).dispatch()
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        loginController.markStageCompletedInContext(FieldWarriorApplication.getAppContext(), LoginController.Stage.CHECK_FOR_NOT_SYNCED_LOGS_WITHOUT_SF)

        Log.i(TAG, "Async finished [${Thread.currentThread().name}]")
    }

    private fun needsSync(log: ELEventFinal, queue: List<QueuedRequest>): Boolean {
        // An empty queue means nothing is pending, so every unsynced log is sent.
        if (ClientUtils.isEmpty(queue)) return true
        for (request in queue) {
            try {
                // Every queued request is parsed again for each log, so the work grows with the
                // number of logs times the queue length.
                val socketRequest = SocketRequest.getSocketRequest(request)
                // A request with no function name is skipped, and so is any request whose name is
                // not in the list below.
                when (socketRequest.getFunctionName() ?: continue) {
                    "GPS.android_inserteldhosstatus",
                    "GPS.ANDROID_INSERTELDLOGV2",
                    "GPS.ANDROID_INSERTELDLOGV3",
                    "GPS.ANDROID_INSERTELDCERTIFICATION",
                    "GPS.android_inserteldevent",
                    "Gps.android_inserteventlog" -> {
                        // Only Long payloads are compared, so a queued request with data 42L stops
                        // the log with id 42 from being sent again.
                        if (socketRequest.data is Long) {
                            if (socketRequest.data == log.id) return false
                        }
                    }
                    else -> continue
                }
            } catch (ex: Exception) {
                // requests that cannot be read are skipped
            }
        }
        return true
    }

    companion object {
        private val TAG = UnsyncedLogSender::class.java.name
    }

}
