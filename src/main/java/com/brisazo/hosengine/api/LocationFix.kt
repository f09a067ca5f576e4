package com.brisazo.hosengine.api

/**
 * Every field may be null when no fix is available.
 */
interface LocationFix {
    fun getTimestamp(): Long?
    fun getLatitude(): Double?
    fun getLongitude(): Double?
}
