/*
 * Marks the end of a time range in a stream of timestamped events.
 */
package com.brisazo.hosengine

class EndMarker(ts: Long) : TimestampedEvent(ts)
