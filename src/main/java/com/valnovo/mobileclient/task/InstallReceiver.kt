/*
 * Handles PackageInstaller status broadcasts, and does nothing below API 28. A pending user action
 * starts the installer's own confirmation activity. Success plays an acknowledgement tone. Any
 * other status is logged with its message, and a conflict also shows a toast.
 */
package com.valnovo.mobileclient.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import androidx.core.content.ContextCompat
import com.valnovo.mobileclient.debugtools.LogSupport
import com.valnovo.mobileclient.utils.EventBroadcaster

class InstallReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT < 28) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // -1 is both the default when the extra is missing and the value of
        // PackageInstaller.STATUS_PENDING_USER_ACTION, so both cases try to launch the nested
        // intent, and nothing happens if there is none.
        if (status == -1 ) {
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                context.apply {
                    // NEW_TASK is required because the receiver's context is not an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ContextCompat.startActivity(this, it, null)
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // 100 is the top of ToneGenerator's 0 to 100 volume range.
            ToneGenerator( AudioManager.STREAM_NOTIFICATION, 100).startTone( ToneGenerator.TONE_PROP_ACK)
        } else {
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            val logger = LogSupport.getLogger(LogSupport.Instance.LOGIN)
            logger.log( "received $status and $msg")
            if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
                EventBroadcaster.showToast("application conflict")
            }
        }
    }
}
