package com.valnovo.mobileclient.exceptions;

import java.io.IOException;

/**
 * An exception thrown when a response has errors
 */

public class ErrorneousResponseException extends IOException
{
    /**
     * May be null when the response carried no database error code.
     */
    private final Integer oracleErrorCode;

    public ErrorneousResponseException(String message, Integer oracleErrorCode)
    {
        super(message);
        this.oracleErrorCode = oracleErrorCode;
    }
}
