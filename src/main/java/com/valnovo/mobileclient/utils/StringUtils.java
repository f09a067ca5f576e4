package com.valnovo.mobileclient.utils;

/**
 * Text checks under the name the drawer uses: the same members as ClientUtils.
 */
public abstract class StringUtils extends ClientUtils {
}
