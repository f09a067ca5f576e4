/*
 * Exposes start and end timestamps as longs; no ordering between them is enforced here.
 */
package com.valnovo.mobileclient.listener;

public interface TimeRange {
    long getStartTimestamp();

    long getEndTimestamp();
}
