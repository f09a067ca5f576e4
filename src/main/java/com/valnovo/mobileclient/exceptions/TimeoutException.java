package com.valnovo.mobileclient.exceptions;

/**
 *  An exception raised when a request timed out
 */

public class TimeoutException extends RuntimeException
{
    /**
     * Unchecked, so it propagates without declaration.
     */
    public TimeoutException(String msg)
    {
        super(msg);
    }
}
