/*
 * Describes one position reading: an optional timestamp with optional latitude and longitude.
 */
package com.brisazo.hosengine.api

interface LocationFix {
    val timestamp: Long?
    val latitude: Double?
    val longitude: Double?
}
