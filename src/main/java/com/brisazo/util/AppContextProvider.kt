package com.brisazo.util

import android.content.Context

object AppContextProvider {
    private var appContext: Context? = null

    fun getContext(): Context {
        // Fails fast until init is called, and again after release.
        return appContext ?: throw IllegalStateException("Core module not initialized properly")
    }

    fun init(context: Context) {
        appContext = context
    }

    fun release() {
        appContext = null
    }

    fun getAppContext(): Context = getContext()

}
