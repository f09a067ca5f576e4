package com.valnovo.mobileclient.utils;

/**
 * Emptiness checks under the name the inspection screens use: the same members as ClientUtils.
 */
public abstract class CheckUtils extends ClientUtils {
}
