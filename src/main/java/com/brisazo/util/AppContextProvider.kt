package com.brisazo.util

import android.content.Context

object AppContextProvider {
    private var appContext: Context? = null

    fun getContext(): Context {
        // Fails fast until setContext is called, and again after clearContext.
        return appContext ?: throw IllegalStateException("Core module not initialized properly")
    }

    fun setContext(context: Context) {
        appContext = context
    }

    fun clearContext() {
        appContext = null
    }

}
