/*
 * Sealed base for events carrying only a timestamp, such as start markers.
 */
package com.brisazo.hosengine

sealed class TimestampedEvent(val timestamp: Long) {
}
