package com.valnovo.mobileclient.exceptions;

import java.io.IOException;

/**
 * Exception that is thrown when too many malformed frames have been received
 */

public class ToManyMalformedFramesException extends IOException
{
    /**
     * An IOException subtype, so existing I/O handlers catch it.
     */
    public ToManyMalformedFramesException(String message)
    {
        super(message);
    }
}
