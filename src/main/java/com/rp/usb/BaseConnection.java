package com.rp.usb;

/** This abstract base class defines a connection.
 * 
 *
 */
public abstract class BaseConnection 
{
}
