/*
 * Wraps broadcast registration and sending behind static calls that take their context from
 * AppContextHolder. Ordinary receivers go through LocalBroadcastManager and stay inside the
 * process, while a ScanReceiver is registered on the context itself with a Handler.
 * unregisterReceiver picks the matching path by type. Events carry key-value extras built by
 * BundleBuilder. Without a context, registering, unregistering and sendBroadcast do nothing beyond
 * at most a log line.
 */
package com.brisazo.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

private const val TAG = "BroadcastUtils"

object EventBus {

/**
 * Registers the receiver with the local broadcast manager for the given actions.
 * A [ScanReceiver] is not registered here, it needs the overload taking a Handler.
 *
 * @param broadcastReceiver Receiver to register
 * @param actions Actions the receiver listens to
 */
@JvmStatic fun registerReceiver(broadcastReceiver: BroadcastReceiver, vararg actions: String) {
    // A ScanReceiver passed here is only logged, never registered.
    if (broadcastReceiver is ScanReceiver) {
        Log.e(TAG, "You should add Handler")
    } else {
        val intentFilter = IntentFilter()
        for (action in actions) {
            intentFilter.addAction(action)
        }
        val context = AppContextHolder.getContext()
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(broadcastReceiver, intentFilter)
        }
    }
}

@JvmStatic fun registerReceiver(receiver: ScanReceiver?, handler: Handler?, vararg actions: String) {
    val intentFilter = IntentFilter()
    for (action in actions) {
        intentFilter.addAction(action)
    }
    val context = AppContextHolder.getContext()
    if (context != null) {
        // Registered on the context rather than the local manager, so it can receive broadcasts
        // from outside the process; onReceive runs on the handler's thread, or on the main thread
        // when handler is null.
        context.registerReceiver(receiver, intentFilter, null, handler)
    }

}

@JvmStatic fun unregisterReceiver(receiver: BroadcastReceiver?) {
    try {
        if (AppContextHolder.getContext() != null && receiver != null) {
            if (receiver is ScanReceiver) {
                AppContextHolder.getContext()!!.unregisterReceiver(receiver)
            } else {
                LocalBroadcastManager.getInstance(AppContextHolder.getContext()!!).unregisterReceiver(receiver)
            }
        }
    } catch (e: IllegalArgumentException) {
        Log.e(TAG, "unregisterBroadcast: Receiver not registered, ${e.message}")
    }
}

/**
 * Objects are alternating keys and values as BundleBuilder reads them; delivery reaches only
 * receivers registered with LocalBroadcastManager, so a ScanReceiver never gets these events.
 */
@JvmStatic fun sendBroadcast(action: String?, vararg objects: Any?) {
    val intent = Intent(action)
    if (objects.isNotEmpty()) {
        val bundle: Bundle? = BundleBuilder.buildBundle(objects)
        bundle?.also {
            intent.putExtras(it)
        }
    }
    if (AppContextHolder.getContext() != null) {
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()!!).sendBroadcast(intent)
    } else {
        Log.e(TAG, "broadcast: Receiver not send, $action")
    }
}

/**
 * Requires the holder to have a context, since the !! throws otherwise; the text travels as the
 * MESSAGE_STRING extra of a SHOW_TOAST broadcast.
 */
@JvmStatic fun postToast(message: String?) {
    val intent = Intent()
    intent.action = "SHOW_TOAST"
    intent.putExtra("MESSAGE_STRING", message)
    LocalBroadcastManager.getInstance(AppContextHolder.getContext()!!).sendBroadcast(intent)
}

@JvmStatic fun postToast(res: Int) {
    val context = AppContextHolder.getContext()
    postToast(context?.getString(res))
}

@JvmStatic fun postMessage(res: Int) = postToast(res)

// Receivers are registered with the local broadcast manager, and events are sent through it.
@JvmStatic fun register(receiver: BroadcastReceiver, vararg actions: String) = registerReceiver(receiver, *actions)
@JvmStatic fun subscribe(receiver: BroadcastReceiver, vararg actions: String) = registerReceiver(receiver, *actions)
@JvmStatic fun unregister(receiver: BroadcastReceiver?) = unregisterReceiver(receiver)
@JvmStatic fun unsubscribe(receiver: BroadcastReceiver?) = unregisterReceiver(receiver)
@JvmStatic fun post(action: String?, vararg objects: Any?) = sendBroadcast(action, *objects)
@JvmStatic fun broadcast(action: String?, vararg objects: Any?) = sendBroadcast(action, *objects)
@JvmStatic fun send(action: String?, vararg objects: Any?) = sendBroadcast(action, *objects)
@JvmStatic fun publish(action: String?, vararg objects: Any?) = sendBroadcast(action, *objects)
}
