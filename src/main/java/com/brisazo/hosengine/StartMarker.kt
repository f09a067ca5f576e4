/*
 * Marks the start of a time range in a stream of timestamped events.
 */
package com.brisazo.hosengine

class StartMarker(ts: Long) : TimestampedEvent(ts)
