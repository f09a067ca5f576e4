package com.valnovo.mobileclient.exceptions;

/**
 * An exception that is thrown when the reading of the engine data has been left behind.
 */

public class EngineDataOutdatedException extends Exception
{

    /**
     * Constructor
     */
    public EngineDataOutdatedException(String msg)
    {
        super(msg);
    }

}
