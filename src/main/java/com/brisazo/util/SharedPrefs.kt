package com.brisazo.util

import android.content.Context
import android.content.SharedPreferences

object SharedPrefs {
    private var prefs: SharedPreferences? = null

    /**
     * Throws if initialize has not been called first.
     */
    fun getPrefs(): SharedPreferences {
        return prefs!!
    }

    /**
     * Must run before any getPrefs call; calling again replaces the instance.
     */
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(
            "SHARED_PREFERENCES_KEY",
            Context.MODE_PRIVATE
        )
    }
}
