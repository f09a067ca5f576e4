@file:JvmName("ToastHelper")

package com.brisazo.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

/**
 * Trata de mostrar un Toast directamente, en cualquier situación.
 * Para casos más típicos utilizar `showToastForContext`
 * @param activity Activity que desea mostrar el toast
 * @param stringToDisplay texto a mostrar
 */
fun showToastOnActivity(activity: Activity?, stringToDisplay : String?) {
    showToastInside(activity, stringToDisplay)
}

/**
 * Muestra o postea el mensaje vía EventBus según el contexto
 * @param context Activity o contexto
 * @param stringToDisplay texto a mostrar
 */
fun showToastForContext(context: Context?, stringToDisplay : String?) {
    if (context != null) {
        var ctx = context
        // Unwraps ContextWrapper layers to find an Activity underneath; a plain Context ends the
        // loop.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                showToastMessage(ctx, stringToDisplay)
                return
            }
            ctx = ctx.baseContext
        }
        // if non-activity context given then post stringToDisplay as event
        Log.i("ToastHelper", "showToast broadcast (context)(string)")
        // Without an Activity the text goes out as an EventBus event for whatever screen is
        // listening.
        EventBus.postToast(stringToDisplay)
    } else {
        Log.i("ToastHelper", "showToast with null context")
    }
}

/**
 * Muestra o postea el mensaje vía EventBus según el contexto
 * @param context Activity o contexto
 * @param stringToDisplay id del recurso de texto a mostrar
 */
fun showToastForContextRes(context: Context?, stringToDisplay : Int) {
    if (context != null) {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                showToastRes(ctx, stringToDisplay)
                return
            }
            ctx = ctx.baseContext
        }
        // if non-activity context given then post stringToDisplay as event
        Log.i("ToastHelper", "showToast broadcast (context)(res)")
        // After the loop ctx is the innermost non-wrapper context, used only to resolve the string
        // resource.
        EventBus.postToast(ctx!!.getString(stringToDisplay))
    } else {
        Log.i("ToastHelper", "showToast with null context")
    }
}


fun showToast(context: Context?, stringToDisplay : Int) = showToastForContextRes(context, stringToDisplay)

fun showToast(context: Context?, stringToDisplay : String?) = showToastForContext(context, stringToDisplay)

fun showToastMessage(activity: Activity?, stringToDisplay : String?) {
    // Null or empty text is dropped with no toast and no event.
    if (stringToDisplay.isNullOrEmpty()) { return }
    if (activity != null) {
        // A ManagedActivity that is not active cannot show the toast, so the message falls through
        // to the EventBus branch.
        if (!(activity is ManagedActivity) || activity.isActive) {
            // A finishing or reconfiguring Activity may be gone before the toast shows; after a
            // 200 ms delay the text is posted as an event instead.
            if (activity.isFinishing || activity.isChangingConfigurations) {
                // if activity is finishing wait a bit and post toast as event
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.i("ToastHelper", "showToast broadcast (string): $stringToDisplay")
                    EventBus.postToast(stringToDisplay)
                }, 200L)
            } else {
                // Toasts must be created on the main thread; other threads hop there through
                // runOnUiThread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    showToastInside(activity, stringToDisplay)
                } else {
                    Log.i("ToastHelper", "showToast runOnUi (string)")
                    activity.runOnUiThread { showToastOnActivity(activity, stringToDisplay) }
                }
            }
        } else {
            Log.i("ToastHelper", "showToast broadcast (string): $stringToDisplay")
            EventBus.postToast(stringToDisplay)
        }
    } else {
        Log.i("ToastHelper", "showToast broadcast (string): $stringToDisplay")
        EventBus.postToast(stringToDisplay)
    }
}

fun showToastRes(activity: Activity?, stringToDisplay : Int) {
    // Resource id 0 is never valid, so nothing is shown.
    if (stringToDisplay == 0) { return }
    if (activity != null) {
        // Unlike showToastMessage, the finishing check comes before the ManagedActivity check
        // here.
        if (activity.isFinishing || activity.isChangingConfigurations) {
            // if Activity is finishing wait a bit then post string version of message as event
            Handler(Looper.getMainLooper()).postDelayed({
                Log.i("ToastHelper", "showToast broadcast (res/string)")
                // The string is resolved from the finishing activity when the delayed post runs.
                EventBus.postToast(activity.getString(stringToDisplay))
            }, 200L)
        } else {
            if (activity is ManagedActivity && !activity.isActive) {
                Log.i("ToastHelper", "showToast broadcast (res/string)")
                EventBus.postToast(activity.getString(stringToDisplay))
            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    showToastInside(activity, activity.getString(stringToDisplay))
                } else {
                    Log.i("ToastHelper", "showToast runOnUi (res)")
                    activity.runOnUiThread { showToastOnActivity(activity, activity.getString(stringToDisplay)) }
                }
            }
        }
    } else {
        Log.i("ToastHelper", "showToast broadcast (res)")
        // With no Activity the raw Int id is posted, not the resolved text.
        EventBus.postToast(stringToDisplay)
    }
}

private fun showToastInside(pActivity: Activity?, pStringToDisplay : String?) {
    if (pActivity == null) { return }
    if (pStringToDisplay == null) { return }
    // An inactive ManagedActivity only gets a different log line; the toast is shown either way.
    if (pActivity is ManagedActivity && !pActivity.isActive) {
        Log.i("ToastHelper", "showInside toast for dead activity: $pStringToDisplay")
        com.c.toast.ToastCompat.makeToast(pActivity, pStringToDisplay, Toast.LENGTH_SHORT).show()
        return
    }
    Log.i("ToastHelper", "showInside toast: $pStringToDisplay")
    com.c.toast.ToastCompat.makeToast(pActivity, pStringToDisplay, Toast.LENGTH_SHORT).show()
}

fun showToastStub(pContext : Context?, stringToDisplay : String) {
    // Has no effect.
}
