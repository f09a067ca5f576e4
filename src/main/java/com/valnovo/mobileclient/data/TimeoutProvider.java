/*
 * Contract for a switchable timeout policy whose getDeadline turns the current setting into an
 * absolute time.
 */
package com.valnovo.mobileclient.data;

public interface TimeoutProvider {

    int getMinAttemptsToLocal();

    void useLongTimeout();

    void recordSuccessfulCall(long timeInMillis);

    void resetToDefaults();

    void useShortTimeout();

    void useMinimalTimeout();

    long getDeadline();
}
