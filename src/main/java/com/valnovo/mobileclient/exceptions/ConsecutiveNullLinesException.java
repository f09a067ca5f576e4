/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.valnovo.mobileclient.exceptions;

public class ConsecutiveNullLinesException extends RuntimeException
{

    public ConsecutiveNullLinesException(String msg)
    {
        super(msg);
    }


}
