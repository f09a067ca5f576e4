/*
 * Turns a flat list of alternating keys and values into a Bundle, storing each value with the put
 * method that matches its runtime type.
 */
package com.brisazo.util

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object BundleBuilder {
@JvmStatic fun build(vararg objects: Any?): Bundle? {
    return buildBundle(objects)
}

/**
 * An empty array gives null rather than an empty Bundle, and a trailing key without a value is
 * dropped.
 */
@JvmStatic fun buildBundle(values: Array<out Any?>): Bundle? {
    var bundle: Bundle? = null
    if (values.isNotEmpty()) {
        bundle = Bundle()
        // Even positions hold keys, odd positions the values stored under them
        var key: String? = null
        for (i in values.indices) {
            if (i % 2 == 0) {
                val item = values[i]
                // A key that is not a String leaves key null, so the following value is stored
                // under a null key.
                if (item is String) {
                    key = item
                }
            } else {
                putValue(bundle, key, values[i])
                key = null
            }
        }
    }
    return bundle
}

private fun putValue(bundle: Bundle, key: String?, value: Any?) {
    // Order matters: Int, Long, String and Boolean are also Serializable and must match first; a
    // null value or one of an unlisted type is skipped.
    when (value) {
        is Int -> bundle.putInt(key, value)
        is Long -> bundle.putLong(key, value)
        is String -> bundle.putString(key, value)
        is Boolean -> bundle.putBoolean(key, value)
        is Serializable -> bundle.putSerializable(key, value)
        is Bundle -> bundle.putBundle(key, value)
        is Parcelable -> bundle.putParcelable(key, value)

    }
}
}
