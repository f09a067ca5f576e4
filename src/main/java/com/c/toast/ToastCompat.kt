/*
 * Builds a Toast without showing it, through ToastFactory on API level 25 only and through
 * Toast.makeText on every other level.
 */
package com.c.toast

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.widget.Toast

object ToastCompat {
    @JvmStatic
    @SuppressLint("ShowToast")
    fun makeToast(context: Context, message: String, duration: Int): Toast {
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            ToastFactory.makeToast(context, message, duration)
        } else {
            Toast.makeText(context, message, duration)
        }
    }
}
