/*
 * Constructing an instance stores its context in a static field that getContext returns; before
 * the first construction getContext returns null.
 */
package com.brisazo.util

import android.content.Context

class AppContextHolder(applicationContext: Context) {
    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun getContext(): Context? {
            return appContext
        }
    }

    init {
        appContext = applicationContext
    }
}
