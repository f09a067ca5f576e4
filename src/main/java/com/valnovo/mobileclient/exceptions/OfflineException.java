package com.valnovo.mobileclient.exceptions;

/**
 * An exception thrown when the device is offline in an attempt to perform an online operation
 */

public class OfflineException extends RuntimeException
{

    /**
     * Constructor
     */
    public OfflineException(String msg)
    {
        super(msg);
    }

}
