/*
 * Holds one private SharedPreferences file; initialize must run before getPrefs or getPreferences,
 * which otherwise throw on the null field.
 */
package com.brisazo.util

import android.content.Context
import android.content.SharedPreferences

object SharedPrefs {
    @JvmField val instance = this
    private var prefs: SharedPreferences? = null

    @JvmStatic fun getPrefs(): SharedPreferences {
        return prefs!!
    }

    @JvmStatic fun getPreferences(): SharedPreferences = getPrefs()

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(
            "SHARED_PREFERENCES_KEY",
            Context.MODE_PRIVATE
        )
    }
}
