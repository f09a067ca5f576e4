/*
 * Moves records out of the Sugar ORM tables on a background thread, then marks the
 * MIGRATE_FROM_SUGAR_TO_ROOM login stage complete. requestSync must be called exactly once to
 * supply the controller and start the thread. StoreForwardRecord rows are handled before
 * GeneratedReport rows.
 */
package com.valnovo.mobileclient.task

import android.util.Log
import com.brisazo.data.RecentInstanceSource
import com.valnovo.mobileclient.FieldWarriorApplication
import com.valnovo.mobileclient.controllers.LoginController
import com.valnovo.mobileclient.domain.GeneratedReport
import com.valnovo.mobileclient.domain.StoreForwardRecord
import com.orm.SugarRecord

class MigrationThread : Thread() {

    private lateinit var loginController: LoginController

    fun requestSync(loginController: LoginController?) {
        // A null controller throws here, before start, so run never sees an unset lateinit field;
        // a second call fails in start() because a thread can only start once.
        this.loginController = loginController!!
        Log.i(TAG, "Async requested [${this.javaClass.simpleName}] from [${Thread.currentThread().name}]")
        start()
    }

    override fun run() {
        Thread.currentThread().name = this.javaClass.simpleName
        Log.i(TAG, "Async background [${Thread.currentThread().name}]")

        migrateRecords(StoreForwardRecord::class.java)
        migrateRecords(GeneratedReport::class.java)

        loginController.markStageCompletedInContext(FieldWarriorApplication.getAppContext(), LoginController.Stage.MIGRATE_FROM_SUGAR_TO_ROOM)

        Log.i(TAG, "Async finished [${Thread.currentThread().name}]")
    }

    private fun migrateRecords(recordClass: Class<out RecentInstanceSource>) {
        for (record in SugarRecord.listAll(recordClass)) {
            record.getRecentInstance().refresh()
        }
        // The table is deleted only after every refresh succeeds, so an exception in the loop
        // leaves the rows in place and ends the thread before the stage is marked.
        SugarRecord.deleteAll(recordClass)
    }

    companion object {
        private val TAG = MigrationThread::class.java.name
    }

}
