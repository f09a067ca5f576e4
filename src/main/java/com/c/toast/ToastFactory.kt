/*
 * Builds an ordinary Toast, then uses reflection to replace the context held by the toast's view
 * with a wrapper chain. The wrapper's application context returns, for the window service, a
 * WindowManager whose addView swallows BadTokenException; every other call and service passes
 * through unchanged. If the view is null or the field cannot be set, the plain toast is returned.
 */
package com.c.toast

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

/**
 * Toasts for Android 7.1, where a toast shown after its window token has gone (the activity
 * finished meanwhile) throws BadTokenException from the window manager and ends the app. The
 * toast's view gets a context whose window manager drops that failure instead.
 */
object ToastFactory {
    private const val TAG = "ToastFactory"

    @JvmStatic
    fun makeToast(context: Context, message: String, duration: Int): Toast {
        val toast = Toast.makeText(context, message, duration)
        // A null view skips the wrapping, and the toast is returned as made.
        toast.view?.let { view ->
            try {
                // Writes View's private mContext field directly, since View offers no setter for
                // its context.
                val field = View::class.java.getDeclaredField("mContext")
                field.isAccessible = true
                field.set(view, SafeToastContext(view.context))
            } catch (e: ReflectiveOperationException) {
                // A failed reflection is only logged, and the unwrapped toast is still returned.
                Log.w(TAG, "Toast view context not replaced", e)
            }
        }
        return toast
    }

    private class SafeToastContext(base: Context) : ContextWrapper(base) {
        /**
         * Only getApplicationContext is wrapped; every other call goes to the view's original
         * context.
         */
        override fun getApplicationContext(): Context = WindowContext(baseContext.applicationContext)
    }

    private class WindowContext(base: Context) : ContextWrapper(base) {
        override fun getSystemService(name: String): Any? {
            val service = super.getSystemService(name)
            // Any other service name, or a window service that is not a WindowManager, is returned
            // exactly as the base context gives it.
            return if (name == Context.WINDOW_SERVICE && service is WindowManager) SafeWindowManager(service) else service
        }
    }

    /**
     * Kotlin interface delegation forwards every WindowManager method to base, except addView.
     */
    private class SafeWindowManager(private val base: WindowManager) : WindowManager by base {
        override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
            try {
                base.addView(view, params)
            } catch (e: WindowManager.BadTokenException) {
                Log.i(TAG, "Toast not shown, its window is gone: ${e.message}")
            }
        }
    }
}
